/*
 * Handles MINA events for the client sessions and offers a request and reply API over them. Each
 * opened session sends a regist message and joins a shared session list; a request picks a
 * non-busy session from that list, attaches the process-wide sign and a fresh requestId, writes
 * the encoded StreamData bytes and polls the callbacks map once per second for up to 60 seconds
 * for the matching reply. messageReceived answers keep-alive probes and passes other messages to
 * parseData, which files each response under its requestId unless that id already timed out. The
 * blocking dbSelect and httpRequest variants route the callback result through the results map and
 * poll it every 200 ms.
 */
package com.yy.remotedata.promoter;

import com.yy.callback.CallbackInterface;
import com.yy.log.Logger;
import com.yy.remotedata.server.KeepAliveHandler;
import com.yy.remotedata.server.SessionStruct;
import com.yy.socket.streamdata.StreamData;
import com.yy.socket.streamdata.StreamDataStruct;
import com.yy.statuscode.StatuscodeMap;
import com.yy.util.MapValue;
import com.yy.util.StringUtil;
import com.yy.web.config.SystemConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.core.filterchain.IoFilterAdapter;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;

public class SocketHandler extends IoFilterAdapter implements IoHandler {
	
	/**
	 * Generated once when the class loads and sent as "sign" in registration and in every request,
	 * so all sessions of this process carry the same value.
	 */
	private static String sign = StringUtil.gsid(8);
	//socket session集合
	private static List<SessionStruct> sessions = Collections.synchronizedList(new ArrayList<SessionStruct>());
	//回调等待队列
	private static Map<String, StatuscodeMap> callbacks = Collections.synchronizedMap(new LinkedHashMap<String, StatuscodeMap>());
	//发送数据并返回的执行结果集合
	private static Map<String, StatuscodeMap> results = Collections.synchronizedMap(new LinkedHashMap<String, StatuscodeMap>());
	//等待返回超时的requestId集合
	private static List<String> failedRequestIds = Collections.synchronizedList(new ArrayList<String>());
	
	@Override
	public void sessionCreated(IoSession session) throws Exception {
		Logger.log("PromoterSocketClient 新建一个会话，session[" + session.getId() + "]", "remoteData");
	}

	@Override
	public void sessionOpened(IoSession session) throws Exception {
		Logger.log("PromoterSocketClient 成功打开新会话，session[" + session.getId() + "]", "remoteData");
		// A session joins the sessions list only after its regist message has been written.
		regist(session);
	}

	@Override
	public void sessionClosed(IoSession session) {
		Logger.log("PromoterSocketClient 连接会话关闭，session[" + session.getId() + "]", "remoteData");
		// Removing the struct here keeps getSession from handing out a closed connection.
		removeSession(session);
	}

