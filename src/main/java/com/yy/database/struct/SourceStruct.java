/*
 * Holds the connection settings of one data source and turns them into a JDBC driver class name
 * and a URL. The driver may be given as a full class name or as a braced alias such as {mysql}.
 * getDriver resolves the alias, and getUrl picks a URL template by searching the resolved driver
 * name for a vendor name, then fills host, port, database and params into it. Every field starts
 * as an empty string or zero, so a source with no driver set falls back to the MySQL template.
 */
package com.yy.database.struct;

import com.yy.util.MapValue;
import com.yy.util.StringUtil;

/**
 * 数据源
 */
public class SourceStruct {
	
	/**
	 * Each vendor has a name, a driver class and a URL template, and every driver class contains
	 * its vendor name in lower case, which is what getUrl searches for.
	 */
	public static final String MYSQL_NAME = "mysql";
	public static final String MYSQL_DRIVER = "com.mysql.jdbc.Driver";
	public static final String MYSQL_URL =  "jdbc:" + MYSQL_NAME + "://{host}:{port}/{database}?{params}";
	
	public static final String MARIADB_NAME = "mariadb";
	public static final String MARIADB_DRIVER = "org.mariadb.jdbc.Driver";
	public static final String MARIADB_URL =  "jdbc:" + MARIADB_NAME + "://{host}:{port}/{database}?{params}";
	
	public static final String SQLSERVER_NAME = "sqlserver";
	public static final String SQLSERVER_DRIVER = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
	public static final String SQLSERVER_URL =  "jdbc:" + SQLSERVER_NAME + "://{host}:{port};DatabaseName={database}";
	
	public static final String ORACLE_NAME = "oracle";
	public static final String ORACLE_DRIVER = "oracle.jdbc.driver.OracleDriver";
	public static final String ORACLE_URL =  "jdbc:" + ORACLE_NAME + ":thin:@{host}:{port}:{database}";
	
	public static final String SQLITE_NAME = "sqlite";
	public static final String SQLITE_DRIVER = "org.sqlite.JDBC";
	/**
	 * The SQLite template has only a database placeholder, so host, port and params have no place
	 * in its URL.
	 */
	public static final String SQLITE_URL =  "jdbc:" + SQLITE_NAME + ":{database}";

	public static final String POSTGRESQL_NAME = "postgresql";
	public static final String POSTGRESQL_DRIVER = "org.postgresql.Driver";
	public static final String POSTGRESQL_URL =  "jdbc:" + POSTGRESQL_NAME + "://{host}:{port}/{database}";
	
	/**
	 * 驱动类型
	 */
	private String driver;
	
	/**
	 * 主机
	 */
	private String host;
	
	/**
	 * 端口号
	 */
	private int port;
	
	/**
	 * 用户名
	 */
	private String username;

	/**
	 * 密码
	 */
	private String password;
	
	/**
	 * 数据库名称
	 */
	private String database;
	
	/**
	 * 额外参数
	 */
	private String params;

	public SourceStruct() {
		driver = "";
		host = "";
		port = 0;
		username = "";
		password = "";
		database = "";
		params = "";
	}

	public String getDriver() {
		// The alias match ignores case, so {MySQL} and {mysql} both become com.mysql.jdbc.Driver.
		// The resolved class name is stored back into driver, so later calls see the class name.
		// Any other value, including a plain class name, is returned unchanged.
		String temp = driver.toLowerCase();
		
		if(temp.equals("{sqlserver}"))
			driver = SourceStruct.SQLSERVER_DRIVER;
		else if(temp.equals("{mysql}"))
			driver = SourceStruct.MYSQL_DRIVER;
		else if(temp.equals("{mariadb}"))
			driver = SourceStruct.MARIADB_DRIVER;
		else if(temp.equals("{oracle}"))
			driver = SourceStruct.ORACLE_DRIVER;
		else if(temp.equals("{postgresql}"))
			driver = SourceStruct.POSTGRESQL_DRIVER;
		else if(temp.equals("{sqlite}"))
			driver = SourceStruct.SQLITE_DRIVER;
			
		return driver;
	}

	public void setDriver(String driver) {
		this.driver = driver;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getDatabase() {
		return database;
	}

	public void setDatabase(String database) {
		this.database = database;
	}

	public String getParams() {
		return params;
	}

	public void setParams(String params) {
		this.params = params;
	}

	/**
	 * 获取数据库链接路径
	 * @return
	 */
	public String getUrl() {
		String url;
		
		String driver = getDriver();
		// The search is case-sensitive and stops at the first match, starting with sqlserver; a
		// driver containing none of the names gets the MySQL template. For example,
		// org.postgresql.Driver contains none of the earlier names and so gets the PostgreSQL
		// template.
		if(driver.indexOf(SQLSERVER_NAME) != -1)
			url = SQLSERVER_URL;
		else if(driver.indexOf(MYSQL_NAME) != -1)
			url = MYSQL_URL;
		else if(driver.indexOf(MARIADB_NAME) != -1)
			url = MARIADB_URL;
		else if(driver.indexOf(ORACLE_NAME) != -1)
			url = ORACLE_URL;
		else if(driver.indexOf(SQLITE_NAME) != -1)
			url = SQLITE_URL;
		else if(driver.indexOf(POSTGRESQL_NAME) != -1)
			url = POSTGRESQL_URL;
		else
			url = MYSQL_URL;
		
		// The keys match the placeholder names in the templates, and the port goes in as an int
		// before StringUtil.substitute fills the chosen template.
		MapValue data = new MapValue();
		data.put("host", getHost());
		data.put("port", getPort());
		data.put("database", getDatabase());
		data.put("params", getParams());
		url = StringUtil.substitute(url, data);
		
		return url;
	}
}
