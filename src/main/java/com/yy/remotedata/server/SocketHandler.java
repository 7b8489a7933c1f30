/*
 * Relays work between two kinds of MINA connections: "promoter" sessions that send dbSelect or
 * httpRequest messages, and "executor" sessions that run them and send back "response" messages.
 * Each connection first sends a "regist" message, which files it in a static list keyed by
 * factoryKey. forward picks an idle executor round-robin, writes the request tagged with a
 * requestId, and polls the callbacks map until response stores the matching result or sixty
 * seconds pass. The result is then written to a promoter registered under factoryKey plus sign,
 * while a timer sends keep-alive requests and drops dead sessions.
 */
package com.yy.remotedata.server;

import com.yy.callback.CallbackInterface;
import com.yy.log.Logger;
import com.yy.socket.streamdata.StreamData;
import com.yy.socket.streamdata.StreamDataStruct;
import com.yy.statuscode.StatuscodeMap;
import com.yy.util.MapValue;
import com.yy.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.mina.core.filterchain.IoFilterAdapter;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;

/**
 * All state is static, so every handler instance shares the same registries. Within this class,
 * the two LinkedHashMaps of sessions are read and changed only while holding the
 * SocketHandler.class lock, taken either by static synchronized methods or by explicit
 * synchronized blocks.
 */
public class SocketHandler extends IoFilterAdapter implements IoHandler {

	
	/** 存储工厂Key对应的执行器session*/
	private static Map<String,List<SessionStruct>> executorSessions = new LinkedHashMap<String, List<SessionStruct>>();
	/** 存储工厂Key对应的发起器session*/
	private static Map<String,List<SessionStruct>> promoterSessions = new LinkedHashMap<String, List<SessionStruct>>();
	/** 存储HttpRequest的回调信息 */
	private static Map<String, StatuscodeMap> callbacks = Collections.synchronizedMap(new LinkedHashMap<String, StatuscodeMap>());
	/** 超时的requestId */
	private static List<String> failedRequestIds = Collections.synchronizedList(new ArrayList<String>());
	
	/** 运行日志記錄的字符长度限制 */
	private final static int CONTENT_LOG_COTOUT = 400;
	/** 心跳维持定时器 */
	private static Timer heartBeatTimer;
	
	/**
	 * 新建一个会话
	 */
	@Override
	public void sessionCreated(IoSession session) throws Exception {
		Logger.log("RemortDataSocketServer 新建一个会话，session[" + session.getId() + "]", "remoteData");
	}

	/**
	 * 成功打开新会话
	 */
	@Override
	public void sessionOpened(IoSession session) throws Exception {
		Logger.log("RemortDataSocketServer 成功打开新会话，session[" + session.getId() + "]", "remoteData");
	}
	
	/**
	 * 连接会话关闭
	 */
	@Override
	public void sessionClosed(IoSession session){
		Logger.log("RemortDataSocketServer 连接会话关闭，session[" + session.getId() + "]", "remoteData");
		// Removing the record keeps a closed connection from being picked for forwarding. A
		// session that never registered only produces a "not found" log line.
		removeSession(session);
	}

