package com.yy.util;

import com.yy.log.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * 
 * zip工具类
 * 
 */
public class ZipUtil {
	/*
	 * 缓冲区
	 */
	private static final int BUFFER = 2048;

	/**
	 * 压缩
	 * 
	 * @param source 源文件或文件夹
	 * @param toZipFile 生成的zip文件
	 * @throws IOException 压缩出错时抛出
	 */
	public static void compress(String source, String toZipFile) throws IOException {
		compress(source, toZipFile, "UTF-8");
	}

	/**
	 * 压缩
	 * 
	 * @param source 源文件或文件夹
	 * @param toZipFile 生成的zip文件
	 * @throws IOException 压缩出错时抛出
	 */
	public static void compress(File source, File toZipFile) throws IOException {
		compress(source, toZipFile, "UTF-8");
	}

	/**
	 * 压缩文件或文件夹
	 * 
	 * @param source 源文件或文件夹
	 * @param toZipFile 生成的zip文件
	 * @param charset 字符编码
	 * @throws IOException 压缩出错时抛出
	 */
	public static void compress(String source, String toZipFile, String charset) throws IOException {
		compress(new File(source), new File(toZipFile), charset);
	}

	/**
	 * 压缩文件或文件夹
	 * 
	 * @param source 源文件或文件夹
	 * @param toZipFile 生成的zip文件
	 * @param charset 字符编码
	 * @throws IOException 压缩出错时抛出
	 */
	public static void compress(File source, File toZipFile, String charset) throws IOException {
		ZipOutputStream zipOut = null;

		try {
			// The charset only sets how entry names are encoded, not file contents; reading the
			// names back needs the same charset passed to uncompress.
			zipOut = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(toZipFile)), Charset.forName(charset));

			File[] files;
			// A single file is stored under its own name, while a directory source adds only its
			// children, placed at the archive root without the directory's own name.
			if (source.isFile()) {
				files = new File[1];
				files[0] = source;
			} else {
				files = source.listFiles();
			}

			compressFile(zipOut, files, "");
		} catch (IOException e) {
			Logger.printStackTrace(e);
			throw e;
		} finally {
			if (zipOut != null) {
				// Closing the zip stream writes the archive's central directory, so the output
				// file is not a readable zip until this runs, even when every entry was written.
				zipOut.close();
			}
		}
	}

	/**
	 * 迭代压缩文件
	 * 
	 * @param zipOut zip输出流
	 * @param files 压缩的文件或文件夹
	 * @param basePath 父目录路径
	 * @throws IOException 
	 */
	private static void compressFile(ZipOutputStream zipOut, File[] files, String basePath) throws IOException {
		// listFiles returns null when the source does not exist or a directory cannot be read;
		// this turns that into an IOException naming the relative path reached so far.
		if (files == null) {
			throw new IOException("源文件不存在或目录无法读取：" + basePath);
		}
		// 读取缓冲
		byte[] data = new byte[BUFFER];
		for (File file : files) {
			String filename = file.getName();
			if (file.isFile()) {
				BufferedInputStream stream = null;
				try {
					stream = new BufferedInputStream(new FileInputStream(file), BUFFER);

					ZipEntry entry = new ZipEntry(basePath + filename);

					zipOut.putNextEntry(entry);
					int count;
					while ((count = stream.read(data, 0, BUFFER)) != -1) {
						zipOut.write(data, 0, count);
					}
				} catch (IOException e) {
					Logger.printStackTrace(e);
					throw e;
				} finally {
					if (stream != null) {
						stream.close();
					}
				}
			} else {
				// Directories add no entry of their own, only their files under "dir/", so an
				// empty directory leaves nothing in the archive.
				compressFile(zipOut, file.listFiles(), basePath + filename + "/");
			}
		}
	}

	/**
	 * 解压缩
	 * 
	 * @param zipFile 要解压的zip文件
	 * @param toDir 需要解压到的文件夹路径
	 * @throws IOException 
	 */
	public static void uncompress(String zipFile, String toDir) throws IOException {
		uncompress(zipFile, toDir, "UTF-8");
	}

	/** 
	 * 解压缩
	 * 
	 * @param zipFile 要解压的zip文件
	 * @param toDir 需要解压到的文件夹路径
	 * @throws IOException 
	 */
	public static void uncompress(File zipFile, File toDir) throws IOException {
		uncompress(zipFile, toDir, "UTF-8");
	}

	/** 
	 * 解压缩
	 * 
	 * @param zipFile 要解压的zip文件
	 * @param toDir 需要解压到的文件夹路径
	 * @throws IOException 
	 */
	public static void uncompress(String zipFile, String toDir, String charset) throws IOException {
		uncompress(new File(zipFile), new File(toDir), charset);
	}

	/** 
	 * 解压缩
	 * 
	 * @param zipFile 要解压的zip文件
	 * @param toDir 需要解压到的文件夹路径
	 * @throws IOException 
	 */
	public static void uncompress(File zipFile, File toDir, String charset) throws IOException {
		ZipFile zFile = null;
		try {
			zFile = new ZipFile(zipFile, Charset.forName(charset));// 转换中文编码
			Enumeration<?> emu = zFile.entries();
			while (emu.hasMoreElements()) {
				ZipEntry entry = (ZipEntry) emu.nextElement();
				if (entry.isDirectory()) {// 会把目录作为一个ZipEntry返回
					new File(toDir, entry.getName()).mkdirs();
					continue;
				}
				BufferedInputStream bis = null;
				BufferedOutputStream bos = null;
				try {
					bis = new BufferedInputStream(zFile.getInputStream(entry));

					File uncompressToFile = new File(toDir, entry.getName());
					// 跳过解压目标目录之外的条目
					if (!uncompressToFile.getCanonicalPath().startsWith(toDir.getCanonicalPath() + File.separator)) {
						continue;
					}
					// File entries can come before any directory entry for their folder, so
					// missing parents are created here.
					File parent = uncompressToFile.getParentFile();// 创建不存在的父目录
					if (parent != null && (!parent.exists())) {
						parent.mkdirs();
					}

					FileOutputStream fos = new FileOutputStream(uncompressToFile);
					bos = new BufferedOutputStream(fos, BUFFER);

					byte[] data = new byte[BUFFER];
					int count;
					while ((count = bis.read(data, 0, BUFFER)) != -1) {
						bos.write(data, 0, count);
					}
					bos.flush();
				} catch (Exception e) {
					Logger.printStackTrace(e);
					// Rethrowing ends the whole extraction; files already written stay on disk.
					throw e;
				} finally {
					if (bos != null) {
						bos.close();
					}
					if (bis != null) {
						bis.close();
					}
				}
			}
		} catch (IOException e) {
			Logger.printStackTrace(e);
			throw e;
		} finally {
			if (zFile != null) {
				zFile.close();
			}
		}
	}

	public static void main(String[] args) throws IOException {
		// 压缩文件
		ZipUtil.compress("C:\\Users\\sampleuser\\Desktop\\New folder\\out\\temp\\", "C:\\Users\\sampleuser\\Desktop\\New folder\\out\\a.zip");
	}
}
