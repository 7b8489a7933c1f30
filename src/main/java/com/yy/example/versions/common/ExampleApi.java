/*
 * Sample Responsor handlers: each @ApiAction method reads request parameters through inherited
 * getters and returns a status result, and the annotation attributes state login, admin,
 * permission or HTTP method requirements. The database actions copy the parameters, set
 * $sqlTransferred and pass named statements on source "main" to inherited db helpers. The v1_1
 * subclass inherits all of these and overrides version.
 */
package com.yy.example.versions.common;

import com.yy.statuscode.StatuscodeMap;
import com.yy.statuscode.StatuscodeTypeMap;
import com.yy.util.MapValue;
import com.yy.web.Responsor;
import com.yy.web.request.annotation.ApiAction;
import com.yy.web.request.annotation.Method;
import com.yy.web.resultset.PageListResultStruct;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 示例接口 /api/example/[action]，通用版本
 */
public class ExampleApi extends Responsor {

	/**
	 * Data source id used by every database action below.
	 */
	public static final String DB = "main";

	public ExampleApi(HttpServletRequest request, HttpServletResponse response) {
		super(request, response);
	}

	/**
	 * Code 1 marks success, following StatuscodeMap's 0/1 convention.
	 */
	private StatuscodeMap success(Object result) {
		StatuscodeMap sm = new StatuscodeMap();
		sm.setCode(1);
		sm.setResult(result);
		return sm;
	}

	/** 公开接口，读取参数 name */
	@ApiAction
	public StatuscodeMap hello() {
		return success("你好，" + getStringParam("name"));
	}

	/** 需要登录 */
	@ApiAction(login = true)
	public StatuscodeMap profile() {
		return success(getUsername());
	}

	/** 需要管理员 */
	@ApiAction(admin = true)
	public StatuscodeMap manage() {
		return success(getNickname());
	}

	/** 需要额外权限 1 */
	@ApiAction(permission = 1)
	public StatuscodeMap audit() {
		return success(getUsername());
	}

	/** 只允许 POST */
	@ApiAction(methods = { Method.POST })
	public StatuscodeMap save() {
		return success(getStringParam("value"));
	}

	/** 切换访客所在工厂，参数 factoryKey */
	@ApiAction
	public StatuscodeMap switchFactory() {
		StatuscodeMap sm = new StatuscodeMap();
		// Gives code 0 when switchToFactory returns false, with no result.
		sm.setCode(switchToFactory(getStringParam("factoryKey")) ? 1 : 0);
		return sm;
	}

	/** 处理本请求的版本，1.1 版本重写 */
	@ApiAction
	public StatuscodeMap version() {
		// Returns the inherited COMMON_FACTORY_KEY; the 1.1 subclass returns "1.1" here instead.
		return success(COMMON_FACTORY_KEY);
	}

	/** 添加一行(参数 grp、name、amount)，返回新 id */
	@ApiAction
	public StatuscodeMap add() {
		MapValue params = getParams();
		// The flag travels in the same map as the request parameters, so the statement helper
		// receives both together.
		params.put("$sqlTransferred", true);
		return dbInsertAndReturnIdMap(DB, "example.add", params);
	}

	/** 一组的所有行(参数 grp)，可以 dataType=excel 导出 */
	@ApiAction
	public StatuscodeMap list() {
		MapValue params = getParams();
		params.put("$sqlTransferred", true);
		return dbSelectMap(DB, "example.list", params);
	}

	/** 一组的分页(参数 grp、page、pageSize) */
	@ApiAction
	public StatuscodeTypeMap<PageListResultStruct> page() {
		MapValue params = getParams();
		params.put("$sqlTransferred", true);
		// A missing, zero or negative pageSize falls back to 20, and a page below 1 becomes 1; for
		// example page 3 with pageSize 20 gives offset 40.
		int pageSize = getIntParam("pageSize") > 0 ? getIntParam("pageSize") : 20;
		int page = Math.max(getIntParam("page"), 1);
		params.put("limit", pageSize);
		params.put("offset", (page - 1) * pageSize);
		// Both the page statement and the count statement are named, and pageSize and page are
		// also passed directly alongside limit and offset in params.
		return dbSelectPageMap(DB, "example.page", "example.count", null, pageSize, page, params, null);
	}

	/** 参数读取：ids(逗号分隔的整数)、day(日期)、at(日期时间)，以及当前 token */
	@ApiAction
	public StatuscodeMap readers() {
		MapValue result = new MapValue();
		result.put("ids", getIntParams("ids"));
		result.put("day", getDateStringParam("day"));
		result.put("at", getDatetimeStringParam("at"));
		result.put("token", getAndUpdateToken());
		return success(result);
	}

	/** 读取配置项 greeting */
	@ApiAction
	public StatuscodeMap config() {
		return success(getConfigProp("greeting"));
	}
}
