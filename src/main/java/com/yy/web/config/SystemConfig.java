/*
 * Holds process-wide web application settings in static fields, filled in through an instance
 * built around a ServletContext. initByDefault runs the steps in a fixed order. First it resolves
 * the root, WEB-INF and classes directories. Next it loads WEB-INF/configs.properties into fields
 * and a key/value map, then uses that map to move the file reader roots and change upload limits.
 * Last it loads database-sql.xml and turns database.xml into factory records, registering each db
 * entry as a Database source. Static getters read the results, helpers normalise paths for the
 * host separator, and "a.b.c" versions are encoded as major*10000+minor*100+patch.
 */
package com.yy.web.config;

import com.yy.database.Database;
import com.yy.database.DatabaseSql;
import com.yy.encrypt.BASE64Q;
import com.yy.log.Logger;
import com.yy.util.ArrayUtil;
import com.yy.util.MapValue;
import com.yy.util.NumberUtil;
import com.yy.util.PropertyUtil;
import com.yy.util.StringUtil;
import com.yy.web.config.struct.FactoryDbStruct;
import com.yy.web.config.struct.FactoryStruct;
import com.yy.web.filereader.AssetsFileReader;
import com.yy.web.filereader.PageFileReader;
import com.yy.web.filereader.UploadFileReader;
import com.yy.web.request.abstracts.UploadRequestAbstract;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/** 配置参数类 */
public class SystemConfig {

	/** 文件路径主要文件分隔符 */
	public static final String FILE_SEPARATOR = System.getProperty("file.separator");

	/** 新增行分隔符 */
	public static final String LINE_SEPARATOR = System.getProperty("line.separator");

	/** 开发模式 */
	public static final String MODE_DEV = "DEV";

	/** 发布模式 */
	public static final String MODE_RELEASE = "RELEASE";

	/** 默认工厂关键字 */
	public static final String DEFAULT_FACTORY_KEY = "common";

	/** BASE64E加密解密类 */
	private static BASE64Q base64;

	/** 系统配置映射对象 */
	private static MapValue configMap;

	// 基础信息

	/** 项目标识 */
	private static String id;

	/** 项目名称 */
	private static String name;

	/** 应用标识 */
	private static String appId;

	/** 项目密钥 */
	private static String secret;

	/** 项目模式 */
	private static String mode;

	/** 禁用路由（true: 禁用，false: 启用） */
	private static boolean routeDisabled;

	/** 默认项目 */
	private static String factoryKey;

	/** 后台超级管理员名称 */
	private static String admin;

	/** 后台超级管理员密码 */
	private static String password;

	/** 访问域名 */
	private static String domain;

	/** 联系邮箱 */
	private static String email;

	/** 输出文本数据压缩 */
	private static int pageCompress;

	/** 静态资源文件压缩 */
	private static int assetsCompress;

	/** 版本 */
	private static String[] versions;

	/** 当前版本 */
	private static String version;

	/** 更新时间 */
	private static String updatetime;

	/** 系统在服务器上的根目录路径（磁盘路径，以文件分隔符结尾） */
	private static String systemPath;

	/** WEB-INF目录路径（绝对路径，包含根目录，以文件分隔符结尾） */
	private static String webInfPath;

	/** classes目录路径（绝对路径，包含根目录，以文件分隔符结尾） */
	private static String classesPath;

	/** 工厂列表（读取自database.xml） */
	private static List<FactoryStruct> factories;

	/** 应用上下文 */
	private ServletContext servletContext;

	/**
	 * 传入应用上下文
	 * @param servletContext 应用上下文
	 */
	public SystemConfig(ServletContext servletContext) {
		// The context is only read by initSystemPath, which asks it for the real path of "/".
		this.servletContext = servletContext;
	}

	/**
	 * 初始化
	 */
	public void initByDefault() {
		// 系统路径
		initSystemPath();
		// 系统配置
		initSystemConfig();
		// 文件路径
		initFilePath();
		// 上传参数
		initUpload();
		// 数据库SQL语句
		initDatabaseSql();
		// 数据库源
		initDatabaseSource();
	}

	/**
	 * 系统路径
	 */
	public void initSystemPath() {
		// Normalising converts separators, resolves "." and ".." and appends a trailing separator,
		// so the two paths below can be built by plain concatenation: on Linux "/srv/app/./web"
		// becomes "/srv/app/web/" and webInfPath "/srv/app/web/WEB-INF/".
		systemPath = formatDirRelativePath(servletContext.getRealPath("/"));
		webInfPath = systemPath + "WEB-INF" + FILE_SEPARATOR;
		classesPath = webInfPath + "classes" + FILE_SEPARATOR;

		// Printed to standard output because the Logger only receives its root directory on the
		// next line.
		System.out.println("SystemPath is " + systemPath);

		// 设置日志输出根目录
		Logger.setSystemPath(systemPath);
	}

