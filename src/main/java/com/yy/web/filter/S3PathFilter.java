package com.yy.web.filter;

import com.yy.web.WebSite;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * S3，判断uri，对不同的路径进行过滤
 */
public abstract class S3PathFilter extends FilterBase {
	/**
	 * 构造方法
	 * @param request 请求
	 * @param response 响应
	 */
	public S3PathFilter(HttpServletRequest request, HttpServletResponse response)
	{
		super(request, response);
	}
	/**
	 * 执行过滤
	 * @return 状态码
	 */
	public int doFilter()
	{
		// The first matching prefix wins. specialPaths are checked only after the fixed prefixes,
		// and everything unmatched falls to requestOther.
		if(pathOf("api")) {
			return requestApi();
		} else if(pathOf("assets")) {
			return requestAssets();
		} else if(pathOf("combo")) {
			return requestCombo();
		} else if(pathOf("page") || pathOf("web")) {
			return requestPage();
		} else if(pathOf("upload")) {
			return requestUpload();
		} else if(pathOf("expand")) {
			return requestExpand();
		} else if(pathOf(WebSite.specialPaths)) {
			return requestSpecials();
		} else {
			return requestOther();
		}
	}
	/**
	 * 对api请求的过滤器
	 * @return 状态码
	 */
	public abstract int requestApi();
	/**
	 * 对资源请求的过滤器
	 * @return 状态码
	 */
	public abstract int requestAssets();
	/**
	 * 对js或css合并请求的过滤器
	 * @return 状态码
	 */
	public abstract int requestCombo();
	/**
	 * 对页面请求的过滤器
	 * @return 状态码
	 */
	public abstract int requestPage();
	/**
	 * 对上传请求的过滤器
	 * @return 状态码
	 */
	public abstract int requestUpload();
	/**
	 * 对扩展请求的过滤器
	 * @return 状态码 
	 */
	public abstract int requestExpand();
	/**
	 * 对特殊请求的过滤器
	 * @return 状态码
	 */
	public abstract int requestSpecials();
	/**
	 * 对所有其他请求的过滤器
	 * @return 状态码
	 */
	public abstract int requestOther();
}
