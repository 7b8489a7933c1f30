package com.yy.util;

import com.yy.log.Logger;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * 文本文件工具类
 */
public class FileUtil {

	/**
	 * 保存文本到文件，自动创建上级目录
	 * @param file 文件路径
	 * @param content 文本内容
	 */
	public static void save(String file, String content) {
		save(new File(file), content);
	}

	/**
	 * 保存文本到文件，自动创建上级目录
	 * @param file 文件
	 * @param content 文本内容
	 */
	public static void save(File file, String content) {
		File parent = file.getParentFile();
		if (parent != null && !parent.exists()) {
			// The result of mkdirs is not checked; a failure shows up as the IOException from the
			// write.
			parent.mkdirs();
		}
		try {
			// The default Files.write options create the file or truncate an existing one.
			Files.write(file.toPath(), StringUtil.getBytes(StringUtil.unNull(content)));
		} catch (IOException e) {
			Logger.printStackTrace(e);
		}
	}

	/**
	 * 删除文件
	 * @param file 文件路径
	 */
	public static void delete(String file) {
		delete(new File(file));
	}

	/**
	 * 删除文件
	 * @param file 文件
	 */
	public static void delete(File file) {
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * 读取文本文件
	 * @param file 文件
	 * @return 文本内容，读取失败时返回 null
	 */
	public static String read(File file) {
		try {
			return StringUtil.newString(Files.readAllBytes(file.toPath()));
		} catch (IOException e) {
			Logger.printStackTrace(e);
			return null;
		}
	}
}
