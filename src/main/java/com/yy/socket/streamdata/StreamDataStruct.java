/*
 * Holds one socket message: an action name, a MapValue of parameters and a byte payload. String
 * payloads are stored as bytes through StringUtil.getBytes and read back through
 * StringUtil.newString.
 */
package com.yy.socket.streamdata;

import com.yy.util.MapValue;
import com.yy.util.StringUtil;

/**
 * socket 流数据结构：动作、参数、数据
 */
public class StreamDataStruct {
	
	private String action;
	
	private MapValue params;
	
	private byte[] data;
	
	public String getAction() {
		return action;
	}
	
	public void setAction(String action) {
		this.action = action;
	}
	
	public MapValue getParams() {
		return params;
	}
	
	public void setParams(MapValue params) {
		this.params = params;
	}
	
	public byte[] getData() {
		return data;
	}
	
	public void setData(byte[] data) {
		this.data = data;
	}
	
	public void setData(String data) {
		this.data = StringUtil.getBytes(data);
	}
	
	public String getStringData() {
		// Missing data gives null rather than an empty string.
		return data == null ? null : StringUtil.newString(data);
	}
}
