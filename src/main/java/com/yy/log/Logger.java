/*
 * Appends timestamped messages to daily log files in a logs folder under the system path and
 * echoes each one to standard output. Every public call builds its target through getOutFilePath,
 * which adds an optional subfolder and the day's file name, then passes through out, which
 * prefixes the time and picks a writing strategy. In debug mode, the default, each message opens,
 * writes and closes the file. Otherwise lockedOut keeps one static writer open and reopens it when
 * the day or the target file changes. Exceptions are written to both the normal file and the error
 * file of their folder.
 */
package com.yy.log;

import com.yy.util.StringUtil;
import com.yy.web.config.SystemConfig;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * logger 日志
 */
public class Logger {
	
	// 项目路径
	private static String systemPath = "";
	
	// 日志输出路径
	public final static String PATH = "logs";
	
	// 日志文件扩展名
	public final static String EXT = "log";
	
	// 一天的毫秒数
	private final static long DAY_MILSECONDS = 24 * 60 * 60 * 1000;
	
	// 上次输出所在的天数
	private static long lastDay = 0;
	// 上次输出的文件
	private static String lastFile;
	/**
	 * This writer, with lastDay and lastFile above, is used only by lockedOut, and all three
	 * change only inside methods that hold the class lock.
	 */
	private static BufferedWriter out;
	
	// 是否调试模式
	public static boolean isDebug = true;
	
	/**
	 * 获取系统路径
	 * @return
	 */
	private static String getSystemPath() {
		// An empty value means the path has not been set yet, so it is fetched from SystemConfig
		// once and cached; setSystemPath can replace it.
		if(systemPath.isEmpty()) {
			return systemPath = SystemConfig.getSystemPath();
		} else {
			return systemPath;
		}
	}
	
	/**
	 * 设置系统路径
	 * @param systemPath
	 */
	public static void setSystemPath(String systemPath) {
		Logger.systemPath = SystemConfig.formatDirRelativePath(systemPath);
	}

