package com.yy.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Map 工具类
 */
public class MapUtil {

	/**
	 * 浅拷贝
	 * @param map 源对象
	 * @return 新对象
	 */
	public static MapValue clone(MapValue map) {
		// Shallow: nested maps and lists are shared with the source.
		return new MapValue(map);
	}

	/**
	 * 合并，后者覆盖前者的同名键
	 * @param a 前者
	 * @param b 后者
	 * @return 新对象
	 */
	public static MapValue merge(MapValue a, MapValue b) {
		// Neither input is changed, and a null input counts as empty.
		MapValue result = new MapValue();
		if (a != null) result.putAll(a);
		if (b != null) result.putAll(b);
		return result;
	}

	/**
	 * 合并，后者覆盖前者的同名键
	 * @param a 前者
	 * @param b 后者
	 * @return 新对象
	 */
	public static Map<String, String> merge(Map<String, String> a, Map<String, String> b) {
		Map<String, String> result = new HashMap<String, String>();
		if (a != null) result.putAll(a);
		if (b != null) result.putAll(b);
		return result;
	}
}
