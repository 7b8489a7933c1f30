/*
 * Loads named SQL templates from an XML file into a static map, keyed by an optional namespace
 * plus each sql id, and renders a chosen template with data through Velocity. init stores the file
 * path and does the first load. read() afterwards reuses the cached map, while getSql rereads the
 * file on every call in dev mode so edits show up without a restart. The path and the map are
 * static, so every instance and caller shares them, and getSql reads from the path that init
 * stored.
 */
package com.yy.database;

import com.yy.log.Logger;
import com.yy.util.MapValue;
import com.yy.util.TemplateUtil;
import com.yy.web.config.SystemConfig;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class DatabaseSql {

	// sql集合
	private static Map<String, String> sqls;
	
	// sql配置文件
	private static String sqlFile;
	
	/**
	 * 初始化
	 * @param sqlFile sql配置文件路径
	 * @return
	 */
	public boolean init(String sqlFile) {
		boolean result = false;
		
		try {
			if(sqlFile == null || sqlFile.isEmpty())
				sqlFile = SystemConfig.getWebInfPath() + "database-sql.xml";
			DatabaseSql.sqlFile = sqlFile;
			
			sqls = read(new File(sqlFile));
			
			// read(File) always returns a map, so this is false only when the file is missing,
			// cannot be parsed or holds no sql elements.
			if(sqls != null && sqls.size() != 0) {
				result = true;
			}
		} catch (Exception e) {
			Logger.printStackTrace(e);
		}
		
		return result;
	}
	
	/**
	 * 读取默认sql配置文件
	 * @return
	 */
	public static Map<String, String> read() {
		// The file is loaded at most once here; because read(File) always returns a map, even an
		// empty result is cached and never retried.
		if(sqls == null) {
			sqls = read(new File(sqlFile));
		}
		return sqls;
	}
	
	/**
	 * 读取Sql配置文件
	 * @param file sql配置文件
	 * @return
	 */
	public static Map<String, String> read(File file) {
		Map<String, String> sqls = new HashMap<String, String>();
		
		try {
			if(file.exists()) {
				SAXReader reader = new SAXReader();
				// 禁止解析外部实体
				try {
					reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
					reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (SAXException e) {
					Logger.printStackTrace(e);
				}
				Document document = reader.read(file);
				if(document != null) {
					Node namespaceNode = document.selectSingleNode("/root/namespace");
					// A namespace element holding user and an sql element with id list give the
					// key user.list; without a namespace element the key is just list.
					String namespace = namespaceNode != null ? namespaceNode.getStringValue().trim() + "." : "";
					List<Element> list = document.selectNodes("/root/sql");
					if(list != null) {
						String key, value;
						for(Element element : list) {
							key = namespace + element.attributeValue("id");
							value = element.getStringValue().trim();
							// A repeated key overwrites the earlier entry, so the last sql element
							// with that id wins.
							sqls.put(key, value);
						}
						return sqls;
					}
				}
			}
		} catch (DocumentException e) {
			Logger.printStackTrace(e);
		}
		
		return sqls;
	}
	
	/**
	 * 渲染SQL模板
	 * @param template 模板
	 * @param data 数据
	 * @return String
	 */
	public static String renderTemplate(String template, MapValue data) {
		return TemplateUtil.velocity(template, data);
	}
	
	/**
	 * 获取sql
	 * - 根据sqlid从sql集合中获取对应sql（开发模式下每次重新读取配置文件）
	 * - 获取到sql后使用给定data渲染sql，以实现模板功能
	 * @param id sqlid
	 * @param data 数据
	 * @return
	 */
	public static String getSql(String id, MapValue data) {
		String result = "";

		Map<String, String> sqls;
		
		// Dev mode rereads and reparses the whole file on each call so that edited SQL takes
		// effect at once; otherwise the cached map is used.
		if(SystemConfig.isDevMode()) {
			sqls = read(new File(sqlFile));
		} else {
			sqls = read();
		}
		
		String template = sqls.get(id);

		result = renderTemplate(template, data);
		
		return result;
	}
}
