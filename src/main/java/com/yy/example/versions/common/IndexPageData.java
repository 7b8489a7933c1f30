/*
 * Supplies the index page's greeting entry: it welcomes the logged-in user by nickname, or uses 访客
 * when isLogin is false.
 */
package com.yy.example.versions.common;

import com.yy.util.MapValue;
import com.yy.web.request.pagadata.PageDataAbstract;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 示例页面数据：page/index.html 的 $greeting
 */
public class IndexPageData extends PageDataAbstract {

	public IndexPageData(HttpServletRequest request, HttpServletResponse response) {
		super(request, response);
	}

	@Override
	public MapValue addData() {
		MapValue data = new MapValue();
		data.put("greeting", "欢迎，" + (isLogin() ? getNickname() : "访客"));
		return data;
	}
}
