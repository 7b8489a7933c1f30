package com.yy.web.config;

import com.yy.log.Logger;
import com.yy.util.IPUtil;
import com.yy.util.NumberUtil;
import com.yy.util.StringUtil;
import com.yy.web.config.struct.WebHostStruct;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class WebHosts {
	private static final String LOCAL_HOST = "127.0.0.1";
	private static final int HTTP_PORT = 80;
	private static final int HTTPS_PORT = 443;
	
	private static final String ATTR_ID = "id";
	private static final String ATTR_NAME = "name";
	private static final String ATTR_ENABLED = "enabled";
	private static final String ATTR_LAN_HOST = "lan-host";
	private static final String ATTR_LAN_HOST_METHOD = "lanHost";
	private static final String ATTR_LAN_PORT = "lan-port";
	private static final String ATTR_LAN_PORT_METHOD = "lanPort";
	private static final String ATTR_WAN_HOST = "wan-host";
	private static final String ATTR_WAN_HOST_METHOD = "wanHost";
	private static final String ATTR_WAN_PORT = "wan-port";
	private static final String ATTR_WAN_PORT_METHOD = "wanPort";
	private static final String ATTR_SCHEME = "scheme";
	private static final String ATTR_CONTEXT_PATH = "contextPath";
	
	/**
	 * May be null; each request-based getter then falls back to fixed defaults instead of request
	 * data.
	 */
	private HttpServletRequest request;
	
	public WebHosts(HttpServletRequest request)
	{
		this.request = request;
	}
	
	public void init() {
		initHosts();
	}
	
	/**
	 * Static, so entries loaded through any instance are seen by all instances; each init() call
	 * appends the file's entries again.
	 */
	private static List<WebHostStruct> hosts = new ArrayList<>();
	
	/**
	 * Reads every /root/web element of hosts.xml from the WEB-INF path, fills gaps between its lan
	 * and wan attributes, and appends one WebHostStruct per element.
	 */
	private void initHosts() {
		String filename = "hosts.xml";
		String file = SystemConfig.getWebInfPath() + filename;
		Document document = null;
		try {
			SAXReader reader = new SAXReader();
			// 禁止解析外部实体
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			document = reader.read(new File(file));
		} catch (DocumentException | SAXException e) {
			Logger.printStackTrace(e);
		}
		// A read or parse failure leaves the list unchanged and skips the completion log.
		if(document == null) {
			Logger.log("读取 " + filename + " 文件失败");
			return;
		}
		List<Element> webList = document.selectNodes("/root/web");
		if(webList != null) {
			for(Element web : webList) {
				String idValue = web.attributeValue(ATTR_ID);
				String nameValue = web.attributeValue(ATTR_NAME);
				String enabledValueStr = web.attributeValue(ATTR_ENABLED);
				String lanHostValue = web.attributeValue(ATTR_LAN_HOST);
				String wanHostValue = web.attributeValue(ATTR_WAN_HOST);
				int lanPortValue = NumberUtil.parseInt(web.attributeValue(ATTR_LAN_PORT));
				int wanPortValue = NumberUtil.parseInt(web.attributeValue(ATTR_WAN_PORT));
				// A missing scheme defaults to "http"; lower-casing lets later equality checks
				// against "http" and "https" match "HTTPS".
				String schemeValue = web.attributeValue(ATTR_SCHEME, "http").toLowerCase();
				String contextPathValue = web.attributeValue(ATTR_CONTEXT_PATH, "");
				
				// Only a case-insensitive "true" enables an entry; a missing or other value
				// disables it.
				boolean enabledValue = !StringUtil.isEmpty(enabledValueStr) && enabledValueStr.toLowerCase().equals("true");
				// A host given on only one side is copied to the other, e.g. wan-host="srv" with
				// no lan-host gives lan and wan both "srv".
				if(StringUtil.isEmpty(lanHostValue) && !StringUtil.isEmpty(wanHostValue)) {
					lanHostValue = wanHostValue;
				} else if(StringUtil.isEmpty(wanHostValue) && !StringUtil.isEmpty(lanHostValue)) {
					wanHostValue = lanHostValue;
				}
				
				// A port of 0 counts as unset and takes the other side's port, e.g.
				// lan-port="8080" with no wan-port gives both 8080; if both are 0 they stay 0.
				if(lanPortValue == 0 && wanPortValue != 0) {
					lanPortValue = wanPortValue;
				} else if (wanPortValue == 0 && lanPortValue != 0) {
					wanPortValue = lanPortValue;
				}
				
				
				WebHostStruct hostProp = new WebHostStruct();
				hostProp.setId(idValue);
				hostProp.setName(nameValue);
				hostProp.setEnabled(enabledValue);
				hostProp.setLanHost(lanHostValue);
				hostProp.setWanHost(wanHostValue);
				hostProp.setLanPort(lanPortValue);
				hostProp.setWanPort(wanPortValue);
				hostProp.setScheme(schemeValue);
				hostProp.setContextPath(contextPathValue);
				
				hosts.add(hostProp);
			}
			Logger.log("工程主机关系配置文件" + filename + "初始化完成");
		}
	}
	
	/**
	 * 获取所有主机配置
	 * @return List<WebHostStruct> 主机配置列表
	 */
	public List<WebHostStruct> getHosts()
	{
		// Returns the shared static list itself, so changes made through it affect every instance.
		return hosts;
	}
	
	
	/**
	 * 获取所有标识
	 * @return List<String> 标识列表
	 */
	public List<String> getHostIds() 
	{
		List<String> list = new ArrayList<>();
		for(WebHostStruct item : getHosts()) {
			list.add(item.getId());
		}
		return list;
	}
	
	/**
	 * 获取名称
	 * @param id 标识
	 * @return String 名称
	 */
	public String getName(String id) 
	{
		return getHostPropValue(id, ATTR_NAME);
	}
	
	/**
	 * 是否启用
	 * @param id 标识
	 * @return boolean 是否启用
	 */
	public boolean getEnabled(String id) 
	{
		// The entry's value is compared as text, so a missing id also yields false.
		String value = getHostPropValue(id, ATTR_ENABLED);
		if(StringUtil.isEmpty(value) || !value.toLowerCase().equals("true")) {
			return false;
		} else {
			return true;
		}
	}
   
	/**
	 * 根据当前请求的主机信息获取项目的主机
	 * @param id 标识
	 * @param requestHost 请求的主机
	 * @return String 主机
	 */
	public String getHost(String id, String requestHost) {
		// The same lan/wan choice is made in getPort and getDomain.
		if(IPUtil.isLan(requestHost)) {
			return getLanHost(id);
		} else {
			return getWanHost(id);
		}
	}
	
	/**
	 * 根据当前请求的主机信息获取项目的端口
	 * @param id 标识
	 * @param requestHost 请求的主机
	 * @return int 端口
	 */
	public int getPort(String id, String requestHost) {
		if(IPUtil.isLan(requestHost)) {
			return getLanPort(id);
		} else {
			return getWanPort(id);
		}
	}
	
	/**
	 * 根据当前请求的主机信息获取项目的域名
	 * @param id 标识
	 * @param requestHost 请求的主机
	 * @return String 域名
	 */
	public String getDomain(String id, String requestHost) {
		if(IPUtil.isLan(requestHost)) {
			return getLanDomain(id);
		} else {
			return getWanDomain(id);
		}
	}

	/**
	 * 获取当前请求协议
	 * @return String 当前请求协议
	 */
	public String getRequestScheme()
	{
		if(request != null)
		{
			return request.getScheme();
		}
		return "http";
	}
	
	/**
	 * 获取当前请求上下文路径
	 * @return String 当前请求上下文路径
	 */
	public String getRequestContextPath()
	{
		if(request != null)
		{
			return request.getContextPath();
		}
		return "";
	}
	
	/**
	 * 获取当前请求主机
	 * @return String 当前请求主机
	 */
	public String getRequestHost()
	{
		String host = null;
		if(request != null)
		{
			host = request.getHeader("Host");
			if(!StringUtil.isEmpty(host)) {
				// Keeps only the name before the first colon, e.g. "srv:8080" becomes "srv".
				host = host.split("\\:")[0];
			} else {
				String url = request.getRequestURL().toString();
				Pattern p = Pattern.compile("http://(.*?)(?:\\:\\d*?)?/");
		        Matcher m = p.matcher(url);
		        if(m.find()) {
		        	host = m.group(1);
		        }
			}
		}
		// Both lookups failing, or having no request, gives 127.0.0.1.
		if(StringUtil.isEmpty(host)) {
			host = LOCAL_HOST;
		}
		return host;
	}
	
	/**
	 * 获取当前请求端口号
	 * @return 当前请求端口号
	 */
	public int getRequestPort()
	{
		int port = 0;
		if(request != null)
		{
			String host = request.getHeader("Host");
			if(!StringUtil.isEmpty(host)) {
				// A Host header without a colon leaves the port at 0, which is resolved from the
				// scheme below.
				String hosts[] = host.split("\\:");
				if(hosts.length > 1) {
					port = NumberUtil.parseInt(hosts[1]);
				}
			} else {
				String url = request.getRequestURL().toString();
				Pattern p = Pattern.compile("http://.*?\\:(\\d*?)/");
		        Matcher m = p.matcher(url);
		        if(m.find()) {
		        	port = NumberUtil.parseInt(m.group(1));
		        }
			}
		}
		// No explicit port falls back to the scheme default, e.g. Host "srv" over https gives 443;
		// any scheme other than "http" maps to 443.
		if(port == 0){
			if(request != null)
			{
				port = request.getScheme().toLowerCase().equals("http") ? HTTP_PORT : HTTPS_PORT;
			}
			else
			{
				port = HTTP_PORT;
			}
		}
		return port;
	}
	
	/**
	 * 获取当前请求域名
	 * @return String 当前请求域名
	 */
	public String getRequestDomain()
	{
		String scheme = getRequestScheme();
		String host = getRequestHost();
		int port = getRequestPort();
		String contextPath = getRequestContextPath();
		return buildDomain(scheme,host,port,contextPath);
	}
	
	/**
	 * 根据id获取内网IP
	 * @param id 标识
	 * @return String 内网IP
	 */
	public String getLanHost(String id) 
	{
		// The reflected getter name is used because "lan-host" is the XML attribute name, not a
		// property name; an empty value falls back to the request host or 127.0.0.1.
		String host = getHostPropValue(id, ATTR_LAN_HOST_METHOD);
		if(StringUtil.isEmpty(host)) {
			if(request != null) {
				host = getRequestHost();
			} else {
				host = LOCAL_HOST;
			}
		}
		return host;
	}
	
	/**
	 * 根据id获取外网IP
	 * @param id 标识
	 * @return String 外网IP
	 */
	public String getWanHost(String id) 
	{
		String host = getHostPropValue(id, ATTR_WAN_HOST_METHOD);
		if(StringUtil.isEmpty(host)) {
			if(request != null) {
				host = getRequestHost();
			} else {
				host = LOCAL_HOST;
			}
		}
		return host;
	}
	
	/**
	 * 根据id获取内网端口
	 * @param id 标识
	 * @return int 内网端口
	 */
	public int getLanPort(String id) 
	{
		// A missing or zero configured port falls back to the current request's port, or, without
		// a request, to 80 or 443 by the entry's scheme.
		int port = NumberUtil.parseInt(getHostPropValue(id, ATTR_LAN_PORT_METHOD));
		if(port == 0) {
			if(request != null) {
				port = getRequestPort();
			} else {
				port = getScheme(id).equals("http") ? HTTP_PORT : HTTPS_PORT;
			}
		}
		return port;
	}
	
	/**
	 * 根据id获取外网端口
	 * @param id 标识
	 * @return int 外网端口
	 */
	public int getWanPort(String id) 
	{
		int port = NumberUtil.parseInt(getHostPropValue(id, ATTR_WAN_PORT_METHOD));
		if(port == 0) {
			if(request != null) {
				port = getRequestPort();
			} else {
				port = getScheme(id).equals("http") ? HTTP_PORT : HTTPS_PORT;
			}
		}
		return port;
	}
	
	/**
	 * 根据id获取内网域名
	 * @param id 标识
	 * @return String 内网域名
	 */
	public String getLanDomain(String id)
	{
		// Reads the raw struct fields, not the fallbacks of getLanHost/getLanPort; any empty host
		// or zero port is filled by buildDomain from the current request.
		WebHostStruct struct = getHostProp(id);
		String host = struct.getLanHost();
		int port = struct.getLanPort();
		String scheme = struct.getScheme();
		String contextPath = struct.getContextPath();
		return buildDomain(scheme,host,port,contextPath);
	}
	
	/**
	 * 根据id获取外网域名
	 * @param id 标识
	 * @return String 外网域名
	 */
	public String getWanDomain(String id)
	{
		WebHostStruct struct = getHostProp(id);
		String host = struct.getWanHost();
		int port = struct.getWanPort();
		String scheme = struct.getScheme();
		String contextPath = struct.getContextPath();
		return buildDomain(scheme,host,port,contextPath);
	}
	
	/**
	 * 根据id获取协议
	 * @param id 标识
	 * @return String 协议
	 */
	public String getScheme(String id)
	{
		return getHostPropValue(id, ATTR_SCHEME);
	}
	
	/**
	 * 根据id获取上下文路径
	 * @param id 标识
	 * @return String 上下文路径
	 */
	public String getContextPath(String id)
	{
		return getHostPropValue(id, ATTR_CONTEXT_PATH);
	}
	
	/**
	 * 获取主机属性
	 * 
	 * @param id
	 * @return WebHostStruct
	 */
	public WebHostStruct getHostProp(String id)
	{
		// Linear search that returns the first entry with a matching id, so an earlier duplicate
		// id hides later ones.
		for(WebHostStruct hostProp : hosts) {
			if(hostProp.getId().equals(id)) {
				return hostProp;
			}
		}
		return null;
	}
	
	/**
	 * 获取主机属性
	 * 
	 * @param id
	 * @param prop
	 * @return String
	 */
	private String getHostPropValue(String id, String prop)
	{
		WebHostStruct hostProp = getHostProp(id);
		if(hostProp != null) {
			// Builds the getter name by capitalising the first letter, e.g. "lanHost" becomes
			// "getLanHost" and "contextPath" becomes "getContextPath".
			String firstPropsChar = prop.substring(0,1);
			String methodName = "get" + firstPropsChar.toUpperCase() + prop.substring(1);
			try {
				Method method = hostProp.getClass().getMethod(methodName);
				Object result = method.invoke(hostProp);
				// A known id with a null field gives "", while an unknown id gives null from the
				// end of the method.
				if(result == null) {
					return "";
				}
				return result.toString();
			} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException
					| SecurityException e) {
				// A reflection failure is logged with the id and property and also yields null.
				Logger.printStackTrace("id: " + id + ", prop: " + prop, e);
			}
		}
		return null;
	}
	
	/**
	 * 构建域名
	 * @param scheme 协议
	 * @param host 主机
	 * @param port 端口
	 * @param contextPath 上下文路径
	 * @return String 域名
	 */
	private String buildDomain(String scheme, String host, int port, String contextPath) 
	{
		if(StringUtil.isEmpty(scheme)) {
			scheme = getRequestScheme();
		}
		if(StringUtil.isEmpty(host)) {
			host = getRequestHost();
		}
		if(port == 0) {
			port = getRequestPort();
		}
		// Removes one leading slash and appends one trailing slash, e.g. "/app" becomes "app/"; an
		// empty path adds nothing, so the URL ends at the host's "/".
		if(!StringUtil.isEmpty(contextPath)) {
			contextPath = contextPath.replaceFirst("^/", "") + "/";
		}
		return scheme + "://" + host + ((scheme.equals("http") && port == HTTP_PORT) || (scheme.equals("https") && port == HTTPS_PORT) ? "" : ":" + port) + "/" + contextPath;
	}
}