	/**
	 * 系统配置
	 */
	@SuppressWarnings("unchecked")
	public void initSystemConfig() {
		// 读取配置文件
		String filename = "configs.properties";
		// Reads through webInfPath, so initSystemPath or setWebInfPath must have run first; a null
		// result from PropertyUtil.read is treated as a missing file.
		Properties prop = PropertyUtil.read(getWebInfPath() + filename);

		// 没有配置文件
		if (prop == null) {
			// With no file, configMap becomes an empty map so later getConfig calls still work,
			// while mode, versions and the other fields keep their previous values (null on first
			// run, making isDevMode and isReleaseMode both false).
			Logger.log(filename + " \u6587\u4ef6\u4e0d\u5b58\u5728\u3002");
			configMap = new MapValue();
			return;
		}

		// 版本
		String[] configVersions = StringUtil.unEmpty(prop.getProperty("versions"), "1.0").split(",");
		// Entries that are blank after trimming or that NumberUtil.parseFloat turns into 0 are
		// dropped, so "1.0, ,0,2.1" keeps only "1.0" and "2.1".
		List<String> versionList = new ArrayList<String>();
		for (String item : configVersions) {
			item = item.trim();
			if (!item.isEmpty() && NumberUtil.parseFloat(item) != 0) {
				versionList.add(item);
			}
		}
		versions = versionList.toArray(new String[versionList.size()]);
		// Segments are compared as integers rather than as text, so "1.9" sorts before "1.10", and
		// a shorter version sharing a prefix comes first ("1.0" before "1.0.1"); getVersionsChain
		// depends on this ascending order.
		Arrays.sort(versions, (a, b) -> { // 按各段数值排序
			String[] x = a.split("\\."), y = b.split("\\.");
			for (int i = 0; i < Math.min(x.length, y.length); i++) {
				int c = Integer.compare(NumberUtil.parseInt(x[i]), NumberUtil.parseInt(y[i]));
				if (c != 0) return c;
			}
			return x.length - y.length;
		});

		// Properties.getProperty defaults apply only to absent keys; a key present with an empty
		// value yields an empty string.
		id = prop.getProperty("id", "");
		name = prop.getProperty("name", "");
		appId = prop.getProperty("appId", "");
		secret = prop.getProperty("secret", "");

		mode = prop.getProperty("mode", MODE_DEV);
		// Boolean.parseBoolean gives true only for "true" in any letter case; every other value,
		// including "yes" or "1", leaves routing enabled.
		routeDisabled = Boolean.parseBoolean(prop.getProperty("routeDisabled", "false"));
		factoryKey = prop.getProperty("factoryKey", DEFAULT_FACTORY_KEY);
		admin = prop.getProperty("admin", "");
		password = prop.getProperty("password", "");
		domain = prop.getProperty("domain", "");
		email = prop.getProperty("email", "");

		// Both compression levels go through NumberUtil.parseInt, which also receives null when
		// the key is absent.
		pageCompress = NumberUtil.parseInt(prop.getProperty("pageCompress"));
		assetsCompress = NumberUtil.parseInt(prop.getProperty("assetsCompress"));

		version = prop.getProperty("version", "0.0.0");
		updatetime = prop.getProperty("updatetime", "0000-00-00 00:00:00");

		// Every property is copied, including those already held in fields, so getConfig can read
		// keys that have no field such as assetsDir, uploadExts or nodeHome.
		configMap = new MapValue();
		for (Iterator<String> it = prop.stringPropertyNames().iterator(); it.hasNext();) {
			String key = it.next();
			configMap.put(key, prop.getProperty(key));
		}

		prop = null;

		// 初始化
		Logger.log("\u7cfb\u7edf\u914d\u7f6e\u6587\u4ef6" + filename + "\u521d\u59cb\u5316\u5b8c\u6210");
	}

