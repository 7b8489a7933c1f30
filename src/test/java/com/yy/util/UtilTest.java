/*
 * Exercises the static helpers in com.yy.util and BufferedInReader by comparing fixed inputs with
 * expected outputs. It covers ids and templating, number and date formatting, UBB and HTML
 * conversion, URL building, zipping, port probing, property files and line reading. Tests whose
 * helpers may write a log on error start WebAppServer first so a system path exists.
 */
package com.yy.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.yy.read.BufferedInReader;
import com.yy.read.ReadCallback;
import com.yy.web.WebAppServer;

/**
 * 工具类
 */
public class UtilTest {

	@Test
	public void stringIdsSubstituteBase64AndSubstring() {
		assertTrue(StringUtil.gid().matches("[0-9a-f]{32}"));
		assertEquals(16, StringUtil.gid16().length());
		assertTrue(StringUtil.gsid(8).matches("[a-zA-Z0-9]{8}"));

		MapValue data = new MapValue();
		data.put("a", 1);
		// substitute fills {a} from the map. By default an unknown key such as {b} becomes empty,
		// while passing false leaves the placeholder as written.
		assertEquals("1-", StringUtil.substitute("{a}-{b}", data));
		assertEquals("1-{b}", StringUtil.substitute("{a}-{b}", data, false));

		// Thirty repeats of mixed Chinese and ASCII make the text long enough for encode to wrap
		// its output over several lines. decode must still return the exact text.
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 30; i++) {
			text.append("你好 yy ");
		}
		String encoded = StringUtil.encode(text.toString());
		assertTrue(encoded.contains("\n"));
		assertEquals(text.toString(), StringUtil.decode(encoded));

