package com.yy.web.resultset;

/**
 * 结果集字段值转换器
 */
public interface PutResultInterface {
    /**
     * 转换一个字段的值
     * @param columnName 字段名
     * @param value 字段值
     * @return 转换后的值
     */
    Object put(String columnName, Object value);
}
