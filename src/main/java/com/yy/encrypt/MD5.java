/*
 * Hashes the bytes from StringUtil.getBytes with MD5 and writes the 16-byte digest as 32 lowercase
 * hex characters.
 */
package com.yy.encrypt;

import com.yy.util.StringUtil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 摘要
 */
public class MD5 {

	/**
	 * 计算字符串(UTF-8)的 MD5
	 * @param value 字符串
	 * @return 32 位小写十六进制字符串
	 */
	public static String encode(String value) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(StringUtil.getBytes(value));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff maps a signed byte into 0–255, so -1 becomes "ff", and %02x
				// pads 5 to "05".
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
