package com.yy.web.service.redis;

import com.yy.log.Logger;
import com.yy.redis.RedisUtil;
import com.yy.util.NumberUtil;
import com.yy.web.config.SystemConfig;

public class RedisManage {
	
    /**
     * 初始化 
     */
    public void init(){
		// Falls back to a local host on port 6379 when unset, and to a null auth.
		String host=SystemConfig.getConfig("redisHost","127.0.0.1");
        int port= NumberUtil.parseInt(SystemConfig.getConfig("redisPort","6379"));
        String auth=SystemConfig.getConfig("redisAuth",null);
        RedisUtil ru=new RedisUtil();
        ru.init(host,port,auth);
        Logger.log("Redis Manage 初始化完成");
	}
}
