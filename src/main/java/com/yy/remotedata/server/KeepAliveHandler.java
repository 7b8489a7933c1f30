/*
 * Builds and recognises the fixed heartbeat request and response messages exchanged over the
 * long-lived connection. The getters encode the marker strings to bytes, and the checks compare
 * incoming byte arrays against those markers.
 */
package com.yy.remotedata.server;

import com.yy.util.StringUtil;

import java.io.UnsupportedEncodingException;

/**
 * 长连接心跳拦截器
 */
public class KeepAliveHandler {
	/**
	 * 心跳间隔，单位 秒
	 */
	public static final int HEARBEAT_INTERVAL = 15;
	
	public static final String HEARTBEAT_REQUEST = "@HEARTBEAT_REQUEST";
	public static final String HEARTBEAT_RESPONSE = "@HEARTBEAT_RESPONSE";
	
	//长度未超过100字节，且内容为心跳请求或响应。
	public static boolean isRequest(byte[] data){
		// Payloads of 100 bytes or more are rejected before any decoding, so the string comparison
		// runs only on short messages.
		if(data.length < 100 && StringUtil.newString(data).equals(HEARTBEAT_REQUEST)){
			return true;
		}
		return false;
	}
	
	public static boolean isResponse(byte[] data){
		if(data.length < 100 && StringUtil.newString(data).equals(HEARTBEAT_RESPONSE)){
			return true;
		}
		return false;
	}
	
	public static byte[] getRequest(){
		try {
			// UTF-8 is always supported by the Java platform, so the fallback to the default
			// charset only guards the checked exception.
			return HEARTBEAT_REQUEST.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			return HEARTBEAT_REQUEST.getBytes();
		}
	}
	
	public static byte[] getResponse(){
		try {
			return HEARTBEAT_RESPONSE.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			return HEARTBEAT_RESPONSE.getBytes();
		}
	}
}
