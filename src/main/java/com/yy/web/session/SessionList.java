/*
 * Keeps a static concurrent map from login code to session. add first removes entries whose
 * getCreationTime throws IllegalStateException, as invalidated sessions do, then stores the new
 * pair, replacing any session already under that code.
 */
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
		// 去掉已失效的会话
		for (Map.Entry<String, HttpSession> item : sessions.entrySet()) {
			try {
				item.getValue().getCreationTime();
			} catch (IllegalStateException e) {
				// ConcurrentHashMap lets entries be removed while iterating without a
				// ConcurrentModificationException.
				sessions.remove(item.getKey());
			}
		}
		sessions.put(code, session);
	}
}
