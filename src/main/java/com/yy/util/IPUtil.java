/*
 * Treats a host as LAN when it is localhost or a four-part dotted address in 127, 10,
 * 172.16–172.31 or 192.168; names are not resolved.
 */
package com.yy.util;

/**
 * IP 工具类
 */
public class IPUtil {

	/**
	 * 判断主机是否为内网地址(回环地址与 IPv4 私有地址段)
	 * @param host 主机
	 * @return 是否内网
	 */
	public static boolean isLan(String host) {
		if (StringUtil.isEmpty(host)) {
			return false;
		}
		if (host.equalsIgnoreCase("localhost")) {
			return true;
		}
		String[] parts = host.split("\\.");
		if (parts.length != 4) {
			return false;
		}
		int first = NumberUtil.parseInt(parts[0]);
		int second = NumberUtil.parseInt(parts[1]);
		return first == 127 || first == 10
				|| (first == 172 && second >= 16 && second <= 31)
				|| (first == 192 && second == 168);
	}
}
