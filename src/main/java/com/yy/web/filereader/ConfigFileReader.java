/*
 * Loads the .properties files for one factory key and merges them into a single map, cached per
 * factory key in a static map shared by all instances. With routing enabled, the files of each
 * version in the factory's version chain are merged in order, followed by the factory's own files;
 * with routing disabled, only the files directly under the root are used. Each value is
 * substituted first against system parameters plus the factory key, then against its own file's
 * properties. getConfigs serves the cached map, except in dev mode, where every call rebuilds it.
 */
package com.yy.web.filereader;

import com.yy.util.MapUtil;
import com.yy.util.MapValue;
import com.yy.util.PropertyUtil;
import com.yy.util.StringUtil;
import com.yy.web.config.SystemConfig;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 配置文件读取类 root/[root]下/factories/[factory]下/versions/[version]下
 */
public class ConfigFileReader extends FileReaderBase {
	
	public static final String DEFAULT_PATH = "config";
	private static final String EXT = "properties";
	
	private static String root = SystemConfig.getWebInfPath() + DEFAULT_PATH + "/";
	/**
	 * 配置文件缓存
	 */
	private static Map<String, MapValue> configs = new ConcurrentHashMap<String, MapValue>();
	
	/**
	 * Built once, on first use, and then shared, so SystemConfig values that change later are not
	 * reflected.
	 */
	private static MapValue sysConfigParams;
	
	/**
	 * 构造函数
	 */
	public ConfigFileReader(String factoryKey) {
		super(factoryKey);
		setDir(root);
		setFactoriesPath(SystemConfig.formatDirRelativePath(root + "factories" + "/"));
		setVersionsPath(SystemConfig.formatDirRelativePath(root + "versions" + "/"));
	}
	
	
	/**
	 * 获取根路径
	 * @return String 根路径
	 */
	public static String getRoot()
	{
		return root;
	}
	
	/**
	 * 设置根路径
	 * @param root 根路径
	 */
	public static void setRoot(String root)
	{
		ConfigFileReader.root = SystemConfig.formatDirRelativePath(root);
	}
	
	/**
	 * 获取系统配置基本参数
	 * @return MapValue
	 */
	private MapValue getSysConfigParams() {
		if(sysConfigParams == null) {
			sysConfigParams = new MapValue();
			sysConfigParams.put("sys.siteId", SystemConfig.getId());
			sysConfigParams.put("sys.siteName", SystemConfig.getName());
			sysConfigParams.put("sys.appId", SystemConfig.getAppId());
			sysConfigParams.put("sys.mode", SystemConfig.getMode());
			sysConfigParams.put("sys.defaultFactoryKey", SystemConfig.getDefaultFactory());
			sysConfigParams.put("sys.version", SystemConfig.getVersion());
			sysConfigParams.put("sys.domain", SystemConfig.getDomain());
			sysConfigParams.put("sys.centerServer-domain", SystemConfig.getConfig("centerServer-domain"));
			sysConfigParams.put("sys.systemPath", SystemConfig.getSystemPath());
			sysConfigParams.put("sys.tomcatHomePath", SystemConfig.getTomcatHomePath());
			sysConfigParams.put("sys.tempPath", SystemConfig.getTempPath());
			sysConfigParams.put("sys.webInfPath", SystemConfig.getWebInfPath());
		}
		return sysConfigParams;
	}
	
	public MapValue getProperties(File file) {
		MapValue properties = PropertyUtil.readAsObjectMap(file);
		// Cloned so that the per-reader factoryKey is not written into the shared system parameter
		// map.
		MapValue sysConfigParams =  MapUtil.clone(getSysConfigParams());
		sysConfigParams.put("factoryKey", getFactoryKey());
		MapValue result = new MapValue();
		for(Map.Entry<String, Object> entry : properties.entrySet()) {
			String key = entry.getKey();
			String originalValue = StringUtil.unNull(entry.getValue());
			// System parameters are applied first, and the result is then substituted against this
			// file's own properties.
			String value = StringUtil.substitute(
							StringUtil.substitute(originalValue, sysConfigParams, false),
							properties, false);
			// Writing the substituted value back lets entries visited later in the loop use the
			// resolved value of this key.
			if(!originalValue.equals(value)) {
				properties.put(key, value);
			}
			result.put(key, value);
		}
		return result;
	}
	