	@Override
	public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
		Logger.log("PromoterSocketClient 空闲，session[" + session.getId() + "]", "remoteData");
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable throwable)
			throws Exception {
		Logger.log("PromoterSocketClient 信息传递异常，session[" + session.getId() + "]，" + throwable.getMessage(), "remoteData");
		// Removal happens before closeNow; the sessionClosed event that follows calls
		// removeSession again and then finds no match.
		removeSession(session);
		session.closeNow();
	}

	@Override
	public void messageReceived(IoSession session, Object data)
			throws Exception {
		byte[] t = (byte[]) data;
		// Keep-alive requests are answered and keep-alive responses ignored before any logging or
		// busy marking.
		if (KeepAliveHandler.isRequest(t)) {
			//心跳检测
			session.write(KeepAliveHandler.getResponse());
			return;
		} else if (KeepAliveHandler.isResponse(t)) {
			return;
		}
		long sessionId = session.getId();
		Logger.log("PromoterSocketClient 收到消息，session[" + sessionId + "]", "remoteData");
		SessionStruct sessionStruct = getSessionStruct(sessionId);
		// A message on a session not in the list gets a throwaway struct, so the busy flag set
		// below affects nothing shared.
		if (sessionStruct == null) {
			sessionStruct = new SessionStruct();
		}
		try {
			// The session stays busy while parseData runs, so getSession will not hand it to a
			// sender meanwhile.
			sessionStruct.setBusy(true);
			parseData(session, StreamData.parse(t));
		} catch (Exception e) {
			Logger.printStackTrace("PromoterSocketClient 解析失败，session[" + sessionId + "]", e, "remoteData");
		} finally {
			sessionStruct.setBusy(false);
		}
	}

	@Override
	public void messageSent(IoSession session, Object data) throws Exception {
		byte[] t = (byte[]) data;
		if (KeepAliveHandler.isRequest(t) || KeepAliveHandler.isResponse(t)) {
			return;
		}
		Logger.log("PromoterSocketClient 发送数据，session[" + session.getId() + "]", "remoteData");
	}


	@Override
	public void inputClosed(IoSession session) throws Exception {
		Logger.log("PromoterSocketClient 输入已关闭，session[" + session.getId() + "]", "remoteData");
		// Closing here fires sessionClosed, which removes the struct, and lets the client's
		// createSession thread return and reconnect.
		session.closeNow();
	}

	/**
	 * 获取sessionStruct
	 * @param sessionId
	 * @return
	 */
	private SessionStruct getSessionStruct(long sessionId) {
		SessionStruct session = null;
		SessionStruct item;
		synchronized (sessions) {
			// Searches from the end of the list; a match is moved to the end, and null entries met
			// before it are dropped.
			for (int i = sessions.size() - 1; i >= 0; i--) {
				item = sessions.get(i);
				if (item == null) {
					sessions.remove(i);
					continue;
				}
				if (sessionId == item.getSession().getId()) {
					sessions.remove(i);
					sessions.add(item);
					session = item;
					break;
				}
			}
		}
		return session;
	}
	
	/**
	 * 向socket服务器写入客户端标识
	 * @param session
	 */
	private void regist(IoSession session) {
		StreamDataStruct streamDataStruct = new StreamDataStruct();
		streamDataStruct.setAction("regist");
		MapValue params = new MapValue();
		params.put("factoryKey", SystemConfig.getDefaultFactory());
		params.put("sign", sign);
		params.put("identity", "promoter");
		streamDataStruct.setParams(params);
		
		// The struct is added only after the regist bytes are written and starts as not busy.
		send(session, streamDataStruct);
		SessionStruct sessionStruct = new SessionStruct();
		sessionStruct.setSession(session);
		sessionStruct.setBusy(false);
		sessions.add(sessionStruct);
	}
	
	/**
	 * 解析收到的数据
	 * @param session
	 * @param data
	 */
	private void parseData(IoSession session, StreamDataStruct data) {
		String action = data.getAction();
		if (action.equals("regist")) {
			StatuscodeMap sm = StatuscodeMap.parse(StringUtil.newString(data.getData()));
			// A failed or unparsable regist reply is only logged; the session stays in the list.
			if (sm == null || sm.getCode() != 1) {
				Logger.log("Socket 注册失败", "remoteData");
			}
		} else if (action.equals("response")) {
			MapValue params = data.getParams();
			String requestId = StringUtil.unNull(params.get("requestId"));
			StatuscodeMap sm = StatuscodeMap.parse(StringUtil.newString(data.getData()));
			// An unparsable body still yields an empty StatuscodeMap, so the waiting sender gets a
			// non-null value and stops polling.
			if (sm == null) {
				sm = new StatuscodeMap();
			}
			// If the sender already gave up on this requestId the reply is discarded and the id
			// removed; otherwise it is parked in callbacks for sendHandler to collect, for example
			// a reply at 70 seconds finds its id in failedRequestIds.
			int i = failedRequestIds.indexOf(requestId);
			if (i == -1) {
				callbacks.put(requestId, sm);
			} else {
				failedRequestIds.remove(i);
			}
		}
	}
	
	/**
	 * 获取一个非繁忙状态的会话
	 * @return
	 */
	private static SessionStruct getSession() {
		// Takes the first non-busy struct from the front, moves it to the end so the next call
		// prefers other sessions, and retries every second for up to 60 seconds before returning
		// null.
		long date = new Date().getTime();
		SessionStruct t = null;
		SessionStruct struct;
		int size;
		while (true) {
			synchronized (sessions) {
				size = sessions.size();
				for (int i = 0; i < size; i++) {
					struct = sessions.get(i);
					if (struct == null) {
						sessions.remove(i);
						// i and size step back after a removal so that the element shifted into
						// slot i is still examined.
						i--;
						size--;
					} else if (!struct.isBusy()) {
						sessions.remove(i);
						sessions.add(struct);
						t = struct;
						break;
					}
				}
			}
			if (t != null) {
				break;
			}
			if (new Date().getTime() - date > (60 * 1000)) {
				break;
			}
			try {
				Thread.sleep(1000);
			} catch (Exception e) {}
		}
		return t;
	}
	
	private static void removeSession(IoSession session) {
		SessionStruct item;
		long sessionId = session.getId();
		synchronized (sessions) {
			// Removes only the first struct whose session id matches; an unknown id leaves the
			// list unchanged.
			for (int i = 0, size = sessions.size(); i < size; i++) {
				item = sessions.get(i);
				if (item.getSession().getId() == sessionId) {
					sessions.remove(item);
					break;
				}
			}
		}
	}
	
	/**
	 * 通过socket发送数据并处理回调
	 * @param factoryKey
	 * @param dataStruct
	 * @param callback
	 * @param sync
	 */
	private static void send(final String factoryKey, final StreamDataStruct dataStruct, final CallbackInterface callback, boolean sync) {
		// With sync true the send and wait run on the caller's thread; otherwise each request gets
		// a new thread, and the callback runs there.
		if (sync) {
			sendHandler(factoryKey, dataStruct, callback);
		} else {
			new Thread(new Runnable() {
				@Override
				public void run() {
					sendHandler(factoryKey, dataStruct, callback);
				}
			}).start();
		}
	}
	
	private static void sendHandler(String factoryKey, final StreamDataStruct dataStruct, final CallbackInterface callback) {
		StatuscodeMap sm = new StatuscodeMap();
		String requestId = StringUtil.gid16();
		MapValue params = dataStruct.getParams();
		if (params == null) {
			params = new MapValue();
			dataStruct.setParams(params);
		}
		// sign and requestId are written into the caller's params, replacing any values under
		// those keys, before encoding.
		params.put("sign", sign);
		params.put("requestId", requestId);
		byte[] byteData = StreamData.build(dataStruct);
		
		//获取会话
		SessionStruct sessionStruct = getSession();
		if (sessionStruct != null) {
			try {
				// Busy is set only around the write, not during the wait for the reply, so other
				// requests can use the same session while this one waits.
				sessionStruct.setBusy(true);
				sessionStruct.getSession().write(byteData);
			} catch (Exception e) {
				Logger.printStackTrace("PromoterSocketClient 发送失败，factoryKey[" + factoryKey + "]" + dataStruct, e, "remoteData");
			} finally {
				sessionStruct.setBusy(false);
			}
			long date = new Date().getTime();
			boolean isTimeout = false;
			// The outer loop repeats only when the inner poll throws, such as on interrupt; the
			// 60-second deadline measured from date still applies after it resumes.
			while (true) {
				try {
					while (true) {
						sm = callbacks.get(requestId);
						if (sm != null) {
							callbacks.remove(requestId);
							break;
						}
						if (new Date().getTime() - date > (60 * 1000)) {
							isTimeout = true;
							break;
						}
						Thread.sleep(1000);
					}
				} catch (Exception e) {
					Logger.printStackTrace(e, "remoteData");
					continue;
				}
				// On timeout the id is recorded so parseData drops a late reply, and the callback
				// receives a StatuscodeMap holding only a timeout description.
				if (isTimeout) {
					sm = new StatuscodeMap();
					sm.setDescription("factoryKey[" + factoryKey + "] requestId[" + requestId + "] 等待返回超时");
					failedRequestIds.add(requestId);
				}
				break;
			}
		} else {
			sm.setDescription("当前无可用连接会话");
		}
		// Runs once per request, with the reply, the timeout map or the no-session map.
		callback.todo(sm);
	}
	
	/**
	 * Used for regist: writes straight to the given session with no requestId and no wait for a
	 * reply.
	 */
	private static void send(IoSession session, StreamDataStruct data) {
		long sessionId = session.getId();
		try {
			session.write(StreamData.build(data));
		} catch (Exception e) {
			Logger.log("PromoterSocketClient发送失败 ，sessionId[" + sessionId + "]" + data, "remoteData");
		}
	}
	
	public static void dbSelect(String factoryKey, String db, String sql, 
			CallbackInterface callback) {
		StreamDataStruct streamDataStruct = new StreamDataStruct();
		streamDataStruct.setAction("dbSelect");
		MapValue params = new MapValue();
		// params carry the configured default factory, while the factoryKey argument is used only
		// in send's log and timeout text.
		params.put("factoryKey", SystemConfig.getDefaultFactory());
		params.put("db", db);
		streamDataStruct.setParams(params);
		streamDataStruct.setData(StringUtil.getBytes(sql));
		
		send(factoryKey, streamDataStruct, callback, false);
	}
	/**
	 * Blocks the caller: the asynchronous dbSelect's callback stores its result in results under a
	 * fresh key, which checkResult then polls.
	 */
	public static StatuscodeMap dbSelect(String factoryKey, String db, String sql) {
		final String key = StringUtil.gid16();
		dbSelect(factoryKey, db, sql, new CallbackInterface() {
			@Override
			public void todo(Object... params) {
				results.put(key, (StatuscodeMap) params[0]);
			}
		});
		return checkResult(key);
	}
	
	public static void httpRequest(String factoryKey, String url,
			CallbackInterface callback) {
		StreamDataStruct streamDataStruct = new StreamDataStruct();
		streamDataStruct.setAction("httpRequest");
		MapValue params = new MapValue();
		params.put("factoryKey", SystemConfig.getDefaultFactory());
		params.put("url", url);
		// The method is fixed to GET; the url travels in params and no data body is set.
		params.put("method", "GET");
		streamDataStruct.setParams(params);
		
		send(factoryKey, streamDataStruct, callback, false);
	}
	public static StatuscodeMap httpRequest(String factoryKey, String url) {
		final String key = StringUtil.gid16();
		httpRequest(factoryKey, url, new CallbackInterface() {
			@Override
			public void todo(Object... params) {
				try {
					results.put(key, (StatuscodeMap) params[0]);
				} catch (Exception e) {
					Logger.printStackTrace(e, "remoteData");
				}
			}
		});
		return checkResult(key);
	}
	
	/**
	 * Polls every 200 ms; after 60 seconds without an entry it returns a StatuscodeMap carrying
	 * only a timeout description.
	 */
	private static StatuscodeMap checkResult(String key) {
		StatuscodeMap sm = null;
		long date = new Date().getTime();
		while (true) {
			sm = results.get(key);
			if (sm != null) {
				results.remove(key);
				break;
			}
			if (new Date().getTime() - date > (60 * 1000)) {
				sm = new StatuscodeMap();
				sm.setDescription("远程请求数据超时");
				break;
			}
			try {
				Thread.sleep(200);
			} catch (Exception e) {}
		}
		if (sm == null) {
			sm = new StatuscodeMap();
		}
		return sm;
	}
	
	/**
	 * 获取会话列表
	 * @return
	 */
	static List<SessionStruct> getSessions() {
		// Returns the live synchronized list itself rather than a copy, and likewise for the two
		// maps below.
		return sessions;
	}
	
	/**
	 * 获取回调列表
	 * @return
	 */
	static Map<String, StatuscodeMap> getCallbacks() {
		return callbacks;
	}
	
	static Map<String, StatuscodeMap> getResults() {
		return results;
	}
	
}
