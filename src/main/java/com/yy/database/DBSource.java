package com.yy.database;

/**
 * 应用与工厂的数据源
 */
public class DBSource {
	
	// 应用ID
	private String appId;
	
	// 工厂key值
	private String factoryKey;
	
	/**
	 * 构造函数
	 * @param appId 应用ID
	 * @param factoryKey 工厂key值
	 */
	public DBSource(String appId, String factoryKey) {
		this.appId = appId;
		this.factoryKey = factoryKey;
	}
	
	/**
	 * 使用工厂的数据源
	 * @param id 数据源id(database.xml 中 db 的 id)
	 * @return 数据库操作实例
	 */
	public Database useSource(String id) {
		// Each call returns a new Database, but all instances with the same factory key and id
		// share one connection.
		return new Database(factoryKey, id);
	}
}
