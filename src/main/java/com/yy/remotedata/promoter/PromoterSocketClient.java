/*
 * Keeps one process-wide pool of client connections to a remote socket server. Static settings
 * loaded by init or setConfig drive startup, which replaces any running instance with a new one;
 * its startHandler builds a MINA NIO connector that exchanges serialized byte arrays and opens num
 * sessions, each on its own thread. Each session thread blocks until its session closes or fails
 * and then schedules a retry while the instance is still the current one. The static getters turn
 * SocketHandler's shared session, callback and result collections into MapValue copies.
 */
package com.yy.remotedata.promoter;

import com.yy.log.Logger;
import com.yy.remotedata.server.SessionStruct;
import com.yy.statuscode.StatuscodeMap;
import com.yy.util.MapValue;
import com.yy.util.NumberUtil;
import com.yy.util.StringUtil;
import com.yy.web.config.SystemConfig;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.service.IoConnector;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.serialization.ObjectSerializationCodecFactory;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

/**
 * 推送端socket客户端服务
 */
public class PromoterSocketClient {
	
	public static final String SOCKET_NAME = "PromoterSocketClient";
	
	//重连时间间隔（秒）
	public static final int RECONNECT_TIME = 5;
	//超过短间隔重连次数后的重连时间间隔（秒）
	public static final int HOPELESS_RECONNECTION_TIME = 30 * 60;
	
	//前100次重连采用短时间间隔，之后采用长时间间隔
	public static final int MAX_RECONNECTION_TIMES = 100;
	
	//连接域名
	public static final String DEFAULT_HOST = "203.0.113.10";
	//连接端口
	public static final int DEFAULT_PORT = 3027;
	//连接数
	public static final int DEFAULT_NUM = 5;
	//连接数上限
	public static final int MAX_NUM = 10;
	
	//是否启用service 默认关闭
	private static boolean enabled;
	//连接域名
	private static String host;
	//端口
	private static int port;
	//连接数
	private static int num;
	//是否已初始化
	private static boolean inited;
	//service是否启动中
	private static boolean isRunning;
	/**
	 * The single live client; reconnect compares its own instance against this field, so replacing
	 * or clearing it ends the old instance's retry chain.
	 */
	private static PromoterSocketClient instances;
	
	// 链接器对象
	private IoConnector connector;
	
	//重连次数
	private int reconnectTimes = 0;
	
	/**
	 * 初始化配置
	 * @param autoStartup	是否自动启动服务
	 */
	public static void init(boolean autoStartup) {
		// Set before the config is read so that startHandler, which calls init(false) while inited
		// is false, loads the settings only on the first call.
		inited = true;
		// Only the exact value "1" enables the service; any other value leaves it disabled.
		enabled = StringUtil.unNull(SystemConfig.getConfig("remortData-promoter-enable")).equals("1");
		setConfig(SystemConfig.getConfig("remortData-promoter-serverHost", DEFAULT_HOST),
				  NumberUtil.parseInt(SystemConfig.getConfig("remortData-promoter-serverPort", DEFAULT_PORT + "")),
				  NumberUtil.parseInt(SystemConfig.getConfig("remortData-promoter-num", DEFAULT_NUM + "")));
		// With autoStartup false only the settings are loaded, and startup must be called
		// separately.
		if (enabled && autoStartup) {
			startup();
		}
	}
	
	/**
	 * 服务连接参数设置
	 * @param host		连接域名
	 * @param port		连接端口
	 * @param num		socket连接数
	 */
	public static void setConfig(String host, int port, int num) {
		// num is clamped into 1..MAX_NUM while 0 selects DEFAULT_NUM: for example -3 becomes 1, 25
		// becomes 10 and 0 becomes 5.
		if (num != 0) {
			if (num < 1) {
				num = 1;
			} else if (num > MAX_NUM) {
				num = MAX_NUM;
			}
		} else {
			num = DEFAULT_NUM;
		}
		PromoterSocketClient.host = StringUtil.isEmpty(host) ? DEFAULT_HOST : host;
		// A port of 0 falls back to DEFAULT_PORT; any other value, negative included, is kept as
		// given.
		PromoterSocketClient.port = port != 0 ? port : DEFAULT_PORT;
		PromoterSocketClient.num = num;
	}
	
	/**
	 * 启动服务
	 */
	public static void startup() {
		if (!isEnabled()) {
			Logger.log("ExecutorSocketClient 服务未启用，启动失败", "remoteData");
			return;
		}
		// Shutting down and clearing the current instance before assigning the new one makes the
		// old instance's reconnect check fail, so its threads stop retrying.
		shutdown();
		instances = new PromoterSocketClient();
		instances.startHandler();
		isRunning = true;
	}
	
	/**
	 * 关闭服务
	 */
	public static void shutdown() {
		if (instances != null) {
			instances.shutdownHandler();
			instances = null;
		}
		isRunning = false;
	}
	
	/**
	 * 重启服务
	 */
	public static void restart() {
		// startup already shuts down the running instance, so restart needs no extra step.
		startup();
	}
	
	/**
	 * 服务是否启用
	 * @return
	 */
	public static boolean isEnabled() {
		return enabled;
	}
	
	/**
	 * 设置是否启用
	 * @param value	是否启用
	 */
	public static void setEnabled(boolean value) {
		enabled = value;
		// Disabling stops the running client at once; enabling does not start it.
		if (!enabled) {
			shutdown();
		}
	}
	
