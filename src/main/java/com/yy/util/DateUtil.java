package com.yy.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具类
 */
public class DateUtil {

	/**
	 * 获取格式类型对应的格式：0 日期时间毫秒，1 日期时间，2 日期，4 时间
	 * @param type 格式类型
	 * @return 格式
	 */
	private static String getPattern(int type) {
		// Type 1 and any unknown type fall through to the default date-time pattern.
		switch (type) {
		case 0:
			return "yyyy-MM-dd HH:mm:ss.SSS";
		case 2:
			return "yyyy-MM-dd";
		case 4:
			return "HH:mm:ss";
		default:
			return "yyyy-MM-dd HH:mm:ss";
		}
	}

	/**
	 * 获取当前时间的格式化字符串
	 * @param type 格式类型
	 * @return 格式化字符串
	 */
	public static String get(int type) {
		return format(new Date(), type);
	}

	/**
	 * 格式化日期
	 * @param date 日期
	 * @param type 格式类型
	 * @return 格式化字符串
	 */
	public static String format(Date date, int type) {
		// A new SimpleDateFormat is made per call because that class is not thread-safe.
		return new SimpleDateFormat(getPattern(type)).format(date);
	}

	/**
	 * 按格式解析，不能解析时返回 null
	 */
	private static Date parse(String value, int type) {
		if (StringUtil.isEmpty(value)) {
			return null;
		}
		SimpleDateFormat format = new SimpleDateFormat(getPattern(type));
		// Strict parsing rejects values such as month 13 instead of rolling them into the next
		// year.
		format.setLenient(false);
		try {
			return format.parse(value.trim());
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * 解析日期(yyyy-MM-dd)
	 * @param value 日期字符串
	 * @return 日期，不能解析时返回 null
	 */
	public static Date parseDate(String value) {
		return parse(value, 2);
	}

	/**
	 * 解析时间(HH:mm:ss)
	 * @param value 时间字符串
	 * @return 日期，不能解析时返回 null
	 */
	public static Date parseTime(String value) {
		return parse(value, 4);
	}

	/**
	 * 解析日期时间：日期对象原样返回，字符串先按日期时间解析，再按日期解析
	 * @param value 日期对象或字符串
	 * @return 日期，不能解析时返回 null
	 */
	public static Date parseDatetime(Object value) {
		if (value instanceof Date) {
			return (Date) value;
		}
		String str = StringUtil.unNull(value);
		Date date = parse(str, 1);
		// A date-only string fails the date-time pattern and is retried as yyyy-MM-dd, giving
		// midnight of that day.
		return date != null ? date : parseDate(str);
	}

	/**
	 * 获取当前时间的日历
	 * @return 日历
	 */
	public static Calendar getCalendar() {
		return Calendar.getInstance();
	}
}
