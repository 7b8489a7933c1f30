/*
 * Minifies JavaScript and CSS by running the uglifyjs or uglifycss command through the Windows cmd
 * shell in the configured Node.js directory and taking the tool's standard output as the result.
 * String input is first written to a temp file under the temp path's compress folder, compressed
 * from there, and the temp file is removed in a finally block. When the assets-compress setting is
 * anything other than 1, every path returns the original content unchanged. Array overloads
 * compress each item in order, then either join the results with newlines or write them together
 * into one output file.
 */
package com.yy.util;

import com.yy.log.Logger;
import com.yy.read.BufferedInReader;
import com.yy.web.config.SystemConfig;

import java.io.File;
import java.io.IOException;

public class CompressHandler implements CompressInterface {

	private static final String TEMP_PATH = "compress"; // 临时文件夹

	private static final String MIN_TAG = ".min"; // 压缩文件名后缀

	private static final String TYPE_JS = "";
	private static final String TYPE_CSS = "css";

	/**
	 * Read once, when the class loads; it becomes the working directory of every compression
	 * process.
	 */
	private static final String NODEJS_PATH = SystemConfig.getNodejsPath(); // 全局安装根目录
	/**
	 * The {sourceFile} placeholder is filled with the absolute path by StringUtil.substitute; the
	 * surrounding quotes keep a path containing spaces as one argument.
	 */
	private static final String COMMAND_JS = "uglifyjs \"{sourceFile}\""; // JS压缩命令
	private static final String COMMAND_CSS = "uglifycss \"{sourceFile}\""; // CSS压缩命令

	private String getTempPath() {
		// The result ends with a file separator, so a file name can be appended directly.
		return SystemConfig.appendLastFileSeparator(SystemConfig.getTempPath() + TEMP_PATH);
	}

	private String compress(String content, String type) {
		// 不启用压缩则直接返回原始文件内容
		if (SystemConfig.getAssetsCompress() != 1) {
			return content;
		}

		// The type doubles as the file extension, so CSS content goes to a file ending in ".css".
		String file = getTempPath() + StringUtil.gid() + "." + type;
		FileUtil.save(file, content); //先写入临时文件
		try {
			// The finally block deletes the temp file even if compression throws.
			content = compress(new File(file), type);
		} finally {
			FileUtil.delete(file); //删除临时文件
		}
		return content;
	}

	/**
	 * 压缩文件，返回已经压缩的代码
	 * 
	 * @param sourceFile 源文件对象
	 * @param type    压缩类型
	 * @return  压缩后的代码内容
	 */
	private String compress(File sourceFile, String type) {
		// 不启用压缩则直接返回原始文件内容
		if (SystemConfig.getAssetsCompress() != 1) {
			return FileUtil.read(sourceFile);
		}

		String sourceAbsoluteFilename = sourceFile.getAbsolutePath();
		String command;
		MapValue params = new MapValue();
		params.put("", SystemConfig.getNpmRun());
		params.put("sourceFile", sourceAbsoluteFilename);
		// An empty type string selects the JS command; any other value selects the CSS command.
		command = type.equals("") ? COMMAND_JS : COMMAND_CSS;
		command = StringUtil.substitute(command, params);

		Process process = null;
		String content = "";

		try {
			ProcessBuilder builder = new ProcessBuilder();
			// Passing the whole string to cmd /c lets the shell parse the quoted path and find the
			// tool.
			builder.command("cmd", "/c", command);
			builder.directory(new File(NODEJS_PATH));
			process = builder.start();
			// Standard output is read to the end before waitFor, so the child cannot stall on a
			// full output pipe while this thread waits.
			content = BufferedInReader.read(process.getInputStream());
			// A non-zero exit code is turned into an exception so the catch below falls back to
			// the source text.
			if (process.waitFor() != 0) {
				throw new IOException("压缩命令执行失败：" + command);
			}
		} catch (Exception e) {
			Logger.printStackTrace(e);
			// On any failure the caller still gets usable content: the original, unminified file
			// text.
			content = FileUtil.read(sourceFile); // 压缩失败则返回原始文件内容
		} finally {
			// 关闭进程
			if (process != null) {
				try {
					// Destroying the process in finally releases it on both the success and
					// failure paths; errors from destroy are ignored.
					process.destroy();
				} catch (Exception e) {
				}
			}
		}
		return content;
	}

	/**
	 * 压缩文件，指定压缩文件
	 * 
	 * @param sourceFile
	 *            源文件
	 * @param outFile
	 *            目标文件
	 * @param type
	 *            压缩类型
	 */
	private void compress(File sourceFile, File outFile, String type) {
		FileUtil.save(outFile, compress(sourceFile, type));
	}
	
