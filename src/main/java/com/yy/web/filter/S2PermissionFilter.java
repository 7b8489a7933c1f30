/*
 * Resolves the caller's identity for one request through WebSite and keeps the results for
 * WebFilter to copy out. doFilter must run before the getters, which return null or 0 until then.
 */
package com.yy.web.filter;

import com.yy.util.StringUtil;
import com.yy.web.WebSite;
import com.yy.web.config.SystemConfig;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * S2 权限验证
 */
public class S2PermissionFilter extends FilterBase {
	
	private String token;		//令牌
	private String appId;		//客户端标识
	private String factoryKey;	//厂家标识
	private String language;	//语言
	private int userId;			//用户id
	private String username;	//用户名
	private String nickname;	//中文名	

	public S2PermissionFilter(HttpServletRequest request, HttpServletResponse response)
	{
		super(request, response);
	}
	/**
	 * 执行过滤
	 * @return 状态码
	 */
	public int doFilter()
	{
		WebSite webSite = new WebSite(getRequest(), getResponse());
		// The configured app id is set on WebSite before the query runs.
		webSite.setAppId(SystemConfig.getAppId());
		boolean queryResult = webSite.queryAndInitFromApi();
		// These values are copied even when the query fails, so after a failed check the getters
		// may hold partial data.
		this.token = webSite.getAndUpdateToken();
		this.appId = webSite.getAppId();
		this.factoryKey = webSite.getFactoryKey();
		this.language = webSite.getLanguage();
		this.userId = webSite.getUserId();
		this.username = webSite.getUsername();
		this.nickname = webSite.getNickname();
		// Success needs both a successful query and a non-empty factory key. For example, a query
		// that succeeds without a factory key still returns 2002002, which WebFilter turns into an
		// error page.
		if(queryResult == true && StringUtil.isEmpty(this.factoryKey) == false) {
			return 1;
		}
		return 2002002;
	}
	/**
	 * 得到权限系统分配的令牌
	 * @return
	 */
	public String getToken() {
		return this.token;
	}
	/**
	 * 得到客户端标识
	 * @return
	 */
	public String getAppId() {
		return this.appId;
	}
	/**
	 * 得到厂家标识
	 * @return
	 */
	public String getFactoryKey() {
		return this.factoryKey;
	}
	/**
	 * 得到语言
	 * @return
	 */
	public String getLanguage() {
		return this.language;
	}
	/**
	 * 得到用户id
	 * @return
	 */
	public int getUserId() {
		return this.userId;
	}
	/**
	 * 得到用户名
	 * @return
	 */
	public String getUsername() {
		return this.username;
	}
	/**
	 * 得到中文名
	 * @return
	 */
	public String getNickname() {
		return this.nickname;
	}
}
