/*
 * Adds a data source id to the connection settings inherited from SourceStruct.
 */
package com.yy.web.config.struct;

import com.yy.database.struct.SourceStruct;

/**
 * 工厂数据库信息
 */
public class FactoryDbStruct extends SourceStruct {
	
	/** 数据源标识 */
	private String id;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
