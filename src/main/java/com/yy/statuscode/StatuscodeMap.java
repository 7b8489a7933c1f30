/*
 * Carries a status code, description and result, and converts between this object, a MapValue
 * keyed c, d and r, and JSON. The result accessors reinterpret the stored result as a list of
 * MapValue, as bytes or as a string.
 */
package com.yy.statuscode;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.yy.util.MapValue;
import com.yy.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 状态码结果：c 状态码(0 失败，1 成功)，d 描述，r 结果
 */
public class StatuscodeMap {
	
	/**
	 * These short keys are the field names that both toMap and parse use.
	 */
	public static final String CODE_KEY = "c";
	public static final String DESCRIPTION_KEY = "d";
	public static final String RESULT_KEY = "r";
	
	private int code;
	private String description;
	private Object result;
	
	public int getCode() {
		return code;
	}
	
	public void setCode(int code) {
		this.code = code;
	}
	
	public String getDescription() {
		return description;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public Object getResult() {
		return result;
	}
	
	public void setResult(Object result) {
		this.result = result;
	}
	
	/**
	 * 结果转为记录列表，每一项为 MapValue
	 * @return 记录列表，结果不是列表时返回 null
	 */
	@SuppressWarnings("unchecked")
	public List<MapValue> getResultAsList() {
		// A result that is not a List gives null; each element is cast to Map, so a list holding
		// other items throws ClassCastException.
		if (!(result instanceof List)) {
			return null;
		}
		List<MapValue> list = new ArrayList<MapValue>();
		for (Object item : (List<Object>) result) {
			list.add(item == null ? null : MapValue.as((Map<String, Object>) item));
		}
		return list;
	}
	
	/**
	 * 结果转为字节数组
	 * @return 字节数组，结果为空时返回 null
	 */
	public byte[] getResultAsByte() {
		// A byte array is returned as is; any other result goes through its string form, so a list
		// becomes the bytes of its JSON.
		if (result == null || result instanceof byte[]) {
			return (byte[]) result;
		}
		return StringUtil.getBytes(getResultAsString());
	}
	
	/**
	 * 结果转为字符串，非字符串结果转为 JSON
	 * @return 字符串，结果为空时返回 null
	 */
	public String getResultAsString() {
		if (result == null || result instanceof String) {
			return (String) result;
		}
		if (result instanceof byte[]) {
			return StringUtil.newString((byte[]) result);
		}
		// Other results become JSON text; for example Integer 5 gives "5".
		return JSON.toJSONString(result);
	}
	
	public MapValue toMap() {
		MapValue map = new MapValue();
		map.put(CODE_KEY, code);
		map.put(DESCRIPTION_KEY, description);
		map.put(RESULT_KEY, result);
		return map;
	}
	
	public String toJson() {
		return JSON.toJSONString(toMap());
	}
	
	/**
	 * 解析 JSON 字符串，保持结果中的字段顺序
	 * @param json JSON 字符串
	 * @return 状态码结果，空白或无效的 JSON 返回 null
	 */
	public static StatuscodeMap parse(String json) {
		// Null, empty or whitespace-only input returns null before any parsing.
		if (StringUtil.isEmpty(json) || json.trim().isEmpty()) {
			return null;
		}
		try {
			// OrderedField keeps the key order of nested objects in the result.
			JSONObject obj = JSON.parseObject(json, Feature.OrderedField);
			if (obj == null) {
				return null;
			}
			StatuscodeMap sm = new StatuscodeMap();
			// getIntValue gives 0 when c is absent, so a missing code reads as failure.
			sm.setCode(obj.getIntValue(CODE_KEY));
			sm.setDescription(obj.getString(DESCRIPTION_KEY));
			sm.setResult(obj.get(RESULT_KEY));
			return sm;
		} catch (Exception e) {
			return null;
		}
	}
}
