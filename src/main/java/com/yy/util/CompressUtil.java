/*
 * Holds one shared compressor; getCompressor installs a CompressHandler on first use if init was
 * never called.
 */
package com.yy.util;

import com.yy.log.Logger;

public class CompressUtil {
	
	private static CompressInterface instance;
	
	public static void init(CompressInterface compressor){
		CompressUtil.instance = compressor;
	}
	
	synchronized public static CompressInterface getCompressor(){
		if(CompressUtil.instance==null){
			Logger.log("压缩工具还未初始化过，系统将使用默认类进行初始化");
			CompressUtil.init(new CompressHandler());
		}
		return CompressUtil.instance;
	}

}
