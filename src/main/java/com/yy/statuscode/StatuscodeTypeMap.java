/*
 * Typed result holder with setters only; toStatuscodeMap copies code, description and result into
 * an untyped StatuscodeMap, which is how its values are read back.
 */
package com.yy.statuscode;

/**
 * 带结果类型的状态码结果
 * @param <T> 结果类型
 */
public class StatuscodeTypeMap<T> {
	
	private int code;
	private String description;
	private T result;
	
	public void setCode(int code) {
		this.code = code;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public void setResult(T result) {
		this.result = result;
	}
	
	/**
	 * 转为 StatuscodeMap
	 * @return StatuscodeMap
	 */
	public StatuscodeMap toStatuscodeMap() {
		StatuscodeMap sm = new StatuscodeMap();
		sm.setCode(code);
		sm.setDescription(description);
		sm.setResult(result);
		return sm;
	}
}