	/**
	 * 服务是否运行中
	 * @return
	 */
	public static boolean isRunning() {
		return isRunning;
	}
	
	/**
	 * 建立socket连接
	 */
	private void startHandler() {
		// startHandler can run before any init call, so the settings are loaded here without auto
		// start.
		if (!inited) {
			init(false);
		}
		if (!isEnabled()) {
			Logger.log("PromoterSocketClient服务未启用", "remoteData");
			return;
		}
		shutdownHandler();
		Logger.log("PromoterSocketClient 开始启动", "remoteData");
		connector = new NioSocketConnector();
		// 设置socket连接序列化为java对象序列化模式
		ObjectSerializationCodecFactory codecFactory = new ObjectSerializationCodecFactory();
		// The codec's accept list is set to the byte[] class name, matching SocketHandler, which
		// casts every message to byte[].
		codecFactory.accept(Pattern.compile(Pattern.quote(byte[].class.getName())));
		connector.getFilterChain().addLast("codec", 
				new ProtocolCodecFilter(codecFactory));
		connector.setHandler(new SocketHandler());
		// One thread per session, because createSession blocks until its session closes.
		for (int i = 0; i < num; i++) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					createSession();
				}
			}).start();
		}
	}
	
	/**
	 * 断开socket连接
	 */
	private void shutdownHandler() {
		// Only an active connector is torn down: every managed session is closed before dispose
		// releases the connector.
		if (connector != null && connector.isActive()) {
			Map<Long, IoSession> session = connector.getManagedSessions();
			Iterator<Long> keys = session.keySet().iterator();
			while (keys.hasNext()) {
				session.get(keys.next()).closeNow();
			}
			connector.dispose();
		}
	}
	
	/**
	 * Connects, waits for the connect to finish, then blocks this thread until the session closes;
	 * getSession throws when the connect failed, which lands in the catch, and either way the
	 * finally schedules the next attempt, so each thread keeps one session slot alive.
	 */
	private void createSession() {
		try {
			// 尝试连接到服务器端
			ConnectFuture future = connector.connect(new InetSocketAddress(host, port));
			// 等待连接创建完-
			future.awaitUninterruptibly();
			// 获取session
			IoSession session = future.getSession();
			reconnectTimes = 0;
			Logger.log("PromoterSocketClient 启动成功，session[" + session.getId() + "]", "remoteData");
			// 等待连接断开
			session.getCloseFuture().awaitUninterruptibly();
		} catch (Exception e) {
			Logger.log("PromoterSocketClient 连接失败，" + e.getMessage(), "remoteData");
		} finally {
			//重连
			reconnect();
		}
	}
	
	private void reconnect() {
		if (instances != this) {
			return; // 已关闭或已重启，不再重连
		}
		long delay = 0;
		// Attempts counted 0 through 99 wait 5 seconds; from 100 on each waits 1800 seconds until
		// a connect succeeds and resets the counter.
		if (reconnectTimes < MAX_RECONNECTION_TIMES) {
			delay = RECONNECT_TIME;
		} else {
			delay = HOPELESS_RECONNECTION_TIME;
		}
		reconnectTimes++;
		// Each retry creates its own one-thread scheduler, and the scheduled createSession then
		// blocks on that thread for the new session's lifetime.
		ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
		scheduler.schedule(new Runnable() {
			@Override
			public void run() {
				createSession();
			}
		}, delay, TimeUnit.SECONDS);
		scheduler.shutdown(); // 执行完已安排的重连后结束线程
	}
	
	/**
	 * Copies each registered session as a sessionId and isBusy entry; returns an empty list when
	 * none are registered.
	 */
	public static List<MapValue> getSessions() {
		List<MapValue> t = new ArrayList<MapValue>();
		List<SessionStruct> sessions = SocketHandler.getSessions();
		if (sessions != null) {
			for (SessionStruct item : sessions) {
				MapValue itemMap = new MapValue();
				itemMap.put("sessionId", item.getSession().getId());
				itemMap.put("isBusy", item.isBusy());
				t.add(itemMap);
			}
		}
		return t;
	}
	
	/**
	 * Copies pending responses keyed by requestId, converting each StatuscodeMap with toMap and
	 * keeping null entries as null.
	 */
	public static Map<String, MapValue> getCallbacks() {
		Map<String, MapValue> t = new HashMap<String, MapValue>();
		Map<String, StatuscodeMap> callbacks = SocketHandler.getCallbacks();
		Iterator<String> keys = callbacks.keySet().iterator();
		while (keys.hasNext()) {
			String key = keys.next();
			StatuscodeMap sm = callbacks.get(key);
			if (sm != null) {
				t.put(key, sm.toMap());
			} else {
				t.put(key, null);
			}
		}
		return t;
	}
	
	/**
	 * Same copy as getCallbacks, applied to the results map that the blocking dbSelect and
	 * httpRequest calls poll.
	 */
	public static Map<String, MapValue> getResults() {
		Map<String, MapValue> t = new HashMap<String, MapValue>();
		Map<String, StatuscodeMap> callbacks = SocketHandler.getResults();
		Iterator<String> keys = callbacks.keySet().iterator();
		while (keys.hasNext()) {
			String key = keys.next();
			StatuscodeMap sm = callbacks.get(key);
			if (sm != null) {
				t.put(key, sm.toMap());
			} else {
				t.put(key, null);
			}
		}
		return t;
	}
	
}
