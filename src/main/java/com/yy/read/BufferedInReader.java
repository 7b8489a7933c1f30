/*
 * Reads an InputStream's full text line by line, with the chosen charset, and closes it
 * afterwards. Lines are joined with "\n". One read returns the text. The other passes each line to
 * a ReadCallback and then the full text to complete. Read errors are logged, not thrown, so
 * callers get whatever text was collected before the failure.
 */
package com.yy.read;

import com.yy.log.Logger;
import com.yy.util.StringUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * 读取输入流
 */
public class BufferedInReader {

	/**
	 * 从流中获得文本内容
	 * @param in 流
	 * @param charset 字符集编码，没有默认为UTF-8，设置为空值则使用平台默认编码
	 * @return 输入流中的文本内容
	 */
	public static String read(InputStream in,String ...charset) {
		BufferedReader br = null;
		StringBuffer content = new StringBuffer();
		// With no charset argument UTF-8 applies. Only the first vararg is used. If
		// StringUtil.isEmpty reports it empty, the reader falls back to the platform default
		// encoding.
		String _charset = "UTF-8";
		if(charset.length>0) {
			_charset = charset[0];
		}
		try {
			if(!StringUtil.isEmpty(_charset)) {
				br = new BufferedReader(new InputStreamReader(in,_charset));
			}else {
				br = new BufferedReader(new InputStreamReader(in));
			}
			String line;
			boolean first = false;
			// readLine strips every line terminator, so lines "a" and "b" come back as "a\nb" with
			// no trailing newline, and CRLF input also yields plain "\n" separators.
			while (br!=null && (line = br.readLine()) != null) {
				if (first){
					content.append("\n");
				}else {
					first = true;
				}
				content.append(line);
			}
		} catch (Exception e) {
			// An unsupported charset fails before br exists, so the method returns "".
			Logger.printStackTrace(e);
		} finally {
			if (br != null) {
				try {
					// Closing the BufferedReader also closes the caller's InputStream.
					br.close();
				} catch (IOException e) {
					Logger.printStackTrace(e);
				}
			}
		}
		return content.toString();
	}

	/**
	 * 从流中获得文本内容
	 * @param in 流
	 * @param callback 回调
	 * @param charset 字符集编码，没有默认为UTF-8，设置为空值则使用平台默认编码
	 */
	public static void read(InputStream in,ReadCallback callback,String ...charset) {
		BufferedReader br = null;
		StringBuffer content = new StringBuffer();
		String _charset = "UTF-8";
		if(charset.length>0) {
			_charset = charset[0];
		}
		try {
			if(!StringUtil.isEmpty(_charset)) {
				br = new BufferedReader(new InputStreamReader(in,_charset));
			}else {
				br = new BufferedReader(new InputStreamReader(in));
			}
			String line;
			boolean first = false;
			while (br!=null && (line = br.readLine()) != null) {
				if (first){
					content.append("\n");
				}else {
					first = true;
				}
				content.append(line);
				callback.readLine(line);
			}
		} catch (Exception e) {
			Logger.printStackTrace(e);
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					Logger.printStackTrace(e);
				}
			}
			// complete runs in finally, so it fires once even after a read or decode failure, with
			// the partial (possibly empty) text.
			callback.complete(content.toString());
		}
	}
}
