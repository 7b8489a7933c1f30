/*
 * Pairs a MINA IoSession with a busy flag that callers set and clear; the class itself only stores
 * both values.
 */
package com.yy.remotedata.server;

import org.apache.mina.core.session.IoSession;

/**
 * 连接会话及其繁忙状态
 */
public class SessionStruct {
	
	private IoSession session;
	
	private boolean busy;
	
	public IoSession getSession() {
		return session;
	}
	
	public void setSession(IoSession session) {
		this.session = session;
	}
	
	public boolean isBusy() {
		return busy;
	}
	
	public void setBusy(boolean busy) {
		this.busy = busy;
	}
}
