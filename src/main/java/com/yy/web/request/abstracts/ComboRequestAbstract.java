/*
 * Writes combined asset text built by a subclass. doResponse picks the content type from
 * firstAssetsExt through ResponseFormater. When assetsExpires is positive it adds an Expires
 * header that many months ahead. It then passes outContent to out, which redirects to the 404 page
 * when the content is null.
 */
package com.yy.web.request.abstracts;

import com.yy.log.Logger;
import com.yy.util.NumberUtil;
import com.yy.web.RequestRouter;
import com.yy.web.ResponseFormater;
import com.yy.web.config.SystemConfig;
import com.yy.web.request.AbstractInterface;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class ComboRequestAbstract extends RequestRouter implements AbstractInterface {
	
	/**
	 * Extension whose content type labels the whole combined response, so it must be set before
	 * doResponse runs.
	 */
	protected String firstAssetsExt;
	
	protected String outContent;
	
	public ComboRequestAbstract(HttpServletRequest request, HttpServletResponse response) {
		super(request, response);
	}
	
	@Override
	public String getUri() {
		return getRequestComboUri();
	}
	
	@Override
	public String getExt() {
		return getRequestExt();
	}
	
	@Override
	public boolean isUri(String uri) {
		return getUri().equals(uri);
	}
	
	@Override
	public int doResponse() {
		getResponse().setContentType(ResponseFormater.getContentType(firstAssetsExt));
		int assetsExpires = NumberUtil.parseInt(SystemConfig.getConfig("assetsExpires"));
		
		if (assetsExpires > 0){
			Calendar cal = Calendar.getInstance(Locale.CHINA);
			cal.add(Calendar.MONTH, assetsExpires);//过期时间(月)
			HttpServletResponse response = this.getResponse();
			response.setDateHeader("Expires", cal.getTimeInMillis());//过期时间
		}
		
		out(outContent);
		return 1;
	}
	
	public void out(String outContent) {
		HttpServletResponse response = this.getResponse();
		// Null content means nothing was assembled, so the client is redirected to the static 404
		// page instead.
		if (outContent == null){
			try {
				response.sendRedirect("/page/404.html");
			} catch (IOException e) {
				Logger.printStackTrace(e);
			}
			return;
		}
		
		PrintWriter writer = null;
		try {
			writer = response.getWriter();
			writer.write(outContent);
			writer.flush();
		} catch (Exception e) {
		} finally {
			if (writer != null){
				try {
					writer.close();
				} catch (Exception e) {
				}
			}
		}
	}
}
