package com.yy.web.request;

/**
 * 各类请求处理器的统一接口
 */
public interface AbstractInterface {
	/**
	 * 获取处理器负责的相对URI
	 * @return URI
	 */
	String getUri();
	/**
	 * 获取请求的后缀
	 * @return 后缀
	 */
	String getExt();
	/**
	 * 判断请求URI是否等于指定URI
	 * @param uri 指定URI
	 * @return 是否相等
	 */
	boolean isUri(String uri);
	/**
	 * 请求过滤，返回false则不处理
	 * @return 是否继续处理
	 */
	boolean filter();
	/**
	 * 业务数据处理
	 * @return 处理结果(StatuscodeMap 或 StatuscodeTypeMap)
	 */
	Object doRequest();
	/**
	 * 输出响应
	 * @return 状态码，1为成功
	 */
	int doResponse();
}
