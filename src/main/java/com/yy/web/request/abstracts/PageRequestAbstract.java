/*
 * Renders pages as HTML text. A static initializer reads every XML file under the WEB-INF pageData
 * folder into a shared path-to-class map built from nested path elements, and subclasses resolve
 * handlers with getRouter. A subclass's doRequest sets outContent, and doResponse writes it as
 * text/html through out. out redirects to the 404 page when the content is null and compresses
 * whitespace when the pageCompress setting is non-zero.
 */
package com.yy.web.request.abstracts;

import com.yy.log.Logger;
import com.yy.statuscode.StatuscodeTypeMap;
import com.yy.util.StringUtil;
import com.yy.web.RequestRouter;
import com.yy.web.config.SystemConfig;
import com.yy.web.request.AbstractInterface;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/** 
 * 专用于页面渲染的控制器
 */
public abstract class PageRequestAbstract extends RequestRouter implements AbstractInterface{
	
	/**
	 * Keyed by slash-joined paths such as "user/list"; filled once when the class loads and shared
	 * by all instances.
	 */
	private static Map<String, Class<?>> routers = new HashMap<String, Class<?>>();
	
	protected String outContent;
	
	static {
		initRouters();
	}
	
	public PageRequestAbstract(HttpServletRequest request, HttpServletResponse response) {
		super(request, response);
	}
	
	private static void initRouters(){
		/** 
		 * 路由文件存放路径
		 */
		File file = new File(SystemConfig.getWebInfPath() + "pageData/");
		if (file.exists()){
			for(File f : file.listFiles()){
				try {
					Element router = new SAXReader().read(f).getRootElement();
					// Each root is scanned with an empty prefix, so its top-level names become
					// keys unchanged.
					readRouterPaths(router, "");
				} catch (DocumentException e) {
					Logger.log(f.getAbsolutePath() + "不是个有效的 PageData 配置文件");
				}
			}
		} else {
			Logger.log("读取 Page 路由文件夹失败");
		}
	}
	
	private static void readRouterPaths(Element router, String fatherPathName){
		List<Element> paths = router.elements("path");
		
		for (Element router2 : paths) {
			String pathName = router2.attributeValue("name");
			String className = router2.attributeValue("class");

			Class<?> theClass = null;
			String path = fatherPathName;
			
			if (!StringUtil.isEmpty(path)){
				path = path + "/" + router2.attributeValue("name");
			} else { 
				path = router2.attributeValue("name");
			}
			
			// A node without a class still contributes its name as the prefix for its nested
			// entries.
			if (!StringUtil.isEmpty(pathName) && !StringUtil.isEmpty(className)){
				try {
					theClass = Class.forName(className);
				} catch (ClassNotFoundException e) {
					Logger.log("PageData " + path + "[" + className + "]无效");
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
		return getRequestPageUri();
	}
	
	@Override
	public String getExt(){
		return getRequestExt();
	}
	
	@Override
	public boolean isUri(String uri) {
		// Gives the same result as comparing with getUri, which also returns the page URI.
		return getRequestPageUri().equals(uri);
	}
	
	@Override
	public abstract StatuscodeTypeMap<String> doRequest();

	@Override
	public int doResponse() {
		getResponse().setContentType("text/html");
		out(outContent);
		return 1;
	}
	
	protected String compress(String text, int compress){
		String temp = text;
		// Only levels of 1 or less compress. out never passes 0, so 1 and negative values compress
		// and values above 1 leave the text unchanged. The second pass catches runs left after the
		// first, e.g. "\n\t  <p>" becomes "\n<p>".
		if (compress <= 1){
			for(int i = 0; i < 2; i++){
				temp = temp.replaceAll("\n[ \t]*?([^ \t])", "\n$1");
				temp = temp.replaceAll(" {2,}", " ");//2 个以上的空格变成一个
				temp = temp.replaceAll("\t{2,}", "\t");//2 个以上的制表符变成一个
				temp = temp.replaceAll("\n{2,}", "\n");//2 个以上的换行符(没有以 \r 开头的)变成一个
				temp = temp.replaceAll("\r\n\r\n", "\r\n");//2 个及以上的换行符(已 \r 开头的)变成一个
			}
		}
		return temp;
	}
	
	@SuppressWarnings("resource")
	public void out(String outContent) {
		HttpServletResponse response = this.getResponse();
		// Nothing is written once the response is committed, because the status and headers can no
		// longer change.
		if (response == null || response.isCommitted()){
			return;
		}
		
		if (outContent == null){
			try {
				response.sendRedirect("/page/404.html");
			} catch (IOException e) {
				Logger.printStackTrace(e);
			}
			return;
		}
		
		int compress = SystemConfig.getPageCompress();
		if (compress != 0){
			outContent = compress(outContent, compress);
		}
		
		PrintWriter writer = null;
		try {
			writer = response.getWriter();
			writer.write(outContent);
			writer.flush();
		} catch (Exception e) {
			Logger.printStackTrace(e);
		} finally {
			if (writer != null){
				writer.close();
			}
		}
	}
}
