package com.yy.web.filereader;

import com.yy.web.config.SystemConfig;

/**
 * upload 上传文件读取类 upload [root]下/factories/[factory]下/versions/[version]下
 */
public class UploadFileReader extends FileReaderBase {
	
	public static final String DEFAULT_PATH = "upload";
	/**
	 * Computed once at class load. The constructor copies root into the factories and versions
	 * paths, so setRoot affects only readers constructed afterwards.
	 */
	private static String root = SystemConfig.getSystemPath() + DEFAULT_PATH + "/";
	
	/**
	 * 构造函数
	 * @param factoryKey String 厂商标识
	 */
	public UploadFileReader(String factoryKey) {
		super(factoryKey);
		// Both sub-paths hang off the current root, e.g. root "X/upload/" gives
		// "X/upload/factories/" and "X/upload/versions/".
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
		UploadFileReader.root = SystemConfig.formatDirRelativePath(root);
	}

}
