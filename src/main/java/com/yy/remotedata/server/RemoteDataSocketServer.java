/*
 * Runs a single MINA NIO socket acceptor as a process-wide singleton controlled through static
 * methods and static flags. init reads the enable flag and port from SystemConfig. startup spawns
 * a thread that binds the acceptor, with a serialization codec limited to byte[], and then starts
 * SocketHandler's heartbeat. shutdown disposes the acceptor and stops the heartbeat. The session
 * and callback getters copy SocketHandler's tables into plain maps for display.
 */
package com.yy.remotedata.server;

import com.yy.log.Logger;
import com.yy.statuscode.StatuscodeMap;
import com.yy.util.MapValue;
import com.yy.util.NumberUtil;
import com.yy.util.StringUtil;
import com.yy.web.config.SystemConfig;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.serialization.ObjectSerializationCodecFactory;
import org.apache.mina.transport.socket.SocketAcceptor;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

/**
 * 当前服务器的Socket 服务
 * 对外提供接口
 */
public class RemoteDataSocketServer {
 
	public static final String SERVER_NAME = "RemortDataSocketServer"; 
		
	public static final int DEFAULT_PORT = 3027;
    private static boolean enabled; //默认Socket服务不启用
    private static boolean inited; 
    private static boolean isRunning;  //服务是否已启动
    private static int port;
    
    private SocketAcceptor acceptor;
    private DefaultIoFilterChainBuilder chain;
    
    private static RemoteDataSocketServer newInstance;
    
    /**
     * 初始化 RemoteData Socket Server 的配置
     * @param autoStartup 是否在配置初始化后启动 Socket 服务
     */
    public static void init(boolean autoStartup){
        inited = true;
        // Only the exact value "1" enables the server; any other value leaves it disabled.
        enabled = StringUtil.unNull(SystemConfig.getConfig("remortData-server-enable")).equals("1");
        // When the port setting is absent, the default 3027 is supplied as text, and the parsed
        // number then goes through setConfig.
        setConfig(NumberUtil.parseInt(SystemConfig.getConfig("remortData-server-serverPort", DEFAULT_PORT + "")));
        if(enabled && autoStartup){
        	startup();
        }
    }
    
    public static void setConfig(int port){
        // A port of 0 means "use the default", so setConfig(0) stores 3027 while setConfig(8080)
        // keeps 8080.
        RemoteDataSocketServer.port = ((port == 0) ? DEFAULT_PORT : port);
    }
    
    /**
     * 服务是否启用
     * @return
     */
    public static boolean isEnabled(){
        return enabled;
    }
    
    public static void setEnabled(boolean value){
    	enabled = value;
    	// Disabling stops a running server at once; enabling does not start it, so startup must
    	// still be called.
    	if(!enabled){
    		shutdown();
    	}
    }

    /**
     * 是否已启动服务 
     * @return
     */
    public static boolean isRunning(){
    	return isRunning;
    }
    

    private void startupHandler() {
    	// Lazy configuration passes autoStartup=false so that init does not call startup again
    	// from inside startup.
    	if(!inited){
    		init(false);
    	}
    	if(!isEnabled()){
    		Logger.log(SERVER_NAME+"服务未启用", "remoteData");
            return;
        }
    	// Any previous acceptor is disposed first so a restart can bind the same port. This also
    	// stops the heartbeat, which startup's thread restarts after this method returns.
    	shutdown();
        Logger.log(SERVER_NAME+" 开始启动","remoteData");
        acceptor = new NioSocketAcceptor();
        chain = acceptor.getFilterChain();
        ObjectSerializationCodecFactory codecFactory = new ObjectSerializationCodecFactory();
        // Only objects whose class name is exactly byte[] are deserialized. The name is quoted
        // because "[" would otherwise be read as regex syntax.
        codecFactory.accept(Pattern.compile(Pattern.quote(byte[].class.getName()))); // 只接受 byte[] 数据
        chain.addLast("codec", new ProtocolCodecFilter(codecFactory));
        acceptor.setHandler(new SocketHandler());

        try {
            acceptor.bind(new InetSocketAddress(port));
            // The running flag is set only after bind succeeds. On IOException the new acceptor is
            // disposed and this method leaves the flag untouched.
            isRunning = true;
        } catch (IOException e) {
        	Logger.printStackTrace(e,"remoteData");
        	acceptor.dispose();
        	return;
        }
        Logger.log(SERVER_NAME+" 启动成功，端口号"+port,"remoteData");
    }

