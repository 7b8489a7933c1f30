/*
 * Keeps a set of MINA client connections from this executor to a remote data server. init reads
 * config. setConfig clamps it. startup disposes any current instance and registers a new one. That
 * new instance builds a connector and opens num connections, each on its own thread. Each
 * connection thread blocks until its session closes, then reconnect schedules another connect for
 * as long as that instance is still the registered one in the static instances field. Config, the
 * enabled flag and the registered instance are static and shared by all threads.
 */
package com.yy.remotedata.executor;

import com.yy.log.Logger;
import com.yy.util.NumberUtil;
import com.yy.util.StringUtil;
import com.yy.web.config.SystemConfig;

import java.net.InetSocketAddress;
import java.util.Iterator;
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
 * 执行端socket客户端管理
 */
public class ExecutorSocketClient {
	/**
	 * [SOCKET_NAME]，socket标记
	 */
	public static final String SOCKET_NAME = "ExecutorSocketClient";// socket服务标记

	/**
	 * [RECONNECT_TIME]，失败重连时间（秒）
	 */
	public static final int RECONNECT_TIME = 5;// 失败重连时间（秒）

	/**
	 * [HOPELESS_RECONNECTION_TIME]，无望重连时间（秒）
	 */
	public static final int HOPELESS_RECONNECTION_TIME = 1800;// 无望重连时间（秒）

	/**
	 * [MAX_RECONNECTION_TIMES]，最大重连次数
	 */
	public static final int MAX_RECONNECTION_TIMES = 100;// 最大重连次数

	/**
	 * [DEFAULT_HOST]，默认服务器主机
	 */
	public static final String DEFAULT_HOST = "203.0.113.10";// 默认服务器

	/**
	 * [DEFAULT_PORT]，默认服务器端口
	 */
	public static final int DEFAULT_PORT = 3027;// 默认服务器端口

	/**
	 * [DEFAULT_NUM]，默认连接数量
	 */
	public static final int DEFAULT_NUM = 5;// 默认连接数量

	/**
	 * [MAX_NUM]，最大连接数量
	 */
	public static final int MAX_NUM = 10;// 最大连接数量

	/**
	 * [enabled]，启用状态
	 */
	private static boolean enabled = false;// 启用状态

	/**
	 * [host]，服务器主机
	 */
	private static String host;// 服务器主机

	/**
	 * [port]，服务器端口
	 */
	private static int port;// 服务器端口

	/**
	 * [num]，连接数量
	 */
	private static int num;// 连接数量

	/**
	 * [inited]，初始化状态
	 */
	private static boolean inited = false;// 初始化状态

	/**
	 * [isRunning]，运行状态
	 */
	private static boolean isRunning = false;// 运行状态

	/**
	 * [instances]，注册实例（池）
	 */
	private static ExecutorSocketClient instances = null;// 注册实例（池）

	/**
	 * [connector]，socket连接器
	 */
	private IoConnector connector;// socket连接器

	/**
	 * [reconnectTimes]，重连次数
	 */
	private int reconnectTimes = 0;// 重连次数

	/**
	 * [init 初始化]
	 */
	public static void init(boolean autoStartup) {
		// inited is set before anything else so that startHandler's init(false) call does not run
		// a second time. Only the config value "1" enables the client.
		inited = true;
		enabled = StringUtil.unNull(SystemConfig.getConfig("remortData-executor-enable")).equals("1");
		setConfig(SystemConfig.getConfig("remortData-executor-serverHost", DEFAULT_HOST),
				NumberUtil.parseInt(SystemConfig.getConfig("remortData-executor-serverPort", DEFAULT_PORT + "")),
				NumberUtil.parseInt(SystemConfig.getConfig("remortData-executor-num", DEFAULT_NUM + "")));
		if (enabled && autoStartup) {
			startup();
		}
	}

	/**
	 * [setConfig 设置配置]
	 * 
	 * @param _host
	 * @param _port
	 * @param _num
	 */
	public static void setConfig(String _host, int _port, int _num) {
		// The connection count is clamped: 0 becomes DEFAULT_NUM (5), -3 becomes 1, 25 becomes
		// MAX_NUM (10), and 7 stays 7.
		if (_num != 0) {
			if (_num < 1) {
				_num = 1;
			} else if (_num > MAX_NUM) {
				_num = MAX_NUM;
			}
		} else {
			_num = DEFAULT_NUM;
		}
		// An empty host falls back to DEFAULT_HOST, and a port of 0 falls back to DEFAULT_PORT.
		host = !StringUtil.isEmpty(_host) ? _host : DEFAULT_HOST;
		port = _port != 0 ? _port : DEFAULT_PORT;
		num = _num;
	}

