package com.yy.web.filereader;

import com.yy.web.config.SystemConfig;

import java.io.File;

/**
 * page 页面文件读取类 page [root]下/factories/[factory]下/versions/[version]下
 */
public class PageFileReader extends FileReaderBase {
	
	public static final String DEFAULT_PATH = "page";
	/**
	 * root is computed once when the class loads; setRoot replaces it only for readers built
	 * afterwards.
	 */
	private static String root = SystemConfig.getSystemPath() + DEFAULT_PATH + "/";
	
	/**
	 * 构造函数
	 * @param factoryKey String 厂商标识
	 */
	public PageFileReader(String factoryKey) {
		super(factoryKey);
		// Paths are derived from root at construction, so a later setRoot does not change existing
		// readers.
		setDir(root);
		setFactoriesPath(SystemConfig.formatDirRelativePath(root + "factories" + "/"));
		setVersionsPath(SystemConfig.formatDirRelativePath(root + "versions" + "/"));
	}
	
	/**
	 * 设置根路径
	 * @param root 根路径
	 */
	public static void setRoot(String root)
	{
		PageFileReader.root = SystemConfig.formatDirRelativePath(root);
	}
	
	/**
	 * 获取页面文件
	 * @param file 页面文件相对路径
	 * @return File 页面文件，不存在时返回 null
	 */
	public File getPageFile(String file) {
		return getFile(file);
	}
	
	/**
	 * 获取页面文件的文本内容
	 * @param file 页面文件相对路径
	 * @return String 页面内容，不存在时返回 null
	 */
	public String getHtml(String file) {
		return readAsString(file);
	}

}
