/*
 * Sends requests to /api/<api>/<action> through the in-process WebAppServer and checks the status
 * code in field c and the result in r. The two api helpers parse the response body as JSON,
 * defaulting to GET. Cases cover routing misses, OPTIONS, per-visitor identity under concurrency,
 * login, role and method rules, the factory version chain, and the jsonp, text, byte and excel
 * output formats.
 */
package com.yy.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * /api 的路由、ApiAction 规则与输出格式
 */
public class ApiRequestTest {

	static JSONObject api(String method, String path) throws Exception {
		return JSON.parseObject(WebAppServer.request(method, path, null, null).body());
	}

	static JSONObject api(String path) throws Exception {
		return api("GET", path);
	}

	@Test
	public void publicActionReadsParameter() throws Exception {
		JSONObject json = api("/api/example/hello?name=yy");
		assertEquals(1, json.getIntValue("c"));
		assertEquals("你好，yy", json.getString("r"));
	}

	@Test
	public void unknownApiOrActionAnswers404Code() throws Exception {
		assertEquals(1005001, api("/api/nothing/hello").getIntValue("c"));
		assertEquals(1005001, api("/api/example/nothing").getIntValue("c"));
	}

	@Test
	public void optionsAnswersSuccess() throws Exception {
		// profile needs a login, yet OPTIONS on it answers 1 without any token.
		assertEquals(1, api("OPTIONS", "/api/example/profile").getIntValue("c"));
	}

	@Test
	public void concurrentVisitorsKeepTheirOwnIdentity() throws Exception {
		// Two threads alternate admin and user tokens over 100 requests. Each answer must name its
		// own token's user, so identity does not leak between concurrent requests.
		ExecutorService pool = Executors.newFixedThreadPool(2);
		try {
			List<Future<String>> answers = new ArrayList<Future<String>>();
			for (int i = 0; i < 100; i++) {
				final String name = i % 2 == 0 ? "admin" : "user";
				answers.add(pool.submit(() -> name + "=" + api("/api/example/profile?token=" + name + "-token").getString("r")));
			}
			for (Future<String> answer : answers) {
				// Each answer is awaited for at most 30 seconds.
				String[] pair = answer.get(30, TimeUnit.SECONDS).split("=");
				assertEquals(pair[0], pair[1]);
			}
		} finally {
			pool.shutdownNow();
		}
	}

	@Test
	public void loginAdminAndMethodRules() throws Exception {
		// An unknown token gives 2002001. A known user lacking the role gives 2002002, so manage
		// answers only the admin token.
		assertEquals(2002001, api("/api/example/profile?token=stranger").getIntValue("c"));
		JSONObject admin = api("/api/example/profile?token=admin-token");
		assertEquals(1, admin.getIntValue("c"));
		assertEquals("admin", admin.getString("r"));
		assertEquals(2002001, api("/api/example/manage?token=stranger").getIntValue("c"));
		assertEquals(2002002, api("/api/example/manage?token=user-token").getIntValue("c"));
		assertEquals("管理员", api("/api/example/manage?token=admin-token").getString("r"));
		// audit refuses even the admin token with 2002002.
		assertEquals(2002002, api("/api/example/audit?token=admin-token").getIntValue("c"));
		// save over GET gives 2003002 but succeeds over POST, so the action is bound to POST.
		assertEquals(2003002, api("/api/example/save?value=1").getIntValue("c"));
		assertEquals("1", api("POST", "/api/example/save?value=1").getString("r"));
	}

	@Test
	public void versionChainFollowsTheVisitorsFactory() throws Exception {
		// The switcher token starts on the common version. After switchFactory to beta its lookup
		// gives 1.1, while another token stays on common, so the factory choice is held per
		// visitor.
		String token = "?token=switcher";
		assertEquals("common", api("/api/example/version" + token).getString("r"));
		assertEquals(1, api("/api/example/switchFactory" + token + "&factoryKey=beta").getIntValue("c"));
		assertEquals("1.1", api("/api/example/version" + token).getString("r"));
		assertEquals("common", api("/api/example/version?token=other").getString("r"));
	}

	@Test
	public void jsonpWrapsTheJsonInTheCallback() throws Exception {
		String body = WebAppServer.get("/api/example/hello?name=a&dataType=jsonp&callback=show").body();
		assertTrue(body, body.startsWith("show({") && body.endsWith("})"));
		// A callback that is not a plain name, such as alert(1), is replaced by callback.
		String unsafe = WebAppServer.get("/api/example/hello?dataType=jsonp&callback=alert(1)").body();
		assertTrue(unsafe, unsafe.startsWith("callback({"));
	}

	@Test
	public void textAndByteAnswerTheResultOnly() throws Exception {
		// text and byte return the bare result without the JSON wrapper, and byte is sent as
		// application/octet-stream.
		assertEquals("你好，t", WebAppServer.get("/api/example/hello?name=t&dataType=text").body());
		WebAppServer.Response bytes = WebAppServer.get("/api/example/hello?name=b&dataType=byte");
		assertEquals("你好，b", bytes.body());
		assertTrue(bytes.header("Content-Type").startsWith("application/octet-stream"));
	}

	@Test
	public void excelHoldsTheColumnsInIndexOrder() throws Exception {
		String grp = "excel" + System.nanoTime();
		api("/api/example/add?grp=" + grp + "&name=first&amount=3");
		// The columns list gives amount index 2 before name index 1. The sheet must order columns
		// by index, so name comes first.
		String columns = URLEncoder.encode("[{\"key\":\"amount\",\"name\":\"数量\",\"index\":2},{\"key\":\"name\",\"name\":\"名称\",\"index\":1}]", "UTF-8");
		WebAppServer.Response response = WebAppServer.get("/api/example/list?grp=" + grp + "&dataType=excel&filename=items&columns=" + columns);
		assertEquals("attachment; filename=\"items.xlsx\"", response.header("Content-Disposition"));
		try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(response.bytes))) {
			Row head = workbook.getSheetAt(0).getRow(0);
			assertEquals("名称", head.getCell(0).getStringCellValue());
			assertEquals("数量", head.getCell(1).getStringCellValue());
			Row row = workbook.getSheetAt(0).getRow(1);
			assertEquals("first", row.getCell(0).getStringCellValue());
			assertEquals(3, row.getCell(1).getNumericCellValue(), 0);
		}
		// A 100-character name, the second data row at sheet row 2, checks that long cell text is
		// kept whole.
		StringBuilder longName = new StringBuilder();
		for (int i = 0; i < 100; i++) {
			longName.append("名");
		}
		api("/api/example/add?grp=" + grp + "&amount=1&name=" + URLEncoder.encode(longName.toString(), "UTF-8"));
		response = WebAppServer.get("/api/example/list?grp=" + grp + "&dataType=excel&filename=items&columns=" + columns);
		try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(response.bytes))) {
			assertEquals(longName.toString(), workbook.getSheetAt(0).getRow(2).getCell(0).getStringCellValue());
		}
	}
}
