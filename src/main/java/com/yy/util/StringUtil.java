/*
 * Gathers static string helpers: null and empty filtering, truncation by characters or by an
 * estimated display width, random and hash-based identifiers, charset conversion, Base64 and
 * {name} template substitution. Emptiness is decided by isEmpty, which also counts the literal
 * text "null" as empty. Most helpers route through isEmpty or unNull, so that rule spreads to
 * substring, unEmpty, substitute and the append methods. The substitute overloads all end in the
 * four-argument form, which does the regex walk and the replacement; the other overloads only
 * build the MapValue or choose the pattern.
 */
package com.yy.util;

import com.yy.encrypt.MD5;

import java.util.Base64;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 字符串处理
 */
public class StringUtil {
    public static final String UTF8 = "UTF-8";

    /**
     * GB2312字符集
     */
    public static final String GB2312 = "GB2312";
    /**
     * GBK字符集
     */
    public static final String GBK = "GBK";

    public static final String ISO_8859_1 = "ISO-8859-1";

    /**
     * Non-greedy, so "{a}-{b}" gives two matches, with group 1 equal to a and then b, rather than
     * one match spanning both.
     */
    public static final String SUBSTITUTE_REPLACE_RG = "\\{(.*?)\\}";

    public static final String splitString = "-";

    public static final String fixString = "...";


    /**
     * 获取GUID
     *
     * @return
     */
    public static String gid() {
        String dateTime = DateUtil.get(0);
        String random = NumberUtil.getRandom(0, 9999, true);
        // Hashes the text of DateUtil.get(0) and NumberUtil.getRandom(0, 9999, true) joined by a
        // comma; the result is whatever MD5.encode returns for that text.
        String StrMD5 = MD5.encode(new StringBuilder(String.valueOf(dateTime)).append(",").append(random).toString());
        return StrMD5;
    }

    /**
     * 获取GUID，并截取为16位
     *
     * @return
     */
    public static String gid16() {
        // Keeps characters 8 through 23 of gid(), so gid() must return at least 24 characters.
        return gid().substring(8, 24);
    }

    /**
     * 获取GSID(根据随机数)
     *
     * @return
     */
    public static String gsid() {
        return gsid(16);
    }

    /**
     * 获取GSID(根据随机数)
     *
     * @param size
     * @return
     */
    public static String gsid(int size) {
        String DEFAULT_BASE_NUMS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        // Splitting on the empty pattern yields one string per character, 62 in all, so each pick
        // is one letter or digit.
        String[] base = DEFAULT_BASE_NUMS.split("");
        int baseLength = base.length;
        StringBuffer value = new StringBuffer("");
        Random random = new Random();
        // A size of zero or less gives an empty string because the loop never runs.
        for (int i = 0; i < size; i++) {
            value.append(base[random.nextInt(baseLength)]);
        }
        return value.toString();
    }

    /**
     * null对象过滤成空字符串
     *
     * @param value 需要过滤的value
     * @return 如果为空对象则返回空字符串,否则返回本身
     */
    public static String unNull(String value) {
        if (value == null) {
            return "";
        }
        return value;
    }

    /**
     * null对象过滤成空字符串
     *
     * @param value 需要过滤的value
     * @return 如果为空对象则返回空字符串,否则返回本身
     */
    public static String unNull(Object value) {
        if (value == null) {
            return "";
        }
        // Delegates to the String overload, so both forms map null to an empty string and
        // otherwise return the value's toString unchanged.
        return unNull(value.toString());
    }

    /**
     * empty对象过滤成指定字符串(对象是空字符串或者null)
     *
     * @param value        需要过滤的value
     * @param defaultValue 替换值
     * @return 如果为空字符串或null则返回defaultValue,否则返回本身
     */
    public static String unEmpty(String value, String defaultValue) {
        // Because isEmpty treats the text "null" as empty, unEmpty("null", "x") returns x.
        if (!isEmpty(value)) {
            return value;
        }
        return defaultValue;
    }

    /**
     * 字符串截取，将超过部分替换为"..."
     *
     * @param s
     * @param length
     * @return
     */
    public static String substring(String s, int length) {
        String r = "";
        // A negative length counts as its absolute value. Example: substring("abcdef", 3) gives
        // "abc...", while "abc" with 3 is returned as is; null or empty input gives "".
        int absLength = Math.abs(length);
        if (!isEmpty(s)) {
            if (s.length() > absLength) {
                r = new StringBuilder(s.substring(0, absLength)).append(fixString).toString();
            } else {
                r = s;
            }
        }
        return r;
    }