	private void compress(File[] sourceFiles, File outFile, String type) {
		StringBuffer outContent = new StringBuffer();
		for (File item : sourceFiles) {
			try {
				// Results are concatenated with no separator between files. An exception for one
				// file is logged, that file adds nothing, and the remaining files are still
				// written.
				outContent.append(compress(item, type));
			} catch (Exception e) {
				Logger.printStackTrace(e);
			}
		}
		FileUtil.save(outFile, outContent.toString());
	}

	/**
	 * JS代码压缩，返回已经压缩的代码
	 * 
	 * @param content
	 * @return 返回压缩后的代码内容
	 */
	@Override
	public String compressJs(String content) {
		return compress(content, TYPE_JS);
	}

	/**
	 * JS代码压缩，返回已经压缩的代码
	 * 
	 * @param content
	 *            代码内容
	 * @return 返回压缩后的代码内容
	 */
	@Override
	public String compressJs(String[] content) {
		StringBuffer contents = new StringBuffer();
		for (String item : content) {
			// Each item is minified with its own temp file and process, and each is followed by a
			// newline. For example, two items give min(a) + "\n" + min(b) + "\n".
			contents.append(compressJs(item)).append("\n");
		}
		return contents.toString();
	}


	/**
	 * JS代码压缩，压缩后生成xxxx.min.js格式文件（完成后会删除该文件）
	 * 
	 * @param sourceFile
	 *            源文件
	 */
	@Override
	public void compressJs(File sourceFile) {
		String outFilename = sourceFile.getName().replaceFirst("", MIN_TAG + ".js");
		File outFile = new File(sourceFile.getParentFile(), outFilename);
		compressJs(sourceFile, outFile);
		FileUtil.delete(outFile);
	}
	
	/**
	 * JS代码压缩，逐个压缩文件
	 * 
	 * @param sourceFiles
	 *            源文件
	 */
	@Override
	public void compressJs(File[] sourceFiles) {
		for (File file : sourceFiles) {
			compressJs(file);
		}
	}

	/**
	 * JS代码压缩，压缩后写入到指定文件
	 * 
	 * @param sourceFile
	 *            源文件
	 * @param outFile
	 *            输出文件
	 */
	@Override
	public void compressJs(File sourceFile, File outFile) {
		// The JS and CSS file overloads differ only in the type passed to the shared compress
		// methods.
		compress(sourceFile, outFile, TYPE_JS);
	}
	
	/**
	 * JS代码压缩，压缩后写入到指定文件
	 * 
	 * @param sourceFiles
	 *            源文件
	 * @param outFile
	 *            输出文件
	 */
	@Override
	public void compressJs(File[] sourceFiles, File outFile) {
		compress(sourceFiles, outFile, TYPE_JS);
	}

	/**
	 * CSS代码压缩，返回已经压缩的代码
	 * 
	 * @param content
	 * @return 返回压缩后的代码内容
	 */
	@Override
	public String compressCss(String content) {
		return compress(content, TYPE_CSS);
	}

	/**
	 * CSS代码压缩，返回已经压缩的代码
	 * 
	 * @param content
	 *            代码内容
	 * @return 返回压缩后的代码内容
	 */
	@Override
	public String compressCss(String[] content) {
		StringBuffer contents = new StringBuffer();
		for (String item : content) {
			// Same joining as compressJs(String[]): every minified item is followed by "\n".
			contents.append(compressCss(item)).append("\n");
		}
		return contents.toString();
	}

	/**
	 * CSS代码压缩，压缩后生成xxxx.min.css格式文件（完成后会删除该文件）
	 * 
	 * @param sourceFile
	 *            源文件
	 */
	@Override
	public void compressCss(File sourceFile) {
		String outFilename = sourceFile.getName().replaceFirst("", MIN_TAG + ".css");
		File outFile = new File(sourceFile.getParentFile(), outFilename);
		compressCss(sourceFile, outFile);
		FileUtil.delete(outFile);
	}
	
	/**
	 * CSS代码压缩，逐个压缩文件
	 * 
	 * @param sourceFiles
	 *            源文件
	 */
	@Override
	public void compressCss(File[] sourceFiles) {
		for (File file : sourceFiles) {
			compressCss(file);
		}
	}

	/**
	 * CSS代码压缩，压缩后写入到指定文件
	 * 
	 * @param sourceFile
	 *            源文件
	 * @param outFile
	 *            输出文件
	 */
	@Override
	public void compressCss(File sourceFile, File outFile) {
		compress(sourceFile, outFile, TYPE_CSS);
	}
	
	/**
	 * CSS代码压缩，压缩后写入到指定文件
	 * 
	 * @param sourceFiles
	 *            源文件
	 * @param outFile
	 *            输出文件
	 */
	@Override
	public void compressCss(File[] sourceFiles, File outFile) {
		compress(sourceFiles, outFile, TYPE_CSS);
	}

}
