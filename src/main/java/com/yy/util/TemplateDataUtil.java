/*
 * Bundles number, boolean, string, date and SQL-quoting helpers into one class whose static
 * methods a Velocity template can call through the util entry that TemplateUtil.velocity adds.
 * Most methods just delegate to NumberUtil, StringUtil or DateUtil.
 */
package com.yy.util;

import java.util.Date;

/**
 * 模板数据处理方法集合
 *
 */
public class TemplateDataUtil {

	//NumberUtil
	static public int parseInt(Object value){ return NumberUtil.parseInt(value); }
	static public long parseLong(Object value){return NumberUtil.parseLong(value); }
	static public float parseFloat(Object value){ return NumberUtil.parseFloat(value); }
	static public double parseDouble(Object value){ return NumberUtil.parseDouble(value); }

	static public boolean parseBoolean(Object value) {
		try{
			// Boolean.valueOf gives true only for "true" in any letter case; null becomes "" first
			// and so gives false.
			return Boolean.valueOf(unNull(value));
		}catch(Exception ex){
			return false;
		}
		
	}


	//StringUtil
	static public String unNull(Object value) { return StringUtil.unNull(value); }
	static public String unEmpty(Object value,String defaultValue){ return StringUtil.unEmpty(unNull(value),defaultValue); }


	//DateUtil
	static public String parseDate(Object value){
		// Null when DateUtil.parseDatetime produces no date; the three date methods differ only in
		// the format code they pass to DateUtil.format.
		Date date = DateUtil.parseDatetime(value);
		if(date!=null){
			return DateUtil.format(date,2);
		}
		return null;
	}

	static public String parseTime(Object value){
		Date date = DateUtil.parseDatetime(value);
		if(date!=null){
			return DateUtil.format(date,4);
		}
		return null;
	}

	static public String parseDatetime(Object value){
		Date date = DateUtil.parseDatetime(value);
		if(date!=null){
			return DateUtil.format(date,1);
		}
		return null;
	}

	static public String sqlTransferred(String sql){
		if(StringUtil.isEmpty(sql)){
			return "";
		}
		// Doubles each single quote, so O'Brien becomes O''Brien; null, empty or "null" input
		// gives "".
		return sql.replace("'","''");
	}
}
