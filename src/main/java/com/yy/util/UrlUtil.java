/*
 * Resolves relative links against a page URL and edits query strings. contact strips the fragment,
 * query and file name from the base, splits the result into domain and directory path, then joins
 * the link as host-absolute, parent-relative through "../", or directory-relative. setParameter,
 * getParameter, param and unparam share one form: a map from name to raw value, with no
 * percent-decoding or encoding, so setParameter is unparam, then a put, then param. escape, xss
 * and formatUrlPath are standalone text transforms.
 */
package com.yy.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * URL处理工具
 *
 */
public class UrlUtil {

    /**
     * 补全连接地址
     *
     * @param base    原始URL(http://)
     * @param contact 待连接URL(/data/dir/)
     * @return 完整URL
     */
    public static String contact(String base, String contact) {

        // Both arguments must be non-null because they are trimmed before any check.
        base = base.trim();
        contact = contact.trim();

        if (StringUtil.isEmpty(base)) {
            return "";
        }

        if (StringUtil.isEmpty(contact)) {
            return "";
        }

        // if it contains http://
        if (contact.indexOf("http://") >= 0 || contact.indexOf("https://") >= 0) {
            return contact;
        }

        if (base.indexOf("http://") < 0 && base.indexOf("https://") < 0) {
            return "";
        }

        /**
         * 从#号处截取
         */

        int poundIndex = base.lastIndexOf("#");
        // The fragment and the query are cut from the base so that neither ends up in the resolved
        // link.
        if (poundIndex > 0) {
            base = base.substring(0, poundIndex);
        }

        /**
         * 从?处截取
         */
        int parameter = base.indexOf("?");
        if (parameter > 0) {
            base = base.substring(0, parameter);
        }

        /**
         * 整理源URL
         */
        parameter = 0;
        int baseURL_ = base.lastIndexOf("/");
        int URLDot = base.lastIndexOf(".");
        int URLLength = base.length();
        if (baseURL_ != URLLength - 1) {
            if (URLDot < baseURL_) {
                // 无文件名，补全结尾"/"
                base += "/";
            } else {
                // 去掉文件名，保留目录
                base = base.substring(0, baseURL_ + 1);
            }
        }

        /**
         * 重新获取源URL点和结尾位置
         */
        URLDot = base.lastIndexOf(".");
        URLLength = base.length();
        int URLFirstPath = base.indexOf("/", base.indexOf("://") + 3);

        // 域名url
        String domain = base.substring(0, URLFirstPath);
        // URI: 域名后的路径
        String URI = base.substring(URLFirstPath);

        /**
         * 处理连接地址的格式: cat_0_1.html || C1/list.htmll || index.html || /cat_0_1.html ||
         * /B1/list.html || ../index.html
         */
        URLFirstPath = 0;
        int path = contact.indexOf("/");

        String r;
        // 由"/"
        if (path >= 0) {
            // if path in the start of url
            if (path == 0) {
                r = domain + contact;
            } else {
                // 如果出现"../"
                if (contact.indexOf("../") >= 0) {

                    // Counts the "../" segments: "../../b.html" splits into two empty strings and
                    // b.html, giving 2.
                    int parentPathLength = contact.split("\\.\\./").length - 1;
                    int URI_;
                    // 最后一个位置Index
                    int lastContactURLDirIndex = 0;
                    // 循环循环 获取导航
                    for (int ii = 0; ii < parentPathLength; ii++) {

                        // 获取URI最后part路径位置
                        if (URI.lastIndexOf("/") == URI.length() - 1) {
                            URI_ = URI.substring(0, URI.length() - 1).lastIndexOf("/", URI.length() - 1);
                        } else {
                            URI_ = URI.lastIndexOf("/", URI.length() - 1);
                        }

                        if (ii > 0) {
                            lastContactURLDirIndex++;
                        }

                        lastContactURLDirIndex = contact.indexOf("/", lastContactURLDirIndex);
                        path = lastContactURLDirIndex;

                        if (URI_ > 0) {
                            URI = URI.substring(0, URI_);
                        } else {
                            if (URI_ == 0) {
                                URI = "";
                                break;
                            }
                        }
                    }

                    r = domain + URI + contact.substring(path);
                } else {

                    // A path such as C1/list.html is relative to the base directory, which always
                    // ends with a slash at this point.
                    r = base + contact;

                }
            }
        } else {
            // 相对当前目录的文件名
            r = base + contact;
        }
        return r;
    }

