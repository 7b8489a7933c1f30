/*
 * Base for page handlers that supply extra page data. Subclasses return that data from addData,
 * and the request and response go to PageRequestHandler.
 */
package com.yy.web.request.pagadata;

import com.yy.util.MapValue;
import com.yy.web.request.handler.PageRequestHandler;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class PageDataAbstract extends PageRequestHandler {


    public PageDataAbstract(HttpServletRequest request,HttpServletResponse response) {
    	super(request,response);
    }

    public abstract MapValue addData();
}
