/*
 * MINA handler for the executor's client sessions. When a session opens it sends a "regist"
 * message carrying the default factory key. Each incoming byte[] is either a keepalive, which is
 * answered or ignored, or a StreamData frame. Frames are decoded into a StreamDataStruct and
 * dispatched by action to a database query or an HTTP GET. Both send back a "response" message
 * carrying the request's requestId and a StatuscodeMap as JSON. Errors and input shutdown close
 * the session, which ends ExecutorSocketClient's wait on the close future and starts its reconnect
 * cycle.
 */
package com.yy.remotedata.executor;

import com.yy.database.Database;
import com.yy.log.Logger;
import com.yy.remotedata.server.KeepAliveHandler;
import com.yy.socket.streamdata.StreamData;
import com.yy.socket.streamdata.StreamDataStruct;
import com.yy.statuscode.StatuscodeMap;
import com.yy.util.HttpUtil;
import com.yy.util.MapValue;
import com.yy.util.StringUtil;
import com.yy.web.Responsor;
import com.yy.web.config.SystemConfig;

import java.io.IOException;
import java.sql.ResultSet;
import java.util.List;

import org.apache.mina.core.filterchain.IoFilterAdapter;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;

/**
 * socket处理类
 */
public class SocketHandler extends IoFilterAdapter implements IoHandler {
	@Override
	public void sessionCreated(IoSession session) throws Exception {
		Logger.log(ExecutorSocketClient.SOCKET_NAME + " 新建一个会话，session["
				+ session.getId() + "]",
				"remoteData");
	}

	@Override
	public void sessionOpened(IoSession session) throws Exception {
		Logger.log(ExecutorSocketClient.SOCKET_NAME + " 成功打开新会话，session["
				+ session.getId() + "]",
				"remoteData");
		regist(session);
	}

	@Override
	public void sessionClosed(IoSession session) {
		Logger.log(ExecutorSocketClient.SOCKET_NAME + " 连接会话关闭，session[" + session.getId() + "]",
				"remoteData");
	}