	/**
	 * 锁定输出
	 * @param file
	 * @param info
	 * @param now
	 */
	private synchronized static void lockedOut(String file, String info, Date now) {
		boolean newFile = false;
		// Integer division of epoch milliseconds gives a day count, so any change in this count
		// between calls marks a new day, and zero is taken to mean nothing has been written yet.
		long today = now.getTime() / DAY_MILSECONDS; // 今天是第几天
		if(lastDay == 0) { // 程序启动，第一次运行
			newFile = true;
		} else {
			if(lastDay != today) { // 不是第一次，判断是否是第二天的日志，是则创建新的日志文件
				newFile = true;
			}
		}
		
		// A different target file also forces a reopen, so alternating between the normal file and
		// the error file closes and reopens the writer at each switch.
		if(out == null || !file.equals(lastFile)) newFile = true;
		
		try {
			if(newFile) { // 需要创建新文件
				if(out != null) { // 已有日志输出，关闭之前的日志输出，创建新日志路径
					try {
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// Append mode with UTF-8 keeps earlier lines when the writer is reopened or the
				// program restarts.
				out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8"));
				lastDay = today;
				lastFile = file;
			}
			
			out.write(info);
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
			if(out != null) {
				try {
					out.close();
				} catch (IOException ee) {
					ee.printStackTrace();
				}
				// Clearing the writer after a failure makes the next call open a fresh one, since
				// a null writer forces newFile.
				out = null;
			}
		}
	}

	/**
	 * 普通输出
	 * @param file
	 * @param info
	 */
	private synchronized static void normalOut(String file, String info) {
		// This local writer hides the shared field and is closed in finally whether or not the
		// write succeeded.
		BufferedWriter out = null;
		try {
			out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8"));
			out.write(info);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * 获取输出文件的路径
	 * @param isError
	 * @param dir
	 * @return
	 */
	private static String getOutFilePath(boolean isError, String dir) {
		String folder = getSystemPath() + PATH + SystemConfig.FILE_SEPARATOR;
		
		// With dir set to db, the folder becomes the system path, then logs, then db, each
		// followed by the separator, and it is created if missing.
		if(!StringUtil.isEmpty(dir)) folder += dir + SystemConfig.FILE_SEPARATOR;
		
		File folderFile = new File(folder);
		if(!folderFile.exists()) folderFile.mkdirs();
		
		String date = new SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(new Date());
		
		// This gives names shaped like yyyyMMdd.log for messages and yyyyMMdd-error.log for
		// errors, dated on the day of the call.
		String filePath = folder + date + (!isError ? "" : "-error") + "." + EXT;
		
		return filePath;
	}
	
	/**
	 * 调试信息
	 * @param info
	 */
	public static void debug(String info) {
		// isDebug also makes out open the file on every call, so turning it off both drops debug
		// messages and switches to the cached writer.
		if(isDebug) {
			log(info);
		}
	}
	
	/**
	 * 调试信息
	 * @param info
	 * @param dir
	 */
	public static void debug(String info, String dir) {
		if(isDebug) {
			log(info, dir);
		}
	}
	
	/**
	 * 输出消息
	 * @param info
	 */
	public static void log(String info) {
		log(info, "");
	}
	
	/**
	 * 输出消息
	 * @param info
	 */
	public static void log(String info, String dir) {
		String filePath = getOutFilePath(false, dir);
		out(filePath, info);
	}

	/**
	 * 输出错误消息
	 * @param error
	 */
	public static void error(String error) {
		error(error, "");
	}
	
	/**
	 * 输出错误消息
	 * @param error
	 * @param dir
	 */
	public static void error(String error, String dir) {
		String filePath = getOutFilePath(true, dir);
		out(filePath, error);
	}

	/**
	 * 打印异常堆栈
	 * @param e
	 */
	public static void printStackTrace(Exception e) {
		printStackTrace(e, "");
	}

	/**
	 * 打印异常堆栈
	 * @param e
	 */
	public static void printStackTrace(Exception e, String dir) {
		printStackTrace("", e, dir);
	}
	
	/**
	 * 打印异常堆栈
	 * @param message
	 * @param e
	 */
	public static void printStackTrace(String message, Exception e, String dir) {
		// The text is the optional message line, then the exception message, then one line per
		// stack frame; a null exception leaves only the message.
		StringBuffer error = new StringBuffer("");
		if(message != null && !message.isEmpty()) error.append(message).append(SystemConfig.LINE_SEPARATOR);
		if(e != null) {
			error.append(e.getMessage()).append(SystemConfig.LINE_SEPARATOR);
			
			StackTraceElement[] traces = e.getStackTrace();
			for (StackTraceElement traceElement : traces) {
				error.append(traceElement).append(SystemConfig.LINE_SEPARATOR);
			}
		}
		
		String errorStr = error.toString();
		
		// The same text goes to both the normal log and the error log of the given folder.
		log(errorStr, dir);
		error(errorStr, dir);
	}

	/**
	 * 打印异常堆栈
	 * @param message
	 * @param e
	 */
	public static void printStackTrace(String message, Exception e) {
		StringBuffer error = new StringBuffer("");
		if(message != null && !message.isEmpty()) error.append(message).append(SystemConfig.LINE_SEPARATOR);
		if(e != null) {
			error.append(e.getMessage()).append(SystemConfig.LINE_SEPARATOR);
			
			StackTraceElement[] traces = e.getStackTrace();
			for (StackTraceElement traceElement : traces) {
				error.append(traceElement).append(SystemConfig.LINE_SEPARATOR);
			}
		}
		
		String errorStr = error.toString();
		
		// These two calls write to the top-level logs folder, the same as the three-argument form
		// with an empty dir.
		log(errorStr);
		error(errorStr);
	}
	
	/**
	 * 输出
	 * @param file
	 * @param info
	 */
	private synchronized static void out(String file, String info) {
		Date now = new Date();
		
		// The E pattern with the Chinese locale writes the weekday in Chinese.
		String date = new SimpleDateFormat("[yyyy-MM-dd HH:mm:ss E]", Locale.CHINA).format(now);
		info = date + " " + info + SystemConfig.LINE_SEPARATOR;
		// Every message also goes to standard output, in either mode.
		System.out.print(info);
		
		// This method holds the class lock, so messages from different threads are written one
		// whole line at a time.
		if(!isDebug) { // 普通模式
			lockedOut(file, info, now);
		} else { // 调试模式
			normalOut(file, info);
		}
	}
}
