/*
 * Dispatches API requests and writes their results. Before any instance exists, a static
 * initializer parses every XML file under the WEB-INF api folder into a shared path-to-class map.
 * Subclasses look handlers up with getRouter and may change the map with setRouter and
 * removeRouter. After a subclass fills requestContent, doResponse hands it to ResponseFormater,
 * sets CORS headers, the formatter's headers and the content type, and out streams the bytes.
 */
package com.yy.web.request.abstracts;

import com.yy.log.Logger;
import com.yy.statuscode.StatuscodeMap;
import com.yy.util.StringUtil;
import com.yy.web.RequestRouter;
import com.yy.web.ResponseFormater;
import com.yy.web.config.SystemConfig;
import com.yy.web.request.AbstractInterface;

import java.io.File;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public abstract class ApiRequestAbstract extends RequestRouter implements AbstractInterface{
	
	/**
	 * Filled once when the class loads and shared by all instances; a later file or element with
	 * the same path replaces the earlier class because put overwrites.
	 */
	private static Map<String, Class<?>> routers = new HashMap<String, Class<?>>();
	
	/**
	 * Must be set before doResponse, which passes it to ResponseFormater to produce the headers,
	 * content type and body.
	 */
	protected StatuscodeMap requestContent;
	
	static {
		initRouters();
	}
	
	public ApiRequestAbstract(HttpServletRequest request, HttpServletResponse response) {
		super(request, response);
	}
	
	private static void initRouters(){
		/** 
		 * 路由文件存放路径
		 */
		File file = new File(SystemConfig.getWebInfPath() + "api/");
		if (file.exists()){
			// A file that fails to parse as XML is logged and skipped, so the remaining files
			// still load.
			for(File f : file.listFiles()){
				try {
					Element router = new SAXReader().read(f).getRootElement();
					readRouterPaths(router, "");
				} catch (DocumentException e) {
					Logger.log(f.getAbsolutePath() + "不是个有效的 API 路由文件");
				}
			}
		} else {
			Logger.log("读取 API 路由文件夹失败");
		}
	}
	
	private static void readRouterPaths(Element router, String fatherPathName){
		List<Element> paths = router.elements("path");
		
		for (Element router2 : paths) {
			String pathName = router2.attributeValue("name");
			String className = router2.attributeValue("class");

			Class<?> theClass = null;
			// A key is the parent key plus "/" plus this element's name, e.g. <path
			// name="user"><path name="login" class="a.B"/></path> registers "user/login".
			String path = fatherPathName;
			
			if (!StringUtil.isEmpty(path)){
				path = path + "/" + router2.attributeValue("name");
			} else { 
				path = router2.attributeValue("name");
			}
			
			// An element lacking a name or a class registers nothing, but it is still recursed
			// into, so it acts as a prefix for its children.
			if (!StringUtil.isEmpty(pathName) && !StringUtil.isEmpty(className)){
				try {
					theClass = Class.forName(className);
				} catch (ClassNotFoundException | UnsatisfiedLinkError e) {
					Logger.log("Api " + path + "[" + className + "]无效");
				}
			}
			
			if (theClass != null){
				setRouter(path, theClass);
			}
			
			readRouterPaths(router2, path);
		}
	}
	
	protected static Class<?> getRouter(String path){
		return routers.get(path);
	}
	
	protected static void setRouter(String path, Class<?> aClass){
		routers.put(path, aClass);
	}
	
	protected static void removeRouter(String path){
		routers.remove(path);
	}
	
	@Override
	public String getUri() {
		return getRequestApiUri();
	}
	
	@Override
	public String getExt(){
		return getRequestExt();
	}
	
	@Override
	public boolean isUri(String uri) {
		return getUri().equals(uri);
	}


	@Override
	public int doResponse() {
		HttpServletRequest request = getRequest();
		HttpServletResponse response = getResponse();
		
		ResponseFormater rf  = new ResponseFormater(request, response, requestContent);
		
		String type = getStringParam("dataType");
		// CORS headers are added only for the default JSON output, when dataType is missing or
		// equals "json".
		if (StringUtil.isEmpty(type) || type.equals("json")) {
			response.addHeader("Access-Control-Allow-Origin", "*");//控制访问数据源(ORIGIN)
			response.addHeader("Access-Control-Allow-Methods", "GET, POST, OPTIONS");//控制访问方法
			response.addHeader("Access-Control-Allow-Headers", "Origin, No-Cache, X-Requested-With, If-Modified-Since, Pragma, Last-Modified, Cache-Control, Expires, Content-Type, X-E4M-With, Token, RedirectUrl, Authorization");
		}
		
		Map<String, String> headers = rf.getHeaders();
		
		for (String key : headers.keySet()) {
			// setHeader replaces any header of the same name added above, so the formatter's
			// values take precedence.
			response.setHeader(key, headers.get(key));
		}
		
		response.setContentType(rf.getContentType());
		out(rf.getContent());
		return 1;
	}

	public void out(byte[] outContent) {
		OutputStream output = null;
		try {
			output = getResponse().getOutputStream();
			output.write(outContent);
			output.flush();
		} catch (Exception e) {
		} finally {
			if (output != null){
				try {
					output.close();
				} catch (Exception e) {
				}
			}
		}
	}
}
