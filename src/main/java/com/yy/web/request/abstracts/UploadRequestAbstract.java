/*
 * Answers upload requests and chooses where uploaded files are stored. A subclass's doRequest
 * fills outContent with a StatuscodeMap. doResponse sets the content type and an Expires header
 * from assetsExpires. It then sends the map as JSON text when the upload URI is empty, or as the
 * map's byte result otherwise. getSavePath builds the month-based pair of folders used for
 * storage.
 */
package com.yy.web.request.abstracts;

import com.yy.log.Logger;
import com.yy.statuscode.StatuscodeMap;
import com.yy.util.NumberUtil;
import com.yy.util.StringUtil;
import com.yy.web.RequestRouter;
import com.yy.web.config.SystemConfig;
import com.yy.web.filereader.UploadFileReader;
import com.yy.web.request.AbstractInterface;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class UploadRequestAbstract  extends RequestRouter implements AbstractInterface{
	
	/**
	 * Allowed extensions, split from one comma-separated string into 20 entries. The field is
	 * public and not final, so other code can replace it.
	 */
	public static String[] EXTS = "gif,jpg,jpeg,png,mp3,wav,ogg,mp4,mpeg,webm,flv,pdf,zip,rar,doc,docx,xls,xlsx,ppt,pptx".split(",");
	
	public static int MAX_SIZE = 100;
	
	public static int MAX_PIC_SIZE = 5;
	
	protected StatuscodeMap outContent;
	
	public UploadRequestAbstract(HttpServletRequest request, HttpServletResponse response) {
		super(request, response);
	}
	
	@Override
	public String getUri() {
		return getRequestUploadUri();
	}
	
	@Override
	public String getExt(){
		return getRequestExt();
	}
	
	@Override
	public boolean isUri(String uri) {
		return getUri().equals(uri);
	}
	
	@Override
	public abstract StatuscodeMap doRequest();
	
	@Override
	public int doResponse() {
		HttpServletResponse response = this.getResponse();
		String uri = this.getUri();
		
		response.setContentType(getContentType());
		
		int expiresTimeOut = NumberUtil.parseInt(SystemConfig.getConfig("assetsExpires"));
		
		if (expiresTimeOut > 0){
			Calendar cal = Calendar.getInstance(Locale.CHINA);
			cal.add(Calendar.MONTH, expiresTimeOut);//过期时间(月)
			response.setDateHeader("Expires", cal.getTimeInMillis());//过期时间
		}
		
		// An empty URI gets the JSON form written as characters and any other URI gets raw bytes,
		// so each response uses only one of getWriter and getOutputStream.
		if (uri.isEmpty()){
			out(this.outContent.toJson());
		} else {
			out(this.outContent.getResultAsByte());
		}
		
		return 1;
	}

	public void out(byte[] outContent) {
		HttpServletResponse response = this.getResponse();
		// Null or empty bytes write nothing.
		if (outContent == null || outContent.length == 0){
			return;
		}
		
		OutputStream output = null;
		try {
			output = response.getOutputStream();
			output.write(outContent);
			output.flush();
		} catch (Exception e) {
		} finally {
			if (output != null){
				try {
					output.close();
				} catch (Exception e) {
				}
			}
		}
	}
	
	@SuppressWarnings("resource")
	public void out(String outContent) {
		HttpServletResponse response = this.getResponse();
		// Nothing is written once the response is committed or when no response exists.
		if (response == null || response.isCommitted()){
			return;
		}
		
		PrintWriter writer = null;
		try {
			writer = response.getWriter();
			writer.write(outContent);
			writer.flush();
		} catch (Exception e) {
			Logger.printStackTrace(e);
		} finally {
			if (writer != null){
				writer.close();
			}
		}
	}
	
	/** 
	 * 根据工厂获取保存路径
	 * @return [0] 可读路径,[1]存放路径
	 */
	public static String[] getSavePath(String factory){
		// An empty factory falls back to the configured default. For factory "img" the result is
		// "upload/img/YYMM/" for reading and the upload root plus "img/YYMM/" for storing, where
		// YYMM is the current two-digit year and month.
		if (StringUtil.isEmpty(factory)){
			factory = SystemConfig.getDefaultFactory();
		}
		String dateDir = new SimpleDateFormat("yyMM").format(new Date());
		String folderPath = factory + "/" + dateDir + "/";
		String assetsPath = "upload/" + folderPath;
		String absolutePath = SystemConfig.formatDirRelativePath(UploadFileReader.getRoot() + folderPath);
		String[] rs = {assetsPath, absolutePath};
		return rs;
	}
}