    /**
     * 字符串按字节长度(与字符串长度有关)截取，将超过部分替换为"..."
     *
     * @param s
     * @param length
     * @return
     */
    public static String substring(String s, int length, boolean useBit) {
        String r = "";
        if (!isEmpty(s)) {
            if (!useBit) {
                r = substring(s, length);
            } else {
                int absLength = Math.abs(length);
                if (s.length() > absLength) {
                    // Width budget: each character whose default-charset encoding takes more than
                    // one byte counts 2, any other counts 1, and the allowed total is twice
                    // length.
                    length = length * 2;
                    int index = s.length() - 1;
                    int stringLength = 0;
                    for (int i = 0; i < s.length(); i++) {
                        byte[] byteLength = s.substring(i, i + 1).getBytes();
                        if (byteLength.length > 1) {
                            stringLength = stringLength + 2;
                        } else {
                            stringLength = stringLength + 1;
                        }

                        // Trace with s = "ab中文cd", length 2 and a multi-byte default charset: the
                        // budget is 4 and the running widths are 1, 2, 4, 6. The fourth character
                        // breaks with index 2, which is incremented to 3, so the result is
                        // substring(s, 3) = "ab中...".
                        if (stringLength > length) {
                            index = i - 1;
                            break;
                        }
                    }
                    index++;
                    // If the very first character exceeds the budget, as with length 0, index ends
                    // at 0 and s is returned whole. If the loop never breaks, index becomes
                    // s.length() and substring(s, index) returns s unchanged.
                    if (index > 0) {
                        r = substring(s, index);
                    } else {
                        r = s;
                    }

                } else {
                    r = s;
                }
            }

        }
        return r;
    }

    /**
     * 字符串按字节计算长度(与字符串长度有关)
     *
     * @param s
     * @return
     */
    public static int getByteLength(String s) {
        int length = 0;
        for (int i = 0; i < s.length(); i++) {
            // Applies the same per-character width rule as the useBit branch of substring, and
            // needs a non-null s.
            byte[] byteLength = s.substring(i, i + 1).getBytes();
            if (byteLength.length > 1) {
                length = length + 2;
            } else {
                length = length + 1;
            }
        }
        return length;
    }

    /**
     * 判断指定字符串是否为空
     *
     * @param value
     * @return
     */
    public static boolean isEmpty(String value) {
        boolean bln = false;
        try {
            // The literal text "null" counts as empty, so values that were turned into text from
            // null are treated like missing ones.
            if (value == null || value.equals("") || value.equals("null")) {
                bln = true;
            }
        } catch (Exception ex) {
            bln = true;
        }
        return bln;
    }

    public static boolean isEmpty(StringBuffer value) {
        boolean bln = false;
        try {
            if (value == null || value.toString().equals("") || value.toString().equals("null")) {
                bln = true;
            }
        } catch (Exception ex) {
            bln = true;
        }
        return bln;
    }

    /**
     * 字符串模板替换
     *
     * @param content {a} {b}
     * @param value
     * @return
     */
    public static String substitute(String content, String value) {
        MapValue data = new MapValue();
        Pattern pattern = Pattern.compile(SUBSTITUTE_REPLACE_RG);
        Matcher matcher = pattern.matcher(content);
        while (matcher.find()) {
            // Every placeholder in content gets the same value; a name repeated in content just
            // overwrites the same entry.
            data.put(matcher.group(1), value);
        }
        return substitute(content, data);
    }

    /**
     * 字符串模板替换
     *
     * @param content {a} {b}
     * @param value
     * @return
     */
    public static String substitute(String content, String key, String... value) {
        MapValue data = new MapValue();
        // value[0] belongs to key, and the remaining arguments are read as name, value pairs.
        // Example: substitute("{a}{b}", "a", "1", "b", "2") maps a to 1 and b to 2.
        data.put(key, value[0]);
        for (int i = 1, l = value.length; i < l; i += 2) {
            data.put(value[i], value[i + 1]);
        }
        return substitute(content, data);
    }

    /**
     * 字符串模板替换
     *
     * @param content   {a} {b}
     * @param data{a:1,b:2}
     * @return
     */
    public static String substitute(String content, MapValue data) {
        return substitute(content, data, true);
    }

    /**
     * 字符串模板替换
     *
     * @param content      {a} {b}
     * @param data{a:1,b:2}
     * @param replaceEmpty 是否替换空值
     * @return
     */
    public static String substitute(String content, MapValue data, boolean replaceEmpty) {
        return substitute(content, data, SUBSTITUTE_REPLACE_RG, replaceEmpty);
    }

    /**
     * 字符串模板替换
     *
     * @param content   {a} {b}
     * @param data{a:1,b:2}
     * @param reg       正则表达式
     * @return
     */
    public static String substitute(String content, MapValue data, String reg) {
        return substitute(content, data, reg, true);
    }

