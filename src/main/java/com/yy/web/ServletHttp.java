/*
 * Static helpers read typed values from request parameters, request attributes and session
 * attributes, and return defaults instead of throwing. Every typed request reader goes through
 * request_S, so an empty string means missing or unreadable. The remaining helpers build base,
 * relative and full request URLs from the servlet request.
 */
package com.yy.web;

import com.yy.util.DateUtil;
import com.yy.util.StringUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * http操作
 * 
 */
public class ServletHttp {
	/**
	 * When non-empty, getBasePath returns this value for every request.
	 */
	public static String basePath = "";//应用根路径

	/**
	 * 返回String型的request参数
	 * 
	 * @param request Servlet请求
	 * @param attribute 参数的名称
	 * @return 参数值
	 */
	public static String request_S(HttpServletRequest request, String attribute) {
		return request_S(request, attribute, null);
	}

	/**
	 * 返回String型的request参数
	 * 
	 * @param request Servlet请求
	 * @param attribute 参数的名称
	 * @param charset 参数的字符编码
	 * @return 参数值
	 */
	public static String request_S(HttpServletRequest request, String attribute, String charset) {
		try {
			String value = request.getParameter(attribute);
			if (value == null) {
				// A parameter missing from the query falls back to a request attribute of the same
				// name. A non-String attribute throws ClassCastException, which is caught and
				// turns into "".
				value = (String) (request.getAttribute(attribute));

				if (value == null) {
					value = "";
				}
			} else if (value.isEmpty()) {
				return "";
			}

			if (charset == null || charset.isEmpty()) {
				return value;
			}

			// "UTF-8", "utf8" and "Utf-8" all normalise to "utf8". Any other charset returns the
			// value unchanged.
			String charsetLowerCase = charset.toLowerCase().replace("-", "");
			if (charsetLowerCase.equals("utf8")) {
				// This re-decodes text that was decoded as ISO-8859-1, turning its original bytes
				// back into UTF-8 characters.
				return new String(value.getBytes("ISO-8859-1"), "UTF-8");
			}

			return value;
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * 返回int型的request参数
	 * 
	 * @param request Servlet请求
	 * @param attribute 参数的名称
	 * @return 参数值
	 */
	public static int request_I(HttpServletRequest request, String attribute) {
		try {
			String value = request_S(request, attribute);

			if (value.isEmpty()) {
				return 0;
			}

			return Integer.parseInt(value);
		} catch (Exception ex) {
			return 0;
		}
	}

	/**
	 * 返回int型的request参数||返回 -1
	 * 
	 * @param request Servlet请求
	 * @param attribute 参数的名称
	 * @return 参数值
	 */
	public static int request_I__1(HttpServletRequest request, String attribute) {
		// -1 lets callers tell a missing or non-numeric value apart from a real 0.
		try {
			String value = request_S(request, attribute);

			if (value.isEmpty()) {
				return -1;
			}

			return Integer.parseInt(value);
		} catch (Exception ex) {
			return -1;
		}
	}

	/**
	 * 返回float型的request参数
	 * 
	 * @param request Servlet请求
	 * @param attribute 参数的名称
	 * @return 参数值
	 */
	public static float request_F(HttpServletRequest request, String attribute) {
		try {
			String value = request_S(request, attribute);

			if (value.isEmpty()) {
				return 0F;
			}

			return Float.parseFloat(value);
		} catch (Exception e) {
			return 0F;
		}
	}

	/**
	 * 返回double型的request参数
	 * 
	 * @param request Servlet请求
	 * @param attribute 参数的名称
	 * @return 参数值
	 */
	public static double request_DB(HttpServletRequest request, String attribute) {
		try {
			String value = request_S(request, attribute);

			if (value.isEmpty()) {
				return 0;
			}

			return Double.parseDouble(value);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * 返回long型的request参数
	 * 
	 * @param request Servlet请求
	 * @param attribute 参数的名称
	 * @return 参数值
	 */
	public static long request_L(HttpServletRequest request, String attribute) {
		try {
			String value = request_S(request, attribute);
			if (value.isEmpty()) {
				return 0;
			}

			return Long.parseLong(value);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * 返回boolean型的request参数
	 * 
	 * @param request Servlet请求
	 * @param attribute 参数的名称
	 * @return 参数值
	 */
	public static boolean request_B(HttpServletRequest request, String attribute) {
		try {
			String value = request_S(request, attribute);
			// The match is exact and case-sensitive, so "TRUE" or "yes" gives false.
			if (value.equals("1") || value.equals("true")) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * 返回Date型的request参数
	 * 
	 * @param request Servlet请求
	 * @param attribute 参数的名称
	 * @return 参数值
	 */
	public static Date request_D(HttpServletRequest request, String attribute) {
		try {
			// The formats accepted are "yyyy-MM-dd" and "yyyy-MM-dd HH:mm:ss" with optional
			// fractional seconds. A time without seconds fails and falls through to the current
			// time.
			String[] dateTime = request_S(request, attribute).split(" ");
			String[] calendar = dateTime[0].split("-");

			Calendar c = DateUtil.getCalendar();
			if (dateTime.length == 1) {
				// Calendar months are zero-based, hence the minus one.
				c.set(Integer.valueOf(calendar[0]), Integer.valueOf(calendar[1]) - 1, Integer.valueOf(calendar[2]), 0, 0, 0);
			} else {
				String[] time = dateTime[1].split(":");
				String[] second = time[2].split("\\.");

				c.set(Integer.valueOf(calendar[0]), Integer.valueOf(calendar[1]) - 1, Integer.valueOf(calendar[2]), Integer.valueOf(time[0]), Integer.valueOf(time[1]),
						Integer.valueOf(second[0]));

				if (second.length > 1) {
					// The fraction is padded and cut to three digits: ".5" gives 500 ms and
					// ".123456" gives 123 ms.
					c.set(Calendar.MILLISECOND, Integer.valueOf((second[1] + "00").substring(0, 3)));
				}
			}

			return c.getTime();
		} catch (Exception e) {
			// Any parse failure returns the current time, not null.
			return new Date();
		}
	}

	/**
	 * 返回字符串类型的会话参数
	 * 
	 * @param session Servlet会话
	 * @param attribute 参数的名称
	 * @return 参数值
	 */
	public static String session_S(HttpSession session, String attribute) {
		try {
			String value = (String) session.getAttribute(attribute);

			if (value == null || value.equals("")) {
				return "";
			}

			return String.valueOf(value);
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * 返回整型的会话参数
	 * 
	 * @param session Servlet会话
	 * @param attribute 参数的名称
	 * @return 参数值
	 */
	public static int session_I(HttpSession session, String attribute) {
		try {
			String value = (String) session.getAttribute(attribute);

			// A missing attribute makes value null; the resulting exception is caught and gives 0.
			if (value.isEmpty()) {
				return 0;
			}

			return Integer.valueOf(value);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * 返回应用路径
	 * 
	 * @return 取得的http://ip地址
	 */
	public static String getBasePath(HttpServletRequest request) {
		if (!StringUtil.isEmpty(basePath)) {
			return basePath;
		}

		// This local shadows the static field, so the built value is returned but not stored, and
		// each call rebuilds it.
		String basePath = request.getScheme() + "://" + request.getServerName();
		int serverPort = request.getServerPort();
		// Only port 80 is left out, so an https request on 443 still gets ":443".
		if (serverPort != 80) {
			basePath += ":" + serverPort;
		}
		basePath += request.getContextPath() + "/";

		return basePath;
	}

	/**
	 * 获取请求相对地址
	 * 
	 * @param request
	 * @return
	 */
	public static String getRequestURISource(HttpServletRequest request) {
		String contentPath = request.getContextPath();
		String requestPath = request.getRequestURI();
		String queryString = request.getQueryString();

		if (!StringUtil.isEmpty(contentPath)) {
			// Removing the context path leaves the path relative to the application root.
			requestPath = requestPath.substring(contentPath.length());
		}

		if (!StringUtil.isEmpty(queryString)) {
			requestPath += "?" + queryString;
		}

		return requestPath;
	}

	/**
	 * 获取请求完整地址(含查询参数)
	 * 
	 * @param request 请求类
	 * @return 请求源地址
	 */
	public static String getRequestURLSource(HttpServletRequest request) {
		String requestSource = request.getRequestURL().toString();
		String queryString = request.getQueryString();

		if (!StringUtil.isEmpty(queryString)) {
			requestSource += "?" + queryString;
		}

		return requestSource;
	}

	/**
	 * 按请求路径的层级为URL加上相应的"../"前缀
	 */
	public static String getRelativeURI(HttpServletRequest request, String URL) {
		String contentPath = request.getContextPath();
		String requestPath = request.getRequestURI();

		if (!StringUtil.isEmpty(contentPath)) {
			requestPath = requestPath.substring(contentPath.length());
		}

		if (requestPath.length() > 1) {
			Pattern p = Pattern.compile("(/)");
			Matcher m = p.matcher(requestPath);
			int count = 0;

			while (m.find()) {
				count++;
			}

			// Each slash after the first adds one "../": "/a/b/page" has three slashes and yields
			// "../../" + URL.
			for (int i = 1; i < count; i++) {
				URL = "../" + URL;
			}
		}

		// This collapses doubled slashes, e.g. "..//x" becomes "../x" when URL started with "/".
		URL = URL.replace("//", "/");

		return URL;
	}

}