	/**
	 * 文件路径
	 */
	public void initFilePath() {
		// Assets资源文件路径
		String assetsDir = getConfig("assetsDir");
		// A relative directory resolves against the JVM working directory through
		// File.getAbsolutePath, not against systemPath; for example "../assets" with working
		// directory "/opt/tomcat/bin" becomes "/opt/tomcat/assets/".
		if (!StringUtil.isEmpty(assetsDir)) {
			String path = formatDirRelativePath(new File(assetsDir).getAbsolutePath());
			AssetsFileReader.setRoot(path);
			Logger.log("Assets \u8d44\u6e90\u76ee\u5f55\u66f4\u6539\u4e3a " + path);
		}

		// Page页面路径
		String pageDir = getConfig("pageDir");
		// Same rule as the assets directory: only a non-empty value replaces the PageFileReader
		// root.
		if (!StringUtil.isEmpty(pageDir)) {
			String path = formatDirRelativePath(new File(pageDir).getAbsolutePath());
			PageFileReader.setRoot(path);
			Logger.log("Page \u9875\u9762\u6587\u4ef6\u76ee\u5f55\u66f4\u6539\u4e3a " + path);
		}

		// Upload上传资源文件路径
		String uploadDir = getConfig("uploadDir");
		// Same rule again for the UploadFileReader root.
		if (!StringUtil.isEmpty(uploadDir)) {
			String path = formatDirRelativePath(new File(uploadDir).getAbsolutePath());
			UploadFileReader.setRoot(path);
			Logger.log("Upload \u4e0a\u4f20\u8d44\u6e90\u76ee\u5f55\u66f4\u6539\u4e3a " + path);
		}
	}

	/**
	 * 上传资源文件相关
	 */
	public void initUpload() {
		// 上传文件类型
		String uploadExts = getConfig("uploadExts");
		if (!StringUtil.isEmpty(uploadExts)) {
			// Arrays.asList is fixed-size, so it is copied into an ArrayList before remove; the
			// loop runs backwards so removing index i never shifts entries not yet visited,
			// turning " jpg, ,png" into ["jpg","png"].
			List<String> exts = new ArrayList<String>(Arrays.asList(uploadExts.split(",")));
			for (int i = exts.size() - 1; i >= 0; i--) {
				String ext = exts.get(i).trim();
				if (ext.isEmpty()) {
					exts.remove(i);
				} else {
					exts.set(i, ext);
				}
			}

			// EXTS is only replaced when at least one extension survives; otherwise the existing
			// default stays in place.
			if (exts.size() > 0) {
				UploadRequestAbstract.EXTS = exts.toArray(new String[0]);
				Logger.log("\u4e0a\u4f20\u6587\u4ef6\u7c7b\u578b\u4fee\u6539\u4e3a " + exts.toString());
			} else {
				Logger.log("\u4e0a\u4f20\u6587\u4ef6\u7c7b\u578b\u914d\u7f6e\u65e0\u6548\uff0c\u4fee\u6539\u5df2\u53d6\u6d88\uff0c\u5c06\u7ee7\u7eed\u4f7f\u7528\u9ed8\u8ba4\u914d\u7f6e");
			}
		}

		// 最大可传文件大小
		int uploadSize = NumberUtil.parseInt(getConfig("uploadSize"));
		// Zero, negative or unparsable sizes leave MAX_SIZE unchanged; the log reports the value
		// in MB.
		if (uploadSize > 0) {
			UploadRequestAbstract.MAX_SIZE = uploadSize;
			Logger.log("\u6700\u5927\u53ef\u4e0a\u4f20\u7684\u6587\u4ef6\u5927\u5c0f\u4fee\u6539\u4e3a " + uploadSize + "MB");
		}

		// 最大可传图片大小
		int uploadPicSize = NumberUtil.parseInt(getConfig("uploadPicSize"));
		// Same positive-only rule for the picture size limit.
		if (uploadPicSize > 0) {
			UploadRequestAbstract.MAX_PIC_SIZE = uploadPicSize;
			Logger.log("\u6700\u5927\u53ef\u4e0a\u4f20\u7684\u56fe\u7247\u5927\u5c0f\u4fee\u6539\u4e3a " + uploadPicSize + "MB");
		}
	}

	/**
	 * 数据库SQL语句
	 */
	public void initDatabaseSql() {
		// Depends on webInfPath being set; the SQL file is always WEB-INF/database-sql.xml.
		DatabaseSql databaseSql = new DatabaseSql();
		databaseSql.init(webInfPath + "database-sql.xml");
	}

