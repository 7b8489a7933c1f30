/*
 * Exercises library calls an application uses: Redis access, login codes and BASE64Q, websocket
 * stream data, template replacement and host lookup, parameter readers, token lookup order,
 * HttpUtil and the Logger. Most tests start WebAppServer first for its configuration. Fake servlet
 * requests and responses are java.lang.reflect.Proxy instances that answer only the named methods
 * and return null for every other call.
 */
package com.yy.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.yy.encrypt.BASE64Q;
import com.yy.log.Logger;
import com.yy.redis.RedisUtil;
import com.yy.util.HttpUtil;
import com.yy.util.MapValue;
import com.yy.util.TemplateUtil;
import com.yy.web.config.SystemConfig;
import com.yy.web.config.WebHosts;
import com.yy.web.login.LoginOauth;
import com.yy.web.request.handler.Template;
import com.yy.websocket.streamdata.StreamData;
import com.yy.websocket.streamdata.StreamDataStruct;

import redis.clients.jedis.Jedis;

/**
 * 应用可调用的库：Redis、登录码、流数据、模板、主机、参数读取、HTTP 与日志
 */
public class LibraryTest {

	@Test
	public void redisResourceSetsAndGets() throws Exception {
		WebAppServer.start();
		// The Redis resource is handed back in finally, even when an assertion fails.
		Jedis jedis = RedisUtil.getResource();
		try {
			jedis.set("yy-web-test", "值");
			assertEquals("值", jedis.get("yy-web-test"));
		} finally {
			RedisUtil.returnResource(jedis);
		}
	}

