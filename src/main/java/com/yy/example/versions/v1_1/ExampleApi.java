/*
 * Subclass of the common ExampleApi that inherits every action and overrides only version, which
 * returns code 1 with result "1.1" instead of the common factory key.
 */
package com.yy.example.versions.v1_1;

import com.yy.statuscode.StatuscodeMap;
import com.yy.web.request.annotation.ApiAction;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 示例接口 1.1 版本，重写 version
 */
public class ExampleApi extends com.yy.example.versions.common.ExampleApi {

	public ExampleApi(HttpServletRequest request, HttpServletResponse response) {
		super(request, response);
	}

	@Override
	@ApiAction
	public StatuscodeMap version() {
		StatuscodeMap sm = new StatuscodeMap();
		sm.setCode(1);
		sm.setResult("1.1");
		return sm;
	}
}