	/**
	 * 数据库源
	 */
	@SuppressWarnings("unchecked")
	public void initDatabaseSource() {
		// A null document means the file could not be read; returning here leaves factories as it
		// was and registers no sources.
		Document document = readDatabaseXml();

		// database.xml配置文件读取失败
		if (document == null) {
			return;
		}

		// database.xml配置
		List<Element> factoryElements = document.selectNodes("/root/factory");
		// Each successful run replaces the list with a fresh one; every factory's databases are
		// registered with Database before the factory itself is listed.
		if (factoryElements != null) {
			factories = new ArrayList<FactoryStruct>();

			for (Element factory : factoryElements) {
				FactoryStruct factoryProp = parseFactoryElement(factory);
				if (factoryProp != null) {
					addFactoryDatabase(factoryProp);
					factories.add(factoryProp);
				}
			}
		}

		// database.xml配置文件初始化完成
		Logger.log("\u6570\u636e\u5e93\u914d\u7f6e\u521d\u59cb\u5316\u5b8c\u6210");
	}

	/**
	 * 读取database.xml配置
	 */
	protected Document readDatabaseXml() {
		String factoryFile = getWebInfPath() + "database.xml";
		Document document = null;
		SAXReader reader = new SAXReader();
		// 禁止加载外部实体
		try {
			// These three features stop the parser from fetching external general entities,
			// parameter entities or an external DTD named in database.xml; if the parser rejects a
			// feature, the error is logged and reading still goes ahead.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			Logger.printStackTrace(e);
		}
		// A parse or read failure is only logged, and the null document it leaves is what
		// initDatabaseSource checks.
		try { document = reader.read(new File(factoryFile)); }
		catch (DocumentException e) { Logger.log("\u8bfb\u53d6" + factoryFile + "\u6587\u4ef6\u5931\u8d25"); }
		return document;
	}

	/**
	 * 解析database.xml
	 */
	@SuppressWarnings("unchecked")
	protected FactoryStruct parseFactoryElement(Element factory) {
		FactoryStruct factoryProp = null;
		List<Attribute> attributes = factory.attributes();
		if (attributes != null) {
			factoryProp = new FactoryStruct();
			List<FactoryDbStruct> dbProps = new ArrayList<FactoryDbStruct>();

			// "db" is a relative XPath, so only direct db children of this factory element are
			// read.
			List<Element> dbElements = factory.selectNodes("db");
			if (dbElements != null) {
				// One try covers the whole loop, so an exception on one db stops the rest of this
				// factory's db elements, while those already added are kept and the factory is
				// still returned.
				try {
					for (Element db : dbElements) {
						FactoryDbStruct dbProp = new FactoryDbStruct();

						Attribute idAttr = db.attribute("id");
						// A db element without an id attribute is skipped entirely; every child
						// element below is optional and left at the struct's default when absent.
						if (idAttr != null) {
							dbProp.setId(idAttr.getValue().trim());

							Node driverNode = db.selectSingleNode("driver");
							if (driverNode != null) {
								dbProp.setDriver(driverNode.getText().trim());
							}
	
							Node hostNode = db.selectSingleNode("host");
							if (hostNode != null) {
								dbProp.setHost(hostNode.getText().trim());
							}
	
							Node portNode = db.selectSingleNode("port");
							if (portNode != null) {
								// The port text is converted with NumberUtil.parseInt after
								// trimming.
								dbProp.setPort(NumberUtil.parseInt(portNode.getText().trim()));
							}
	
							Node usernameNode = db.selectSingleNode("username");
							if (usernameNode != null) {
								dbProp.setUsername(usernameNode.getText().trim());
							}
	
							Node passwordNode = db.selectSingleNode("password");
							if (passwordNode != null) {
								dbProp.setPassword(passwordNode.getText().trim());
							}
	
							Node databaseNode = db.selectSingleNode("database");
							if (databaseNode != null) {
								dbProp.setDatabase(databaseNode.getText().trim());
							}

							Node paramsNode = db.selectSingleNode("params");
							if (paramsNode != null) {
								dbProp.setParams(paramsNode.getText().trim());
							}

							dbProps.add(dbProp);
						}
					}
				} catch (Exception e) {
					Logger.printStackTrace(e);
				}
			}

			factoryProp.setDbList(dbProps);

			// getFactoryInfo calls equals on this key, so it is read through StringUtil.unNull
			// rather than stored raw.
			factoryProp.setKey(StringUtil.unNull(factory.attributeValue("key")));
			factoryProp.setName(StringUtil.unNull(factory.attributeValue("name")));
			factoryProp.setVersion(StringUtil.unNull(factory.attributeValue("version")));
		}
		return factoryProp;
	}

	/**
	 * 添加工厂数据库
	 * @param factory 工厂信息
	 */
	protected void addFactoryDatabase(FactoryStruct factory) {
		// Each source is registered under the pair of factory key and db id, passing every
		// connection field read from database.xml.
		String factoryKey = factory.getKey();
		List<FactoryDbStruct> dbList = factory.getDbList();
		
		for (FactoryDbStruct db : dbList) {
			Database.addSource(
				factoryKey,
				db.getId(),
				db.getDriver(),
				db.getHost(),
				db.getPort(),
				db.getUsername(),
				db.getPassword(),
				db.getDatabase(),
				db.getParams()
			);
		}
	}

