package com.yy.callback;

/**
 * 回调接口
 */
public interface CallbackInterface {
	/**
	 * 执行回调
	 * @param params 回调参数
	 */
	void todo(Object... params);
}
