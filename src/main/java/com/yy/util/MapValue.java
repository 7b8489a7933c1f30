package com.yy.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 有序的键值对象，保持字段顺序
 */
public class MapValue extends LinkedHashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	public MapValue() {
		super();
	}

	public MapValue(Map<String, Object> map) {
		super(map);
	}

	/**
	 * 获取字符串值
	 * @param key 键
	 * @return 字符串值，不存在时返回 null
	 */
	public String getString(String key) {
		Object value = get(key);
		return value == null ? null : value.toString();
	}

	/**
	 * 将 Map 转为 MapValue
	 * @param map Map
	 * @return MapValue，map 为 null 时返回 null
	 */
	public static MapValue as(Map<String, Object> map) {
		// An existing MapValue is returned as the same object, so changes to the result affect the
		// caller's map.
		if (map == null || map instanceof MapValue) {
			return (MapValue) map;
		}
		return new MapValue(map);
	}
}
