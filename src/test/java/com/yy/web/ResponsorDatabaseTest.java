/*
 * Tests the example API end to end, mostly over HTTP through the api helper and partly by calling
 * Responsor in the same JVM. The API tests cover inserts that return ids, listing, concurrent
 * inserts, paging with counts and totals, and a config value that changes with the factory. The
 * direct tests cover raw SQL, updatable result sets and unknown SQL ids. Each test builds its grp
 * from System.nanoTime, so it sees only the rows it inserted itself.
 */
package com.yy.web;

import static com.yy.web.ApiRequestTest.api;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.yy.database.Database;
import com.yy.database.DatabaseSql;
import com.yy.util.MapValue;

/**
 * Responsor 通过 SQL 文件访问 MariaDB，分页，插入返回 id，配置文件
 */
public class ResponsorDatabaseTest {

	/**
	 * Amount is always 2 and the name is URL-encoded, so quotes survive the query string. The
	 * helper asserts c is 1 and returns r, the new row id as a string.
	 */
	private static String add(String grp, String name) throws Exception {
		JSONObject json = api("/api/example/add?grp=" + grp + "&amount=2&name=" + java.net.URLEncoder.encode(name, "UTF-8"));
		assertEquals(1, json.getIntValue("c"));
		return json.getString("r");
	}

	@Test
	public void insertedRowsListBackWithTheirIds() throws Exception {
		String grp = "ids" + System.nanoTime();
		String first = add(grp, "a");
		// The apostrophe checks that the name is stored and read back unchanged.
		String second = add(grp, "O'Brien");
		JSONArray rows = api("/api/example/list?grp=" + grp).getJSONArray("r");
		assertEquals(2, rows.size());
		assertEquals(first, rows.getJSONObject(0).getString("id"));
		assertEquals(second, rows.getJSONObject(1).getString("id"));
		assertEquals("O'Brien", rows.getJSONObject(1).getString("name"));
		// Consecutive ids hold only if no other insert lands between these two calls.
		assertEquals(Integer.parseInt(second), Integer.parseInt(first) + 1);
	}

	@Test
	public void concurrentInsertsGetTheirOwnIds() throws Exception {
		final String grp = "concurrent" + System.nanoTime();
		// With two threads running 40 tasks, inserts overlap, and 40 distinct ids means no two
		// requests got the same returned id.
		ExecutorService pool = Executors.newFixedThreadPool(2);
		try {
			List<Future<String>> ids = new ArrayList<Future<String>>();
			for (int i = 0; i < 40; i++) {
				ids.add(pool.submit(() -> add(grp, "c")));
			}
			Set<String> distinct = new HashSet<String>();
			for (Future<String> id : ids) {
				// The 30-second timeout makes a hung request fail the test rather than block it.
				distinct.add(id.get(30, TimeUnit.SECONDS));
			}
			assertEquals(40, distinct.size());
		} finally {
			// Runs even when an assertion fails, so leftover tasks are stopped.
			pool.shutdownNow();
		}
	}

	@Test
	public void pageHoldsTheRestWithCountsAndTotals() throws Exception {
		// The quote inside grp means the paging queries must carry it through as data.
		String grp = "page'" + System.nanoTime();
		for (int i = 0; i < 3; i++) {
			add(grp, "n" + i);
		}
		// With 3 rows and pageSize 2, page 1 holds n0 and n1 and page 2 holds only n2, and
		// pageCount is ceil(3/2) = 2. The asserted total amount of 2 is the one row on this page,
		// not the 6 of all three rows.
		JSONObject page = api("/api/example/page?grp=" + grp + "&pageSize=2&page=2").getJSONObject("r");
		assertEquals(1, page.getJSONArray("list").size());
		assertEquals("n2", page.getJSONArray("list").getJSONObject(0).getString("name"));
		JSONObject count = page.getJSONObject("count");
		assertEquals(3, count.getIntValue("recordCount"));
		assertEquals(2, count.getIntValue("pageCount"));
		assertEquals(2, page.getJSONObject("total").getIntValue("amount"));
	}

	@Test
	public void configValueFollowsTheFactoryVersion() throws Exception {
		assertEquals("Hello from YY Web Example 1.0, factory alpha", api("/api/example/config?token=cfg").getString("r"));
		// The factory choice is remembered per token, so the second config call with the same
		// token "cfg" reads beta.
		api("/api/example/switchFactory?token=cfg&factoryKey=beta");
		assertEquals("Hello from YY Web Example 1.1, factory beta", api("/api/example/config?token=cfg").getString("r"));
	}

	@Test
	public void responsorRunsSqlOnTheSameConnection() throws Exception {
		// Starts the shared app first, as this test then calls Responsor in-process instead of
		// over HTTP.
		WebAppServer.start();
		Responsor responsor = Responsor.getInstance();
		String grp = "direct" + System.nanoTime();
		MapValue params = new MapValue();
		params.put("grp", grp);
		params.put("name", "x");
		params.put("amount", "5");
		// "example.add" names a SQL entry and "main" names the database.
		int id = responsor.dbInsertAndReturnId("main", "example.add", params);
		assertTrue(id > 0);
		// Holds only while no later insert into example_item has happened.
		assertEquals(id, responsor.dbGetMaxValue("main", "example_item", "id"));
		assertEquals(1L, ((Number) responsor.dbSelectOneData("main", "example.count", params)).longValue());
		// The updatable result set writes amount 9 back through updateInt and updateRow. It is
		// closed before the value is read back.
		ResultSet rs = responsor.dbUpdatable("main", "SELECT id, amount FROM example_item WHERE id = " + id);
		rs.next();
		rs.updateInt("amount", 9);
		rs.updateRow();
		Database.close(rs);
		// Raw SQL text is accepted where the other calls pass a SQL id.
		assertEquals(9, ((Number) responsor.dbSelectOneData("main", "SELECT amount FROM example_item WHERE id = " + id)).intValue());
		// getSql fills the grp parameter into the countItems text, quoted as a string literal.
		assertEquals("SELECT COUNT(*) FROM example_item WHERE grp = '" + grp + "'", DatabaseSql.getSql("countItems", params));
	}

	@Test
	public void missingSqlIdAnswersNoRows() throws Exception {
		WebAppServer.start();
		// An unknown SQL id gives null from dbSelect and 0 from dbUpdate, not an exception.
		assertNull(Responsor.getInstance().dbSelect("main", "example.missing", new MapValue()));
		assertEquals(0, Responsor.getInstance().dbUpdate("main", "example.missing", new MapValue()));
	}
}
