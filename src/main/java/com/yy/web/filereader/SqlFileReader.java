/*
 * Collects named SQL statements from XML files under a root directory and caches them per factory
 * key. A lookup merges every XML file found, recursively, in each version directory of the
 * factory's versions chain and then in the factory's own directory. When routing is disabled, only
 * the root tree is read. The merged map is kept in a static map shared by all instances and
 * rebuilt on every call in dev mode, and getSql reads one statement from it by id.
 */
package com.yy.web.filereader;

import com.yy.database.DatabaseSql;
import com.yy.util.MapUtil;
import com.yy.web.config.SystemConfig;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * SQL文件读取类
 */
public class SqlFileReader extends FileReaderBase {
	public static final String			DEFAULT_PATH	= "sql";			//默认路径
	private static final String			EXT				= "xml";			//文件扩展名
	/**
	 * Static and read by each constructor, so setRoot only changes the factories and versions
	 * paths of readers created afterwards, while getRootConfigs always reads the current value.
	 */
	private static String				root			= SystemConfig.getWebInfPath() + DEFAULT_PATH + "/";	//根目录
	/**
	 * Shared by every reader and keyed by factory key. ConcurrentHashMap rejects null keys, so
	 * getConfigs needs a non-null factory key.
	 */
	private static Map<String, Map<String, String>> configs		= new ConcurrentHashMap<String, Map<String, String>>();		//sql配置文件信息列表
	/**
	 * 构造方法
	 * @param factoryKey 厂家标识
	 */
	public SqlFileReader(String factoryKey) {
		super(factoryKey);
		setDir(root);
		setFactoriesPath(SystemConfig.formatDirRelativePath(root + FACTORIES_PATH + "/"));
		setVersionsPath(SystemConfig.formatDirRelativePath(root + VERSIONS_PATH + "/"));
	}
	/**
	 * 得到根目录
	 * @return
	 */
	public static String getRoot() {
		return root;
	}
	/**
	 * 设置根目录
	 * @param root 
	 */
	public static void setRoot(String root) {
		SqlFileReader.root = SystemConfig.formatDirRelativePath(root);
	}
	/**
	 * 得到指定version下面的文件列表
	 * @param version version
	 * @return
	 */
	public Map<String, String> getTheVersionConfigs(String version) {
		Map<String, String> configs = new HashMap<String, String>();
		for(File file : getTheVersionAllFiles(version, EXT)) {
			configs = MapUtil.merge(configs, DatabaseSql.read(file));
		}
		return configs;
	}
	/**
	 * 得到指定厂家下面的文件列表
	 * @param factoryKey 厂家标识
	 * @return
	 */
	public Map<String, String> getTheFactoryConfigs(String factoryKey) {
		Map<String, String> configs = new HashMap<String, String>();
		for(File file : getTheFactoryAllFiles(factoryKey, EXT)) {
			configs = MapUtil.merge(configs, DatabaseSql.read(file));
		}
		return configs;
	}
	/**
	 * 得到根目录下面的文件列表
	 * @return
	 */
	public Map<String, String> getRootConfigs() {
		Map<String, String> configs = new HashMap<String, String>();
		for(File file : getDirAllFiles(new File(getRoot()), EXT)) {
			configs = MapUtil.merge(configs, DatabaseSql.read(file));
		}
		return configs;
	}
	/**
	 * 得到整个系统所有文件列表
	 * @return
	 */
	public Map<String, String> getAllConfigs() {
		Map<String, String> configs = new HashMap<String, String>();
		if(SystemConfig.isRouteDisabled() == false) {
			String factoryKey = getFactoryKey();
			String[] versionsChain = SystemConfig.getVersionsChain(factoryKey);
			// Versions are merged in chain order and the factory's own files last. MapUtil.merge
			// decides which entry survives when two files define the same id.
			for(String version : versionsChain) {
				configs = MapUtil.merge(configs, getTheVersionConfigs(version));
			}
			configs = MapUtil.merge(configs, getTheFactoryConfigs(factoryKey));
		} else {
			configs = getRootConfigs();	//系统禁用定向查找时，只查找根目录
		}
		return configs;
	}
	/**
	 * 初始化sql文件列表
	 * @return
	 */
	protected Map<String, String> initConfigs() {
		String factoryKey = getFactoryKey();
		Map<String, String> factoryConfigs = getAllConfigs();
		configs.put(factoryKey, factoryConfigs);
		return factoryConfigs;
	}
	/**
	 * 得到sql文件列表
	 * @return
	 */
	public Map<String, String> getConfigs() {
		// Dev mode skips the cache and rereads every file on each call, replacing the cached entry
		// each time.
		if(SystemConfig.isDevMode()) {
			return initConfigs();
		}
		Map<String, String> factoryList = configs.get(getFactoryKey());
		if(factoryList != null) {
			return factoryList;
		}
		return initConfigs();
	}
	/**
	 * 得到sql语句
	 * @return
	 */
	public String getSql(String id) {
		// Returns null when no merged file defines the id.
		return getConfigs().get(id);
	}
}
