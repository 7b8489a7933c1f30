package com.yy.remotedata;

import com.yy.remotedata.promoter.PromoterSocketClient;
import com.yy.remotedata.promoter.SocketHandler;
import com.yy.statuscode.StatuscodeMap;

/**
 * 远程数据入口，发起器启用时 SQL 交由执行器执行
 */
public class RemoteData {
	
	/**
	 * 发起器是否启用
	 * @return 是否启用
	 */
	public static boolean isPromoterEnabled() {
		return PromoterSocketClient.isEnabled();
	}
	
	/**
	 * 通过发起器远程查询
	 * @param factoryKey 工厂key值
	 * @param db 数据源id
	 * @param sql SQL语句
	 * @return 查询结果，成功时结果为记录列表
	 */
	public static StatuscodeMap dbSelect(String factoryKey, String db, String sql) {
		// isPromoterEnabled is not checked here; callers decide whether to go remote.
		return SocketHandler.dbSelect(factoryKey, db, sql);
	}
}
