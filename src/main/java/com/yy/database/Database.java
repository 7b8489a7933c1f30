/*
 * Keeps a static registry of connection settings and one shared JDBC connection per key
 * "factoryKey.id", while each instance holds only its key and looks the connection up on every
 * call. addSource registers or replaces settings and drops any cached connection, so the next
 * getConnection opens a new one with the new settings. select and updatable return open result
 * sets whose statements stay open until close(ResultSet) closes both, while update closes its own
 * statement.
 */
package com.yy.database;

import com.yy.database.struct.SourceStruct;
import com.yy.log.Logger;
import com.yy.util.TemplateDataUtil;
import com.yy.web.config.SystemConfig;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 数据库操作，每个数据源保持一个连接，连接关闭后自动重连
 */
public class Database {
	
	// 数据源集合，键为 工厂key.数据源id
	private static Map<String, SourceStruct> sources = new ConcurrentHashMap<String, SourceStruct>();
	
	// 连接集合，键同数据源
	private static Map<String, Connection> connections = new ConcurrentHashMap<String, Connection>();
	
	// 数据源键
	private String sourceKey;
	
	/**
	 * 构造函数
	 * @param factoryKey 工厂key值
	 * @param id 数据源id
	 */
	public Database(String factoryKey, String id) {
		// The key is built once, and the source need not be registered yet because lookup waits
		// until the first query; for example factory "f1" and id "main" give "f1.main".
		this.sourceKey = getSourceKey(factoryKey, id);
	}
	
	private static String getSourceKey(String factoryKey, String id) {
		return factoryKey + "." + id;
	}
	
	/**
	 * 添加数据源
	 */
	public static void addSource(String factoryKey, String id, String driver, String host, int port,
			String username, String password, String database, String params) {
		SourceStruct source = new SourceStruct();
		source.setDriver(driver);
		source.setHost(host);
		source.setPort(port);
		source.setUsername(username);
		source.setPassword(password);
		source.setDatabase(database);
		source.setParams(params);
		String key = getSourceKey(factoryKey, id);
		sources.put(key, source);
		// Discarding the cached connection forces getConnection to reconnect with the settings
		// just stored; an error while closing the old one is only logged.
		Connection old = connections.remove(key);
		if (old != null) {
			try {
				old.close();
			} catch (SQLException e) {
				Logger.printStackTrace(e);
			}
		}
	}
	
	/**
	 * 获取连接，没有或已关闭时重新连接
	 * @param sourceKey 数据源键
	 * @return 连接
	 * @throws SQLException
	 */
	private static synchronized Connection getConnection(String sourceKey) throws SQLException {
		// The method is synchronized, so only one thread at a time checks a missing or closed
		// connection and opens a replacement.
		Connection connection = connections.get(sourceKey);
		if (connection != null && !connection.isClosed()) {
			return connection;
		}
		SourceStruct source = sources.get(sourceKey);
		// An unregistered key fails as an SQLException rather than returning null.
		if (source == null) {
			throw new SQLException("数据源[" + sourceKey + "]不存在");
		}
		try {
			Class.forName(source.getDriver());
		} catch (ClassNotFoundException e) {
			throw new SQLException("数据库驱动[" + source.getDriver() + "]不存在", e);
		}
		// The URL comes from SourceStruct.getUrl, and the stored password is passed through
		// SystemConfig.dePassword before connecting.
		connection = DriverManager.getConnection(source.getUrl(), source.getUsername(), SystemConfig.dePassword(source.getPassword()));
		connections.put(sourceKey, connection);
		Logger.log("数据源[" + sourceKey + "]已连接");
		return connection;
	}
	
	/**
	 * 查询
	 * @param sql SQL语句
	 * @return 结果集，用完以 close 关闭
	 * @throws SQLException
	 */
	public ResultSet select(String sql) throws SQLException {
		// The statement is left open here and is reached later through the result set, so callers
		// must hand the result to close(ResultSet).
		return query(getConnection(sourceKey).createStatement(), sql);
	}
	
	/**
	 * 查询可滚动、可更新的结果集
	 * @param sql SQL语句
	 * @return 结果集，用完以 close 关闭
	 * @throws SQLException
	 */
	public ResultSet updatable(String sql) throws SQLException {
		return query(getConnection(sourceKey).createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE), sql);
	}
	
	/**
	 * 用语句执行查询，查询失败时关闭该语句
	 * @param statement 语句
	 * @param sql SQL语句
	 * @return 结果集
	 * @throws SQLException
	 */
	private static ResultSet query(Statement statement, String sql) throws SQLException {
		try {
			return statement.executeQuery(sql);
		} catch (SQLException e) {
			// A failed query produces no result set that could carry the statement to
			// close(ResultSet), so the statement is closed here before rethrowing.
			statement.close();
			throw e;
		}
	}
	
	/**
	 * 执行更新
	 * @param sql SQL语句
	 * @return 影响的行数
	 * @throws SQLException
	 */
	public int update(String sql) throws SQLException {
		Statement statement = getConnection(sourceKey).createStatement();
		try {
			// The finally block closes the statement whether or not the update succeeds, while the
			// shared connection stays cached.
			return statement.executeUpdate(sql);
		} finally {
			statement.close();
		}
	}
	
	/**
	 * 关闭结果集及其语句
	 * @param rs 结果集，可为 null
	 */
	public static void close(ResultSet rs) {
		if (rs == null) {
			return;
		}
		try {
			// The statement is read before rs.close(), because JDBC throws when getStatement is
			// called on a closed result set.
			Statement statement = rs.getStatement();
			rs.close();
			if (statement != null) {
				statement.close();
			}
		} catch (SQLException e) {
			Logger.printStackTrace(e);
		}
	}
	
	/**
	 * SQL特殊字符转换(单引号)
	 * @param value 值
	 * @return 转换后的值
	 */
	public static String transferred(String value) {
		return TemplateDataUtil.sqlTransferred(value);
	}
}