	@Test
	public void loginCodeDecodesForThisAppOnly() throws Exception {
		WebAppServer.start();
		// The session proxy answers null to every call, and the request proxy returns that session
		// from getSession and null otherwise.
		final Object session = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { HttpSession.class }, (proxy, method, args) -> null);
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { HttpServletRequest.class },
				(proxy, method, args) -> method.getName().equals("getSession") ? session : null);
		LoginOauth oauth = new LoginOauth(request, null);
		// A code generated and decoded by the same app yields an eight-character alphanumeric id.
		String code = oauth.decodeLoginCode(oauth.generateLoginCode());
		assertTrue(code, code.matches("[a-zA-Z0-9]{8}"));
		// A code encoded with the same secret but naming otherApp decodes to an empty string.
		String other = new BASE64Q(SystemConfig.getSecret(), true).encode("otherApp,abcdefgh,1");
		assertEquals("", oauth.decodeLoginCode(other));
		assertEquals("密码 pw", new BASE64Q("", true).decode(new BASE64Q("", true).encode("密码 pw")));
		// dePassword treats a leading @ as marking a BASE64 value and decodes the rest.
		assertEquals("pw", SystemConfig.dePassword("@" + SystemConfig.BASE64Encode("pw")));
	}

	@Test
	public void websocketStreamDataParseAndBuild() {
		StreamDataStruct parsed = StreamData.parse("{\"action\":\"push\",\"data\":{\"k\":1}}");
		assertEquals("push", parsed.getAction());
		assertEquals(1, ((JSONObject) parsed.getData()).getIntValue("k"));
		// Empty input parses to null. build keeps data as given, so 5 stays an Integer.
		assertNull(StreamData.parse(""));
		StreamDataStruct built = StreamData.build("pull", 5);
		assertEquals("pull", built.getAction());
		assertEquals(5, built.getData());
	}

	@Test
	public void templatesReplaceSystemHostsAndHelpers() throws Exception {
		WebAppServer.start();
		// The system variables name, siteDomain and siteWanDomain and the $util helpers are filled
		// in from the example app's configuration.
		assertEquals("YY Web Example|http://127.0.0.1:8080/|http://localhost:8080/|7",
				Template.replaceAll("${name}|${siteDomain}|${siteWanDomain}|$util.parseInt('7')"));
		MapValue data = new MapValue();
		data.put("when", "2024-02-03 04:05:06");
		assertEquals("2024-02-03", TemplateUtil.velocity("$util.parseDate($when)", data));
		WebHosts hosts = new WebHosts(null);
		// getDomain picks the siteDomain host for the private 192.168 address and the
		// siteWanDomain host for a public name.
		assertEquals("http://127.0.0.1:8080/", hosts.getDomain("site", "192.168.1.20"));
		assertEquals("http://localhost:8080/", hosts.getDomain("site", "example.com"));
		assertTrue(hosts.getEnabled("site"));
		// The parameter q holds Velocity directives. replaceAll must print it literally, so
		// request input is not run as template code.
		final Map<String, String> params = Collections.singletonMap("q", "#set($n = 7)$n");
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { HttpServletRequest.class },
				(proxy, method, args) -> method.getName().equals("getParameterNames") ? Collections.enumeration(params.keySet())
						: method.getName().equals("getParameter") ? params.get(args[0])
						: method.getName().equals("getRequestURL") ? new StringBuffer("http://127.0.0.1/") : null);
		// Only isCommitted is answered, and it returns true.
		HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { HttpServletResponse.class },
				(proxy, method, args) -> method.getName().equals("isCommitted") ? Boolean.TRUE : null);
		assertEquals("#set($n = 7)$n", Template.replaceAll("$params.q", new Responsor(request, response)));
	}

	@Test
	public void parameterReadersThroughARequest() throws Exception {
		// readers parses ids as integers, with 0 for x, and reads day and at as dates. An at value
		// with no time becomes midnight.
		JSONObject r = ApiRequestTest.api("/api/example/readers?ids=1,x,3&day=2024-02-03&at=2024-02-03%2004:05:06").getJSONObject("r");
		assertEquals("[1,0,3]", r.getJSONArray("ids").toJSONString());
		assertEquals("2024-02-03", r.getString("day"));
		assertEquals("2024-02-03 04:05:06", r.getString("at"));
		assertEquals("2024-02-03 00:00:00", ApiRequestTest.api("/api/example/readers?at=2024-02-03").getJSONObject("r").getString("at"));
		// cleanXSS escapes the angle brackets and removes the spaces.
		assertEquals("&lt;imgsrc=xonerror=alert(1)&gt;", new Responsor(null, null).cleanXSS("<img src=x onerror=alert(1)>"));
		// The result of the first call, for a.test, is ignored. The second call, for b.test, must
		// give b.test's own base path, so the first request does not fix the value.
		ServletHttp.getBasePath(hostRequest("a.test"));
		assertEquals("http://b.test:8080/", ServletHttp.getBasePath(hostRequest("b.test")));
	}

	@Test
	public void tokenOrderIsParamThenSessionThenCookie() throws Exception {
		// The parameter wins over the cookie, and with no parameter the cookie is used. A token
		// kept in the session by an earlier request wins over the cookie.
		assertEquals("p", token("/api/example/readers?token=p", "token=c"));
		assertEquals("c", token("/api/example/readers", "token=c"));
		WebAppServer.Response first = WebAppServer.get("/api/example/readers?token=s");
		// Only the name=value part of Set-Cookie is sent back, which is enough to reuse that
		// session.
		String sessionCookie = first.header("Set-Cookie").split(";")[0];
		assertEquals("s", token("/api/example/readers", sessionCookie + "; token=c"));
	}

	private static HttpServletRequest hostRequest(String host) {
		return (HttpServletRequest) Proxy.newProxyInstance(LibraryTest.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
				(proxy, method, args) -> method.getName().equals("getScheme") ? "http" : method.getName().equals("getServerName") ? host
						: method.getName().equals("getServerPort") ? 8080 : method.getName().equals("getContextPath") ? "" : null);
	}

	private static String token(String path, String cookie) throws Exception {
		// Sends the path with the given Cookie header and returns the token field of r.
		return JSON.parseObject(WebAppServer.request("GET", path, Collections.singletonMap("Cookie", cookie), null).body()).getJSONObject("r").getString("token");
	}

	@Test
	public void httpUtilGetsAndPostsToTheApplication() throws Exception {
		assertEquals("你好，get", JSON.parseObject(HttpUtil.get(WebAppServer.url("/api/example/hello?name=get"))).getString("r"));
		NameValuePair value = new BasicNameValuePair("value", "posted");
		// HttpUtil.post sends form pairs, and the Chinese value must arrive unchanged.
		assertEquals("posted", JSON.parseObject(HttpUtil.post(WebAppServer.url("/api/example/save"), Collections.singletonList(value))).getString("r"));
		NameValuePair chinese = new BasicNameValuePair("value", "中文");
		assertEquals("中文", JSON.parseObject(HttpUtil.post(WebAppServer.url("/api/example/save"), Collections.singletonList(chinese))).getString("r"));
	}

	@Test
	public void loggerWritesTheDaysFileUnderLogs() throws Exception {
		Path root = WebAppServer.start();
		String marker = "log-marker-" + System.nanoTime();
		Logger.log(marker);
		// Log files are named by today's date as yyyyMMdd.log under logs in the app root.
		Path file = root.resolve("logs").resolve(new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".log");
		assertTrue(new String(Files.readAllBytes(file), StandardCharsets.UTF_8).contains(marker));
		// With isDebug off the message must still reach the file. isDebug is static and shared, so
		// it is restored in finally.
		Logger.isDebug = false;
		try {
			Logger.log(marker + "-kept-open");
			assertTrue(new String(Files.readAllBytes(file), StandardCharsets.UTF_8).contains(marker + "-kept-open"));
		} finally {
			Logger.isDebug = true;
		}
	}
}