	/**
	 * 获取项目路径
	 */
	public static String getSystemPath() {
		return systemPath;
	}

	/**
	 * 设置项目路径
	 * @param path 路径
	 */
	public static void setSystemPath(String path) {
		// Applies the same normalisation as initSystemPath but does not recompute webInfPath or
		// classesPath.
		systemPath = formatDirRelativePath(path);
	}

	/**
	 * 获取Tomcat路径
	 * @return Tomcat在服务器上的路径
	 */
	public static String getTomcatHomePath() {
		// Built from the CATALINA_HOME environment variable with a trailing separator added.
		return appendLastFileSeparator(System.getenv("CATALINA_HOME"));
	}

	/**
	 * 获取Tomcat的server.xml配置文件路径
	 * @return server.xml绝对路径
	 */
	public static String getTomcatServerXmlFilePath() {
		// The backslash in the literal is converted by transformFileSeparator, so on Linux this
		// ends in "conf/server.xml".
		return transformFileSeparator(getTomcatHomePath() + "conf\\server.xml");
	}

	/**
	 * 获取WEB-INF目录路径
	 * @return WEB-INF目录路径
	 */
	public static String getWebInfPath() {
		return webInfPath;
	}

	/**
	 * 设置WEB-INF路径
	 * @param path WEB-INF目录路径
	 */
	public static void setWebInfPath(String path) {
		// Normalised so that file names can be appended directly, as initSystemConfig and
		// readDatabaseXml do.
		webInfPath = formatDirRelativePath(path);
	}

	/**
	 * 获取classes目录路径
	 * @return classes目录路径
	 */
	public static String getClassesPath() {
		return classesPath;
	}

	/**
	 * 设置Classes路径
	 * @param path Classes目录路径
	 */
	public static void setClassesPath(String path) {
		// Normalised in the same way, with a trailing separator.
		classesPath = formatDirRelativePath(path);
	}

	/**
	 * 获取Nodejs目录
	 * @return Nodejs在服务器上的路径
	 */
	public static String getNodejsPath() {
		// Derived from webInfPath at call time; the directory is not created here.
		return appendLastFileSeparator(getWebInfPath() + "nodejs");
	}

	/**
	 * 获取临时目录
	 * @return 临时目录在服务器上的路径
	 */
	public static String getTempPath() {
		// Also derived from webInfPath at call time with a trailing separator.
		return appendLastFileSeparator(getWebInfPath() + "temp");
	}

	/**
	 * 获取系统配置Map
	 * @return 系统配置Map
	 */
	public static MapValue getConfigMap() {
		return configMap;
	}

	/**
	 * 获取系统配置值
	 * @param key 关键字
	 * @return 值
	 */
	public static String getConfig(String key) {
		// Requires initSystemConfig to have set configMap; before that the map is null and this
		// call throws NullPointerException.
		return configMap.getString(key);
	}

	/**
	 * 获取系统配置值
	 * @param key 关键字
	 * @param defaultValue 默认值
	 * @return 值
	 */
	public static String getConfig(String key, String defaultValue) {
		// Falls back to defaultValue through StringUtil.unEmpty.
		return StringUtil.unEmpty(getConfig(key), defaultValue);
	}

	/**
	 * 获取项目ID
	 * @return 项目ID
	 */
	public static String getId() {
		return id;
	}

	/**
	 * 获取项目名称
	 * @return 项目名称
	 */
	public static String getName() {
		return name;
	}

	/**
	 * 获取应用ID
	 * @return 应用ID
	 */
	public static String getAppId() {
		return appId;
	}

	/**
	 * 获取项目秘钥
	 * @return 项目秘钥
	 */
	public static String getSecret() {
		return secret;
	}

	/**
	 * 获取项目模式
	 * @return 项目模式
	 */
	public static String getMode() {
		return mode;
	}

	/**
	 * 当且仅当当前项目为开发模式时返回true，否则返回false
	 * @return true/false
	 */
	public static boolean isDevMode() {
		// Exact, case-sensitive match, so a mode of "dev" counts as neither development nor
		// release.
		return MODE_DEV.equals(mode);
	}

	/**
	 * 当且仅当当前项目为发布模式时返回true，否则返回false
	 * @return true/false
	 */
	public static boolean isReleaseMode() {
		return MODE_RELEASE.equals(mode);
	}

