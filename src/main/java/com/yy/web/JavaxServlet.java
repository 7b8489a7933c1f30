package com.yy.web;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Servlet 请求与响应的持有类
 */
public class JavaxServlet{

    private HttpServletRequest request;
    private HttpServletResponse response;

    /**
     * 构造函数
     * @param request  请求实例
     * @param response 响应实例
     */
    public JavaxServlet(HttpServletRequest request, HttpServletResponse response){
        // The request and response are kept as given, with no wrapping.
        this.request = request;
        this.response = response;
    }

    /**
     * 获取请求实例
     * @return 请求实例
     */
    public HttpServletRequest getRequest(){
        return this.request;
    }

    /**
     * 获取响应实例
     * @return 响应实例
     */
    public HttpServletResponse getResponse(){
        return this.response;
    }

    /**
     * 获取当前请求的会话，没有则新建
     * @return 会话实例
     */
    public HttpSession getSession(){
        // On a request without a session this creates one, which may add a session cookie to the
        // response.
        return this.request.getSession();
    }
}
