package com.yy.web.session;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;

/**
 * 以登录码记录的会话列表
 */
public class SessionList {
	
	private static Map<String, HttpSession> sessions = new ConcurrentHashMap<String, HttpSession>();
	
	/**
	 * 记录会话
	 * @param code 登录码
	 * @param session 会话
	 */
	public static void add(String code, HttpSession session) {
		sessions.put(code, session);
	}
}
