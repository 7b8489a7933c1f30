package com.yy.web.filereader;

import com.yy.log.Logger;
import com.yy.util.StringUtil;
import com.yy.web.config.SystemConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * 文件读取类
 */
public class FileReaderBase {
	public static final String			FACTORIES_PATH	= "factories";			//factories路径
	public static final String			VERSIONS_PATH	= "versions";			//versions路径
	public static final String			ALL_EXT			= "*";					//所有文件
	protected String					factoryKey;								//厂家标识
	private String						dir;									//根目录
	private String						factoriesPath;							//factories路径
	private String						versionsPath;							//versions路径
	/**
	 * 构造方法
	 * @param factoryKey 厂家标识
	 */
	public FileReaderBase(String factoryKey) {
		this.factoryKey = factoryKey;
	}
	/**
	 * 构造方法
	 * @param factoryKey 厂家标识
	 * @param path 相对于WebInf的目录
	 */
	public FileReaderBase(String factoryKey, String path) {
		this.factoryKey = factoryKey;
		setPathInWebInf(path);
	}
	/**
	 * 设置相对于WebInf的目录
	 * @param path 
	 */
	public void setPathInWebInf(String path) {
		// The directory is the WebInf path plus path, with a trailing separator appended so the
		// fixed sub-directory names can be added directly. The factories and versions paths are
		// derived from it once, here only.
		this.dir = SystemConfig.appendLastFileSeparator(SystemConfig.getWebInfPath() + path);
		this.factoriesPath = SystemConfig.formatDirRelativePath(this.dir + FACTORIES_PATH + "/");
		this.versionsPath = SystemConfig.formatDirRelativePath(this.dir + VERSIONS_PATH + "/");
	}
	/**
	 * 设置自己定义的目录
	 * @param dir 
	 */
	public void setDir(String dir) {
		// Only dir changes here. The factories and versions paths keep their old values, so set
		// them separately when they must follow the new root.
		this.dir = dir;
	}
	/**
	 * 设置factories路径
	 * @param path 
	 */
	public void setFactoriesPath(String path) {
		this.factoriesPath = path;
	}
	/**
	 * 设置versions路径
	 * @param path 
	 */
	public void setVersionsPath(String path) {
		this.versionsPath = path;
	}
	/**
	 * 得到factories路径
	 * @return
	 */
	public String getFactoriesPath() {
		return this.factoriesPath;
	}
	/**
	 * 得到versions路径
	 * @return
	 */
	public String getVersionsPath() {
		return this.versionsPath;
	}
	/**
	 * 得到厂家标识
	 * @return
	 */
	public String getFactoryKey() {
		return this.factoryKey;
	}
	/**
	 * 得到目录中的所有文件（包括子目录）
	 * @param dir 目录
	 * @param fileExt 文件扩展名
	 * @return
	 */
	public File[] getDirAllFiles(File dir, final String fileExt) {
		List<File> list = new ArrayList<File>();
		File[] files = dir.listFiles();
		if(files != null) {
			Arrays.sort(files, new Comparator<File>() {
				public int compare(File f1, File f2) {
					// Directories go before files; two entries of the same kind compare by name,
					// case-sensitive.
					if(f1.isDirectory() && f2.isFile()) {
						return -1;
					} else if(f1.isFile() && f2.isDirectory()) {
						return 1;
					}
					return f1.getName().compareTo(f2.getName());
				}
			});
			for(File file : files) {
				if(file.isDirectory()) {
					for(File sub : getDirAllFiles(file, fileExt)) {
						list.add(sub);
					}
					continue;
				}
				String filename = file.getName();
				int rsp = filename.lastIndexOf(".");
				// A name with no dot has no extension. Such files are skipped even when fileExt is
				// ALL_EXT.
				if(rsp == -1) {
					continue;
				}
				// The extension is the text after the last dot and must match exactly: "a.tar.xml"
				// gives "xml", and "A.XML" does not match "xml".
				String ext = filename.substring(rsp + 1);
				if(fileExt.equals(ALL_EXT) || ext.equals(fileExt)) {
					list.add(file);
				}
			}
		}
		files = list.toArray(new File[list.size()]);
		return files;
	}
	/**
	 * 得到指定factory下面的所有文件
	 * @param factoryKey factory
	 * @param fileExt 文件扩展名
	 * @return
	 */
	public File[] getTheFactoryAllFiles(String factoryKey, String fileExt) {
		return getDirAllFiles(new File(getFactoriesPath() + factoryKey + "/"), fileExt);
	}
	/**
	 * 得到指定factory下面的文件
	 * @param factoryKey factory
	 * @param file 文件
	 * @return
	 */
	public File getTheFactoryFile(String factoryKey, String file) {
		// This builds from dir, not from factoriesPath, so the two can differ when the paths were
		// set separately.
		return getTheFactoryFile(factoryKey, file, this.dir);
	}
	/**
	 * 得到指定factory下面的文件
	 * @param factoryKey factory
	 * @param file 文件
	 * @param dir 目录
	 * @return
	 */
	public File getTheFactoryFile(String factoryKey, String file, String dir) {
		return new File(dir + FACTORIES_PATH + "/" + factoryKey + "/" + file);
	}
	/**
	 * 得到指定version下面的所有文件
	 * @param version version
	 * @param fileExt 文件扩展名
	 * @return
	 */
	public File[] getTheVersionAllFiles(String version, String fileExt) {
		return getDirAllFiles(new File(getVersionsPath() + version + "/"), fileExt);
	}
	/**
	 * 得到指定version下面的文件
	 * @param version version
	 * @param file 文件
	 * @return
	 */
	public File getTheVersionFile(String version, String file) {
		return getTheVersionFile(version, file, this.dir);
	}
	/**
	 * 得到指定version下面的文件
	 * @param version version
	 * @param file 文件
	 * @param dir 目录
	 * @return
	 */
	public File getTheVersionFile(String version, String file, String dir) {
		return new File(dir + VERSIONS_PATH + "/" + version + "/" + file);
	}
	/**
	 * 得到根目录下面指定文件
	 * @param file 文件
	 * @return
	 */
	public File getTheRootFile(String file) {
		return getTheRootFile(file, SystemConfig.getSystemPath());
	}
	/**
	 * 得到根目录下面指定文件
	 * @param file 文件
	 * @param root 根目录
	 * @return
	 */
	public File getTheRootFile(String file, String root) {
		return new File(root + file);
	}
	/**
	 * 得到查找过程中第一个找到的文件路径
	 * @param file 文件
	 * @return
	 */
	public File getFile(String file) {
		// Lookup order is factory directory, then the versions chain, then dir itself; the first
		// existing file wins, and null means none exists. With routing disabled, only dir is
		// tried.
		if(SystemConfig.isRouteDisabled() == false) {
			String factoryKey = getFactoryKey();
			String path, factoriesPath = getFactoriesPath(), versionsPath = getVersionsPath();
			// An empty factory key skips the factory directory, but the versions chain is still
			// queried with that key.
			if(StringUtil.isEmpty(factoryKey) == false) {
				path = factoriesPath + factoryKey + "/" + file;
				File factoryFile = new File(path);
				if(factoryFile.exists()) {
					return factoryFile;
				}
			}
			String[] versionsChain = SystemConfig.getVersionsChain(factoryKey);
			// The chain is walked from its last entry to its first, so the last entry is tried
			// first.
			for(int i = versionsChain.length - 1; i >= 0; i--) {
				path = versionsPath + "/" + versionsChain[i] + "/" + file;
				File versionFile = new File(path);
				if(versionFile.exists()) {
					return versionFile;
				}
			}
		}
		File commonFile = new File(this.dir + file);
		if(commonFile.exists()) {
			return commonFile;
		}
		return null;
	}
	/**
	 * 读取指定文件
	 * @param file 文件
	 * @return
	 */
	public byte[] read(String file) {
		return read(getFile(file));
	}
	/**
	 * 读取指定文件
	 * @param file 文件
	 * @return
	 */
	public byte[] read(File file) {
		// A null or missing file gives null, and so does a read failure, after the stream is
		// closed. An empty file gives a zero-length array. The whole file is held in memory.
		byte[] data = null;
		if(file != null && file.exists()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			FileInputStream in = null;
			try {
				in = new FileInputStream(file);
				byte[] bytes = new byte[4096];
				int read;
				while((read = in.read(bytes)) != -1) {
					out.write(bytes, 0, read);
				}
			} catch(Exception e) {
				Logger.printStackTrace(e);
				try {
					if(in != null) in.close();
				} catch (IOException ee) {
					Logger.printStackTrace(ee);
				}
				return null;
			}
			if(in != null) {
				try {
					in.close();
				} catch (IOException e) {
					Logger.printStackTrace(e);
				}
			}
			data = out.toByteArray();
		}
		return data;
	}
	/**
	 * 读取指定文件
	 * @param file 文件
	 * @return
	 */
	public String readAsString(String file) {
		return toString(read(file));
	}
	/**
	 * 读取指定文件
	 * @param file 文件
	 * @return
	 */
	public String readAsString(File file) {
		return toString(read(file));
	}
	/**
	 * 将字节数组转成字符串
	 * @param bytes 字节数组
	 * @return
	 */
	public String toString(byte[] bytes)
	{
		// Null bytes give null; otherwise the bytes are decoded as UTF-8.
		String str = null;
		try {
			if (bytes != null)
				str = new String(bytes, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		return str;
	}
}
