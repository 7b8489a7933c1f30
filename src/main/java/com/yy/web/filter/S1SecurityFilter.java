/*
 * Splits the request URI on both forward and back slashes and checks each segment. Any segment
 * equal to WEB-INF or META-INF, in any letter case, gets a 403 and code 2003001. Every other path
 * returns 1.
 */
package com.yy.web.filter;

import com.yy.log.Logger;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * S1 安全验证，拒绝访问含 WEB-INF、META-INF 目录的路径
 */
public class S1SecurityFilter extends FilterBase {
	/**
	 * 构造方法
	 * @param request 请求
	 * @param response 响应
	 */
	public S1SecurityFilter(HttpServletRequest request, HttpServletResponse response)
	{
		super(request, response);
	}
	/**
	 * 执行过滤
	 * @return 状态码，2003001 为拒绝访问
	 */
	public int doFilter()
	{
		for(String segment : getUri().split("[/\\\\]")) {
			if(segment.equalsIgnoreCase("WEB-INF") || segment.equalsIgnoreCase("META-INF")) {
				try {
					getResponse().sendError(HttpServletResponse.SC_FORBIDDEN);
				} catch (IOException e) {
					Logger.printStackTrace(e);
				}
				return 2003001;
			}
		}
		return 1;
	}
}
