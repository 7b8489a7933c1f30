package com.yy.encrypt;

import com.yy.util.StringUtil;

import java.util.Base64;

/**
 * 带密钥的 BASE64 加密解密：内容按密钥的 MD5 逐字节异或后再做 BASE64
 */
public class BASE64Q {

	private byte[] keyBytes;

	/**
	 * 构造函数
	 * @param key 密钥
	 * @param flag 是否使用密钥混淆，false 时为普通 BASE64
	 */
	public BASE64Q(String key, boolean flag) {
		// With flag false the key is empty and mix leaves the data unchanged, so the output is
		// plain BASE64.
		this.keyBytes = flag ? StringUtil.getBytes(MD5.encode(StringUtil.unNull(key))) : new byte[0];
	}

	/**
	 * 按密钥逐字节异或，两次异或还原
	 */
	private byte[] mix(byte[] data) {
		if (keyBytes.length > 0) {
			for (int i = 0; i < data.length; i++) {
				// XOR with the cycled key is its own inverse, so encode and decode share this
				// method; the array is changed in place.
				data[i] = (byte) (data[i] ^ keyBytes[i % keyBytes.length]);
			}
		}
		return data;
	}

	/**
	 * 加密
	 * @param value 明文
	 * @return 密文
	 */
	public String encode(String value) {
		return Base64.getEncoder().encodeToString(mix(StringUtil.getBytes(value)));
	}

	/**
	 * 解密
	 * @param value 密文
	 * @return 明文
	 */
	public String decode(String value) {
		// The MIME decoder tolerates line breaks in the input.
		return StringUtil.newString(mix(Base64.getMimeDecoder().decode(value)));
	}
}