	/**
	 * [startup 启动服务]
	 */
	public static void startup() {
		if (!isEnabled()) {
			Logger.log(SOCKET_NAME + " 服务未启用，启动失败", "remoteData");
			return;
		}
		// The old instance must be disposed and unregistered first, so its connection threads see
		// instances != this in reconnect and stop retrying.
		shutdown();
		instances = new ExecutorSocketClient();
		instances.startHandler();
		isRunning = true;
	}

	/**
	 * [shutdown 关闭服务]
	 */
	public static void shutdown() {
		if (instances != null) {
			instances.shutdownHandler();
			instances = null;
		}
		isRunning = false;
	}

	/**
	 * [restart 重启服务]
	 */
	public static void restart() {
		startup();// startup会自动关闭原来的连接
	}

	/**
	 * [isEnabled ]，获取启用状态
	 * 
	 * @return
	 */
	public static boolean isEnabled() {
		return enabled;
	}

	/**
	 * [setEnabled 设置启用状态]
	 * 
	 * @param u
	 */
	public static void setEnabled(boolean u) {
		enabled = u;
		// Disabling tears connections down at once. Enabling does not start them; startup must be
		// called.
		if (!enabled) {
			shutdown();
		}
	}

	/**
	 * [isRunning ]，获取运行状态
	 * 
	 * @return
	 */
	public static boolean isRunning() {
		return isRunning;
	}

	/**
	 * [startHandler 启动处理类]
	 */
	private void startHandler() {
		if (!inited) {
			// false keeps init from calling startup, which would create another instance while
			// this one is starting.
			init(false);
		}
		if (!isEnabled()) {
			Logger.log(SOCKET_NAME + "服务未启用", "remoteData");
			return;
		}
		shutdownHandler();
		Logger.log(SOCKET_NAME + " 开始启动", "remoteData");
		connector = new NioSocketConnector();
		ObjectSerializationCodecFactory codecFactory = new ObjectSerializationCodecFactory();
		// The decoder accepts only classes whose name matches byte[] ("[B"). Pattern.quote keeps
		// the bracket literal instead of a regex character class.
		codecFactory.accept(Pattern.compile(Pattern.quote(byte[].class.getName()))); // 只接受 byte[] 数据
		connector.getFilterChain().addLast("codec",
				new ProtocolCodecFilter(codecFactory));
		connector.setHandler(new SocketHandler());
		// Each thread spends its life inside createSession and the reconnect cycle for one
		// connection, so num threads give num concurrent sessions.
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
	 * [shutdownHandler 关闭处理类]
	 */
	private void shutdownHandler() {
		// Closing every managed session releases the createSession threads blocked on close
		// futures. dispose then frees the connector's I/O resources.
		if ((connector != null) && (connector.isActive())) {
			Map<Long, IoSession> session = connector.getManagedSessions();
			Iterator<Long> keys = session.keySet().iterator();
			while (keys.hasNext()) {
				session.get(keys.next()).closeNow();// 关闭所有连接
			}
			connector.dispose();// 释放connector的资源。
			return;
		}
	}

	/**
	 * [createSession 创建会话]
	 */
	private void createSession() {
		try {
			ConnectFuture future = connector.connect(new InetSocketAddress(host,
					port));
			// If the connect failed, getSession throws, and the catch below logs the failure
			// instead of treating it as a session.
			future.awaitUninterruptibly();
			IoSession session = future.getSession();
			// A successful connect resets the counter, so later drops go back to the short retry
			// delay.
			reconnectTimes = 0;
			Logger.log(SOCKET_NAME + " 启动成功，session[" + session.getId() + "]",
					"remoteData");
			// Blocks this thread for the whole lifetime of the session. Reconnection starts only
			// once the session is closed.
			session.getCloseFuture().awaitUninterruptibly();
		} catch (Exception e) {
			Logger.log(SOCKET_NAME + " 连接失败，" + e.getMessage(),
					"remoteData");
		} finally {
			// Runs after both a failed connect and a session that opened and later closed.
			reconnect();
		}
	}

	/**
	 * [reconnect 重连]
	 */
	private void reconnect() {
		// After shutdown or restart a different instance (or null) is registered, so this
		// instance's retry chain ends here.
		if (instances != this) {
			return; // 已关闭或已重启，不再重连
		}
		long delay = 0;
		// Attempts 1 to 100 wait 5 seconds each. From the 101st on, each waits 1800 seconds until
		// a successful connect resets reconnectTimes.
		if (reconnectTimes < MAX_RECONNECTION_TIMES) {
			delay = RECONNECT_TIME;
		} else {
			delay = HOPELESS_RECONNECTION_TIME;
		}
		reconnectTimes++;
		ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
		scheduler.schedule(new Runnable() {
			@Override
			public void run() {
				createSession();
			}
		}, delay, TimeUnit.SECONDS);
		// Delayed tasks that are already scheduled still run after shutdown by default, so this
		// thread performs the one retry and then exits.
		scheduler.shutdown(); // 执行完已安排的重连后结束线程
	}
}
