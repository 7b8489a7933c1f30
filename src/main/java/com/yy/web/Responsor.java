/*
 * Wraps one servlet request and response (through WebSite) and gives handlers helpers for reading
 * parameters and the body, resolving the request path, loading config, SQL and page files by
 * factory key, and querying databases. Query helpers are layered: each one-row, one-value,
 * StatuscodeMap or typed variant calls down to a dbSelect overload. dbSelect runs the statement
 * and hands the ResultSet to putResult, which builds one MapValue per row and passes each value
 * through a PutResultInterface converter. SQL-id variants first render a template through getSql,
 * then run it either locally or through RemoteData. Typed variants convert maps to classes by a
 * JSON round trip, and insert-and-return-id methods hold a class-wide lock so the insert and the
 * id lookup run as a pair.
 */
package com.yy.web;

import com.alibaba.fastjson.JSON;
import com.yy.database.Database;
import com.yy.database.DatabaseSql;
import com.yy.log.Logger;
import com.yy.remotedata.RemoteData;
import com.yy.statuscode.StatuscodeMap;
import com.yy.statuscode.StatuscodeTypeMap;
import com.yy.util.MapValue;
import com.yy.util.NumberUtil;
import com.yy.util.StringUtil;
import com.yy.web.config.SystemConfig;
import com.yy.web.filereader.ConfigFileReader;
import com.yy.web.filereader.PageFileReader;
import com.yy.web.filereader.SqlFileReader;
import com.yy.web.resultset.PageCountStruct;
import com.yy.web.resultset.PageListResultStruct;
import com.yy.web.resultset.PutResultInterface;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Responsor extends WebSite{

	/**
	 * baseUri is stripped from the path by getPath, and uri caches that path after the first call,
	 * so setBaseUri must come before the first getPath; later calls to setBaseUri do not change a
	 * path already cached.
	 */
	private String baseUri, uri;

	/**
	 * Shared instance built lazily by getInstance with no request or response.
	 */
	private static Responsor instance;

	

	public Responsor(HttpServletRequest request,
			HttpServletResponse response) {
		super(request, response);
	}

	//获得所有参数
	public MapValue getParams(){
		// Each parameter name maps to whatever getStringParam returns for it; an empty query
		// yields an empty MapValue rather than null.
		MapValue params = new MapValue();

		//使用枚举获得所有键值
		Enumeration<String> paramNames = this.getRequest().getParameterNames();
		while(paramNames.hasMoreElements()){
			String paramName = paramNames.nextElement();
			params.put(paramName, this.getStringParam(paramName));
		}

		return params;
	}


	/**
	 * Reads the whole request body into memory in 4096-byte chunks. An empty body gives an empty
	 * array, while any failure to open or read the stream gives null, so callers can tell the two
	 * apart.
	 */
	public byte[] getPostData(){
		byte[] data = null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		BufferedInputStream in = null;
		try {
			//读取请求内容
			in = new BufferedInputStream(this.getRequest().getInputStream());

			//将请求内容写入到输出流
			byte[] bytes = new byte[4096];
			int read;
			while((read = in.read(bytes)) != -1){
				out.write(bytes,0, read);
			}
		} catch (Exception e) {
			return null;
		}

		//释放资源
		if(in != null){
			try {
				in.close();
			} catch (IOException e) {
				Logger.printStackTrace(e);
			}
		}

		//获得输出数据
		data = out.toByteArray();

		//释放资源
		try {
			// Closing a byte-array stream has no effect, and any exception from it is ignored.
			out.close();
		} catch (Exception e) {
		}

		return data;
	}

	//获得发送的数据为字符串
	public String getPostStringData(){
		// The body is always decoded as UTF-8, whatever charset the request declares; a null from
		// getPostData is passed through as null.
		try {
			byte[] bytes = this.getPostData();
			if(bytes == null){
				return null;
			}

			String content = new String(bytes, "UTF-8");
			return content;
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}
	
	public MapValue getPostParams(){
		try {
			// Parses the body as a JSON object with fastjson and wraps it in a MapValue; any
			// exception from reading, parsing or wrapping is swallowed and null returned.
			return MapValue.as(JSON.parseObject(this.getPostStringData()));
		} catch (Exception e) {
		}
		return null;
	}

	public void setBaseUri(String uri){
		baseUri = uri;
	}

	
	//获得 URI 路径
	public String getPath(){
		// Later calls reuse the cached path, even if baseUri changed in between.
		if(uri != null){
			return uri;
		}
		
		//获得引用对象
		HttpServletRequest request = this.getRequest();
		
		//获得基础路径
		String contextPath = request.getContextPath();
		
		//获得完整路径
		uri = request.getRequestURI();
		
		// Worked example: context path "/app", request URI "/app/api/user" and baseUri "/api" give
		// "/api/user" after this step, then "/user" after the replace. The replace removes every
		// occurrence of baseUri, not only a leading one.
		if(!StringUtil.isEmpty(contextPath)){
			//记录 URI
			uri = uri.substring(contextPath.length());
		}
		
		uri = uri.replace(baseUri, "");
		
		return uri;
	}
	
	//判断指定 URI
	public boolean isUri(String uri){
		// Exact, case-sensitive comparison against the stripped path from getPath.
		return this.getPath().equals(uri);
	}

	//获得配置文件
	public MapValue getConfigs(){
		// Each config helper builds a new ConfigFileReader keyed by the current factory key, so
		// the factory key must be set before these are called.
		return new ConfigFileReader(getFactoryKey()).getConfigs();
	}

	public String getConfigProp(String name){
		return this.getConfigProp(name, "");
	}

	public String getConfigProp(String name, String defaultValue){
		return new ConfigFileReader(getFactoryKey()).getProp(name, defaultValue);
	}
	
	public File getConfigFile(String file){
		return new ConfigFileReader(getFactoryKey()).getFile(file);
	}
	
	//获得 SQL 语句文件内容
	public String getSql(String id, MapValue data) throws Exception{
		// Looks up the template by id for the current factory key and renders it with data. A
		// missing or empty template throws a bare Exception, which the SQL-id query and update
		// helpers below catch and log.
		String template = new SqlFileReader(getFactoryKey()).getSql(id);
		if(!StringUtil.isEmpty(template)){
			return DatabaseSql.renderTemplate(template, data);
		}else{
			throw new Exception();
		}
	}
	
	//获得页面文件
	public File getPageFile(String file){
		return new PageFileReader(getFactoryKey()).getPageFile(file);
	}
	
	//获得页面文件并转为HTML
	public String getHtml(String file){
		return new PageFileReader(getFactoryKey()).getHtml(file);
	}

	//使用数据库资源
	public Database useDBSource(String id){
		// Resolves the database for the given source id from the source that getDBSource returns;
		// every raw-SQL query and update goes through here.
		return getDBSource().useSource(id);
	}
	
	//默认的 putResult 值
	private static PutResultInterface defaultPutResult = new PutResultInterface() {
		@Override
        public Object put(String columnName, Object value) {
            //时间类型转为字符串
            if (value instanceof java.sql.Timestamp
                    || value instanceof java.sql.Date
                    || value instanceof java.sql.Time) {
                value = value.toString().replaceAll("\\.\\d+$", "");
            } else if (columnName.equals("timestamp")) {//时间戳
                value = value;
            }
            return value;
        }
	};
	
	//将结果集转换为列表
	public List<MapValue> putResult(ResultSet rs){
		return putResult(rs, defaultPutResult);
	}
	
	/**
	 * Builds one MapValue per row, keyed by column label, so SQL aliases become the keys. Columns
	 * are read from 1 to getColumnCount. The ResultSet is not closed here, so the caller owns it.
	 */
	public List<MapValue> putResult(ResultSet rs, PutResultInterface putResult){
		List<MapValue> result = new ArrayList<MapValue>();
		
		try {
			ResultSetMetaData meta = rs.getMetaData();

			int columnCount = meta.getColumnCount();
			while(rs.next()){
				MapValue item = new MapValue();
				for(int i = 1; i <= columnCount; i ++){

					//获得列名称
					String columnName = meta.getColumnLabel(i);

					//获得字段值
					Object columnValue = rs.getObject(i);
					
					// Whatever the converter returns replaces the raw JDBC value.
					columnValue = putResult.put(columnName, columnValue);

					item.put(columnName, columnValue);
				}
				result.add(item);
			}
		} catch (Exception e) {
			// On an error, the rows converted before the failure are still returned.
			Logger.printStackTrace(e);
		}
		
		return result;
	}
	

	//从数据库返回一行记录
	public MapValue dbSelectOne(String dbSourceId, String sql){
		// Returns the first row, or null when there are no rows or the query failed; every row is
		// still fetched and converted.
		return dbSelectOne(dbSourceId, sql, defaultPutResult); 
	}
	
	public MapValue dbSelectOne(String dbSourceId, String sql, PutResultInterface putResult){
		List<MapValue> list = dbSelect(dbSourceId, sql, putResult);
		if(list != null && list.size() > 0){
			return list.get(0);
		}
		return null;
	}
	
	/**
	 * Converts the first row to clazz through parse, or returns null when there is no row.
	 */
	public <T> T dbSelectOne(String dbSourceId, String sql, PutResultInterface putResult, Class<T> clazz){
		MapValue data = dbSelectOne(dbSourceId, sql, putResult);
		if(data != null){
			return this.parse(data, clazz);
		}
		return null;
	}

	//从数据库查询一行记录数组
	public MapValue dbSelectOne(String dbSourceId, String sqlId, MapValue sqlParams){
		// A null converter makes the local path use defaultPutResult; the remote path ignores the
		// converter entirely.
		return dbSelectOne(dbSourceId, sqlId, sqlParams, null);
	}
	
	public MapValue dbSelectOne(String dbSourceId, String sqlId, MapValue sqlParams, PutResultInterface putResult){
		List<MapValue> list = dbSelect(dbSourceId, sqlId, sqlParams, putResult);
		if(list != null && list.size() > 0){
			return list.get(0);
		}
		return null;
	}
	
	public <T> T dbSelectOne(String dbSourceId, String sqlId, MapValue sqlParams,PutResultInterface putResult, Class<T> clazz){
		return parse(dbSelectOne(dbSourceId, sqlId, sqlParams,putResult) ,clazz);
	}

	//返回一行记录的 StatuscodeMap
	public StatuscodeMap dbSelectOneMap(String dbSourceId, String sql){
		return dbSelectOneMap(dbSourceId, sql, defaultPutResult); 
	}
	
	/**
	 * Code 1 and the success description are set only when a row is found; otherwise the
	 * StatuscodeMap keeps its default state.
	 */
	public StatuscodeMap dbSelectOneMap(String dbSourceId, String sql, PutResultInterface putResult){
		StatuscodeMap sm = new StatuscodeMap();
		
		//查询单行记录
		Object data = dbSelectOne(dbSourceId, sql, putResult);
		if(data != null){
			sm.setCode(1);
			sm.setDescription("成功");
			sm.setResult(data);
		}
		
		return sm;
	}
	
	public <T> StatuscodeTypeMap<T> dbSelectOneMap(String dbSourceId, String sql, PutResultInterface putResult, Class<T> clazz){
		StatuscodeTypeMap<T> sm = new StatuscodeTypeMap<T>();
		
		Object data = dbSelectOne(dbSourceId, sql, putResult);
		if(data != null){
			sm.setCode(1);
			sm.setDescription("成功");
			sm.setResult(parse(data,clazz));
		}
		
		return sm;
		
	}

	//从数据库按 SQL 参数文件返回一行记录的 StatuscodeMap
	public StatuscodeMap dbSelectOneMap(String dbSourceId, String sqlId, MapValue sqlParams){
		return dbSelectOneMap(dbSourceId, sqlId, sqlParams, null);
	}
	
	public StatuscodeMap dbSelectOneMap(String dbSourceId, String sqlId, MapValue sqlParams, PutResultInterface putResult){
		StatuscodeMap sm = new StatuscodeMap();
		// Unlike the raw-SQL variant, this sets code 1 even when the template is missing, the
		// query fails or no row matches; only the result shows whether a row came back. No
		// description is set.
		sm.setCode(1);
		//执行 SQL
		List<MapValue> list = this.dbSelect(dbSourceId, sqlId, sqlParams, putResult);

		//获得第一条记录
		if(list != null && list.size() > 0){
			sm.setResult(list.get(0));
		}
		return sm;
	}
	
	public <T> StatuscodeTypeMap<T> dbSelectOneMap(String dbSourceId, String sqlId, MapValue sqlParams, PutResultInterface putResult, Class<T> clazz){
		StatuscodeTypeMap<T> sm = new StatuscodeTypeMap<T>();
		sm.setCode(1);
		T result =this.dbSelectOne(dbSourceId, sqlId, sqlParams, putResult, clazz);
		//获得第一条记录
		if(result != null){
			sm.setResult(result);
		}
		return sm;
	}
	

	//从数据库返回单个数据
	public Object dbSelectOneData(String dbSourceId, String sql){
		return dbSelectOneData(dbSourceId, sql, defaultPutResult);
	}
	
	public Object dbSelectOneData(String dbSourceId, String sql, PutResultInterface putResult){
		MapValue result = dbSelectOne(dbSourceId, sql, putResult);
		if(result != null){
			// Takes the value under the first key that the row's key iterator yields; for a
			// one-column query that is the only column.
			return result.get(result.keySet().iterator().next());
		}
		return null;	
	}
	
	public <T> T dbSelectOneData(String dbSourceId, String sql, PutResultInterface putResult, Class<T> clazz){
		Object data = dbSelectOneData(dbSourceId, sql, putResult);
		if(data!=null){
			return parse(data ,clazz);
		}
		return null;
	}

	//从数据库按 SQL 参数文件返回单个数据
	public Object dbSelectOneData(String dbSourceId, String sqlId, MapValue sqlParams){
		return dbSelectOneData(dbSourceId, sqlId, sqlParams, null);
	}
	
	public Object dbSelectOneData(String dbSourceId, String sqlId, MapValue sqlParams, PutResultInterface putResult){
		MapValue result = dbSelectOne(dbSourceId, sqlId, sqlParams, putResult);
		// Returns null when the row exists but has no keys.
		if(result != null && !result.isEmpty()){
			return result.get(result.keySet().iterator().next());
		}
		return null;	
	}
	
	public <T> T dbSelectOneData(String dbSourceId, String sqlId, MapValue sqlParams, PutResultInterface putResult, Class<T> clazz){
		Object data =dbSelectOneData(dbSourceId, sqlId, sqlParams, putResult);
		if(data != null){
			return parse(data,clazz);
		}
		return null;
	}

	//从数据库返回单个数据的 StatuscodeMap
	public StatuscodeMap dbSelectOneDataMap(String dbSourceId, String sql){
		return dbSelectOneDataMap(dbSourceId, sql, defaultPutResult);
	}
	
	public StatuscodeMap dbSelectOneDataMap(String dbSourceId, String sql, PutResultInterface putResult){
		StatuscodeMap sm = new StatuscodeMap();
		// The code and description always report success; a missing value shows only as an unset
		// result.
		sm.setCode(1);
		sm.setDescription("成功");

		//查询单个数据
		Object result = dbSelectOneData(dbSourceId, sql, putResult);
		if(result != null){
			sm.setResult(result);
		}

		return sm;
	}
	
	public <T> StatuscodeTypeMap<T> dbSelectOneDataMap(String dbSourceId, String sql , PutResultInterface putResult, Class<T> clazz){
		StatuscodeTypeMap<T> sm = new StatuscodeTypeMap<T>();
		sm.setCode(1);
		sm.setDescription("成功");

		//查询单个数据
		Object result = dbSelectOneData(dbSourceId, sql, putResult);
		if(result != null){
			sm.setResult(parse(result ,clazz));
		}

		return sm;
	}

	//按 SQL 参数文件返回单个数据的 StatuscodeMap
	public StatuscodeMap dbSelectOneDataMap(String dbSourceId, String sqlId, MapValue sqlParams){
		return dbSelectOneDataMap(dbSourceId, sqlId, sqlParams, null);
	}
	
	public StatuscodeMap dbSelectOneDataMap(String dbSourceId, String sqlId, MapValue sqlParams, PutResultInterface putResult){
		StatuscodeMap sm = new StatuscodeMap();
		sm.setCode(1);
		sm.setDescription("成功");

		//查询一个数据
		Object data = dbSelectOneData(dbSourceId, sqlId, sqlParams, putResult);

		//设置结果为查询数据
		if(data != null){
			sm.setResult(data);
		}

		return sm;
	}
	
	public <T> StatuscodeTypeMap<T> dbSelectOneDataMap(String dbSourceId, String sqlId, MapValue sqlParams, PutResultInterface putResult, Class<T> clazz){
		StatuscodeTypeMap<T> sm = new StatuscodeTypeMap<T>();
		sm.setCode(1);
		sm.setDescription("成功");

		//查询一个数据
		Object data = dbSelectOneData(dbSourceId, sqlId, sqlParams, putResult);

		//设置结果为查询数据
		if(data != null){
			sm.setResult(parse(data ,clazz));
		}

		return sm;
	}

	//从数据库返回数组
	public List<MapValue> dbSelect(String dbSourceId, String sql){
		return dbSelect(dbSourceId, sql, defaultPutResult);
	}

	/**
	 * Raw SQL always runs locally, whatever RemoteData's setting. The list starts as null, so a
	 * failed select returns null, while a null converter falls back to defaultPutResult.
	 */
	public List<MapValue> dbSelect(String dbSourceId, String sql, PutResultInterface putResult){
		ResultSet rs = null;
		List<MapValue> list = null;
		try {
			rs = this.useDBSource(dbSourceId).select(sql);

			if(putResult != null){
				list = this.putResult(rs, putResult);
			}else{
				list = this.putResult(rs);
			}
		} catch (Exception e) {
			Logger.printStackTrace(e);
		}finally{
			// Runs on both success and failure; rs may still be null if select threw.
			Database.close(rs);
		}
		return list;
	}
	
	public <T>List<T> dbSelect(String dbSourceId, String sql, PutResultInterface putResult, Class<T> clazz){
		return parseList(dbSelect(dbSourceId,sql,putResult), clazz);
	}

	//使用 SQL 参数文件从数据库返回数组
	public List<MapValue> dbSelect(String dbSourceId, String sqlId, MapValue sqlParams){
		return this.dbSelect(dbSourceId, sqlId, sqlParams, null);
	}
	
	public List<MapValue> dbSelect(String dbSourceId, String sqlId, MapValue sqlParams, PutResultInterface putResult) {
		// Starts as an empty list, so a failed local or remote execution returns an empty list,
		// while a missing template returns null.
		List<MapValue> list = new ArrayList<MapValue>();

		//使用 SQL 参数文件获得 SQL 语句
		String sql = null;
		try {
			sql = getSql(sqlId, sqlParams);
		} catch (Exception e) {
			Logger.printStackTrace("获取 SQL[" + sqlId + "] 失败", e);
			return null;
		}

		// When the promoter is enabled, the rendered SQL is sent to RemoteData with the factory
		// key and source id. That result is used only when its code is 1, and any other code just
		// logs its description.
		if(!RemoteData.isPromoterEnabled()){
			//从本地执行 SQL 语句
			ResultSet rs = null;
			try {
				rs = useDBSource(dbSourceId).select(sql);
				//获取结果
				if(putResult != null){
					list = putResult(rs, putResult);
				}else{
					list = putResult(rs);
				}
			} catch (Exception e) {
				Logger.printStackTrace(e);
			} finally{
				//结果集
				Database.close(rs);
			}
		}else{
			//从中心执行语句
			try {
				StatuscodeMap sm = RemoteData.dbSelect(
						getFactoryKey(), dbSourceId, sql);
				if(sm.getCode() == 1){
					list = sm.getResultAsList();
				}else{
					Logger.log(sm.getDescription());
				}
			} catch (Exception e) {
				Logger.printStackTrace(e);
			}
		}

		return list;	
	}
	
	public <T> List<T> dbSelect(String dbSourceId, String sqlId, MapValue sqlParams, PutResultInterface putResult, Class<T> clazz) {
		return parseList(dbSelect(dbSourceId, sqlId, sqlParams, putResult), clazz);
	}
	

	//返回 StatuscodeMap
	public StatuscodeMap dbSelectMap(String dbSourceId, String sql){
		return dbSelectMap(dbSourceId, sql, defaultPutResult);
	}
	
	public StatuscodeMap dbSelectMap(String dbSourceId, String sql, PutResultInterface putResult){
		// Code 1 and success are preset, and the list is attached only when dbSelect returned one,
		// that is, unless the select threw.
		StatuscodeMap sm = new StatuscodeMap();
		sm.setCode(1);
		sm.setDescription("成功");

		List<MapValue> list = this.dbSelect(dbSourceId, sql, putResult);
		if(list != null){
			sm.setResult(list);
		}

		return sm;
	}
	
	public <T> StatuscodeTypeMap<T> dbSelectMap(String dbSourceId, String sql, PutResultInterface putResult, Class<T> clazz){
		StatuscodeTypeMap<T> sm = new StatuscodeTypeMap<T>();
		sm.setCode(1);
		sm.setDescription("成功");

		List<MapValue> list = this.dbSelect(dbSourceId, sql, putResult);
		if(list != null){
			sm.setResult(parse(list ,clazz));
		}

		return sm;
	}

	//使用SQL参数文件返回数组的 StatuscodeMap
	public StatuscodeMap dbSelectMap(String dbSourceId, String sqlId, MapValue sqlParams){
		return dbSelectMap(dbSourceId, sqlId, sqlParams, null);
	}
	
	public StatuscodeMap dbSelectMap(String dbSourceId, String sqlId, MapValue sqlParams, PutResultInterface putResult){
		//执行 SQL
		List<MapValue> list = this.dbSelect(dbSourceId, sqlId, sqlParams, putResult);

		//设置返回结果集
		StatuscodeMap sm = new StatuscodeMap();
		sm.setCode(1);
		// The result is set even when it is null (missing template) or empty (failed execution).
		sm.setResult(list);

		return sm;	
	}
	
	public <T> StatuscodeTypeMap<List<T>> dbSelectMap(String dbSourceId, String sqlId, MapValue sqlParams, PutResultInterface putResult,Class<T> clazz){

		StatuscodeTypeMap<List<T>> sm = new StatuscodeTypeMap<List<T>>();
		sm.setCode(1);
		sm.setResult(dbSelect(dbSourceId, sqlId, sqlParams, putResult, clazz));
		return sm;
	}
	

/*
	//参数说明
	dbSourceId  string：数据库连接 ID
	sqlId  string：查询列表 SQL
	countSqlId  string：记录数量查询 SQL
	totalSqlId  string：汇总查询 SQL。如果此 ID 不为空，将执行此语句以返回汇总结果
	pageSize  int：每页的记录数
	page  int：页码，从 1 开始
	sqlParams  MapValue：SQL 参数
	putResult  PutResultInterface：结果转换器
*/
	public PageListResultStruct dbSelectPage(String dbSourceId, String sqlId, 
			String countSqlId, String totalSqlId,
			int pageSize, int page, MapValue sqlParams,PutResultInterface putResult){
	
		//查询列表数据
		List<MapValue> list = dbSelect(dbSourceId, sqlId, sqlParams, putResult);
		
		//处理页码
		if(page < 1){
			// The list query above runs before page and pageSize are normalized, and neither is
			// added to sqlParams, so the SQL template must do its own paging. Here a page below 1
			// becomes 1, and a pageSize below 1 becomes 20.
			page = 1;
		}
		
		//处理每页的记录数，默认一页 20 条
		if(pageSize < 1){
			pageSize = 20;
		}

		//查询记录数
		int recordCount = NumberUtil.parseInt(this.dbSelectOneData(dbSourceId, countSqlId, sqlParams));

		//计算页数
		int pageCount = (int)Math.ceil((double)recordCount / pageSize);
		
		//设置页数
		PageCountStruct countProp = new PageCountStruct();
		// The record count comes from the countSqlId query with the same sqlParams. The page count
		// rounds up: 45 records at 20 per page gives ceil(2.25) = 3 pages, and 0 records gives 0
		// pages.
		countProp.setPage(page);
		countProp.setPageSize(pageSize);
		countProp.setPageCount(pageCount);
		countProp.setRecordCount(recordCount);
		
		//汇总结果
		MapValue total = new MapValue();
		
		//使用汇总 SQL 查询结果
		if(!StringUtil.isEmpty(totalSqlId)){
			//查询并返回汇总的结果
			total = dbSelectOne(dbSourceId, totalSqlId, sqlParams);
		}else if(list != null && list.size() > 0){ //未提供汇总 SQL ID，使用查询到的结果进行汇总
			//累加每一条记录
			Iterator<MapValue> iter = list.iterator();
			// Without a total SQL id, totals are summed over the rows returned above, which is
			// only the current page when the template pages. Non-numeric fields are skipped, and
			// an empty or null list leaves total as an empty map.
			while(iter.hasNext()){
				MapValue item = iter.next();
				
				//按字段累加
				Iterator<String> subIter = item.keySet().iterator();
				while(subIter.hasNext()){
					//获得字段
					String key = subIter.next();
					
					//获得当前字段值
					Object value = item.get(key);
					
					//累加数字
					if(value instanceof Number){
						//获得已经累加的值
						Number totalValue = (Number)total.get(key);
						
						// The first numeric value seen for a key starts from 0.
						if(totalValue == null){
							totalValue = 0;
						}
						
						//进行累加
						double doubleValue = NumberUtil.parseDouble(value);
						double doubleTotalValue = totalValue.doubleValue();
	
						// Totals are always stored as Double. For example, integer fields 2 and 3
						// sum to 5.0, and 3 and 4.5 sum to 7.5.
						total.put(key, doubleValue + doubleTotalValue);
					}else{
						//其他类型不作加法处理
					}
				}
			}
		}
		
		//构造返回结果
		PageListResultStruct resultProp = new PageListResultStruct();
		resultProp.setList(list);
		resultProp.setCount(countProp);
		resultProp.setTotal(total);
		return resultProp;
	}
	
	public StatuscodeTypeMap<PageListResultStruct> dbSelectPageMap(String dbSourceId, String sqlId,
			String countSqlId, String totalSqlId,
			int pageSize, int page, MapValue sqlParams, PutResultInterface putResult){
		//查询分页数据
		PageListResultStruct result = this.dbSelectPage(dbSourceId, sqlId, countSqlId, totalSqlId, pageSize, page, sqlParams, putResult);
		//构造返回结果
		StatuscodeTypeMap<PageListResultStruct> sm = new StatuscodeTypeMap<PageListResultStruct>();
		// Code 1 is set whatever the query outcome.
		sm.setCode(1);
		sm.setResult(result);

		return sm;	
	}


	//从数据库查询结果集对象
	public ResultSet dbUpdatable(String dbSourceId, String sql){
		// Returns the ResultSet from the source's updatable call, or null on SQLException; the
		// caller must close it.
		ResultSet rs = null;
		try {
			rs = useDBSource(dbSourceId).updatable(sql);
		} catch (SQLException e) {
			Logger.printStackTrace(e);
		}
		return rs;
	}

	//使用 SQL 参数文件查询结果集对象
	public ResultSet dbUpdatable(String dbSourceId, String sqlId, MapValue sqlParams){
		ResultSet rs = null;
		try {
			//使用 SQL 参数文件获得 SQL 语句
			String sql = getSql(sqlId, sqlParams);

			// If the template cannot be resolved, the exception is logged and null is returned.
			rs = this.dbUpdatable(dbSourceId, sql);

		} catch (Exception e) {
			Logger.printStackTrace(e);
		}

		return rs;
	}

	//执行 SQL 语句
	public int dbUpdate(String dbSourceId, String sql){
		try {
			// Returns the affected-row count; an SQLException also yields 0, so a failure looks
			// the same as a statement that changed no rows.
			return useDBSource(dbSourceId).update(sql);
		} catch (SQLException e) {
			Logger.printStackTrace(e);
		}
		return 0;
	}

	//使用 SQL 参数文件执行 SQL 语句
	public int dbUpdate(String dbSourceId, String sqlId, MapValue sqlParams){
		int result = 0;
		try {
			//使用 SQL 参数文件获得 SQL 语句
			String sql = getSql(sqlId, sqlParams);

			result = this.dbUpdate(dbSourceId, sql);

		} catch (Exception e) {
			Logger.printStackTrace(e);
		}

		return result;			
	}

	//使用 SQL 参数文件执行 SQL 语句的 StatuscodeMap
	public StatuscodeMap dbUpdateMap(String dbSourceId, String sqlId, MapValue sqlParams){

		int result = 0;
		try {
			//使用 SQL 参数文件获得 SQL 语句
			String sql = getSql(sqlId, sqlParams);

			//调用 dbUpdate 方法
			result = this.dbUpdate(dbSourceId, sql);

		} catch (Exception e) {
			Logger.printStackTrace(e);
		}

		//操作数据库
		StatuscodeMap sm = new StatuscodeMap();
		// Code 1 and the success description are set only when rows were affected, so template
		// errors, SQL errors and zero-row updates all leave the default state.
		if(result != 0){
			sm.setCode(1);
			sm.setDescription("成功");
		}

		return sm;
	}

	//调用 SQL 参数文件向数据库 SQL 参数文件中添加数据并返回主键
	public int dbInsertAndReturnId(String dbSourceId, String sqlId, MapValue sqlParams){
		// The class lock keeps other instances from running a statement between this update and
		// the LAST_INSERT_ID query, which reports the most recent id generated on the connection.
		// The method returns 0 when no row was inserted.
		synchronized(Responsor.class){ //各请求的实例共用同一连接，按类加锁
			//调用 dbUpdate 方法
			int result = dbUpdate(dbSourceId, sqlId, sqlParams);

			//获得自增的 ID
			if(result > 0){
				return dbSelectLastInsertId(dbSourceId);
			}

			return 0;
		}
	}

	//向数据库 SQL 参数文件中添加带有自定义唯一主键 ID 的数据并返回主键
	public int dbInsertAndReturnId(String dbSourceId, String sqlId, MapValue sqlParams, String table, String idColumn){
		synchronized(Responsor.class){ //各请求的实例需一起排队，按类加锁

			//获取 ID 最大值
			int nextId = dbGetMaxValue(dbSourceId, table, idColumn) + 1;

			//将 ID 设置为下一个 ID
			sqlParams.put("nextId", nextId);

			//调用 dbUpdate 方法
			int result = dbUpdate(dbSourceId, sqlId, sqlParams);

			//返回新的 ID
			if(result > 0){
				return nextId;
			}

			return 0;
		}
	}

	//添加后返回自增 StatuscodeMap
	public synchronized StatuscodeMap dbInsertAndReturnIdMap(String dbSourceId, String sqlId, MapValue sqlParams){

		StatuscodeMap sm = new StatuscodeMap();
		sm.setCode(1);
		sm.setDescription("成功");

		synchronized(Responsor.class){ //各请求的实例共用同一连接，按类加锁
			int result = this.dbUpdate(dbSourceId, sqlId, sqlParams);
			if(result > 0){
				sm.setResult(dbSelectLastInsertId(dbSourceId));
			}
		}

		return sm;
	}

	//有自定义唯一主键 ID 返回自增 StatuscodeMap
	public synchronized StatuscodeMap dbInsertAndReturnIdMap(String dbSourceId, String sqlId, MapValue sqlParams, String table, String idColumn){

		StatuscodeMap sm = new StatuscodeMap();
		sm.setCode(1);
		sm.setDescription("成功");

		// A result of 0 means nothing was inserted, and the result stays unset.
		int result = this.dbInsertAndReturnId(dbSourceId, sqlId, sqlParams, table, idColumn);
		if(result > 0){
			sm.setResult(result);
		}

		return sm;
	}

	//获得最后的自增 ID
	public synchronized int dbSelectLastInsertId(String dbSourceId){

		//查询最后的自增 ID
		ResultSet rs = null;
		int lastId = 0;
		try {
			// Uses the MySQL LAST_INSERT_ID function; lastId stays 0 when no row comes back or the
			// query fails.
			rs = this.useDBSource(dbSourceId).select("SELECT last_insert_id() AS lastId;");
			if(rs.next()){
				lastId = rs.getInt("lastId");
			}
		} catch (Exception e) {
			Logger.printStackTrace(e);
		}finally{
			//关闭结果集
			Database.close(rs);
		}

		return lastId;
	}

	//获取使用SQL参数文件数据库的指定字段的最大值
	public int dbGetMaxValue(String dbSourceId, String sqlId, MapValue sqlParams){
		//从数据库中获取指定字段的最大值
		return NumberUtil.parseInt(this.dbSelectOneData(dbSourceId, sqlId, sqlParams));
	}

	//获取数据库指定表和字段的最大值
	public int dbGetMaxValue(String dbSourceId, String table, String column){
		//构造 SQL 参数
		MapValue sqlParams = new MapValue();
		// Table and column fill the {table} and {column} placeholders inside backtick-quoted
		// identifiers; table "user" and column "id" give SELECT MAX(`id`) FROM `user` LIMIT 1;.
		sqlParams.put("table", table);
		sqlParams.put("column", column);

		//直接拼 SQL
		String sql = StringUtil.substitute("SELECT MAX(`{column}`) FROM `{table}` LIMIT 1;", sqlParams);

		//从数据库中获取指定字段的最大值
		return NumberUtil.parseInt(this.dbSelectOneData(dbSourceId, sql));
	}

	/*
	 * 将查询到的 MapData 转java对象
	 */
	public <T> T parse(Object data, Class<T> clazz){
		// Converts by serializing data to a JSON string and parsing it back into clazz with
		// fastjson, so field matching follows fastjson's binding rules.
		return JSON.parseObject(JSON.toJSONString(data),clazz);
	}

	//查询对象转对象列表
	public <T> List<T> parseList(Object data, Class<T> clazz){
		// data must serialize to a JSON array, such as a List of MapValue, for parseArray to build
		// the list.
		return JSON.parseArray(JSON.toJSONString(data),clazz);
	}

	//返回全局唯一
	public static synchronized Responsor getInstance(){
		// The static synchronized lock means only one instance is ever created. It has no request
		// or response and takes its app id and factory key from SystemConfig, which the file
		// readers and remote calls are keyed on.
		if(instance == null){
			instance = new Responsor(null, null);
			instance.setAppId(SystemConfig.getAppId());
			instance.setFactoryKey(SystemConfig.getDefaultFactory());
		}

		return instance;
	}

	

	
}
