package com.yy.util;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NumberUtil {
	
	/**
	 * 生成 N( N &ge; min以及N &le; max)位随机整数
	 * 例如:随机生成6位整数
	 * 调用:getRandom(100000, 999999)
	 * @param min
	 * @param max
	 * @return N位随机整数
	 */
	public static int getRandom(int min, int max) {
		Random r = new Random();
		int value = r.nextInt(max - min + 1) + min;
		return value;
	}
	
	/**
	 * 在生成 N( N &ge; min以及N &le; max)位随机整数的基础上，带0补齐
	 * 例如:随机生成6位整数如果随机生成的是123，那么出现的结果应该是： 000123
	 * 调用:getRandom(000000, 999999, true)
	 * @param min
	 * @param max
	 * @param isFixed
	 * @return N位随机整数
	 */
	public static  String getRandom(int min, int max, boolean isFixed) {
		int randomValue = getRandom(min, max);
		int length = String.valueOf(max).length();
		String result = "";
		for (int i = 1; isFixed && i < length; i++){
			if (randomValue < Math.pow(10, i)) {
				for (int j=length-i; j>0; j--) {
					result += "0";
				}
				return result += randomValue + "";
			}
		}
		return randomValue + "";
	}
	
	/**
	 * 将正数转换为指定长度的数字，不足则带零补齐（如果数字超过位数范围，则只截取最前面指定的长度位）
	 * @param number
	 * @param length
	 * @return
	 */
	public static String intFixed(int number, int length) {
		String fixedLength = String.valueOf((long) Math.pow(10,length)).substring(0,length);
		if(number==0){
			return fixedLength.replace("1", "0");
		}
		else{
			number = Math.abs(number);
			long scale = Long.parseLong(fixedLength);
			String prefix = "";
			fixedLength = null;
			if(number>=scale*10l) return String.valueOf(number).substring(0,length);
			while(number<scale){
				prefix += "0";
				scale/=10;
			}
			if(prefix.length()>length) prefix = prefix.substring(0,length);
			else prefix = prefix+number;
			return prefix;
		}
	}
	
	/**
	 * 数字保留指定位数的小数（四舍五入）
	 * @param number 数字
	 * @param size 保留位数
	 * @return
	 */
	public static String decimalFixed(Object number,int size){
		
		if(number==null) number = 0;
		
		BigDecimal big = new BigDecimal(number.toString());
		big = big.setScale(size, BigDecimal.ROUND_HALF_UP);
		return big.toPlainString();
		
	}
	
	/**
	 * 数值按每一万进一级转换为带单位的简写
	 * @param num
	 * @return
	 */
	public static String numTransferred(int num){
		
		float numFl = num;
		String[] unit = {"","万","亿"};
		int index = 0;
		final float STEP = 10000f;
		
		while(numFl>STEP){
			
			numFl = numFl/STEP;
			index += 1;
			
		}
		
		numFl = (float)Math.round(numFl*100)/100;
		
		String numStr = numFl+"";
		if(numFl==(float)((int)numFl)){
			numStr = ((int)numFl)+"";
		}
		
		return numStr+unit[index];
		
	}
	
	/**
	 * 字节按每1024进一级转换为带单位的简写
	 * @param bytes
	 * @return
	 */
	public static String byteTransferred(long bytes){
		
		double bytesFloat = bytes;
		String[] unit = {"B","KB","MB","GB","TB"};
		double UNIT = 1024;
		int index = 0;
		
		while(bytesFloat>UNIT){
			
			bytesFloat = bytesFloat/UNIT;
			index += 1;
			
		}
		
		return Math.ceil(bytesFloat*100)/100+unit[index];
		
	}
	
	/**
	 * 数据入库后的单位转换（如数据库中1000变为10.00） 
	 * @param price
	 * @param unitScale 需要的单位精度
	 * @return
	 */
	public static int inUnit(double price,int unitScale){
		
		return (int)Math.round(price*unitScale);
		
	}
	
	/**
	 * 数据出库的单位转换（如数据库中10.00变为10， 10.2变为10.2） 
	 * @param price
	 * @param unitScale 需要的单位精度
	 * @return
	 */
	public static String outUnit(double price,int unitScale){
		
		double result = (double)price/(double)unitScale;
		int resultInt = (int)result;
		if(result==resultInt) return resultInt + "";
		return Math.round(result*100)/100.00 + "";
		
	}
	
	/**
	 * 从字符串转换为数字
	 * @param value
	 * @return
	 */
	public static Number parseNumber(String value){
		
		try {
			return NumberFormat.getInstance().parse(value);
		} catch (ParseException e) {
			return 0;
		}
		
	}
	
	/**
	 * 从字符串转换为数字
	 * @param value
	 * @return
	 */
	public static Number parseNumber(Object value){
		
		return parseNumber(StringUtil.unNull(value));
		
	}
	
	/**
	 * 从字符串转换为数字（通过正则表达式，可剥离非数字字符串中的数字）
	 * @param value
	 * @return
	 */
	public static Number parseNumberByRegexp(Object value){
		
        Matcher matcher = Pattern.compile("[^0-9\\.]*([0-9\\.]*)").matcher(StringUtil.unNull(value));
        if(matcher.find()){
        	return parseNumber(matcher.group(1));
        }
        else{
        	return 0;
        }
		
	}

	/**
	 * int转换
	 * @param value
	 * @return
	 */
	public static int parseInt(Object value){
		return parseInt(StringUtil.unNull(value));
	}
	
	/**
	 * int转换
	 * @param value
	 * @return
	 */
	public static int parseInt(String value){
		int intValue = 0;
		try{
			intValue = Integer.parseInt(StringUtil.unNull(value));
		}
		catch(Exception e){
		}
		return intValue;
	}

	/**
	 * long转换
	 * @param value
	 * @return
	 */
	public static long parseLong(Object value){
		return parseLong(StringUtil.unNull(value));
	}
	
	/**
	 * long转换
	 * @param value
	 * @return
	 */
	public static long parseLong(String value){
		long intValue = 0l;
		try{
			intValue = Long.parseLong(StringUtil.unNull(value));
		}
		catch(Exception e){
		}
		return intValue;
	}

	/**
	 * float转换
	 * @param value
	 * @return
	 */
	public static float parseFloat(Object value){
		return parseFloat(StringUtil.unNull(value));
	}
	
	/**
	 * float转换
	 * @param value
	 * @return
	 */
	public static float parseFloat(String value){
		float intValue = 0f;
		try{
			intValue = Float.parseFloat(StringUtil.unNull(value));
		}
		catch(Exception e){
		}
		return intValue;
	}

	/**
	 * double转换
	 * @param value
	 * @return
	 */
	public static double parseDouble(Object value){
		return parseDouble(StringUtil.unNull(value));
	}
	
	/**
	 * double转换
	 * @param value
	 * @return
	 */
	public static double parseDouble(String value){
		double intValue = 0d;
		try{
			intValue = Double.parseDouble(StringUtil.unNull(value));
		}
		catch(Exception e){
		}
		return intValue;
	}
	
}