	/**
	 * 获取路由是否禁用
	 * @return true: 禁用，false: 启用
	 */
	public static boolean isRouteDisabled() {
		return routeDisabled;
	}

	/**
	 * 获取管理员名称
	 * @return 管理员名称
	 */
	public static String getAdmin() {
		return admin;
	}

	/**
	 * 获取管理员密码
	 * @return 管理员密码
	 */
	public static String getPassword() {
		return password;
	}

	/**
	 * 解析加密后的数据
	 * @param password 加密后的密码
	 * @return 解析后的密码
	 */
	public static String dePassword(String password) {
		// A leading "@" marks an encoded value: "@xyz" returns the BASE64Q decoding of "xyz" keyed
		// by the secret, a value without "@" is returned unchanged, and an empty value gives "".
		if (!StringUtil.isEmpty(password)) {
			if (password.substring(0, 1).equals("@")) {
				return BASE64Decode(password.substring(1));
			}
		} else {
			return "";
		}

		return password;
	}

	/**
	 * 获取域名
	 * @return 域名
	 */
	public static String getDomain() {
		// Ensures the domain ends with "/" before callers append paths to it.
		return StringUtil.appendEndsWith(domain, "/");
	}

	/**
	 * 获取联系邮箱
	 * @return 联系邮箱
	 */
	public static String getEmail() {
		return email;
	}

	/**
	 * 获取输出文本数据压缩
	 * @return 输出文本数据压缩
	 */
	public static int getPageCompress() {
		return pageCompress;
	}

	/**
	 * 获取静态资源文件压缩
	 * @return 静态资源文件压缩
	 */
	public static int getAssetsCompress() {
		return assetsCompress;
	}

	/**
	 * 获取Node主目录
	 * @return Node主目录
	 */
	public static String getNodeHome() {
		// The value is trimmed, and a non-empty home gets a trailing separator, so nodeHome
		// "/opt/node/bin" makes getNpmRun return "/opt/node/bin/npm", and an unset value makes it
		// return plain "npm".
		String home = StringUtil.unNull(getConfig("nodeHome")).trim();
		if (!StringUtil.isEmpty(home)) {
			home = appendLastFileSeparator(home);
		}
		return home;
	}

	/**
	 * 获取执行Npm的命令
	 * @return 执行Npm的命令
	 */
	public static String getNpmRun() {
		return getNodeHome() + "npm";
	}

	/**
	 * 获取系统版本
	 * @return 系统版本
	 */
	public static String[] getVersions() {
		// Returns the sorted field array itself, not a copy.
		return SystemConfig.versions;
	}

	/**
	 * 获取系统版本
	 * @return 系统版本
	 */
	public static String getVersion() {
		return version;
	}

	/**
	 * 获取系统更新时间
	 * @return 系统更新时间
	 */
	public static String getUpdatetime() {
		return SystemConfig.updatetime;
	}

	/**
	 * 获取默认工厂
	 * @return 默认工厂关键字
	 */
	public static String getDefaultFactory() {
		return SystemConfig.factoryKey;
	}

	/**
	 * 获取工厂列表
	 * @return 工厂列表
	 */
	public static List<FactoryStruct> getFactories() {
		// Returns the stored list itself; it stays null until initDatabaseSource reads
		// database.xml.
		return SystemConfig.factories;
	}

	/**
	 * 根据工厂名称获取数据信息
	 * @param factoryKey 工厂名称
	 * @return 工厂信息
	 */
	public static FactoryStruct getFactoryInfo(String factoryKey) {
		// Linear search where the first factory with an equal key wins; returns null when
		// factories were never loaded or no key matches.
		if (factories != null) {
			for (FactoryStruct factory : factories) {
				if (factory.getKey().equals(factoryKey)) {
					return factory;
				}
			}
		}
		return null;
	}

	/**
	 * 获取实例版本
	 * @param factoryKey 实例关键字
	 * @return 版本号
	 */
	public static String getFactoryVersion(String factoryKey) {
		FactoryStruct prop = getFactoryInfo(factoryKey);
		if (prop != null) {
			// Returns the version attribute read from database.xml, which is empty when the
			// attribute is absent.
			return prop.getVersion();
		}

		return null;
	}

	/**
	 * 格式化文件路径，（替换文件分隔符，）添加最后一个文件分隔符
	 * @param filePath 文件路径
	 * @return 格式化后的文件路径
	 */
	@Deprecated
	public static String formatFilePath(String filePath) {
		// Unlike formatDirRelativePath, this leaves "." and ".." segments in place.
		return appendLastFileSeparator(transformFileSeparator(filePath));
	}

