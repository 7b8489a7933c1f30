/*
 * Serves static asset bytes with support for partial content. A subclass's doRequest fills
 * outContent. doResponse then reads the Range header, sets the content type, sets an Expires
 * header from the assetsExpires setting in months, and writes either the whole buffer or its tail
 * from the requested offset. parseRangeStart finds that offset, and skip copies the tail into
 * mRangeContent.
 */
package com.yy.web.request.abstracts;

import com.yy.statuscode.StatuscodeTypeMap;
import com.yy.util.NumberUtil;
import com.yy.web.RequestRouter;
import com.yy.web.config.SystemConfig;
import com.yy.web.request.AbstractInterface;

import java.io.OutputStream;
import java.util.Calendar;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class AssetsRequestAbstract extends RequestRouter implements AbstractInterface{
	
	public static final String DEFAULT_ROOT_NAME = "assets"; 
	
	protected byte[] outContent;

	/**
	 * Tail of outContent from mPos to the end, built by skip for ranged replies.
	 */
	private byte[] mRangeContent;
	/**
	 * Start offset taken from the Range header; 0 means the whole content is sent.
	 */
	private int mPos;
	
	public AssetsRequestAbstract(HttpServletRequest request, HttpServletResponse response){
		super(request, response);
	}

	@Override
	public String getUri() {
		return getRequestAssetsUri();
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
	public abstract StatuscodeTypeMap<byte[]> doRequest();

	@Override
	public int doResponse() {
		HttpServletResponse response = this.getResponse();
		HttpServletRequest request = this.getRequest();
		String range = request.getHeader("Range"); 
		if(range != null) {
			// Status 206 is set here except for mp3 and mp4, for which no status is set at this
			// point.
			if (!this.getExt().equals("mp3") && !this.getExt().equals("mp4")){
				response.setStatus(206);
			}
			mPos = parseRangeStart(range); 
			response.setHeader("Accept-Ranges", "bytes");
		}
		
		response.setContentType(getContentType());
		
		int expiresTimeOut = NumberUtil.parseInt(SystemConfig.getConfig("assetsExpires"));
		
		// A value of 3 gives an Expires date three months from now; zero or a negative value sends
		// no Expires header.
		if (expiresTimeOut > 0){
			Calendar cal = Calendar.getInstance(Locale.CHINA);
			cal.add(Calendar.MONTH, expiresTimeOut);//过期时间(月)
			response.setDateHeader("Expires", cal.getTimeInMillis());//过期时间
		}
		
		if(outContent != null){
			response.setHeader("Content-Length", outContent.length + "");
			// Example: 1000 bytes and a start of 100 give "bytes 100-999/1000" and a 900-byte
			// body. A start of 0, or one at or past the end, falls back to the full body with
			// status 200.
			if(mPos > 0 && mPos < outContent.length) {
				String contentRange = new StringBuffer("bytes ").append(new Long(mPos).toString()).append("-").append(new Long(outContent.length - 1).toString()).append("/").append(new Long(outContent.length).toString()).toString();
				response.setHeader("Content-Range", contentRange);
				mRangeContent = skip(outContent, mPos);
				response.setHeader("Content-Length", mRangeContent.length + "");
				out(mRangeContent);
			} else {
				response.setStatus(200); // 不能按范围返回时，返回全部内容
				out(outContent);
			}
		}
		return 1;
	}
	
	public void out(byte[] outContent) {
		HttpServletResponse response = this.getResponse();
		// Null or empty content writes nothing.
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
	
	private int parseRangeStart(String range) {
		String value = range.trim();
		// Only the start of a "bytes=start-..." value is used. "bytes=100-" and "bytes=100-199"
		// both give 100, while "bytes=-500", other units or a non-number give 0.
		if (!value.startsWith("bytes=")) {
			return 0;
		}
		value = value.substring("bytes=".length());
		int dash = value.indexOf('-');
		if (dash <= 0) {
			return 0;
		}
		try {
			int pos = Integer.parseInt(value.substring(0, dash).trim());
			return pos > 0 ? pos : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}
	
	private byte[] skip(byte[] fileBuffer, int beginPos) {  
        // Copies from beginPos to the end; the caller only passes a beginPos from 1 to length-1,
        // so the result is never empty.
        mRangeContent = new byte[fileBuffer.length - beginPos];  
        for (int i = 0; i < mRangeContent.length; i++) {  
        	mRangeContent[i] = fileBuffer[i + beginPos];  
        }  
        return mRangeContent;  
   } 
}