	/**
	 * 空闲
	 */
	@Override
	public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
		Logger.log("RemortDataSocketServer 空闲，session[" + session.getId() + "]", "remoteData");
	}

	/**
	 * 信息传递异常
	 */
	@Override
	public void exceptionCaught(IoSession session, Throwable throwable) throws Exception {
		Logger.log("RemortDataSocketServer 信息传递异常，session[" + session.getId() + "]，" + throwable.getMessage(), "remoteData");
		// closeNow leads MINA to fire sessionClosed, which removes the session from the
		// registries.
		session.closeNow();
	}

	/**
	 * 收到消息
	 */
	@Override
	public void messageReceived(IoSession session, Object data) throws Exception {
		// Keep-alive frames are answered or swallowed here, so they never reach StreamData.parse.
		// A keep-alive request gets the fixed response frame written back.
		if (KeepAliveHandler.isRequest((byte[]) data)) {
			session.write(KeepAliveHandler.getResponse());
			return;
		} else if (KeepAliveHandler.isResponse((byte[]) data)) {
			return;
		}
		
		long sessionId = session.getId();
		Logger.log("RemortDataSocketServer 收到消息，session[" + sessionId + "]", "remoteData");
		
		// A session that never registered has no record, so a fresh SessionStruct is created for
		// the busy-flag calls below; it is never added to any list.
		SessionStruct sessionStruct = getSessionStruct(sessionId, null);
		if (sessionStruct == null) {
			sessionStruct = new SessionStruct();
		}
		
		try {
			// While busy, the polling lookup skips this connection. forward hands its work to a
			// new thread, so the flag is cleared once parsing and dispatch return, not when the
			// forwarded request finishes.
			sessionStruct.setBusy(true);
			parseData(session, StreamData.parse((byte[]) data));
		} catch (Exception e) {
			Logger.printStackTrace("RemortDataSocketServer 解析异常，session[" + session.getId() + "]，" + e.getMessage(), e, "remoteData");
			// Parse errors are logged and swallowed, and the connection stays open.
			return;
			
		} finally {
			sessionStruct.setBusy(false);
		}
	}

	/**
	 * 数据发送
	 */
	@Override
	public void messageSent(IoSession session, Object data) throws Exception {
        byte[] bytes = (byte[]) data;
		// Heartbeat frames are not logged, mirroring the filtering in messageReceived.
		if (KeepAliveHandler.isRequest(bytes) || KeepAliveHandler.isResponse(bytes)) {
			return;
		}

        Logger.log("RemortDataSocketServer 发送数据，session[" + session.getId() + "]", "remoteData");
	}

	/**
	 * 输入已关闭
	 */
	@Override
	public void inputClosed(IoSession session) throws Exception {
		Logger.log("RemortDataSocketServer 输入已关闭，session[" + session.getId() + "]", "remoteData");
		session.closeNow();
	}
	
	/**
	 * 通用的SessionStruct获取方法
	 * @param sessionId 64位唯一标识
	 * @param findCallback callback的todo方法会持有并锁定在SessionStruct上,建议避免过于耗时的操作
	 * @return SessionStruct
	 */

	private static synchronized SessionStruct getSessionStruct(long sessionId, CallbackInterface findCallback) {
		// Executors are searched before promoters, so a session registered as both is found among
		// the executors.
		SessionStruct session = null;
		List<Map<String,List<SessionStruct>>> list = new ArrayList<Map<String,List<SessionStruct>>>();
		list.add(executorSessions);
		list.add(promoterSessions);

		boolean isFind = false;
		for (Map<String,List<SessionStruct>> sessions : list) {
			Iterator<String> factoryKeys =  sessions.keySet().iterator();
			while (!isFind && factoryKeys.hasNext()) { // 找到后不再迭代(回调可能已移除该 key)
				String factoryKey = factoryKeys.next();
				List<SessionStruct> sessionList = sessions.get(factoryKey);
				if (sessionList != null) {
					SessionStruct item;
					// Walking the list backwards lets null entries be removed in place without
					// skipping the element that shifts down.
					for (int i = sessionList.size() - 1; i >= 0; i--) {
						item = sessionList.get(i);
						if (item == null) {
							sessionList.remove(i);
							
						} else if (sessionId == item.getSession().getId()) {
							try {
								// The callback runs under the class lock and may remove the item
								// or the whole factoryKey. Its exceptions are logged, and the item
								// is still returned.
								if (findCallback != null) findCallback.todo(sessions, factoryKey, sessionList, item);
							} catch (Exception e) {
								Logger.printStackTrace(e, "remoteData");
							}
							
							session = item;
							isFind = true;
							break;
						}
					}
				}
				
			}

			if (isFind) break;
		}

		
		
		return session;
	}
	
	/**
	 * 数据解析
	 * @param session
	 * @param dataStruct
	 */
	private void parseData(IoSession session, StreamDataStruct dataStruct) {
		String action = dataStruct.getAction();
		// Any other action value is ignored and gets no reply.
		if (action.equals("regist")) {
			MapValue params = dataStruct.getParams();
			if (params != null) {
				String identity = StringUtil.unNull(params.get("identity"));
				String sign = StringUtil.unNull(params.get("sign"));
				String factoryKey = StringUtil.unNull(params.get("factoryKey"));
				
				if (identity.isEmpty()) {
					Logger.log("identity 标记为空", "remoteData");
					return;
				}
				
				if (factoryKey.isEmpty()) {
					Logger.log("factoryKey 为空", "remoteData");
					return;
				}
				
				// For example, factoryKey f1 with sign a files a promoter under "f1-a" and an
				// executor under "f1"; sign plays no part for executors.
				addSesseion(factoryKey, sign, identity, session);
			} else {
				Logger.log("Session params 数据为空", "remoteData");
			}
			
		} else if (action.equals("dbSelect") || action.equals("httpRequest")) { 	//数据库、http请求转发到执行器
			forward(dataStruct); 
		
		} else if (action.equals("response")) {//执行结果发回给发起器
			response(session, dataStruct);
		}
	}
	 
	/**
	 * 新增或更新session保存到缓存中
	 * @param factoryKey 工厂标记
	 * @param sign 同源标记
	 * @param identity 是发起器还是执行器(promoter/executor)
	 * @param session
	 */
	private static synchronized void addSesseion(String factoryKey, String sign, String identity, IoSession session) {
		List<SessionStruct> sessionList;
		
		// Any identity other than "promoter" is registered as an executor.
		if (identity.equals("promoter")) {
			
			// This key format must match the one forward builds when it sends results back to a
			// promoter.
			String key = factoryKey + "-" + sign;
			
			sessionList = promoterSessions.get(key);
			
			if (sessionList == null) {
				sessionList = new ArrayList<SessionStruct>();
				promoterSessions.put(key, sessionList);
			}
			
			Logger.log("session[" + session.getId() + "]成功注册为发起器连接，factoryKey[" + factoryKey + "]", "remoteData");
		} else {
			sessionList = executorSessions.get(factoryKey);
			
			if (sessionList == null) {
				sessionList = new ArrayList<SessionStruct>();
				executorSessions.put(factoryKey, sessionList);
			}
			
			Logger.log("session[" + session.getId() + "]成功注册为执行器连接，factoryKey[" + factoryKey + "]", "remoteData");
		}

		SessionStruct struct = new SessionStruct();
		struct.setSession(session);
		struct.setBusy(false);
		
		// A session that registers twice gets two entries, and each removeSession call removes
		// only one of them.
		sessionList.add(struct);
	}	
	/**
	 * 获取发起器连接，如果超过一分钟未有获取到，则返回null
	 * @param factoryKey 工厂标记
	 * @return SessionStruct
	 */
	private SessionStruct getPromoterSession(String factoryKey) {
		// timeout is in seconds and sleep in milliseconds: about sixty polls, one second apart.
		return getSessionStruct(factoryKey, promoterSessions,  "发起器", 60, 1000);
	}
	
	
	/**
	 * 获取执行器连接，如果超过一分钟未有获取到，则返回null
	 * @param factoryKey 工厂标记
	 * @return SessionStruct
	 */
	private SessionStruct getExecutorSession(String factoryKey) {
		return getSessionStruct(factoryKey, executorSessions, "执行器", 60, 1000);
	}
	
	
	/**
	 * 获取SessionStruct数据的统一方法
	 * @param factoryKey 工厂标记
	 * @param sessions 用来操作
	 * @param name
	 * @param timeout 超时时间（秒），达到超时时间后，不再等待，返回null
	 * @param sleep 每次查询时间轴
	 * @return SessionStruct
	 */
	private SessionStruct getSessionStruct(String factoryKey, Map<String,List<SessionStruct>> sessions, String name, int timeout, int sleep) {
		List<SessionStruct> sessionList;
		SessionStruct result = null;
		
		synchronized (SocketHandler.class) { //与会话的添加、移除使用同一把锁，等待时不持有
			sessionList = sessions.get(factoryKey);
			// Storing an empty list now gives the polling loop a list object that later
			// registrations under the same key will append to.
			if (sessionList == null) {
				sessionList = new ArrayList<SessionStruct>();
				sessions.put(factoryKey, sessionList);
				
				Logger.log("没有可用的" + name + "连接");
			}
		}
		
		int i, l;
		IoSession session;
		SessionStruct struct;

		long date = new Date().getTime();
		while (true) {
			synchronized (SocketHandler.class) {
				l = sessionList.size();
				for (i = 0; i < l; i++) {
					struct = sessionList.get(i);
					// Stepping i and l back keeps the index on the element that shifted into the
					// removed slot.
					if (struct == null) {
						sessionList.remove(i);
						i--;
						l--;
						continue;
					
					} else if (struct.isBusy()) {
						continue;
					}
				
					session = struct.getSession();
					// removeSession finds this struct by session id and takes it out of the list,
					// so the index and length step back.
					if ((!session.isConnected()) || (!session.isActive()) || session.isClosing()) {
						removeSession(session);
						i--;
						l--;
						continue;
					}
				
					result = struct;
				
					//排位到末尾（平均负载）
					sessionList.remove(i);
					sessionList.add(result);
				
					break;
				}
			}
			
			if (result != null) {
				break;
			}
			
			// timeout is converted to milliseconds: 60 becomes 60000 ms.
			if (new Date().getTime() - date > timeout * 1000) break;
			
			// Sleeping outside the lock lets registrations and removals go ahead between polls. An
			// interrupt is ignored and polling continues.
			try {
				Thread.sleep(sleep);
			} catch (Exception e) {
			}
		}
		
		return result;
	}
	
	
	/**
	 * 清除Session记录
	 * @param session
	 */
	private static synchronized void removeSession(IoSession session) {
		final long sessionId = session.getId();
		
		// The callback does the actual removal and drops the factoryKey once its list is empty, so
		// the maps keep no empty entries.
		SessionStruct sessionStruct = getSessionStruct(sessionId, new CallbackInterface() {
			public synchronized void todo(Object...params) {
				try {
					Map<String,List<SessionStruct>> sessions = (Map<String, List<SessionStruct>>) params[0];
					String factoryKey = (String) params[1];
					List<SessionStruct> sessionList = (List<SessionStruct>) params[2];
					SessionStruct session = (SessionStruct) params[3];
					
					sessionList.remove(session);
					if (sessionList.size() == 0) sessions.remove(factoryKey);
					
					Logger.log("移除 factoryKey[" + factoryKey + "] session[" + sessionId + "] 会话", "remoteData");
					
				} catch (Exception e) {
					Logger.printStackTrace(e, "remoteData");
				}
			}
			
		});
		
		if (sessionStruct == null) Logger.log("移除 session[" +  sessionId + "] 会话时，未找到相关记录，可能未成功注册过", "remoteData");
	}
	
	
	/**
	 * 发送数据
	 * @param factoryKey
	 * @param identity 发起器或执行器
	 * @param dataStruct
	 * @param callback 调用callback时将附带 StatuscodeMap 参数
	 * @param sync 是否同步操作
	 */
	private void send(final String factoryKey, final String requestId, final String identity, final StreamDataStruct dataStruct, final CallbackInterface callback, boolean sync) {
		// When async, each call starts its own thread, so the caller never waits for session
		// lookup or for the reply.
		if (sync) {
			sendHandler(factoryKey, requestId, identity, dataStruct, callback);
		} else {
			new Thread(new Runnable() {
				@Override
				public void run() {
					sendHandler(factoryKey, requestId, identity, dataStruct, callback);
				}
			}).start();
		}
		
	
		
	}
	
	/**
	 * 发送数据，若有callback则等待对应requestId的返回结果（最长一分钟）
	 */
	private void sendHandler(final String factoryKey, String requestId, String identity, final StreamDataStruct dataStruct, CallbackInterface callback) {
		SessionStruct sessionStruct;
		StatuscodeMap sm = new StatuscodeMap();
		String identityName;
		
		
		if (identity.equals("promoter")) {
			// Either lookup can block for up to a minute when no idle connection is available.
			sessionStruct = getPromoterSession(factoryKey);
			identityName = "发起器";
		} else {
			sessionStruct = getExecutorSession(factoryKey);
			identityName = "执行器";
		}
		
		if (sessionStruct != null) {
			// A blank requestId is replaced with a generated one before it is written into the
			// outgoing params.
			if (StringUtil.isEmpty(requestId)) requestId = StringUtil.gid16();
			
			MapValue params = dataStruct.getParams();
			if (params == null) {
				params = new MapValue();
				dataStruct.setParams(params);
			}
			
			// response looks up the waiting caller by the requestId found in the reply's params.
			params.put("requestId", requestId);
			
			byte[] byteData = StreamData.build(dataStruct);
			
			
			try {
				// MINA writes are asynchronous, so the busy flag covers only queuing the bytes,
				// not delivery.
				sessionStruct.setBusy(true);
				sessionStruct.getSession().write(byteData);
				
			} catch(Exception e) {
				// A failed write is only logged; when a callback is given, the wait below still
				// runs and ends in a timeout unless a reply arrives.
				Logger.log("RemortDataSocketServer发送失败 " + factoryKey + "，requestId[" + requestId + "]" + dataStruct, "remoteData");
				
			} finally {
				sessionStruct.setBusy(false);
			}
	
			
			if (callback != null) {
				long date = new Date().getTime();
				boolean isTimeout = false;
				while (true) {
					try {
						// Removing the entry as soon as it is found means each result is handed
						// out once.
						sm = callbacks.get(requestId);
						if (sm == null) {
							// The wait gives up after 60 * 1000 = 60000 ms.
							if (new Date().getTime() - date > 60 * 1000) {
								isTimeout = true;
								break;
							} else {
								Thread.sleep(1000);
							}
							continue;
						} else {
							callbacks.remove(requestId);
							break;
						}
					} catch (Exception e) {
						// An exception is logged and the loop keeps polling until the result or
						// the timeout.
						Logger.printStackTrace(e, "remoteData");
					}
				}
				
				if (isTimeout) {
					sm = new StatuscodeMap();
					sm.setDescription("factoryKey[" + factoryKey + "] requestId[" + requestId + "] 等待" + identityName + "返回超时");
					// Recording the id lets response discard a reply that arrives late, instead of
					// leaving it in callbacks.
					failedRequestIds.add(requestId);
				}
			}
		} else {
			sm.setDescription("当前无可用" + identityName + "连接会话");
		}
		
		// The callback receives the executor's result, a timeout description, or a no-connection
		// description.
		if (callback != null) callback.todo(sm);
	}
	
	
	/***
	 * 转发到执行器
	 * @param dataStruct
	 */
	private void forward(StreamDataStruct dataStruct) {
		final MapValue params = dataStruct.getParams();
		final String factoryKey = StringUtil.unNull(params.get("factoryKey"));
		final String sign = StringUtil.unNull(params.get("sign"));
		final String requestId = StringUtil.unNull(params.get("requestId"));
		
		String action = dataStruct.getAction();
		String forwardContent = "";
		
		if (action.equals("dbSelect")) {
			String data = StringUtil.newString(dataStruct.getData());
			// For example, a 1000-character SQL text is logged as its first 400 characters
			// followed by "...".
			if (data.length() > CONTENT_LOG_COTOUT) {
				data = data.substring(0, CONTENT_LOG_COTOUT) + "...";
			}
			
			forwardContent = "params[" + params.toString() + "] sql[" + data + "]";
			
		} else if (action.equals("httpRequest")) {
			forwardContent = "params[" + params.toString() + "]";
			
		}
		
		Logger.log("转发到 " + factoryKey + "，" + forwardContent, "remoteData");
		// The send is asynchronous, so messageReceived returns without waiting for the executor.
		send(factoryKey, requestId, "executor", dataStruct, new CallbackInterface() {
			
			@Override
			public void todo(Object... paramsArray) {
				StatuscodeMap sm;
				try {
					// A missing or wrongly typed argument is turned into a failure map, so the
					// promoter still gets a reply.
					sm = (StatuscodeMap) paramsArray[0];
				} catch (Exception e){
					sm = new StatuscodeMap();
					sm.setDescription("远程查询失败");
				}
				
				String data = sm.toJson();
				String dataCopy = data;
				if (dataCopy.length() > CONTENT_LOG_COTOUT) {
					dataCopy = dataCopy.substring(0, CONTENT_LOG_COTOUT) + "...";
				}
				Logger.log("返回内容到 " + factoryKey + "，" + dataCopy, "remoteData");
				
				StreamDataStruct dataStruct = new StreamDataStruct();
				dataStruct.setAction("response");
				// Reusing the request's params sends factoryKey, sign and the requestId stored by
				// sendHandler back to the promoter.
				dataStruct.setParams(params);
				dataStruct.setData(data);
				
				
				// No callback and async: the result is written to the promoter without waiting for
				// any acknowledgement.
				SocketHandler.this.send(factoryKey + "-" + sign, requestId, "promoter", dataStruct, null, false);
				
			}
		}, false);
		
	}
	
	/***
	 * 执行回复 ，数据发回给发起器
	 * @param session
	 * @param dataStruct
	 */
	private void response(IoSession session, StreamDataStruct dataStruct) {
		
		MapValue params = dataStruct.getParams();
		
		String requestId = StringUtil.unNull(params.get("requestId"));
		StatuscodeMap sm = StatuscodeMap.parse(dataStruct.getStringData());
		
		// A requestId in failedRequestIds means its waiter already timed out.
		int requestIdIndex = failedRequestIds.indexOf(requestId);
		
		if (requestIdIndex == -1) {
			callbacks.put(requestId, sm);
			
		} else {
			// The late result is dropped and its id forgotten, so neither list keeps it.
			failedRequestIds.remove(requestIdIndex);
			
		}
	}
	

	
	
	/**
	 * These return the live maps, not copies.
	 */
	static Map<String,List<SessionStruct>> getExecutorSessions() {
		return executorSessions;
	}
	static Map<String,List<SessionStruct>> getPromoterSessions() {
		return promoterSessions;
	}
	
	static Map<String,StatuscodeMap> getCallbacks() {
		return callbacks;
	}
	
	public static void startHeartBeat() {
		// Stopping first keeps repeated starts from leaving two timers running.
		stopHeartBeat();
		heartBeatTimer = new Timer();
		// The first run comes after one interval, then one run every HEARBEAT_INTERVAL seconds.
		heartBeatTimer.schedule(new TimerTask() {
			public void run() {
				synchronized (SocketHandler.class) { //与会话的添加、移除使用同一把锁
					List<Map<String,List<SessionStruct>>> sessions = new ArrayList<Map<String,List<SessionStruct>>>();
					sessions.add(executorSessions);
					sessions.add(promoterSessions);

					String factoryKey;
					List<SessionStruct> sessionList;
					IoSession session;
					for (Map<String,List<SessionStruct>> typeSessions : sessions) {
						Iterator<String> factoryKeys =  new ArrayList<String>(typeSessions.keySet()).iterator(); //副本：循环中会移除会话
						while (factoryKeys.hasNext()) {
							factoryKey = factoryKeys.next();
							sessionList = typeSessions.get(factoryKey);
						
							// The list is also copied, because removeSession changes it during the
							// loop.
							for (SessionStruct item : new ArrayList<SessionStruct>(sessionList)) {
								session = item.getSession();
								try {
									// Dead sessions are removed, and live ones get a keep-alive
									// request; their reply is swallowed in messageReceived.
									if (session == null || (!session.isConnected()) || (!session.isActive())) {
										removeSession(session);
									
									} else {
										session.write(KeepAliveHandler.getRequest());
									}
								
								} catch (Exception e) {
									// A session whose write throws is dropped as well.
									removeSession(session);
								}
							}
						}  
					} 
				}
			}
		}, 1000 * KeepAliveHandler.HEARBEAT_INTERVAL, 1000 * KeepAliveHandler.HEARBEAT_INTERVAL);
		
		
	}
	
	public static void stopHeartBeat() {
		if (heartBeatTimer != null) {
			// Clearing the field lets startHeartBeat create a fresh timer, since a cancelled Timer
			// cannot take new tasks.
			heartBeatTimer.cancel();
			heartBeatTimer = null;
		}

	}
	
}
