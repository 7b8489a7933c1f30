/*
 * A servlet filter that runs each HTTP request through a fixed sequence of stages and turns the
 * first failing status into an error page. After UTF-8 is set on both sides, WebSocket upgrades go
 * straight down the chain. Every other request passes S1 security, S2 permission, S3 path dispatch
 * and S4 output, in that order. Any stage that returns a status other than 1 stops the sequence
 * and goes to doError. S2 stores the caller's identity in per-thread fields and the S3 handlers
 * read them back, so the permission stage must run before any path handler.
 */
package com.yy.web.filter;

import com.yy.log.Logger;
import com.yy.util.MapValue;
import com.yy.util.StringUtil;
import com.yy.web.config.SystemConfig;
import com.yy.web.filereader.PageFileReader;
import com.yy.web.request.handler.ApiRequestHandler;
import com.yy.web.request.handler.AssetsRequestHandler;
import com.yy.web.request.handler.ComboRequestHandler;
import com.yy.web.request.handler.ExpandRequestHandler;
import com.yy.web.request.handler.PageRequestHandler;
import com.yy.web.request.handler.UploadRequestHandler;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Web过滤器
 */
public class WebFilter implements Filter {
	//每个请求的值按线程保存，过滤器实例由所有请求共用
	protected ThreadLocal<String> token = new ThreadLocal<String>();		//令牌
	/**
	 * Like the other identity fields, this is filled by doPermissionFilter and read through its
	 * getter when a path handler is built.
	 */
	protected ThreadLocal<String> appId = new ThreadLocal<String>();		//客户端标识
	protected ThreadLocal<String> factoryKey = new ThreadLocal<String>();//厂家标识
	protected ThreadLocal<String> language = new ThreadLocal<String>();	//语言
	/**
	 * Starts at 0 rather than null, so getUserId can unbox to int even on a thread where the
	 * permission stage has not run.
	 */
	protected ThreadLocal<Integer> userId = ThreadLocal.withInitial(() -> 0);		//用户id
	protected ThreadLocal<String> username = new ThreadLocal<String>();	//用户名
	protected ThreadLocal<String> nickname = new ThreadLocal<String>();	//中文名	
	/**
	 * 初始化
	 * @param filter
	 */
	public void init(FilterConfig filter)
	{
	}
	/**
	 * 销毁
	 */
	public void destroy() 
	{
	}
	/**
	 * 具体的过滤操作
	 * @param req 请求
	 * @param res 响应
	 * @param chain
	 */
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)	
	{
		HttpServletRequest request = (HttpServletRequest)req;
		HttpServletResponse response = (HttpServletResponse)res;
		// Encodings are set before anything reads parameters or writes output, and before the
		// WebSocket check, so upgrade requests get them too.
		setRequestCharset(request);
		setResponseCharset(response);
		String upgradeHeader = request.getHeader("Upgrade");
		// The header is lower-cased first, so "WebSocket" and "websocket" both match. Such
		// requests skip S1 to S4, and any exception from the chain is only logged.
		if (upgradeHeader != null && upgradeHeader.toLowerCase().equals("websocket")) {
			try {
				chain.doFilter(request, response);
			} catch (Exception e) {
				Logger.printStackTrace(e);
			}
			return;
		}
		/**
		 * S1，安全验证
		 */
		int securityResult = doSecurityFilter(request, response);
		// Status 1 means continue. Anything else is rendered by doError and ends processing, so
		// later stages never see a request that an earlier one failed.
		if(securityResult != 1)
		{
			doError(request, response, securityResult);
			return;
		}
		/**
		 * S2，权限验证
		 */
		int permissionResult = doPermissionFilter(request, response);
		if(permissionResult != 1)
		{
			doError(request, response, permissionResult);
			return;
		}
		/**
		 * S3，判断uri，对不同的路径进行过滤
		 */
		int pathResult = doPathFilter(request, response, chain);
		// A route that already redirected returns 1006003, which doError ignores. Routes that
		// return 1 go on to S4, even when they passed the request down the chain.
		if(pathResult != 1)
		{
			doError(request, response, pathResult);
			return;
		}
		/**
		 * S4，输出过滤
		 */
		int outResult = doOutFilter(request, response);
		// Runs last, after the path handler or the chain may already have written the response.
		if(outResult != 1)
		{
			doError(request, response, outResult);
			return;
		}
	}
	/**
	 * 设置请求编码
	 * @param request 请求对象
	 */
	public void setRequestCharset(HttpServletRequest request)
	{
		try {
			// Must happen before the request body or parameters are read, or the container has
			// already picked a decoding. A failure is only logged.
			request.setCharacterEncoding("UTF-8");
		} catch (UnsupportedEncodingException e) {
			Logger.printStackTrace(e);
		}
	}
	/**
	 * 设置响应编码
	 * @param response 响应
	 */
	public void setResponseCharset(HttpServletResponse response)
	{
		response.setCharacterEncoding("UTF-8");
	}
	/**
	 * S1，安全验证
	 * @param request
	 * @param response
	 * @return
	 */
	public int doSecurityFilter(HttpServletRequest request, HttpServletResponse response)
	{
		// Only the security stage's status code is used, and nothing from it is kept.
		return new S1SecurityFilter(request, response).doFilter();
	}
	/**
	 * S2，权限验证
	 * @param request
	 * @param response
	 * @return
	 */
	public int doPermissionFilter(HttpServletRequest request, HttpServletResponse response)
	{
		// The filter object lives only for this call, so its results are copied into the
		// thread-local fields. All seven are overwritten on every request that reaches this stage,
		// whether or not the result is 1.
		S2PermissionFilter filter = new S2PermissionFilter(request, response);
		int result = filter.doFilter();
		this.token.set(filter.getToken());
		this.appId.set(filter.getAppId());
		this.factoryKey.set(filter.getFactoryKey());
		this.language.set(filter.getLanguage());
		this.userId.set(filter.getUserId());
		this.username.set(filter.getUsername());
		this.nickname.set(filter.getNickname());
		return result;
	}
	/**
	 * S3，判断uri，对不同的路径进行过滤
	 * @param request
	 * @param response
	 * @param chain
	 * @return
	 */
	public int doPathFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
	{
		// This anonymous subclass captures request, response and chain and sends each branch back
		// to the public doRequest methods, so overriding one of them in a subclass changes that
		// route. S3PathFilter tests prefixes in a fixed order: api, assets, combo, page or web,
		// upload, expand, the special paths, then everything else. For example, "/api/user/list"
		// goes to requestApi, while "/apix" is not under /api.
		return new S3PathFilter(request, response) {
			/**
			 * 对api请求的过滤器
			 * @return 状态码
			 */
			public int requestApi() {
				return doRequestApi(request, response);
			}
			/**
			 * 对资源请求的过滤器
			 * @return 状态码
			 */
			public int requestAssets() {
				return doRequestAssets(request, response);
			}
			/**
			 * 对js或css合并请求的过滤器
			 * @return 状态码
			 */
			public int requestCombo() {
				return doRequestCombo(request, response);
			}
			/**
			 * 对页面请求的过滤器
			 * @return 状态码
			 */
			public int requestPage() {
				return doRequestPage(request, response);
			}
			/**
			 * 对上传请求的过滤器
			 * @return 状态码
			 */
			public int requestUpload() {
				return doRequestUpload(request, response);
			}
			/**
			 * 对扩展请求的过滤器
			 * @return 状态码
			 */
			public int requestExpand() {
				return doRequestExpand(request, response);
			}
			/**
			 * 对特殊请求的过滤器，直接跳转到/page/index.html
			 * @return 状态码
			 */
			public int requestSpecials() {
				return doRequestSpecials(request, response);
			}
			/**
			 * 对所有其他请求的过滤器
			 * @return 状态码
			 */
			public int requestOther() {
				// Only this branch gets the chain, because it is the route that can hand the
				// request to the next filter or servlet.
				return doRequestOther(request, response, chain);
			}
		}.doFilter();
	}
	/**
	 * 对api请求的过滤器
	 * @param request
	 * @param response
	 * @return
	 */
	public int doRequestApi(HttpServletRequest request, HttpServletResponse response)
	{
		// Each handler gets the client, factory and user values saved by S2; token and language
		// are not passed on. The work runs only when filter() accepts the request, and
		// doResponse's result becomes the S3 status.
		ApiRequestHandler handler = new ApiRequestHandler(request, response);	//对api请求的过滤器
		handler.setAppId(getAppId());				//客户端标识
		handler.setFactoryKey(getFactoryKey());		//厂家标识
		handler.setUserId(getUserId());				//用户id
		handler.setUsername(getUsername());			//用户名
		handler.setNickname(getNickname());			//中文名	
		if(handler.filter() == true) {
			/**
			 * S5，业务数据处理
			 */
			handler.doRequest();
			/**
			 * S6，收尾工作
			 */
			return handler.doResponse();
		}
		// A rejected request yields 2002002, the same code S2 returns on failure, so doError
		// renders the error page.
		return 2002002;
	}
	/**
	 * 对资源请求的过滤器
	 * @param request
	 * @param response
	 * @return
	 */
	public int doRequestAssets(HttpServletRequest request, HttpServletResponse response)
	{
		// Same build, filter, request and response sequence as the API route, using the assets
		// handler.
		AssetsRequestHandler handler = new AssetsRequestHandler(request, response);	//对资源请求的过滤器
		handler.setAppId(getAppId());				//客户端标识
		handler.setFactoryKey(getFactoryKey());		//厂家标识
		handler.setUserId(getUserId());				//用户id
		handler.setUsername(getUsername());			//用户名
		handler.setNickname(getNickname());			//中文名	
		if(handler.filter() == true) {
			/**
			 * S5，业务数据处理
			 */
			handler.doRequest();
			/**
			 * S6，收尾工作
			 */
			return handler.doResponse();
		}
		return 2002002;
	}
	/**
	 * 对js或css合并请求的过滤器
	 * @param request
	 * @param response
	 * @return
	 */
	public int doRequestCombo(HttpServletRequest request, HttpServletResponse response)
	{
		// Same sequence as the API route, using the combo handler.
		ComboRequestHandler handler = new ComboRequestHandler(request, response);	//对js或css合并请求的过滤器
		handler.setAppId(getAppId());				//客户端标识
		handler.setFactoryKey(getFactoryKey());		//厂家标识
		handler.setUserId(getUserId());				//用户id
		handler.setUsername(getUsername());			//用户名
		handler.setNickname(getNickname());			//中文名	
		if(handler.filter() == true) {
			/**
			 * S5，业务数据处理
			 */
			handler.doRequest();
			/**
			 * S6，收尾工作
			 */
			return handler.doResponse();
		}
		return 2002002;
	}
	/**
	 * 对页面请求的过滤器
	 * @param request
	 * @param response
	 * @return
	 */
	public int doRequestPage(HttpServletRequest request, HttpServletResponse response)
	{
		// Same sequence as the API route; this route serves both the page and web prefixes.
		PageRequestHandler handler = new PageRequestHandler(request, response);	//对页面请求的过滤器
		handler.setAppId(getAppId());				//客户端标识
		handler.setFactoryKey(getFactoryKey());		//厂家标识
		handler.setUserId(getUserId());				//用户id
		handler.setUsername(getUsername());			//用户名
		handler.setNickname(getNickname());			//中文名	
		if(handler.filter() == true) {
			/**
			 * S5，业务数据处理
			 */
			handler.doRequest();
			/**
			 * S6，收尾工作
			 */
			return handler.doResponse();
		}
		return 2002002;
	}
	/**
	 * 对上传请求的过滤器
	 * @param request
	 * @param response
	 * @return
	 */
	public int doRequestUpload(HttpServletRequest request, HttpServletResponse response)
	{
		// Same sequence as the API route, using the upload handler.
		UploadRequestHandler handler = new UploadRequestHandler(request, response);	//对上传请求的过滤器
		handler.setAppId(getAppId());				//客户端标识
		handler.setFactoryKey(getFactoryKey());		//厂家标识
		handler.setUserId(getUserId());				//用户id
		handler.setUsername(getUsername());			//用户名
		handler.setNickname(getNickname());			//中文名	
		if(handler.filter() == true) {
			/**
			 * S5，业务数据处理
			 */
			handler.doRequest();
			/**
			 * S6，收尾工作
			 */
			return handler.doResponse();
		}
		return 2002002;
	}
	/**
	 * 对扩展请求的过滤器
	 * @param request
	 * @param response
	 * @return
	 */
	public int doRequestExpand(HttpServletRequest request, HttpServletResponse response)
	{
		// Same sequence as the API route, using the expand handler.
		ExpandRequestHandler handler = new ExpandRequestHandler(request, response);	//对扩展请求的过滤器
		handler.setAppId(getAppId());				//客户端标识
		handler.setFactoryKey(getFactoryKey());		//厂家标识
		handler.setUserId(getUserId());				//用户id
		handler.setUsername(getUsername());			//用户名
		handler.setNickname(getNickname());			//中文名	
		if(handler.filter() == true) {
			/**
			 * S5，业务数据处理
			 */
			handler.doRequest();
			/**
			 * S6，收尾工作
			 */
			return handler.doResponse();
		}
		return 2002002;
	}
	/**
	 * 对特殊请求的过滤器，直接跳转到/page/index.html
	 * @param request
	 * @param response
	 * @return
	 */
	public int doRequestSpecials(HttpServletRequest request, HttpServletResponse response)
	{
		try {
			// A leading slash makes sendRedirect resolve the target against the server root, not
			// the context path.
			response.sendRedirect("/page/index.html");
		} catch (IOException e) {
			Logger.printStackTrace(e);
		}
		// Returned even if sendRedirect threw. doError returns early for this code, so no error
		// page is written over the redirect.
		return 1006003;	// 代表重定向
	}
	/**
	 * 对所有其他请求的过滤器
	 * @param request
	 * @param response
	 * @return
	 */
	public int doRequestOther(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
	{
		// Unlike FilterBase.getUri, this is the raw URI including the context path, so only a
		// request for exactly "/" is redirected.
		String uri = request.getRequestURI();
		if(uri.equals("/")) {
			try {
				response.sendRedirect("/page/index.html");
				// Returning 1 sends the request on to S4 without calling the chain. If
				// sendRedirect throws, the exception is dropped and the request falls through to
				// the chain below.
				return 1;
			} catch (IOException e) {
			}
		}
		try {
			// Chain errors are logged and still reported as 1, so a failing downstream servlet
			// does not trigger the error page.
			chain.doFilter(request, response);
		} catch (IOException | ServletException e) {
			Logger.printStackTrace(e);
		}
		return 1;
	}
	/**
	 * S4，输出过滤
	 * @param request
	 * @param response
	 * @return
	 */
	public int doOutFilter(HttpServletRequest request, HttpServletResponse response)
	{
		// Its status decides whether doError runs once everything else has been written.
		return new S4OutFilter(request, response).doFilter();
	}
	/**
	 * 过滤出错处理function
	 * @param request
	 * @param response
	 * @param code
	 */
	public void doError(HttpServletRequest request, HttpServletResponse response, int code)
	{
		// Once the response is committed, its headers and earlier output are already sent, so
		// nothing is written.
		if (response == null || response.isCommitted())
			return;
		// Codes 1006003 and 2003001 also produce no page.
		if (code == 1006003 || code == 2003001)	// 1006003 代表重定向
			return;
		// An empty factory key, as when S2 rejected the request for lacking one, is replaced by
		// the default factory. That value is saved back into the thread-local, and error.html is
		// looked up for that factory.
		if (StringUtil.isEmpty(this.factoryKey.get()))
			this.factoryKey.set(SystemConfig.getDefaultFactory());
		PageFileReader fileReader = new PageFileReader(this.factoryKey.get());
		String errorPage = fileReader.readAsString("error.html");
		MapValue errorMap = new MapValue();
		// The page's "error" placeholder gets the message plus the numeric status, for example
		// 访问出错，2002002.
		errorMap.put("error", "访问出错，" + code);
		errorPage = StringUtil.substitute(errorPage, errorMap);
		PrintWriter writer = null;
		// Write and close failures are swallowed; there is no other fallback once the error page
		// cannot be delivered.
		try {
			writer = response.getWriter();
			writer.write(errorPage);
			writer.flush();
		} catch (Exception e) {
		} finally {
			if (writer != null)
				try {
					writer.close();
				} catch (Exception e) {
				}
		}
	}
	/**
	 * 得到权限系统分配的令牌
	 * @return
	 */
	protected String getToken() {
		// Each getter returns the value S2 stored for the request currently on this thread.
		return this.token.get();
	}
	/**
	 * 得到客户端标识
	 * @return
	 */
	protected String getAppId() {
		return this.appId.get();
	}
	/**
	 * 得到厂家标识
	 * @return
	 */
	protected String getFactoryKey() {
		return this.factoryKey.get();
	}
	/**
	 * 得到语言
	 * @return
	 */
	protected String getLanguage() {
		return this.language.get();
	}
	/**
	 * 得到用户id
	 * @return
	 */
	protected int getUserId() {
		// Unboxes the thread-local Integer. Its initial value of 0 keeps this from failing before
		// S2 has run.
		return this.userId.get();
	}
	/**
	 * 得到用户名
	 * @return
	 */
	protected String getUsername() {
		return this.username.get();
	}
	/**
	 * 得到中文名
	 * @return
	 */
	protected String getNickname() {
		return this.nickname.get();
	}
}
