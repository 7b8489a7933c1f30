package com.yy.util;

/**
 * 数组工具类
 */
public class ArrayUtil {

	/**
	 * 用分隔符连接数组
	 * @param array 数组
	 * @param separator 分隔符
	 * @return 连接后的字符串
	 */
	public static String join(String[] array, String separator) {
		StringBuilder result = new StringBuilder();
		// The separator goes only between items, e.g. "a" and "b" with "," give "a,b".
		for (int i = 0; i < array.length; i++) {
			if (i > 0) {
				result.append(separator);
			}
			result.append(array[i]);
		}
		return result.toString();
	}
}
