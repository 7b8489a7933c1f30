/*
 * Starts one embedded Jetty server per JVM on a loopback port and serves a temporary copy of
 * src/main/webapp, with stubs/override-web.xml laid over it. url and request both call start, so
 * whichever call comes first starts the server. server, webRoot and port are static state shared
 * by every test, and start is synchronized so concurrent callers cannot start it twice. request
 * sends a single call without following redirects and buffers the whole body into a Response.
 */
package com.yy.web;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.stream.Stream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * 测试用：每次测试运行只启动一次真实的 Web 应用(嵌入式 Jetty 9.4，src/main/webapp 的临时副本，带访客服务替身)
 */
public class WebAppServer {

	/**
	 * Null until the first start, and doubles as the started flag.
	 */
	private static Server server;
	private static Path webRoot;
	private static int port;

	/**
	 * 启动应用(已启动则直接返回)
	 * @return 应用根目录(临时副本)
	 */
	public static synchronized Path start() throws Exception {
		if (server == null) {
			webRoot = Files.createTempDirectory("yy-web");
			Path source = Paths.get("src/main/webapp");
			try (Stream<Path> files = Files.walk(source)) {
				// Files.walk yields each directory before its contents, so directories exist
				// before files are copied into them.
				for (Path file : (Iterable<Path>) files::iterator) {
					Path target = webRoot.resolve(source.relativize(file).toString());
					if (Files.isDirectory(file)) {
						Files.createDirectories(target);
					} else {
						Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
					}
				}
			}
			server = new Server();
			// No port is set, so Jetty binds a free one, which is read only after server.start.
			ServerConnector connector = new ServerConnector(server);
			connector.setHost("127.0.0.1");
			server.addConnector(connector);
			WebAppContext context = new WebAppContext(webRoot.toString(), "/");
			// Resolved against the working directory, like src/main/webapp above.
			context.setOverrideDescriptor(new File("stubs/override-web.xml").getAbsolutePath());
			// Classes come from the test classpath first, so the app and the tests share the same
			// loaded classes and their static state.
			context.setParentLoaderPriority(true);
			server.setHandler(context);
			server.start();
			port = connector.getLocalPort();
		}
		return webRoot;
	}

	/**
	 * 应用地址
	 * @param path 以 / 开头的路径
	 * @return 完整地址
	 */
	public static String url(String path) throws Exception {
		start();
		return "http://127.0.0.1:" + port + path;
	}

	/**
	 * 发送请求，不跟随重定向
	 * @param method 请求方法
	 * @param path 路径
	 * @param headers 请求头，可为 null
	 * @param body 请求体，可为 null
	 * @return 响应
	 */
	public static Response request(String method, String path, Map<String, String> headers, byte[] body) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url(path)).openConnection();
		// Redirects are not followed, so callers see the 302 status and its Location header.
		connection.setInstanceFollowRedirects(false);
		connection.setRequestMethod(method);
		if (headers != null) {
			for (Map.Entry<String, String> header : headers.entrySet()) {
				connection.setRequestProperty(header.getKey(), header.getValue());
			}
		}
		if (body != null) {
			// setDoOutput must come before getOutputStream, and the body is written before
			// getResponseCode sends the request.
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body);
			}
		}
		Response response = new Response();
		response.status = connection.getResponseCode();
		response.connection = connection;
		// For status 400 and above, getInputStream throws, so the error stream is read instead.
		// That stream can be null, which gives an empty body.
		InputStream in = response.status < 400 ? connection.getInputStream() : connection.getErrorStream();
		response.bytes = in == null ? new byte[0] : readAll(in);
		return response;
	}

	/**
	 * GET 请求
	 */
	public static Response get(String path) throws Exception {
		return request("GET", path, null, null);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
		in.close();
		return out.toByteArray();
	}

	/**
	 * 响应
	 */
	public static class Response {
		public int status;
		public byte[] bytes;
		/**
		 * Kept so headers can still be read after the body has been consumed.
		 */
		public HttpURLConnection connection;

		public String body() {
			// Always decodes as UTF-8, whatever charset the response declares.
			return new String(bytes, StandardCharsets.UTF_8);
		}

		public String header(String name) {
			return connection.getHeaderField(name);
		}
	}
}
