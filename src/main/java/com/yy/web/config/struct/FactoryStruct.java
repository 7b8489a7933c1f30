/*
 * Plain holder for one factory read from database.xml: its key, name, version and list of
 * databases. getDbList returns the stored list itself.
 */
package com.yy.web.config.struct;

import java.util.List;

/**
 * 工厂信息(读取自database.xml)
 */
public class FactoryStruct {
	
	/** 工厂关键字 */
	private String key;
	
	/** 工厂名称 */
	private String name;
	
	/** 工厂版本 */
	private String version;
	
	/** 工厂数据库列表 */
	private List<FactoryDbStruct> dbList;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public List<FactoryDbStruct> getDbList() {
		return dbList;
	}

	public void setDbList(List<FactoryDbStruct> dbList) {
		this.dbList = dbList;
	}
}