    /**
     * 设置URL参数
     *
     * @param url   原始URL
     * @param name  参数名
     * @param value 参数值
     * @return
     */
    public static String setParameter(String url, String name, Object value) {

        if (StringUtil.isEmpty(url)) {
            return "";
        }

        url = url.trim();

        // Collapsing repeated '#' keeps the split below from producing empty pieces between
        // hashes.
        url = url.replaceAll("#{2,}", "#");

        // A bare "#", or a link starting with javascript in any letter case, is returned
        // untouched.
        if (url.equals("#") || (url.toLowerCase().indexOf("javascript") == 0)) {
            return url;
        }

        // 分割#
        String[] anchors = url.split("#");// 分隔url和锚
        String urlOnly = anchors[0];// 主url

        String anchor = "";
        if (anchors.length > 1) {
            anchor = "#" + anchors[1];// 主url锚
        }

        // 分割主URL
        String[] uris = urlOnly.split("\\?");// 分隔url和参数
        String uri = uris.length > 0 ? uris[0] : "";// uri调用 这里忽略了第二个?
        // 兼容 xxx.html资源请求URL
        String params = uris.length > 1 ? uris[1] : "";// 参数(a=1&b=2&c=3)

        // 参数Map
        Map<String, String> paramsMap = unparam(params);
        // String.valueOf turns a null value into the text "null", and an existing parameter with
        // the same name is replaced. The result always has a '?'. Because the map is a HashMap,
        // the other parameters may come back in a different order. Example: /a.html?x=1#top with y
        // and 2 gives /a.html?x=1&y=2#top, possibly with the pairs swapped.
        paramsMap.put(name, String.valueOf(value));// 设置对应的值
        params = param(paramsMap);
        return uri + "?" + params + anchor;

    }

    /**
     * 获取URL指定参数
     *
     * @param url
     * @param name
     * @return
     */
    public static String getParameter(String url, String name) {
        // unparam accepts a full URL or a bare query string; a missing name gives "".
        Map<String, String> paramsMap = unparam(url);
        return StringUtil.unNull(paramsMap.get(name));
    }

    /**
     * url采用Unicode编码，把字符串转成 %user%27%3Dadmin %27
     */
    public static String escape(String src) {
        if (src == null)
            return "";
        int i;
        char j;
        StringBuffer tmp = new StringBuffer();
        tmp.ensureCapacity(src.length() * 6);
        for (i = 0; i < src.length(); i++) {
            j = src.charAt(i);
            // isLowerCase and isUpperCase follow Unicode, so accented letters pass through
            // unescaped along with ASCII letters and digits.
            if (Character.isDigit(j) || Character.isLowerCase(j) || Character.isUpperCase(j)) {
                tmp.append(j);
            } else if (j < 256) {
                tmp.append("%");
                if (j < 16) {
                    tmp.append("0");
                }
                // Characters below 256 become % plus two lowercase hex digits, so a space gives
                // %20 and a newline %0a. Other characters use %u and their hex value, so 中 gives
                // %u4e2d.
                tmp.append(Integer.toString(j, 16));
            } else {
                tmp.append("%u");
                tmp.append(Integer.toString(j, 16));
            }
        }
        return tmp.toString();
    }

    /**
     * 过滤XSS
     *
     * @param param
     * @return
     */
    public static String xss(String param) {
        if (param == null || param.isEmpty()) {
            return "";
        }

        // Each listed ASCII character is swapped for its full-width form, so the text looks much
        // the same but no longer contains those characters.
        return param.replace("<", "＜").replace(">", "＞")
                .replace("'", "＇").replace("\"", "＂")
                .replace("\\", "＼").replace("&", "＆").replace("=", "＝").replace("#", "＃")
                .replace("%", "％");
    }

    /**
     * param(a=1,b=2)
     *
     * @param params
     * @return
     */
    public static String param(Map<String, String> params) {
        StringBuffer url = new StringBuffer("");
        String key;
        Iterator<String> keys = params.keySet().iterator();
        while (keys.hasNext()) {
            key = keys.next();
            url.append("&").append(key).append("=").append(params.get(key));
        }
        // Values are joined as written, with no encoding; an empty map gives "".
        if (url.length() > 0) url.deleteCharAt(0);//删除第一个&字符
        return url.toString();
    }

    /**
     * 格式化路径
     *
     * @param url
     * @return
     */
    public static String formatUrlPath(String url) {
        return url.replace("\\", "/").replaceAll("/{2,}", "/");
    }

    /**
     * unparam
     *
     * @param url
     * @return
     */
    public static Map<String, String> unparam(String url) {
        Map<String, String> params = new HashMap<>();
        url = url.split("#")[0];
        if (url.indexOf("?") > -1) {
            url = url.split("\\?", -1)[1];
        }
        for (String param : url.split("&")) {
            String[] paramItems = param.split("=");
            String paramName = StringUtil.unNull(paramItems[0]);
            String paramValue;
            if (paramItems.length > 1) {
                paramValue = StringUtil.unNull(paramItems[1]);
            } else {
                paramValue = "";
            }
            if (!paramName.isEmpty()) {
                // Pieces with no name, such as the empty string left by "&&", are skipped. A
                // repeated name keeps its last value, and a name with no '=' maps to "".
                params.put(paramName, paramValue);
            }
        }

        return params;
    }
}