    private void shutdownHandler() {
        try {
             // An acceptor that was never created or is already disposed is skipped, and isRunning
             // is cleared only when an active acceptor is actually disposed.
             if(acceptor!=null && acceptor.isActive()){
                acceptor.dispose();
                isRunning = false;
                Logger.log(SERVER_NAME+" 已关闭","remoteData");
             }
        } catch (Exception e) {
        	Logger.printStackTrace(e,"remoteData");
        }
    }
    
    public static void startup(){
    	if(!isEnabled()){
    		Logger.log("RemoteDataSocketServer 服务未启用，启动失败","remoteData");
            return;
        }
    	if(newInstance == null){
    		newInstance = new RemoteDataSocketServer();
    	}
        // Binding happens on a new thread, so startup returns before the port is bound and
        // isRunning may still read false immediately afterwards. The heartbeat is started once
        // startupHandler returns.
        new Thread(new Runnable(){
			public void run() {
            	RemoteDataSocketServer.newInstance.startupHandler();
            	SocketHandler.startHeartBeat();//开启心跳线程
			}
        }).start();
    }
    
    public static void shutdown(){
    	// Before the first startup no instance exists, so this does nothing.
    	if(newInstance!=null){
    		newInstance.shutdownHandler();
    		SocketHandler.stopHeartBeat();
    	}
    }
    
    public static void restart(){
    	// startupHandler already shuts down the existing acceptor before binding again, so restart
    	// is simply startup.
    	startup();
    }
    
    

    /**
     * 获得所有远程执行器连接
     * @return
     * 	{
     * 		host = [{ sessionId=12334, isBusy=true },{ sessionId=23333, isBusy=false }],
     *		host2 = [{ sessionId=12334, isBusy=true },{ sessionId=23333, isBusy=false }]
     * }
     */
    public static Map<String, List<MapValue>> getExecutorSessions() {
    	// Returns a snapshot keyed by host in which each connection becomes a sessionId/isBusy
    	// pair. Hosts whose list is null are left out.
    	Map<String, List<MapValue>> result = new HashMap<String, List<MapValue>>();
    	Map<String, List<SessionStruct>> map = SocketHandler.getExecutorSessions();
    	Iterator<String> keys = map.keySet().iterator();
		while(keys.hasNext()){
			String key = keys.next();
			List<SessionStruct> sessions = map.get(key);
			if(sessions!=null){
				List<MapValue> list = new ArrayList<MapValue>();
				for(SessionStruct item : sessions){
					MapValue itemMap = new MapValue();
					itemMap.put("sessionId", item.getSession().getId());
					itemMap.put("isBusy", item.isBusy());
					list.add(itemMap);
				}
				result.put(key, list);
			}
		}
		return result;
	}
    
    /**
     * 获得所有远程发起端连接
     * @return
     * 	{
     * 		host = [{ sessionId=12334, isBusy=true },{ sessionId=23333, isBusy=false }]
     * }
     */
    public static Map<String, List<MapValue>> getPromoterSessions(){
    	// Same conversion as getExecutorSessions, applied to the promoter table.
    	Map<String, List<MapValue>> result = new HashMap<String, List<MapValue>>();
    	Map<String, List<SessionStruct>> map = SocketHandler.getPromoterSessions();
    	Iterator<String> keys = map.keySet().iterator();
		while(keys.hasNext()){
			String key = keys.next();
			List<SessionStruct> sessions = map.get(key);
			if(sessions!=null){
				List<MapValue> list = new ArrayList<MapValue>();
				for(SessionStruct item : sessions){
					MapValue itemMap = new MapValue();
					itemMap.put("sessionId", item.getSession().getId());
					itemMap.put("isBusy", item.isBusy());
					list.add(itemMap);
				}
				result.put(key, list);
			}
		}
		return result;
	}
    
    public static Map<String, MapValue> getCallbacks(){
    	// Unlike the session getters, a key whose StatuscodeMap is null is kept, with a null
    	// value.
    	Map<String, MapValue> result = new HashMap<String, MapValue>();
    	Map<String, StatuscodeMap> callbacks = SocketHandler.getCallbacks();
    	Iterator<String> keys = callbacks.keySet().iterator();
    	while(keys.hasNext()){
    		String key = keys.next();
    		StatuscodeMap sm = callbacks.get(key);
    		if(sm!=null){
    			result.put(key, sm.toMap());
    		}else{
    			result.put(key, null);
    		}
		}
    	return result;
    }
}
