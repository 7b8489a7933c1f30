/*
 * Holds one shared JedisPool in static state. getResource lazily initializes it against
 * localhost:6379 on first use. returnResource hands a borrowed Jedis back by closing it.
 */
package com.yy.redis;

import com.yy.log.Logger;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

public final class RedisUtil {

	/** Redis服务器默认端口 **/
	public static final int DEFAULT_PORT = 6379;

	private static String host = "127.0.0.1";
	private static int port = DEFAULT_PORT;
	/**
	 * Passed to JedisPool as its connection and socket timeout, in milliseconds.
	 */
	private static int TIMEOUT = 10000;

	private static boolean inited = false;
	private static JedisPool jedisPool = null;

	
	
	public void init(){
		init(host);
	}
	
	public void init(String host){
		// Uses the current static port, which defaults to 6379, with no password.
		init(host,port,null);
	}
	
	public void init(String host,int port){
		init(host,port,null);
	}
	
	public void init(String host,String auth){
		init(host,port,auth);
	}

	public void init (String host, int port, String auth) {
		try {
			JedisPoolConfig config = new JedisPoolConfig();
			// Each borrowed connection is validated before it is handed out.
			config.setTestOnBorrow(true);
			jedisPool = new JedisPool(config, host, port, TIMEOUT, auth);
			// If pool creation throws, inited stays false, so the next getResource call tries to
			// initialize again.
			inited = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static JedisPool getPool() {
		return jedisPool;
	}

	public static synchronized Jedis getResource() {
		try {
			if(!inited){
				(new RedisUtil()).init();
			}
			if (jedisPool == null) {
				// Still null only when initialization failed; callers must handle a null Jedis.
				return null;
			}
			return jedisPool.getResource();
		} catch (Exception e) {
			Logger.printStackTrace(e);
			return null;
		}
	}

	public static synchronized void returnResource(Jedis jedis) {
		if (jedis != null) {
			// Closing a pooled Jedis returns it to the pool rather than ending the connection.
			jedis.close();
		}
	}
}
