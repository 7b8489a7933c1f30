/*
 * Reads static asset files for one factory key from an assets root that has factories and versions
 * subfolders. Files ending in .js or .css are returned after going through the compressor from
 * CompressUtil; other files are returned as raw bytes.
 */
package com.yy.web.filereader;

import com.yy.util.CompressInterface;
import com.yy.util.CompressUtil;
import com.yy.util.StringUtil;
import com.yy.web.config.SystemConfig;

/**
 * assets 静态文件读取类 assets [root]下/factories/[factory]下/versions/[version]下
 */
public class AssetsFileReader extends FileReaderBase {
	
	public static final String DEFAULT_PATH = "assets";
	/**
	 * Static; the constructor copies paths built from it, so setRoot only affects readers
	 * constructed afterwards.
	 */
	private static String root = SystemConfig.getSystemPath() + DEFAULT_PATH + "/";
	
	/**
	 * 构造函数
	 * @param factoryKey String 厂商标识
	 */
	public AssetsFileReader(String factoryKey) {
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
		AssetsFileReader.root = SystemConfig.formatDirRelativePath(root);
	}
	
	private String compress(String uri) {
		// The extension test ignores case, so "APP.JS" is compressed too; other extensions are
		// returned as text without compression.
		String theUri = uri.toLowerCase();
		String content = toString(read(uri));
		CompressInterface compressor = CompressUtil.getCompressor();
		if(theUri.endsWith(".js")) {
			content = compressor.compressJs(content);
		} else if(theUri.endsWith(".css")) {
			content = compressor.compressCss(content);
		}
		return content;
	}
	
	public byte[] readUriFile(String uri) {
		String theUri = uri.toLowerCase();
		if(theUri.endsWith(".js") || theUri.endsWith(".css")) {
			return StringUtil.getBytes(compress(uri));
		} else {
			return read(uri);
		}
	}
	
	/**
	 * Always goes through compress, so a file that is not .js or .css comes back as its text,
	 * unchanged.
	 */
	public String readUriFileString(String uri) {
		return compress(uri);
	}

}