		// substring cuts to the length and appends three dots, and text no longer than the length
		// comes back as is. With the third argument true, even the five-character abcde comes back
		// whole at limit 3.
		assertEquals("abc...", StringUtil.substring("abcdef", 3));
		assertEquals("ab", StringUtil.substring("ab", 3));
		assertEquals("abcde", StringUtil.substring("abcde", 3, true));
	}

	@Test
	public void numberParsingAndFixing() {
		assertEquals(12, NumberUtil.parseInt("12"));
		// parseInt falls back to 0 for text that is not a number.
		assertEquals(0, NumberUtil.parseInt("x"));
		// The double nearest 1.005 lies just below it, so rounding the binary value would give
		// 1.00. decimalFixed must still give 1.01.
		assertEquals("1.01", NumberUtil.decimalFixed(1.005, 2));
		assertEquals("007", NumberUtil.intFixed(7, 3));
		// Values below 1000 must keep leading zeros for the result always to be four digits.
		assertTrue(NumberUtil.getRandom(0, 9999, true).matches("\\d{4}"));
		// numTransferred shortens with Chinese units: 123456789 becomes 1.23 亿 with two decimals,
		// and 20000 becomes 2 万 with no trailing zeros.
		assertEquals("1.23亿", NumberUtil.numTransferred(123456789));
		assertEquals("2万", NumberUtil.numTransferred(20000));
		// byteTransferred divides by 1024 twice: 5000000 / 1048576 ≈ 4.768, shown as 4.77MB.
		assertEquals("4.77MB", NumberUtil.byteTransferred(5000000));
	}

	@Test
	public void dateFormatsAndParsing() {
		// Format code 0 adds milliseconds, 1 gives date and time, 2 date only and 4 time only. A
		// date-only string parses to midnight.
		Date date = DateUtil.parseDatetime("2024-02-03 04:05:06");
		assertEquals("2024-02-03 04:05:06", DateUtil.format(date, 1));
		assertEquals("2024-02-03 04:05:06.000", DateUtil.format(date, 0));
		assertEquals("2024-02-03", DateUtil.format(date, 2));
		assertEquals("04:05:06", DateUtil.format(DateUtil.parseTime("04:05:06"), 4));
		assertEquals("2024-02-03 00:00:00", DateUtil.format(DateUtil.parseDatetime("2024-02-03"), 1));
		assertEquals(date, DateUtil.parseDatetime(date));
		// Unparseable text and an out-of-range date such as month 13 both give null, so parsing is
		// not lenient.
		assertNull(DateUtil.parseDatetime("bad"));
		assertNull(DateUtil.parseDate("2024-13-45"));
	}

	@Test
	public void ubbToHtmlAndBackAndHtmlFilters() {
		// The UBB [IMG] tag becomes an img tag, CRLF becomes <br /> and < is escaped. HTMLToUBB
		// must turn the result back into the same UBB text.
		String ubb = "[IMG]a.png[/IMG]\r\n1<2";
		String html = HtmlUtil.UBBToHTML(ubb);
		assertEquals("<img src=\"a.png\" /><br />1&lt;2", html);
		assertEquals(ubb, HtmlUtil.HTMLToUBB(html));

		// noHTML strips every tag and comment but keeps the text inside them, including the script
		// body. filterHTMLTag removes only the named tag's markup, or every tag when given *.
		String h = "<p>Hi <b>there</b><!-- c --><img src=\"x.png\" /><script>alert(1)</script> 'q'</p>";
		assertEquals("Hi therealert(1) 'q'", HtmlUtil.noHTML(h));
		assertEquals(h.replace("<!-- c -->", ""), HtmlUtil.filterComment(h));
		assertEquals(h.replace("<b>there</b>", "there"), HtmlUtil.filterHTMLTag(h, "b"));
		assertEquals("<br />x", HtmlUtil.filterHTMLTag("<br /><b>x</b>", "b"));
		assertEquals("Hix", HtmlUtil.filterHTMLTag("<p>Hi</p><i>x</i>", "*"));
		// formatToTextarea escapes angle brackets and double quotes as entities and turns a single
		// quote into &acute;.
		assertEquals("&lt;p&gt;Hi &lt;b&gt;there&lt;/b&gt;&lt;!-- c --&gt;&lt;img src=&quot;x.png&quot; /&gt;"
				+ "&lt;script&gt;alert(1)&lt;/script&gt; &acute;q&acute;&lt;/p&gt;", HtmlUtil.formatToTextarea(h));
		assertEquals("plain text", HtmlUtil.formatFromEditor("plain text"));
		// formatFromEditor drops comments, script blocks, the wrapping div, newlines and the
		// onclick and onerror attributes. It also turns strong into a bold span and doubles the
		// single quote.
		assertEquals("<span style=\"font-weight:bold;\">B</span><a href=\"#\">it''s</a>", HtmlUtil.formatFromEditor(
				"<div class=\"a\"><!-- c --><strong>B</strong>\n<script>\nalert(1)\n</script><a href=\"#\" onclick=\"javascript:alert(1)\">it's</a></div>"));
		assertEquals("<img src=\"x.png\">", HtmlUtil.formatFromEditor("<img src=\"x.png\" onerror=\"alert(1)\">"));
	}

	@Test
	public void urlParametersAndContact() {
		// The token parameter must be added before the #top fragment, which stays last.
		String url = UrlUtil.setParameter("http://a.com/p?x=1#top", "token", "t");
		assertTrue(url, url.startsWith("http://a.com/p?") && url.endsWith("#top"));
		Map<String, String> expected = new HashMap<String, String>();
		expected.put("x", "1");
		expected.put("token", "t");
		assertEquals(expected, UrlUtil.unparam(url));
		assertEquals(expected, UrlUtil.unparam(UrlUtil.param(expected)));
		// contact resolves a link against the page URL. A ../ prefix climbs out of dir, a bare
		// name stays in dir, and a leading / goes to the host root keeping scheme and port. A full
		// URL replaces the base outright.
		assertEquals("http://a.com/b.html", UrlUtil.contact("http://a.com/dir/page.html", "../b.html"));
		assertEquals("http://a.com/dir/c.html", UrlUtil.contact("http://a.com/dir/page.html", "c.html"));
		assertEquals("http://a.com/d.html", UrlUtil.contact("http://a.com/dir/page.html", "/d.html"));
		assertEquals("https://localhost:8443/d.html", UrlUtil.contact("https://localhost:8443/v1.2/page.html", "/d.html"));
		assertEquals("https://b.com/x", UrlUtil.contact("http://a.com/p.html", "https://b.com/x"));
	}

	@Test
	public void zipCompressesAndUncompressesAFolder() throws Exception {
		WebAppServer.start(); // 出错时写日志，需要系统路径
		Path source = Files.createTempDirectory("zip-src");
		Files.createDirectories(source.resolve("sub"));
		Files.write(source.resolve("a.txt"), "A".getBytes(StandardCharsets.UTF_8));
		Files.write(source.resolve("sub/b.txt"), "B".getBytes(StandardCharsets.UTF_8));
		File zip = File.createTempFile("yyweb", ".zip");
		// compress keeps the sub folder, so b.txt comes back at sub/b.txt after uncompress.
		ZipUtil.compress(source.toFile(), zip);
		Path target = Files.createTempDirectory("zip-out");
		ZipUtil.uncompress(zip, target.toFile());
		assertEquals("A", new String(Files.readAllBytes(target.resolve("a.txt")), StandardCharsets.UTF_8));
		assertEquals("B", new String(Files.readAllBytes(target.resolve("sub/b.txt")), StandardCharsets.UTF_8));
		// A target path under an existing file and a missing source zip must each surface as
		// IOException.
		try {
			ZipUtil.compress(source.toFile(), new File(zip, "into-a-file.zip"));
			fail("compress into a path under a file");
		} catch (IOException expected) {
		}
		try {
			ZipUtil.uncompress(new File(zip.getPath() + ".missing"), target.toFile());
			fail("uncompress a missing zip");
		} catch (IOException expected) {
		}
	}

	@Test
	public void portIsAvailableOnlyWhileListening() throws Exception {
		// isAvailable is true only while the socket bound to the port is open, so it reports
		// whether something listens there.
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
			assertTrue(PortUtil.isAvailable("127.0.0.1", port));
		}
		assertFalse(PortUtil.isAvailable("127.0.0.1", port));
	}

	@Test
	public void propertyWriteThenRead() throws Exception {
		WebAppServer.start(); // 出错时写日志，需要系统路径
		File file = File.createTempFile("yyweb", ".properties");
		// write takes Chinese keys and values, and creates the .new file when it does not exist
		// yet.
		PropertyUtil.write(file.getPath(), "名称", "值");
		assertEquals("值", PropertyUtil.readValue(file.getPath(), "名称"));
		assertEquals("值", PropertyUtil.readAsMap(file).getString("名称"));
		File created = new File(file.getPath() + ".new");
		PropertyUtil.write(created.getPath(), "k", "v");
		assertEquals("v", PropertyUtil.readValue(created.getPath(), "k"));
		// checkKeyAvailability returns true for a file that does not exist.
		assertTrue(PropertyUtil.checkKeyAvailability(file.getPath() + ".missing", "k"));
	}

	@Test
	public void bufferedInReaderReadsLines() {
		// read joins lines with \n, so CRLF becomes \n and the trailing newline is dropped.
		assertEquals("a\nb", BufferedInReader.read(new ByteArrayInputStream("a\r\nb\n".getBytes(StandardCharsets.UTF_8))));
		final List<String> lines = new ArrayList<String>();
		final String[] all = new String[1];
		// The callback receives each line in turn, then complete receives the joined text.
		BufferedInReader.read(new ByteArrayInputStream("x\ny".getBytes(StandardCharsets.UTF_8)), new ReadCallback() {
			public void readLine(String line) {
				lines.add(line);
			}

			public void complete(String content) {
				all[0] = content;
			}
		});
		assertEquals(2, lines.size());
		assertEquals("x\ny", all[0]);
	}
}