	@Override
	public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
		Logger.log(ExecutorSocketClient.SOCKET_NAME + " 空闲，session[" + session.getId() + "]",
				"remoteData");
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable throwable) throws Exception {
		Logger.log(ExecutorSocketClient.SOCKET_NAME + " 信息传递异常，session[" + session.getId() + "]，"
				+ throwable.getMessage(),
				"remoteData");
		// Closing here releases the connection thread in ExecutorSocketClient.createSession, which
		// then schedules a reconnect.
		session.closeNow();
	}

	@Override
	public void messageReceived(IoSession session, Object data) throws Exception {
		// Heartbeats are checked before any parsing. Requests get KeepAliveHandler's response
		// written back, responses are dropped, and neither is logged.
		if (KeepAliveHandler.isRequest((byte[]) data)) {
			// 心跳请求
			session.write(KeepAliveHandler.getResponse());
			return;
		} else if (KeepAliveHandler.isResponse((byte[]) data)) {
			// 心跳应答
			return;
		}
		Logger.log(ExecutorSocketClient.SOCKET_NAME + " 收到消息，session[" + session.getId() + "]",
				"remoteData");
		try {
			// A frame that fails to parse is only logged; the session stays open and no reply is
			// sent.
			parseData(session, StreamData.parse((byte[]) data));
		} catch (Exception e) {
			Logger.printStackTrace(ExecutorSocketClient.SOCKET_NAME + " 解析失败，session["
					+ session.getId() + "]", e,
					"remoteData");
		}
	}

	@Override
	public void messageSent(IoSession session, Object data) throws Exception {
		byte[] bytes = (byte[]) data;
		// Heartbeat traffic is not logged, so the log shows only data messages.
		if (KeepAliveHandler.isRequest(bytes) || KeepAliveHandler.isResponse(bytes)) {
			return;
		}
		Logger.log(ExecutorSocketClient.SOCKET_NAME + " 发送数据，session[" + session.getId() + "]",
				"remoteData");
	}

	@Override
	public void inputClosed(IoSession session) throws Exception {
		Logger.log(ExecutorSocketClient.SOCKET_NAME + " 输入已关闭，session[" + session.getId() + "]",
				"remoteData");
		// Closing after the peer ends its input releases the connection thread so the client
		// reconnects.
		session.closeNow();
	}

	/**
	 * 注册
	 */
	private void regist(IoSession session) {
		StreamDataStruct streamDataStruct = new StreamDataStruct();
		// The server's answer comes back with action "regist" and is checked in parseData.
		streamDataStruct.setAction("regist");
		MapValue params = new MapValue();
		params.put("factoryKey", SystemConfig.getDefaultFactory());
		params.put("identity", "executor");
		streamDataStruct.setParams(params);
		send(session, streamDataStruct);
	}

	/**
	 * [parseData 数据处理]
	 * 
	 * @param session
	 * @param dataStruct
	 */
	private void parseData(IoSession session, StreamDataStruct dataStruct) {
		String action = dataStruct.getAction();
		// Any other action is ignored without a reply.
		if (action.equals("regist")) {
			StatuscodeMap sm = StatuscodeMap.parse(StringUtil.newString(dataStruct.getData()));
			// Code 1 means the registration was accepted. Other codes are only logged and the
			// session is kept.
			if (sm.getCode() != 1) {
				Logger.log("Socket 注册失败", "remoteData");
			}
		} else if (action.equals("dbSelect")) {
			dbSelect(session, dataStruct);
		} else if (action.equals("httpRequest")) {
			httpRequest(session, dataStruct);
		}
	}

	/**
	 * 响应
	 * 
	 * @param sm
	 * @param requestId
	 */
	private void send(IoSession session, StatuscodeMap sm, String requestId) {
		MapValue params = new MapValue();
		// The requestId from the incoming request is echoed so the server can pair this reply with
		// it.
		params.put("requestId", requestId);

		StreamDataStruct dataStruct = new StreamDataStruct();
		dataStruct.setAction("response");
		dataStruct.setParams(params);
		dataStruct.setData(sm.toJson());
		send(session, dataStruct);
	}

	/**
	 * 发送信息
	 */
	private void send(IoSession session, StreamDataStruct data) {
		long sessionId = session.getId();
		try {
			// Build or write exceptions are logged with the message and not rethrown, so the
			// caller always returns normally.
			session.write(StreamData.build(data));
		} catch (Exception e) {
			Logger.log("RemortDataSocketServer发送失败 ，sessionId[" + sessionId + "]" + data,
					"remoteData");
		}
	}

	/**
	 * [dbSelect 数据库查询]
	 * 
	 * @param session
	 * @param dataStruct
	 */
	private void dbSelect(IoSession session, StreamDataStruct dataStruct) {
		MapValue params = dataStruct.getParams();
		String requestId = StringUtil.unNull(params.get("requestId"));
		String db = StringUtil.unNull(params.get("db"));
		// The SQL text travels in the message body, while the target database name comes from
		// params.
		String sql = StringUtil.newString(dataStruct.getData());

		// The Responsor has no request or response objects. It is given the app id and default
		// factory before useDBSource picks the source named by db.
		Responsor responsor = new Responsor(null, null);
		responsor.setAppId(SystemConfig.getAppId());
		responsor.setFactoryKey(SystemConfig.getDefaultFactory());
		StatuscodeMap sm = new StatuscodeMap();
		List<MapValue> list = null;
		ResultSet rs = null;
		try {
			rs = responsor.useDBSource(db).select(sql);
			list = responsor.putResult(rs);
			// On success the code is 1 and the rows are the result. On failure the code is left as
			// set by the StatuscodeMap constructor and the description carries the error message.
			sm.setCode(1);
			sm.setResult(list);
		} catch (Exception e) {
			Logger.printStackTrace(e, "remoteData");
			sm.setDescription("数据库查询失败，" + e.getMessage());
		} finally {
			// The result set is closed whether or not putResult succeeded, and a reply is sent in
			// both cases.
			Database.close(rs);
		}
		send(session, sm, requestId);
	}

	/**
	 * [httpRequest Http请求]
	 * 
	 * @param session
	 * @param dataStruct
	 */
	private void httpRequest(IoSession session, StreamDataStruct dataStruct) {
		MapValue params = dataStruct.getParams();
		String requestId = StringUtil.unNull(params.get("requestId"));
		String url = StringUtil.unNull(params.get("url"));
		// Lowercasing lets "GET" or "Get" match the check below.
		String method = StringUtil.unNull(params.get("method")).toLowerCase();

		MapValue urlParams = new MapValue();
		String newUrl = StringUtil.substitute(url, urlParams);
		StatuscodeMap sm = new StatuscodeMap();
		// Only get performs a request. Any other method is logged and answered with a fresh,
		// unfilled StatuscodeMap.
		if (method.equals("get")) {
			try {
				// The response body is parsed as a StatuscodeMap. An IOException instead leaves a
				// description naming the URL and the error.
				sm = StatuscodeMap.parse(HttpUtil.get(newUrl));
			} catch (IOException e) {
				sm.setDescription(newUrl + "请求失败，" + e.getMessage());
			}
		} else {
			Logger.log("暂不支持", "remoteData");
		}
		send(session, sm, requestId);
	}
}