	/**
	 * 格式化文件相对路径，（替换文件分隔符，）
	 * @param filePath 文件路径
	 * @return 格式化后的文件路径
	 */
	public static String formatFileRelativePath(String filePath) {
		return replaceFileRelativePath(transformFileSeparator(filePath));
	}

	/**
	 * 格式化目录相对路径，（替换文件分隔符，）添加最后一个文件分隔符
	 * @param filePath 文件路径
	 * @return 格式化后的文件路径
	 */
	public static String formatDirRelativePath(String filePath) {
		// Separators are converted first so the split in replaceFileRelativePath sees a single
		// separator kind; the trailing separator is added last because the join drops it.
		return appendLastFileSeparator(replaceFileRelativePath(transformFileSeparator(filePath)));
	}

	/**
	 * 替换文件路径的分隔符
	 * @param filePath 文件路径
	 * @return 替换分隔符后的文件路径
	 */
	public static String transformFileSeparator(String filePath) {
		// Windows判断
		if (FILE_SEPARATOR.equals("\\")) {
			// On Windows every "/" becomes "\", then each run of two or more backslashes collapses
			// to one, so "C:/a//b" becomes "C:\a\b".
			filePath = filePath.replace("/", "\\");

			// 连续2个及以上的分隔符合并为一个
			Pattern p = Pattern.compile(FILE_SEPARATOR + FILE_SEPARATOR + "{2,}");
			Matcher matcher = p.matcher(filePath);
			while (matcher.find()) {
				filePath = filePath.replace(matcher.group(), FILE_SEPARATOR);
			}
		} else {
			// On other systems every backslash becomes "/", then each "//" pair becomes "/";
			// longer runs are only shortened here, and the empty segments left over are dropped by
			// replaceFileRelativePath.
			filePath = filePath.replaceAll("\\\\", "/");

			filePath = filePath.replaceAll(FILE_SEPARATOR + FILE_SEPARATOR, FILE_SEPARATOR);
		}
		return filePath;
	}

	/**
	 * 替换文件路径中镶嵌的相对路径，盘符后不处理
	 * @param filePath 文件路径
	 * @return 替换分隔符后的文件路径
	 */
	public static String replaceFileRelativePath(String filePath) {
		List<String> pathList = new ArrayList<String>();
		boolean isWindows = FILE_SEPARATOR.equals("\\");
		// The Windows pattern is an escaped backslash, because split takes a regular expression.
		String[] paths = filePath.split(isWindows ? FILE_SEPARATOR + FILE_SEPARATOR : FILE_SEPARATOR);

		for (int i = 0, pathCount = paths.length; i < pathCount; i++) {
			String path = paths[i];

			// Windows只判断前2个
			if (isWindows) {
				// The first two Windows segments (drive and first directory) are kept as they are;
				// ".." can still remove them later, so "C:\a\..\b" gives "C:\b".
				if (i < 2) {
					pathList.add(path);
					continue;
				}
			} else {
				// Linux只判断第1个（Linux的第一个值是空字符串）
				if (i < 1) {
					// The first Linux segment is the empty string before the leading "/"; keeping
					// it makes the join restore that slash, so "/srv/./app/../web" gives
					// "/srv/web".
					pathList.add(path);
					continue;
				}
			}

			if (path.equals(".") || path.isEmpty()) {
				// 忽略当前目录与空段
			} else if (path.equals("..")) {
				int pathSize = pathList.size();
				// The size check keeps ".." from failing when no segment is left to remove.
				if (pathSize > 0) pathList.remove(pathSize - 1);
			} else {
				pathList.add(path);
			}
		}
		// Segments are joined without a trailing separator.
		return ArrayUtil.join(pathList.toArray(new String[0]), FILE_SEPARATOR);
	}

	/**
	 * 添加文件路径的最后一个文件分隔符
	 * @param filePath 文件路径
	 * @return 插入文件分隔符后的文件路径
	 */
	public static String appendLastFileSeparator(String filePath) {
		return StringUtil.appendEndsWith(filePath, FILE_SEPARATOR);
	}

	/**
	 * 获取版本链
	 * @param factoryKey 工厂关键字
	 * @return 版本链
	 */
	public static String[] getVersionsChain(String factoryKey) {
		// Collects sorted versions from the oldest up to and including the factory's version: with
		// versions [1.0, 1.1, 2.0] and factory version "1.1" the result is [1.0, 1.1]; an unknown
		// factory gives an empty array, and a version not in the list gives all of them.
		List<String> beforeVersions = new ArrayList<String>();
		FactoryStruct factoryInfo = getFactoryInfo(factoryKey);
		if (factoryInfo != null) {
			String factoryVersion = factoryInfo.getVersion();
			// Requires versions to have been loaded by initSystemConfig once a factory is found.
			for (String version : SystemConfig.versions) {
				beforeVersions.add(version);
				if (version.equals(factoryVersion)) {
					break;
				}
			}
		}

		return beforeVersions.toArray(new String[beforeVersions.size()]);
	}

