package com.yy.socket.streamdata;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.yy.util.MapValue;
import com.yy.util.StringUtil;

/**
 * socket 流数据，以 JSON 字节传输，数据部分为 BASE64
 */
public class StreamData {
	
	/**
	 * 解析字节数据
	 * @param bytes 字节数据
	 * @return 流数据结构，不是 JSON 对象时返回 null
	 */
	public static StreamDataStruct parse(byte[] bytes) {
		// fastjson returns null for empty text, which is passed on as null.
		JSONObject obj = JSON.parseObject(StringUtil.newString(bytes));
		if (obj == null) {
			return null;
		}
		StreamDataStruct struct = new StreamDataStruct();
		struct.setAction(obj.getString("action"));
		struct.setParams(MapValue.as(obj.getJSONObject("params")));
		// getBytes decodes the BASE64 text; build writes byte[] data through fastjson as BASE64,
		// so the two match.
		struct.setData(obj.getBytes("data"));
		return struct;
	}
	
	/**
	 * 构建字节数据
	 * @param struct 流数据结构
	 * @return 字节数据
	 */
	public static byte[] build(StreamDataStruct struct) {
		JSONObject obj = new JSONObject();
		obj.put("action", struct.getAction());
		obj.put("params", struct.getParams());
		obj.put("data", struct.getData());
		return StringUtil.getBytes(obj.toJSONString());
	}
}
