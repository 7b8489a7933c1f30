/*
 * Reports whether a TCP connection to a port can be opened, either on the local host's resolved
 * address or on a given host; a successful connect returns true.
 */
package com.yy.util;

import java.net.InetAddress;
import java.net.Socket;

/**
 * 端口检测工具类
 */
public class PortUtil {

	/**
	 * 判断本地端口是否可用
	 * 
	 * @param port
	 * @return
	 */
	public static boolean isAvailable(int port) {
		String host = null;

		try {
			host = InetAddress.getLocalHost().getHostAddress();
		} catch (Exception e) {
		}

		if (!StringUtil.isEmpty(host)) {
			return isAvailable(host, port);
		} else {
			// If the local address cannot be resolved, the check fails without trying to connect.
			return false;
		}
	}

	/**
	 * 判断指定地址的端口是否可用
	 * 
	 * @param host
	 * @param port
	 * @return
	 */
	public static boolean isAvailable(String host, int port) {
		Socket socket = null;
		boolean isAvailable = false;

		try {
			socket = new Socket(host, port);
			isAvailable = true;
		} catch (Exception e) {
		} finally {
			try {
				socket.close();
			} catch (Exception e) {
			}
		}

		return isAvailable;
	}

}