    /**
     * 字符串模板替换
     *
     * @param content      {a} {b}
     * @param data{a:1,b:2}
     * @param reg          正则表达式
     * @param repalceEmpty 是否替换空值
     * @return
     */
    public static String substitute(String content, MapValue data, String reg, boolean repalceEmpty) {
        Pattern pattern = Pattern.compile(reg);
        Matcher matcher = pattern.matcher(content);
        // The matcher walks the original content, while each replace rewrites every occurrence of
        // that placeholder in the working copy, so a repeated placeholder is fully handled at its
        // first match.
        while (matcher.find()) {
            Object value = data.get(matcher.group(1));
            // With repalceEmpty false, a name that is absent from data keeps its placeholder; with
            // true, the placeholder becomes an empty string.
            if (!repalceEmpty && value == null) {
                continue;
            }
            String valueStr = unNull(value);
            // A value whose text is "null" is written as an empty string because isEmpty treats it
            // as empty.
            content = content.replace(matcher.group(), isEmpty(valueStr) ? "" : valueStr);
        }
        return content;
    }

    /**
     * 字符串转utf8
     *
     * @param content
     * @return
     */
    public static String toUtf8(String content) {
        if (!isEmpty(content)) {
            try {
                // Re-decodes the bytes of the platform default charset as UTF-8, so the text
                // changes only when the default charset differs. Empty or "null" input, and any
                // failure, give "".
                return new String(content.getBytes(), UTF8);
            } catch (Exception ex) {
                return "";
            }
        }
        return "";
    }

    /**
     * iso_8859_1 转 utf8字符串
     *
     * @param content
     * @return
     */
    public static String iso_8859_1ToUtf8(String content) {
        if (!isEmpty(content)) {
            try {
                // ISO-8859-1 turns each char below 256 back into one byte, so a string that was
                // decoded from UTF-8 bytes as Latin-1 recovers those bytes before being decoded
                // again as UTF-8.
                return new String(content.getBytes(ISO_8859_1), UTF8);
            } catch (Exception ex) {
                return "";
            }
        }
        return "";
    }

    /**
     * 从GBK字符集转换成UTF-8字符集的方法
     *
     * @param content
     * @return
     */
    public static String gbkToUtf8(String content) {
        if (!isEmpty(content)) {
            try {
                return new String(content.getBytes(GBK), UTF8);
            } catch (Exception ex) {
                return "";
            }
        }
        return "";
    }

    /**
     * base64加密字符串
     *
     * @param str
     * @return
     */
    public static String encode(String str) {
        // The MIME encoder breaks output into lines of at most 76 characters joined by CRLF. trim
        // only strips the ends, so long inputs still contain line breaks. Bytes come from the
        // default charset.
        String encodedStr = Base64.getMimeEncoder().encodeToString(str.getBytes());
        return encodedStr.trim();
    }

    /**
     * base64解密
     *
     * @param str
     * @return
     */
    public static String decode(String str) {
        String value = str;
        try {
            // Input that is not valid Base64 is returned unchanged after its stack trace is
            // printed; decoded bytes are read with the default charset.
            value = new String(Base64.getMimeDecoder().decode(str));
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return value;
    }


    /**
     * 将字节转换成指定编码的字符串
     * @param bytes
     * @return
     */
    public static String newString(byte[] bytes){
        return newString(bytes, UTF8);
    }

    /**
     * 将字节转换成指定编码的字符串
     * @param bytes
     * @param charset
     * @return
     */
    public static String newString(byte[] bytes,String charset){
        try{
            return new String(bytes, charset);
        }catch(Exception ex){
            // An unsupported charset gives an empty string rather than an exception.
            return "";
        }
    }
    /**
     * 获取字符串为指定编码的byte数组
     * @param content
     * @return
     */
    public static byte[] getBytes(String content){
        return getBytes(content,UTF8);
    }

    /**
     * 获取字符串为指定编码的byte数组
     * @param content
     * @param charset
     * @return
     */
    public static byte[] getBytes(String content,String charset){
        try{
            return content.getBytes(charset);
        }catch(Exception ex){
            // An unsupported charset falls back to the platform default encoding.
            return content.getBytes();
        }
    }


    /**
     * 为指定字符串前拼接指定字符串
     * @param str 原始字符串
     * @param value 需要拼接的字符串
     * @return
     */
    public static String appendStartsWith(String str,String value){
        // Example: appendStartsWith("a", "/") gives "/a" and "/a" stays as is. An empty or "null"
        // str gives value, or "" for a null value; an empty value leaves str unchanged.
        if(!isEmpty(str)){
            if(!isEmpty(value)){
                if(str.startsWith(value)){
                    return str;
                }else{
                    return value + str;
                }
            }else{
                return str;
            }
        }else{
            return unNull(value);
        }
    }

    /**
     * 为指定字符串后拼接指定字符串
     * @param str 原始字符串
     * @param value 需要拼接的字符串
     * @return
     */
    public static String appendEndsWith(String str,String value){
        // Works like appendStartsWith, but at the end: appendEndsWith("dir", "/") gives "dir/",
        // and "dir/" is returned as is.
        if(!isEmpty(str)){
            if(!isEmpty(value)){
                if(str.endsWith(value)){
                    return str;
                }else{
                    return str + value;
                }
            }else{
                return str;
            }
        }else{
            return unNull(value);
        }
    }
}
