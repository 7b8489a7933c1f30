/*
 * On startup it loads system config first, ahead of the getConfig reads that follow. It then
 * initialises hosts, sets the router factory and version packages (default ""), starts Redis and
 * the three remote-data socket components. Shutdown stops those three socket components in the
 * reverse of their start order.
 */
package com.yy.web;

import com.yy.remotedata.executor.ExecutorSocketClient;
import com.yy.remotedata.promoter.PromoterSocketClient;
import com.yy.remotedata.server.RemoteDataSocketServer;
import com.yy.web.config.SystemConfig;
import com.yy.web.config.WebHosts;
import com.yy.web.service.redis.RedisManage;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * 应用启动与关闭：读取配置，初始化主机、路由包、Redis 与远程数据服务
 */
public class WebListener implements ServletContextListener {

	/**
	 * 应用启动
	 * @param event 上下文事件
	 */
	public void contextInitialized(ServletContextEvent event) {
		new SystemConfig(event.getServletContext()).initByDefault();
		new WebHosts(null).init();
		RequestRouter.setFactoriesPackage(SystemConfig.getConfig("factoriesPackage", ""));
		RequestRouter.setVersionsPackage(SystemConfig.getConfig("versionsPackage", ""));
		new RedisManage().init();
		RemoteDataSocketServer.init(true);
		PromoterSocketClient.init(true);
		ExecutorSocketClient.init(true);
	}

	/**
	 * 应用关闭
	 * @param event 上下文事件
	 */
	public void contextDestroyed(ServletContextEvent event) {
		ExecutorSocketClient.shutdown();
		PromoterSocketClient.shutdown();
		RemoteDataSocketServer.shutdown();
	}
}
