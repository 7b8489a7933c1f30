/*
 * Checks through the running app that the root path redirects with a 302 to /page/index.html, and
 * that this page renders the site name heading.
 */
package com.yy.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WebListenerTest {

	@Test
	public void rootRedirectsToIndexPageRenderedWithSiteName() throws Exception {
		WebAppServer.Response root = WebAppServer.get("/");
		assertEquals(302, root.status);
		assertTrue(root.header("Location").endsWith("/page/index.html"));

		WebAppServer.Response page = WebAppServer.get("/page/index.html");
		assertEquals(200, page.status);
		assertTrue(page.body(), page.body().contains("<h1>YY Web Example</h1>"));
	}
}
