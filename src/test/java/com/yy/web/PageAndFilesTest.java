/*
 * Drives page, asset, combo, upload and expand requests through WebAppServer and checks bodies,
 * status codes and headers. It also covers the WEB-INF refusal and the error page shown for empty
 * output. get sends one extra header. upload builds a single-part multipart/form-data body by
 * hand, posts it to /upload and returns the parsed JSON.
 */
package com.yy.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.yy.util.PropertyUtil;
import com.yy.web.config.SystemConfig;

/**
 * 页面、静态资源、合并、上传、扩展文件，以及安全与输出过滤
 */
public class PageAndFilesTest {

	private static WebAppServer.Response get(String path, String header, String value) throws Exception {
		return WebAppServer.request("GET", path, Collections.singletonMap(header, value), null);
	}

	private static JSONObject upload(String filename, String content) throws Exception {
		String boundary = "----yyboundary";
		// Each part header ends in CRLF and a blank line separates the headers from the content.
		// The closing boundary carries a trailing --.
		String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + filename + "\"\r\n"
				+ "Content-Type: application/octet-stream\r\n\r\n" + content + "\r\n--" + boundary + "--\r\n";
		return JSON.parseObject(WebAppServer.request("POST", "/upload", Collections.singletonMap("Content-Type", "multipart/form-data; boundary=" + boundary),
				body.getBytes(StandardCharsets.UTF_8)).body());
	}

	@Test
	public void pageRendersIncludesPageDataAndTokenLinks() throws Exception {
		// The token must be carried into the rendered links to pages and assets.
		String html = WebAppServer.get("/page/index.html?token=admin-token").body();
		assertTrue(html, html.contains("<h1>YY Web Example</h1>"));
		assertTrue(html, html.contains("<p>欢迎，管理员</p>"));
		assertTrue(html, html.contains("/page/index.html?token=admin-token\""));
		assertTrue(html, html.contains("/assets/js/app.js?token=admin-token\""));
	}

	@Test
	public void pagePathWithoutExtensionAndRedirectMarkRedirect() throws Exception {
		// A page path with no extension redirects to its index.html. old.html and /logs redirect
		// to the index page.
		WebAppServer.Response dir = WebAppServer.get("/page/part");
		assertEquals(302, dir.status);
		assertTrue(dir.header("Location").endsWith("/page/part/index.html"));
		WebAppServer.Response old = WebAppServer.get("/page/old.html");
		assertEquals(302, old.status);
		assertTrue(old.header("Location").endsWith("/page/index.html"));
		WebAppServer.Response logs = WebAppServer.get("/logs");
		assertEquals(302, logs.status);
		assertTrue(logs.header("Location").endsWith("/page/index.html"));
		// specialPaths is a shared static list, swapped for this test and restored in finally.
		// Listing more makes /more redirect like /logs.
		List<String> specials = WebSite.specialPaths;
		WebSite.specialPaths = Arrays.asList("logs", "more");
		try {
			assertEquals(302, WebAppServer.get("/more").status);
		} finally {
			WebSite.specialPaths = specials;
		}
	}

	@Test
	public void assetsFollowTheVersionChainWithTypeAndExpires() throws Exception {
		// js files are served as application/x-javascript with an Expires header.
		WebAppServer.Response js = WebAppServer.get("/assets/js/app.js");
		assertEquals(200, js.status);
		assertEquals("document.title += \" (js)\";\n", js.body());
		assertTrue(js.header("Content-Type").startsWith("application/x-javascript"));
		assertTrue(js.header("Expires") != null);
		assertEquals("body { color: #333; }\n", WebAppServer.get("/assets/css/app.css?token=assets").body());
		// Switching the assets token to the beta factory changes which app.css is served.
		ApiRequestTest.api("/api/example/switchFactory?token=assets&factoryKey=beta");
		assertEquals("body { color: #036; }\n", WebAppServer.get("/assets/css/app.css?token=assets").body());
	}

