/*
 * Wraps one servlet request and response, passed on to JavaxServlet, and works out who the visitor
 * is and which factory they belong to. It also offers typed parameter readers, token syncing
 * between parameter, session and cookie, and helpers that slice the request URI. Identity comes
 * either from the setters or from queryAndInitFromApi, which reads the token through
 * getAndUpdateToken and asks the api/visit/info endpoint for the factory key, user id, username
 * and nickname. appId, factoryKey, dbSource, requestUri and requestExt are filled in lazily on
 * first use and then cached in the instance. The static helpers only forward factory lookups to
 * SystemConfig.
 */
package com.yy.web;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.yy.database.DBSource;
import com.yy.log.Logger;
import com.yy.util.DateUtil;
import com.yy.util.HttpUtil;
import com.yy.util.NumberUtil;
import com.yy.util.StringUtil;
import com.yy.web.config.SystemConfig;
import com.yy.web.config.WebHosts;
import com.yy.web.config.struct.FactoryStruct;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WebSite extends JavaxServlet{

    // 接口、页面等的Servlet路径
    public static final String PATH_API = "api";
    public static final String PATH_WEB = "web";
    public static final String PATH_PAGE = "page";
    public static final String PATH_VIEW = "view"; // 特殊路径，用于存放html的一些片段
    /**
     * getRequestUri(String) strips each of these path words as a leading segment: with
     * PATH_ASSETS, "/assets/js/a.js" becomes "js/a.js" and a bare "/assets" becomes "".
     */
    public static final String PATH_ASSETS = "assets";
    public static final String PATH_COMBO = "combo";
    public static final String PATH_UPLOAD = "upload";
    public static final String PATH_EXPAND = "expand";

    // 视图文件不受限制地访问
    public static List<String> unlimitedPaths = Arrays.asList(PATH_VIEW);

    // 特定目录地访问
    public static List<String> specialPaths = Arrays.asList("logs");

    public static final String HTML_EXT = "html";

    public static final String INDEX_PAGE = "index.html"; // 首页文件名称

    // 一些默认的页面URL
    public static final String PAGE_HOME_URL = "/page/index.html";

    public static final String PAGE_404_URL = "/page/404.html";
    public static final String PAGE_500_URL = "/page/500.html";
    public static final String PAGE_ERROR_URL = "/pageerror.html";

    /**
     * The same "token" name is also the request parameter that getAndUpdateToken reads first, so
     * parameter, session attribute and cookie all share one name.
     */
    public static final String TOKEN_SESSION_NAME = "token"; // 保存Token的Session命名
    public static final String TOKEN_COOKIE_NAME = "token"; // 保存Token的Cookie命名

    public static final String COMMON_FACTORY_KEY = "common"; // 通用工厂key值

    /**
     * Locale.CHINA gives the tag "zh-CN"; getLanguage returns it whenever no language has been
     * set.
     */
    public static final String DEFAULT_LANGUAGE = Locale.CHINA.toLanguageTag(); // 默认使用的语言环境

    public static String sysAdmin = "sysadmin"; // 系统管理员账号
    /**
     * The list takes the value sysAdmin has when the class loads, so later reassigning sysAdmin
     * changes isSysadmin but not isAdmin.
     */
    public static List<String> admins = Arrays.asList(sysAdmin, "admin"); // 管理员账号列表
    /**
     * Built on the first getDBSource call and reused after that, even if appId or factoryKey
     * change later.
     */
    private DBSource dbSource;

    private String appId;
    private String factoryKey;
    private String language;
    /**
     * Zero means anonymous; isLogin tests exactly this value.
     */
    private int userId;
    private String username;
    private String nickname;

    /**
     * null means "not computed yet"; getRequestUri and getRequestExt fill these caches once per
     * instance.
     */
    private String requestUri;
    private String requestExt;

    /**
     * 构造函数
     * @param request  请求实例
     * @param response 响应实例
     */
    public WebSite(HttpServletRequest request, HttpServletResponse response){
        super(request, response);
    }

    /**
     * 设置当前应用ID
     * @param appId 应用ID
     */
    public void setAppId(String appId){
        this.appId = appId;
    }

    /**
     * 获取当前应用APPID
     * @return 应用ID
     */
    public String getAppId(){
        // Writes the configured default back into the field, so only the first call on an empty
        // appId logs the fallback.
        if (StringUtil.isEmpty(this.appId)){
            this.appId = SystemConfig.getAppId();
            Logger.log("appId 为 null，系统已自动设置默认值，默认值为 " + this.appId);
        }
        return this.appId;
    }

    /**
     * 设置工厂key值
     * @param factoryKey 工厂key值
     */
    public void setFactoryKey(String factoryKey){
        this.factoryKey = factoryKey;
    }

    /**
     * 设置编码
     * @param language 语言编码
     */
    public void setLanguage(String language){
        this.language = language;
    }

    /**
     * 设置登陆用户ID
     * @param userId 用户ID
     */
    public void setUserId(int userId){
        this.userId = userId;
    }

    /**
     * 设置登陆用户的用户名
     * @param username 用户名
     */
    public void setUsername(String username){
        this.username = username;
    }

    /**
     * 设置登陆用户的昵称
     * @param nickname 昵称
     */
    public void setNickname(String nickname){
        this.nickname = nickname;
    }

    /**
     * Returns true only when the visit/info call gives back a non-empty body. An IOException
     * leaves content empty, so that path logs the URL and returns false without touching any
     * field.
     */
    public boolean queryAndInitFromApi(){
        // Reading the token first also syncs it into the session and cookie before the remote call
        // is made.
        String key = getAndUpdateToken();
        String requestUrl = new WebHosts(getRequest()).getRequestDomain() + WebSite.PATH_API + "/visit/info?dataType=json&token=" + key + "&appId=" + this.getAppId();
        String content = "";
        try{
            content = HttpUtil.get(requestUrl);
        }catch(IOException e){
            Logger.printStackTrace(e);
        }
        if (!StringUtil.isEmpty(content)){
            JSONObject jsonData = JSON.parseObject(content);
            JSONObject fsData = jsonData.getJSONObject("r");
            // An empty factoryKey in the reply falls back to the configured default; the check
            // below can still replace it with "common".
            this.factoryKey = StringUtil.unEmpty(fsData.getString("factoryKey"), SystemConfig.getDefaultFactory());
            this.userId = fsData.getInteger("userId");
            this.username = StringUtil.unNull(fsData.getString("username"));
            this.nickname = StringUtil.unNull(fsData.getString("nickname"));
            String _key = StringUtil.unNull(fsData.getString("token"));
            // A token issued by the server replaces the session copy. The cookie is left alone
            // here, and the next getAndUpdateToken resends the cookie because the session and
            // cookie values now differ.
            if (!_key.equals(key)){
                getSession().setAttribute(WebSite.TOKEN_SESSION_NAME, _key);
            }
            // 检查factoryKey是否存在，不存在则只能使用common!
            FactoryStruct facInfo = SystemConfig.getFactoryInfo(this.factoryKey);
            // A key that SystemConfig does not know, default included, is replaced by "common"
            // rather than left pointing at a missing factory.
            if (facInfo == null){
                this.factoryKey = WebSite.COMMON_FACTORY_KEY;
            }
            return true;
        }else{
            Logger.log(requestUrl + "查询访客身份失败");
        }
        return false;
    }

    /**
     * 获取访问的客户目前所在的工厂key值
     * @return 工厂key值
     */
    public String getFactoryKey(){
        // Same lazy fallback as getAppId: the default factory is stored into the field, so
        // getDBSource and copyTo see it too.
        if (StringUtil.isEmpty(this.factoryKey)){
            this.factoryKey = SystemConfig.getDefaultFactory();
            Logger.log("factoryKey 为 null，系统已自动设置默认值，默认值为 " + this.factoryKey);
        }
        return this.factoryKey;
    }

    /**
     * 获取访问的客户目前所在的工厂名称
     * @return 工厂名
     */
    public String getFactoryName(){
        FactoryStruct info = getFactoryInfo(getFactoryKey());
        // An unknown factory key yields an empty name rather than null.
        return info != null ? info.getName() : "";
    }

    /**
     * 获取当前工厂的版本号(如1.0, 1.01等)
     * @return 版本号字符串
     */
    public String getFactoryVersion(){
        FactoryStruct info = getFactoryInfo(getFactoryKey());
        // Falls back to "1.0" for an unknown factory, unlike getFactoryVersionByKey, which returns
        // "".
        return info != null ? info.getVersion() : "1.0";
    }

    /**
     * 获取当前工厂的版本号链(如["1.0", "1.01"]等)
     * @return 版本号字符串数组
     */
    public String[] getVersionsChain(){
        return SystemConfig.getVersionsChain(getFactoryKey());
    }

    /**
     * 获取请求体内容(非表单参数)
     * @return 请求内容
     */
    public String getBodyContent(){
        // Reads the body line by line and joins the lines with "\n". readLine drops line ends, so
        // "a\r\nb\n" comes back as "a\nb". On an IOException, whatever was read so far is
        // returned.
        StringBuffer dataBuffer = new StringBuffer("");
        try{
            BufferedReader reader = getRequest().getReader();
            String line;
            String separator = "";
            while ((line = reader.readLine()) != null){
                // The separator is empty for the first line, so the result never starts with a
                // newline.
                dataBuffer.append(separator).append(line);
                separator = "\n"; //保留换行
            }
        }catch(IOException e){
            Logger.printStackTrace(e);
        }
        return dataBuffer.toString();
    }

    /**
     * 获取在web中提交的Int类型的参数值
     * @param name 参数名
     * @return 数值
     */
    public int getIntParam(String name){
        return ServletHttp.request_I(this.getRequest(), name);
    }

    /**
     * 获取提交的多个Int值，默认使用英文逗号“,”分割
     * @param name 参数名
     * @return Int类型数组
     */
    public int[] getIntParams(String name){
        return this.getIntParams(name, ",");
    }

    /**
     * 获取提交的多个Int值
     * @param name 参数名
     * @param seperator 分隔符
     * @return Int类型数组
     */
    public int[] getIntParams(String name, String seperator){
        // String.split treats the separator as a regular expression, so characters such as "|" or
        // "." have to be escaped by the caller.
        List<Integer> list = new ArrayList<>();
        String param = this.getStringParam(name);
        for (String item: param.split(seperator)){
            // Empty pieces are skipped, so "1,,3," gives [1, 3], and an empty parameter gives an
            // empty array.
            if (!StringUtil.isEmpty(item)){
                list.add(NumberUtil.parseInt(item));
            }
        }
        int[] ints = new int[list.size()];
        // Index i is copied to index i, so the array keeps the order in which the values were
        // submitted, even though the loop runs backwards.
        for (int i = list.size() - 1; i >= 0; i--){
            ints[i] = list.get(i);
        }
        return ints;
    }

    /**
     * 获取在web中提交的Double类型的参数值
     * @param name 参数名
     * @return 数值
     */
    public double getDoubleParam(String name){
        return ServletHttp.request_DB(this.getRequest(), name);
    }

    /**
     * 获取在web中提交的Boolean类型的参数值
     * @param name 参数名
     * @return 逻辑值：true/false
     */
    public boolean getBooleanParam(String name){
        return ServletHttp.request_B(this.getRequest(), name);
    }

    /**
     * 获取在web中提交的String类型的参数值
     * @param name 参数名
     * @return 字符串
     */
    public String getStringParam(String name){
        return ServletHttp.request_S(this.getRequest(), name);
    }

    /**
     * 获取提交的多个String值
     * @param name 参数名
     * @return String类型列表
     */
    public String[] getStringParams(String name){
        return this.getStringParams(name, ",");
    }

    /**
     * 获取提交的多个String值
     * @param name 参数名
     * @param seperator 分隔符
     * @return String类型列表
     */
    public String[] getStringParams(String name, String seperator){
        String param = this.getStringParam(name);
        List<String> list = new ArrayList<>();
        // An empty parameter returns an empty array at once. Otherwise the pieces are kept as
        // given, so this method does not trim them: "a, b" gives "a" and " b".
        if (!param.isEmpty()){
            for (String item: param.split(seperator)){
                if (!StringUtil.isEmpty(item)){
                    list.add(item);
                }
            }
        }
        return list.toArray(new String[0]);
    }

    /**
     * 获取页面提交的日期参数
     * @param name 参数名
     * @return 日期对象
     */
    public Date getDateParam(String name){
        String dateStr = getStringParam(name);
        return DateUtil.parseDate(dateStr);
    }

    /**
     * 获取页面提交的日期参数
     * @param name 参数名
     * @return 日期字符串
     */
    public String getDateStringParam(String name){
        Date date = getDateParam(name);
        // An unparseable or missing date yields "" instead of null; the two time and datetime
        // variants below follow the same rule.
        return date != null ? DateUtil.format(date, 2) : "";
    }

    /**
     * 获取页面提交的时间参数
     * @param name 参数名
     * @return 日期对象
     */
    public Date getTimeParam(String name){
        String timeStr = getStringParam(name);
        return DateUtil.parseTime(timeStr);
    }

    /**
     * 获取页面提交的时间参数
     * @param name 参数名
     * @return 时间字符串
     */
    public String getTimeStringParam(String name){
        Date date = getTimeParam(name);
        return date != null ? DateUtil.format(date, 4) : "";
    }

    /**
     * 获取页面提交的日期时间参数
     * @param name 参数名
     * @return 日期对象
     */
    public Date getDatetimeParam(String name){
        String datetimeStr = getStringParam(name);
        return DateUtil.parseDatetime(datetimeStr);
    }

    /**
     * 获取页面提交的日期时间参数
     * @param name 参数名
     * @return 日期时间字符串
     */
    public String getDatetimeStringParam(String name){
        Date date = getDatetimeParam(name);
        return date != null ? DateUtil.format(date, 1) : "";
    }

    /**
     * 获取Session中的参数值
     * @param name 参数名
     * @return 参数值，String格式
     */
    public String getStringSession(String name){
        return ServletHttp.session_S(getSession(), name);
    }

    /**
     * 清洗防止XSS注入攻击
     * @param value 需要清洗的字符
     * @return 清洗后的字符
     */
    public String cleanXSS2(String value){
        // Turns angle brackets, parentheses and single quotes into HTML entities, then removes
        // eval(...) spans, quoted javascript: values and every lowercase "script". For example,
        // "<b>" becomes "&lt;b&gt;".
        value = StringUtil.unNull(value);
        value = value.replaceAll("<", "&lt;").replaceAll(">", "&gt;");
        value = value.replaceAll("\\(", "&#40;").replaceAll("\\)", "&#41;");
        value = value.replaceAll("'", "&#39;");
        value = value.replaceAll("eval\\((.*)\\)", "");
        value = value.replaceAll("[\\\"\\'][\\s]*javascript:(.*)[\\\"\\']", "\"\"");
        value = value.replaceAll("script", "");
        return value;
    }

    /**
     * 清洗防止XSS注入攻击
     * @param input 需要清洗的字符
     * @return 清洗后的字符
     */
    public String cleanXSS(Object input){
        String value = StringUtil.unNull(input);
        if(value != null) {
            // Remove spaces
            value = value.replaceAll(" ", "");

            // Avoid anything between script tags
            Pattern scriptPattern = Pattern.compile("<script>(.*?)</script>",Pattern.CASE_INSENSITIVE);
            // Without DOTALL, "." does not match a newline, so a script block that spans lines
            // keeps its body here; the lone-tag passes below still strip its tags.
            value = scriptPattern.matcher(value).replaceAll("");

            // Avoid anything in a src='...' type of expression
            scriptPattern = Pattern.compile("src[\r\n]*=[\r\n]*\\\'(.*?)\\\'",
                    Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
            value = scriptPattern.matcher(value).replaceAll("");

            scriptPattern = Pattern.compile("src[\r\n]*=[\r\n]*\\\"(.*?)\\\"",
                    Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
            value = scriptPattern.matcher(value).replaceAll("");

            // Remove any lonesome </script> tag
            scriptPattern = Pattern.compile("</script>", Pattern.CASE_INSENSITIVE);
            value = scriptPattern.matcher(value).replaceAll("");

            // Remove any lonesome <script ...> tag
            scriptPattern = Pattern.compile("<script(.*?)>",
                    Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
            value = scriptPattern.matcher(value).replaceAll("");

            // Avoid eval(...) expressions
            scriptPattern = Pattern.compile("eval\\((.*?)\\)",
                    Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
            value = scriptPattern.matcher(value).replaceAll("");

            // Avoid expression(...) expressions
            scriptPattern = Pattern.compile("e\u00ad?xpression\\((.*?)\\)",
                    Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
            // The optional U+00AD character lets "e" + U+00AD + "xpression(" match as well as
            // plain "expression(".
            value = scriptPattern.matcher(value).replaceAll("");

            // Avoid javascript:... expressions
            scriptPattern = Pattern.compile("javascript:", Pattern.CASE_INSENSITIVE);
            value = scriptPattern.matcher(value).replaceAll("");

            // Avoid vbscript:... expressions
            scriptPattern = Pattern.compile("vbscript:", Pattern.CASE_INSENSITIVE);
            value = scriptPattern.matcher(value).replaceAll("");

            // Avoid onload= expressions
            scriptPattern = Pattern.compile("onload(.*?)=",
                    Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
            // This deletes everything from "onload" up to the first "=" after it, across newlines.
            // Trace: "<img src='x' onload=alert(1)>" loses its spaces, then "src='x'", then
            // "onload=", and becomes "<imgalert(1)>".
            value = scriptPattern.matcher(value).replaceAll("");

            // 转义其余的尖括号与引号，使其余的标签和事件属性不能生效
            value = value.replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
        }
        return value;
    }

    /**
     * 获取请求机器的真实IP，兼容代理转发
     * @return 请求机器IP
     */
    public String getRemoteRealIp(){
        HttpServletRequest request = getRequest();
        // The X-Forwarded-For header is returned whole, so it may hold a comma-separated chain
        // such as "client, proxy". X-Real-IP and then the socket address are used only when the
        // earlier source is empty.
        String ip = request.getHeader("X-Forwarded-For");
        if (StringUtil.isEmpty(ip)){
            ip = request.getHeader("X-Real-IP");
            if (StringUtil.isEmpty(ip)){
                ip = request.getRemoteAddr();
            }
        }
        return ip;
    }

    /**
     * 获取关联数据源实例
     * @return 数据源实例
     */
    public DBSource getDBSource(){
        if (this.dbSource == null){
            // Uses getAppId and getFactoryKey, so empty fields get their configured defaults
            // before the source is created.
            this.dbSource = new DBSource(this.getAppId(), this.getFactoryKey());
        }
        return this.dbSource;
    }

    /**
     * 获取当前登录用户的ID
     * @return 用户ID
     */
    public int getUserId(){
        return this.userId;
    }

    /**
     * 判断是否已登录
     * @return 是否已登录
     */
    public boolean isLogin(){
        return this.userId != 0;
    }

    /**
     * 判断是否为管理员
     * @return 是否为管理员
     */
    public boolean isAdmin(){
        // Compares the username with the admins list by exact, case-sensitive string equality.
        return admins.indexOf(this.getUsername()) != -1;
    }

    /**
     * 判断是否为系统管理员
     * @return 是否为系统管理员
     */
    public boolean isSysadmin(){
        return sysAdmin.equals(this.getUsername());
    }

    /**
     * 获取当前环境的编码
     * @return 语言编码
     */
    public String getLanguage(){
        return StringUtil.unEmpty(this.language, DEFAULT_LANGUAGE);
    }

    /**
     * 获取登陆的用户名
     * @return 用户名
     */
    public String getUsername(){
        return StringUtil.unNull(this.username);
    }

    /**
     * 获取登录的昵称
     * @return 昵称
     */
    public String getNickname(){
        return this.nickname;
    }

    /**
     * 获取标识登陆的token值，优先级：Param > Session > Cookie
     * 获取后会自动更新token，保证Session与Cookie中都同步了！
     * @return token
     */
    public String getAndUpdateToken(){
        // The order is parameter, then session, then cookie. A parameter is written to both
        // stores. If the session holds "abc" and the cookie holds "xyz", the result is "abc" and
        // the cookie is re-sent as "abc". If only the cookie holds a value, it is copied into the
        // session. If all three are empty, the result is the empty cookie value.
        String key = this.getStringParam(WebSite.TOKEN_SESSION_NAME);
        if (StringUtil.isEmpty(key)){
            // Session优先级要高于Cookie
            String sessionKey = this.getStringSession(WebSite.TOKEN_SESSION_NAME);
            String cookieKey = this.getTokenCookie();
            if (sessionKey.isEmpty()){
                key = cookieKey;
                if (!cookieKey.isEmpty()){
                    this.saveTokenSession(cookieKey);
                }
            }else{
                key = sessionKey;
                if (!sessionKey.equals(cookieKey)){
                    this.saveTokenCookie(sessionKey);
                }
            }
        }else{
            this.saveTokenSession(key);
            this.saveTokenCookie(key);
        }
        return key;
    }

    /**
     * 从Cookie中获取Token值
     * @return Token值
     */
    protected String getTokenCookie(){
        // Returns the value of the first cookie named "token". Any exception while reading the
        // cookies is ignored, leaving "".
        String token = "";
        HttpServletRequest request = this.getRequest();
        if (request != null){ //读取Cookie不受响应是否已提交的影响
            try{
                Cookie[] cookies = request.getCookies();
                if (cookies != null){
                    for (Cookie cookie: cookies){
                        if (cookie != null){
                            String name = cookie.getName();
                            if (name.equals(WebSite.TOKEN_COOKIE_NAME)){
                                token = StringUtil.unNull(cookie.getValue());
                                break;
                            }
                        }
                    }
                }
            }catch(Exception e){
                // 读取Cookie失败时忽略
            }
        }
        return token;
    }

    /**
     * 保存Token的cookie值，有效期为当前会话结束
     * @param token token值
     */
    protected void saveTokenCookie(String token){
        HttpServletResponse response = this.getResponse();
        // Once the response is committed, headers can no longer be added, so the whole method does
        // nothing.
        if (!response.isCommitted()){
            boolean exist = false;
            try{
                HttpServletRequest request = this.getRequest();
                Cookie[] cookies = request.getCookies();
                if (cookies != null){
                    for (Cookie cookie: cookies){
                        if (cookie != null){
                            String name = cookie.getName();
                            if (name.equals(WebSite.TOKEN_COOKIE_NAME)){
                                if (!token.equals(cookie.getValue())){
                                    cookie.setMaxAge(0); // 有效期为0，清除该cookie
                                }else{
                                    // A request cookie that already carries the same token means
                                    // no new Set-Cookie is added for it.
                                    exist = true;
                                }
                            }
                        }
                    }
                }
            }catch(Exception e){
                // 读取Cookie失败时忽略
            }
            if (!exist){
                Cookie cookie = new Cookie(WebSite.TOKEN_COOKIE_NAME, token);
                cookie.setMaxAge(-1); // *正数,以秒为单位的存活期。 负值,cookie不会被保存,关闭浏览器时,cookie会被删除。 *0,移除cookie
                response.addCookie(cookie);
            }
        }
    }

    /**
     * 保存Token的Session值
     * @param token token值
     */
    protected void saveTokenSession(String token){
        this.getSession().setAttribute(WebSite.TOKEN_SESSION_NAME, token);
    }

    /**
     * 切换当前的访客的工厂
     * @param factoryKey 工厂key值
     * @return 成功或失败
     */
    public boolean switchToFactory(String factoryKey){
        try{
            // Any failure here, such as an IOException, an empty or unparseable reply, or a
            // missing or non-numeric "c", is caught, logged and ends in false. This method does
            // not change this.factoryKey or the cached dbSource.
            String requestUrl = new WebHosts(getRequest()).getRequestDomain() + WebSite.PATH_API + "/visit/switchFactory?factoryKey=" + factoryKey + "&token=" + this.getAndUpdateToken();
            String content = HttpUtil.get(requestUrl);
            JSONObject jsonData = JSON.parseObject(content);
            int result = Integer.valueOf(jsonData.get("c").toString());
            // Only a "c" value of exactly 1 counts as success; every other code returns false.
            if (result == 1){
                return true;
            }else{
                return false;
            }
        }catch(Exception e){
            Logger.printStackTrace(e);
        }
        return false;
    }

    /**
     * 把当前对象的属性拷贝到其他同类的对象中，方便处理
     * @param cls 目标类
     */
    public void copyTo(WebSite cls){
        // Copies exactly five values through their getters, so empty appId and factoryKey reach
        // the target as configured defaults. Language, dbSource and the URI caches are not copied.
        cls.setAppId(this.getAppId());
        cls.setFactoryKey(this.getFactoryKey());
        cls.setUserId(this.getUserId());
        cls.setUsername(this.getUsername());
        cls.setNickname(this.getNickname());
    }

    /**
     * 获取请求URI(Uniform Resource Identifier统一资源标示符)，自动过滤应用的根路径前缀
     * @return 请求URI
     */
    protected String getRequestUri(){
        // Strips the context path and caches the result. For example, with context "/app",
        // "/app/page/a.html" becomes "/page/a.html". The finally block stores the value even when
        // reading the context path throws.
        if (this.requestUri != null){
            return this.requestUri;
        }
        HttpServletRequest request = getRequest();
        String _uri = request.getRequestURI();
        try{
            String contextPath = request.getContextPath();
            if (!StringUtil.isEmpty(contextPath) && _uri.startsWith(contextPath)){
                _uri = _uri.substring(contextPath.length());
            }
        }catch(Exception e){
            return _uri;
        }finally{
            this.requestUri = _uri;
        }
        return _uri;
    }

    /**
     * 获取请求URI的后缀
     * @return 请求后缀
     */
    protected String getRequestExt(){
        if (this.requestExt != null){
            return this.requestExt;
        }
        String _uri = this.getRequestUri();
        // Takes the text after the last dot and lowercases it, so "/page/Index.HTML" gives "html"
        // and "/api/user/list" gives "".
        int lastPointIndex = _uri.lastIndexOf(".");
        if (lastPointIndex > -1){
            this.requestExt = _uri.substring(lastPointIndex + 1).toLowerCase();
        }else{
            this.requestExt = "";
        }
        return this.requestExt;
    }

    /**
     * 获取请求URL中的特定的URI(相对路径，特殊文件夹路径)
     * @param path 需要获取的类型：api、page、assets等路径
     * @return 不带根路径以及类型路径的相对路径
     */
    private String getRequestUri(String path){
        // 获取URI
        String _uri = this.getRequestUri();
        // The path word is inserted into a regular expression without escaping. This works for the
        // plain-letter PATH_* constants: "/api/user/list" with "api" becomes "user/list".
        if (!_uri.equals("/" + path)){
            _uri = _uri.replaceAll("^/" + path + "/", "");
        }else{
            _uri = "";
        }
        return _uri;
    }

    /**
     * 获取请求URL中以"api"划分的URI(相对路径)
     * @return 不带根路径以及api的路径
     */
    protected String getRequestApiUri(){
        return this.getRequestUri(WebSite.PATH_API);
    }

    /**
     * 获取请求URI中页面路径
     * @return 不带根路径的相对路径
     */
    protected String getRequestPageUri(){
        // String.replace removes every occurrence, not only a leading one. For example,
        // "/page/index.html" becomes "index.html", and "/web/a/b.html" becomes "a/b.html".
        return this.getRequestUri().replace("/" + WebSite.PATH_PAGE + "/", "").replace("/" + WebSite.PATH_WEB + "/", "");
    }

    /**
     * 获取请求URL中以"assets"划分的URI(相对路径)
     * @return 不带根路径以及assets的路径
     */
    protected String getRequestAssetsUri(){
        return this.getRequestUri(WebSite.PATH_ASSETS);
    }

    /**
     * 获取请求URL中以"combo"划分的URI(相对路径)
     * @return 不带根路径以及combo的路径
     */
    protected String getRequestComboUri(){
        return this.getRequestUri(WebSite.PATH_COMBO);
    }

    /**
     * 获取请求URL中以"upload"划分的URI(相对路径)
     * @return 不带根路径以及upload的路径
     */
    protected String getRequestUploadUri(){
        return this.getRequestUri(WebSite.PATH_UPLOAD);
    }

    /**
     * 获取请求URL中以"expand"划分的URI(相对路径)
     * @return 不带根路径以及expand的路径
     */
    protected String getRequestExpandUri(){
        return this.getRequestUri(WebSite.PATH_EXPAND);
    }

    /**
     * 获取多工厂ID及名称列表
     * @return 多工厂ID及名称列表
     */
    public static List<FactoryStruct> getFactories(){
        return SystemConfig.getFactories();
    }

    /**
     * 获取特定工厂信息
     * @param factoryKey 工厂key值
     * @return 工厂信息实例
     */
    public static FactoryStruct getFactoryInfo(String factoryKey){
        return SystemConfig.getFactoryInfo(factoryKey);
    }

    /**
     * 获取默认工厂信息
     * @return 默认工厂信息实例
     */
    public static FactoryStruct getDefaultFactoryInfo(){
        return getFactoryInfo(SystemConfig.getDefaultFactory());
    }

    /**
     * 根据工厂名称获取key值，请保证名称是唯一的！
     * @param factoryName 工厂名称
     * @return 工厂key值
     */
    public static String getFactoryKeyByName(String factoryName){
        List<FactoryStruct> factories = getFactories();
        // The first factory whose name matches wins, and "" is returned when none match; names are
        // compared case-sensitively.
        for (FactoryStruct factory: factories){
            String name = factory.getName();
            if (name.equals(factoryName)){
                return factory.getKey();
            }
        }
        return "";
    }

    /**
     * 根据工厂key值获取工厂名称
     * @param factoryKey 工厂key值
     * @return 工厂名称
     */
    public static String getFactoryNameByKey(String factoryKey){
        FactoryStruct info = getFactoryInfo(factoryKey);
        return info != null ? info.getName() : "";
    }

    /**
     * 根据工厂key值获取工厂基础版本号
     * @param factoryKey 工厂key值
     * @return 版本号
     */
    public static String getFactoryVersionByKey(String factoryKey){
        FactoryStruct info = getFactoryInfo(factoryKey);
        // Returns "" for an unknown key, unlike the "1.0" fallback in getFactoryVersion.
        return info != null ? info.getVersion() : "";
    }

}
