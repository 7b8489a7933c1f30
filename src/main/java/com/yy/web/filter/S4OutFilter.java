package com.yy.web.filter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * S4 输出过滤，处理器没有输出时交给错误页
 */
public class S4OutFilter extends FilterBase {
	/**
	 * 构造方法
	 * @param request 请求
	 * @param response 响应
	 */
	public S4OutFilter(HttpServletRequest request, HttpServletResponse response)
	{
		super(request, response);
	}
	/**
	 * 执行过滤
	 * @return 状态码，已输出为 1，否则为 1005001
	 */
	public int doFilter()
	{
		// A committed response means the handler already wrote output. Otherwise 1005001 hands the
		// request to the error page.
		if(getResponse().isCommitted()) {
			return 1;
		}
		return 1005001;
	}
}