	@Test
	public void assetsAndComboAreMinifiedWhenCompressIsOn() throws Exception {
		String configs = WebAppServer.start().resolve("WEB-INF/configs.properties").toString();
		// assetsCompress is written to configs.properties and the configuration reloaded. finally
		// sets it back to 0 and reloads, so other tests see unminified files.
		PropertyUtil.write(configs, "assetsCompress", "1");
		new SystemConfig(null).initSystemConfig();
		try {
			assertEquals("body{color:#333}", WebAppServer.get("/assets/css/app.css").body());
			assertEquals("document.title+=\" (js)\";", WebAppServer.get("/assets/js/app.js").body());
			assertEquals("body{color:#333}\ndocument.title+=\" (js)\";\n", WebAppServer.get("/combo?src=css/app.css,js/app.js").body());
			// A script that cannot be minified is served as written.
			Files.write(WebAppServer.start().resolve("assets/js/broken.js"), "var = ;".getBytes(StandardCharsets.UTF_8));
			assertEquals("var = ;", WebAppServer.get("/assets/js/broken.js").body());
		} finally {
			PropertyUtil.write(configs, "assetsCompress", "0");
			new SystemConfig(null).initSystemConfig();
		}
	}

	@Test
	public void rangeRequestAnswersTheTail() throws Exception {
		// bytes=7- asks for byte 7 to the end. Of the 22 bytes that is 7 through 21, 15 bytes in
		// all, answered with 206 and Content-Range bytes 7-21/22.
		WebAppServer.Response tail = get("/assets/css/app.css", "Range", "bytes=7-");
		assertEquals(206, tail.status);
		assertEquals("color: #333; }\n", tail.body());
		assertEquals("bytes 7-21/22", tail.header("Content-Range"));
		assertEquals("15", tail.header("Content-Length"));
	}

	@Test
	public void missingAssetShowsTheErrorPage() throws Exception {
		// A missing asset gives 404 and the error page with code 1005001.
		WebAppServer.Response missing = WebAppServer.get("/assets/js/missing.js");
		assertEquals(404, missing.status);
		assertTrue(missing.body(), missing.body().contains("访问出错，1005001"));
	}

	@Test
	public void comboJoinsFilesTypedByTheFirst() throws Exception {
		// Each file's content is followed by one extra newline, and the Content-Type comes from
		// the first file, here text/css.
		WebAppServer.Response combo = WebAppServer.get("/combo?src=css/app.css,js/app.js");
		assertEquals("body { color: #333; }\n\ndocument.title += \" (js)\";\n\n", combo.body());
		assertTrue(combo.header("Content-Type").startsWith("text/css"));
	}

	@Test
	public void uploadSavesAFileThatCanBeReadBack() throws Exception {
		JSONObject json = upload("note.txt", "uploaded text");
		assertEquals(1, json.getIntValue("c"));
		JSONObject result = json.getJSONObject("r");
		assertEquals("txt", result.getString("ext"));
		assertEquals("note.txt", result.getString("originalFilename"));
		// 13 is the byte length of the uploaded text.
		assertEquals(13, result.getIntValue("size"));
		String src = result.getString("src");
		// The saved file is reachable at /upload/alpha/ followed by four digits, a folder, and a
		// 16-character name with the original extension.
		assertTrue(src, src.matches("http://127\\.0\\.0\\.1:\\d+/upload/alpha/\\d{4}/\\w{16}\\.txt"));
		// Stripping scheme and host lets src be fetched back through the test server.
		assertEquals("uploaded text", WebAppServer.get(src.replaceFirst("http://[^/]+", "")).body());
	}

	@Test
	public void uploadRefusesATypeNotAllowedAndMissingFileIs404() throws Exception {
		// An exe upload is refused with code 0 and the reason in d.
		JSONObject json = upload("run.exe", "x");
		assertEquals(0, json.getIntValue("c"));
		assertEquals("该类型文件不允许上传", json.getString("d"));
		WebAppServer.Response missing = WebAppServer.get("/upload/alpha/0000/none.txt");
		assertEquals(404, missing.status);
		assertTrue(missing.body().contains("访问出错"));
	}

	@Test
	public void expandServesWebInfExpandFiles() throws Exception {
		WebAppServer.Response expand = WebAppServer.get("/expand/readme.txt");
		assertEquals("expand file of the default version\n", expand.body());
		// The txt extension is served as text/plain.
		assertTrue(expand.header("Content-Type").startsWith("text/plain"));
	}

	@Test
	public void webInfSegmentIsRefused() throws Exception {
		// WEB-INF and META-INF segments give 403 under any prefix.
		assertEquals(403, WebAppServer.get("/page/WEB-INF/web.xml").status);
		assertEquals(403, WebAppServer.get("/assets/META-INF/x").status);
	}
}