	/**
	 * 获取指定版本下所有配置文件的内容
	 * 
	 * @param version
	 * 		String 要获取的版本
	 * @return MapValue 指定版本的所有配置项
	 */
	public MapValue getTheVersionConfigs(String version) {
		MapValue configs = new MapValue();
		// The file results are merged in the order the files are returned.
		File[] files = getTheVersionAllFiles(version, EXT);
		for (File file : files) {
			configs = MapUtil.merge(configs, getProperties(file));
		}
		return configs;
	}
	
	/**
	 * 获取厂商版下所有的文件内容
	 * 
	 * @param factoryKey
	 * 			String
	 * @return MapValue
	 */
	public MapValue getTheFactoryConfigs(String factoryKey) {
		MapValue configs = new MapValue();
		File[] files = getTheFactoryAllFiles(factoryKey, EXT);
		for (File file : files) {
			configs = MapUtil.merge(configs, getProperties(file));
		}
		return configs;
	}
	
	/**
	 * 获取 root 下所有文件属性
	 * 
	 * @return MapValue
	 */
	public MapValue getRootConfigs() {
		MapValue configs = new MapValue();
		File[] files = getDirAllFiles(new File(getRoot()), EXT);
		for (File file : files) {
			configs = MapUtil.merge(configs, getProperties(file));
		}
		return configs;
	}
	
	/**
	 * 获取所有配置项，依次合并版本链和厂商的配置
	 * 
	 * @return MapValue
	 */
	public MapValue getAllConfigs() {
		MapValue configs = new MapValue();
		// Version configs are merged first, following the chain order, and the factory's files are
		// merged last.
		if (!SystemConfig.isRouteDisabled()) {
			String factoryKey = getFactoryKey();
			// 获取所有版本
			String[] versionsChain = SystemConfig.getVersionsChain(factoryKey);
			for (String version : versionsChain) {
				MapValue files = getTheVersionConfigs(version);
				configs = MapUtil.merge(configs, files);
			}
			// 厂商文件
			MapValue factoryConfigs = getTheFactoryConfigs(factoryKey);
			configs = MapUtil.merge(configs, factoryConfigs);
		} else {
			configs = getRootConfigs();
		}
		return configs;
	}
	
	/**
	 * 初始化配置项
	 * @return MapValue
	 */
	protected MapValue initConfigs() {
		String factoryKey = getFactoryKey();
		MapValue factoryConfigs = getAllConfigs();
		// Stores the result in the cache even in dev mode, where getConfigs does not read it.
		configs.put(factoryKey, factoryConfigs);
		return factoryConfigs;
	}
	
	/**
	 * 获取所有配置项
	 * @return MapValue
	 */
	public MapValue getConfigs() {
		// Dev mode rereads and resubstitutes every file on each call, so file edits take effect
		// without a restart.
		if (SystemConfig.isDevMode()) {
			return initConfigs();
		} else {
			MapValue factoryList = configs.get(getFactoryKey());
			if (factoryList != null) {
				return factoryList;
			} else {
				return initConfigs();
			}
		}
	}
	
	/**
	 * 获取配置项的值
	 * @param name String 配置项名称
	 * @return String 配置项的值 
	 */
	public String getProp(String name)
	{
		return getProp(name, "");
	}

	/**
	 * 获取配置项的值
	 * @param name String 配置项名称
	 * @param defaultValue String 默认值
	 * @return String 配置项的值 
	 */
	public String getProp(String name, String defaultValue)
	{
		MapValue configs = getConfigs();
		if(configs != null) {
			String value = configs.getString(name);
			// An empty configured value is treated as missing and yields defaultValue.
			if(!StringUtil.isEmpty(value)) {
				return value;
			}
		}
		return defaultValue;
	}
	
}