	/**
	 * 解析版本
	 * @param version 版本
	 * @return 解析后的版本号
	 */
	public static int parseVersion(String version) {
		// "2.3.15" encodes to 20315 and "2.3" to 20300, and segments after the third are ignored;
		// minor and patch each have two decimal digits, so values 0 to 99 keep the code unique.
		if (StringUtil.isEmpty(version)) {
			return 0;
		}

		String[] versions = version.split("\\.");
		int length = versions.length;
		int bigVersion = 0, smallVersion = 0, pluginVersion = 0;
		if (length >= 3) {
			bigVersion = NumberUtil.parseInt(versions[0]);
			smallVersion = NumberUtil.parseInt(versions[1]);
			pluginVersion = NumberUtil.parseInt(versions[2]);
		} else if (length == 2) {
			bigVersion = NumberUtil.parseInt(versions[0]);
			smallVersion = NumberUtil.parseInt(versions[1]);
		} else if (length == 1) {
			bigVersion = NumberUtil.parseInt(versions[0]);
		}

		return bigVersion * 10000 + smallVersion * 100 + pluginVersion;
	}

	/**
	 * 版本号转版本字符串
	 * @param version 版本号
	 * @return 版本字符串
	 */
	public static String toStringVersion(int version) {
		// Integer division already rounds down, so for 20315 this gives 2, then (20315-20000)/100
		// = 3, and 20315 % 100 = 15, producing "2.3.15".
		int bigVersion = (int) Math.floor(version / 10000);
		int smallVersion = (int) Math.floor((version - bigVersion * 10000) / 100);
		int pluginVersion = version % 100;

		return toStringVersion(bigVersion, smallVersion, pluginVersion);
	}

	/**
	 * 版本拼接
	 * @param bigVersion 大版本
	 * @param smallVersion 小版本
	 * @param patch 补丁版本
	 * @return 版本号字符串
	 */
	public static String toStringVersion(int bigVersion, int smallVersion, int patch) {
		// Always yields three dot-separated parts, even when a part is 0.
		return bigVersion + "." + smallVersion + "." + patch;
	}

	/**
	 * 版本号转Int三个元素版本号
	 * @param version 版本号
	 * @return 大、小、补丁版本号
	 */
	public static int[] toNumberVersion(int version) {
		// Round trip through the string form: 20315 gives [2, 3, 15].
		String[] versions = toStringVersion(version).split("\\.");
		int[] versionArr = new int[3];
		versionArr[0] = NumberUtil.parseInt(versions[0]);
		versionArr[1] = NumberUtil.parseInt(versions[1]);
		versionArr[2] = NumberUtil.parseInt(versions[2]);
		return versionArr;
	}

	/**
	 * 比较版本
	 * @param version1 版本1
	 * @param version2 版本2
	 * @return -1 版本1 小于 版本2<br>1 版本1 大于 版本2<br>0 版本1 等于 版本2
	 */
	public static int compareVersion(String version1, String version2) {
		// Compares the encoded integers, so "1.2" and "1.2.0" are equal and return 0.
		int version1Int = parseVersion(version1);
		int version2Int = parseVersion(version2);

		if (version1Int > version2Int) {
			return 1;
		} else if (version1Int < version2Int) {
			return -1;
		}

		return 0;
	}

	/**
	 * BASE64加密解密类
	 */
	private static BASE64Q getBase64() {
		// Created once and cached, keyed by the secret at first use, so initSystemConfig must have
		// loaded the secret before any encode or decode.
		if (base64 == null) {
			base64 = new BASE64Q(getSecret(), true);
		}

		return base64;
	}

	/**
	 * BASE64加密
	 * @param value 明文
	 * @return 加密后的密码
	 */
	public static String BASE64Encode(String value) {
		// Uses the cached BASE64Q instance keyed by the project secret.
		return getBase64().encode(value);
	}

	/**
	 * BASE64解密
	 * @param value 密文
	 * @return 解密后的密码
	 */
	public static String BASE64Decode(String value) {
		// Decodes with the same cached, secret-keyed instance that dePassword relies on.
		return getBase64().decode(value);
	}
	
}
