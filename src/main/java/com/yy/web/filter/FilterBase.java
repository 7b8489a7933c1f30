package com.yy.web.filter;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Filter类
 */
public abstract class FilterBase {
	private HttpServletRequest		request;		//请求
	private HttpServletResponse		response;		//响应
	private String					requestUri;		//uri
	/**
	 * 构造方法
	 * @param request 请求
	 * @param response 响应
	 */
	public FilterBase(HttpServletRequest request, HttpServletResponse response)
	{
		this.request = request;
		this.response = response;
		// The URI with the context path removed: context "/app" and URI "/app/page/a.html" give
		// "/page/a.html". It is computed once, so setRequest does not change it.
		this.requestUri = request.getRequestURI().substring(request.getContextPath().length());
	}
	/**
	 * 执行过滤
	 * @return 状态码
	 */
	public abstract int doFilter();
	/**
	 * 得到请求uri
	 * @return
	 */
	public String getUri() {
		return this.requestUri;
	}
	/**
	 * 比较请求uri是否等于指定uri
	 * @param uri 指定uri
	 * @return
	 */
	public boolean isUri(String uri) {
		return this.requestUri.equals(uri);
	}
	/**
	 * 判断请求uri是不是指定的路径或其子路径
	 * @param paths 路径集合
	 * @return
	 */
	public boolean pathOf(List<String> paths) {
		// True as soon as any path matches; an empty list gives false.
		boolean result = false;
		for(String path : paths) {
			if(pathOf(path) == true) {
				result = true;
				break;
			}
		}
		return result;
	}
	/**
	 * 判断请求uri是不是指定的路径或其子路径
	 * @param path 路径
	 * @return
	 */
	public boolean pathOf(String path) {
		// Matches "/path" itself or anything under "/path/": "api" matches "/api" and "/api/x" but
		// not "/apix".
		if(this.requestUri != null && (this.requestUri.indexOf("/" + path + "/") == 0 || this.requestUri.equals("/" + path))) {
			return true;
		}
		return false;
	}
	/**
	 * 取得request对象
	 * @return
	 */
	public HttpServletRequest getRequest() {
		return this.request;
	}
	/**
	 * 设置request对象
	 * @param request request对象
	 */
	public void setRequest(HttpServletRequest request) {
		this.request = request;
	}

	/**
	 * 取得response对象
	 * @return
	 */
	public HttpServletResponse getResponse() {
		return this.response;
	}
	/**
	 * 设置response对象
	 * @param response response 对象
	 */
	public void setResponse(HttpServletResponse response) {
		this.response = response;
	}
}
