/*
 * Resolves which implementation class serves the current client and version, creates it
 * reflectively with this request and response, and renders page templates. Class lookup uses the
 * package naming rule held in two static fields, which forClass reads on every call, so both must
 * be set before any lookup. Rendering runs renderUriTemplate → replaceInclude (page text with
 * @include directives expanded, paths resolved by contactFilePath) → renderTemplate (Velocity
 * evaluation with request, site and user values, then an optional @redirect). addTokenParam
 * separately rewrites src, href and action URLs to carry a token parameter.
 */
package com.yy.web;

import com.yy.log.Logger;
import com.yy.util.MapValue;
import com.yy.util.StringUtil;
import com.yy.util.UrlUtil;
import com.yy.web.config.SystemConfig;
import com.yy.web.config.WebHosts;
import com.yy.web.filereader.PageFileReader;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;

public class RequestRouter extends WebSite {

	/**
	 * Package segment of the shared fallback classes: it replaces a foreign factory package and is
	 * the last place forClass looks.
	 */
	public static final String COMMON_VERSION_PACKNAME = "common";

	/**
	 * Base package with one sub-package per factory key. It is static, so every router in the JVM
	 * shares the value.
	 */
	public static String factoriesPackage = "";// 不同工厂负责不同客户端

	/**
	 * Base package whose sub-packages are "common" or version packages named like "v1_2".
	 */
	public static String versionsPackage = "";// 不同版本的处理

	public RequestRouter(HttpServletRequest request, HttpServletResponse response) {
		super(request, response);
	}

	public static void setFactoriesPackage(String pack) {
		factoriesPackage = pack;
	}

	public static void setFactoriesPackage(Class<?> cls) {
		// Package.toString() starts with "package ", so removing that prefix leaves the dotted
		// package name.
		setFactoriesPackage(cls.getPackage().toString().replace("package ", ""));
	}

	public static void setVersionsPackage(String pack) {
		versionsPackage = pack;
	}

	public static void setVersionsPackage(Class<?> cls) {
		setVersionsPackage(cls.getPackage().toString().replace("package ", ""));
	}

	/**
	 * Lookup order is: this client's factory package, then each version package from the end of
	 * the chain back, then the common package; the first class that loads wins.
	 */
	public Class<?> forClass(Class<?> theClass) {
		if (theClass == null) {
			return null;
		}

		String className = theClass.getName();

		// Hyphens become underscores because they are not allowed in package names, e.g. "Web-App"
		// gives "web_app".
		String factoryKey = getFactoryKey().toLowerCase().replace("-", "_");

		String factoryPackage = factoriesPackage + "." + factoryKey;

		// With factoriesPackage "a.f", versionsPackage "a.v" and key "web_app", class
		// "a.f.ios.Foo" is not this client's, so "a.f.ios" is swapped for "a.v.common", giving
		// "a.v.common.Foo" for the searches below.
		if (className.indexOf(factoriesPackage) == 0) {
			if (className.indexOf(factoryPackage) == 0) {
				return theClass;
			}

			// 去除工厂包
			int pointIndex = className.indexOf(".", factoriesPackage.length() + 1);
			String commonPackage = versionsPackage + "." + COMMON_VERSION_PACKNAME;
			className = className.replace(className.substring(0, pointIndex), commonPackage);
			theClass = null;
		}

		// 尝试工厂类
		String versionPackageReg = versionsPackage.replace(".", "\\.");
		// Matches the versions package followed by "common" or a version segment such as "v2_10",
		// anchored at the start of the name.
		String versionsPackageReg = "^" + versionPackageReg + "\\." + "(" + COMMON_VERSION_PACKNAME + "|v\\d+?_\\d+?)";

		// A name outside versionsPackage is left unchanged by replaceAll, so the lookup then
		// retries the input class itself.
		String factoryClassName = className.replaceAll(versionsPackageReg, factoriesPackage + "." + factoryKey);

		try {
			return Class.forName(factoryClassName);
		} catch (ClassNotFoundException e) {
		}

		// 尝试版本链直到匹配类为止
		String[] versionsChain = SystemConfig.getVersionsChain(factoryKey);
		for (int i = versionsChain.length - 1; i >= 0; i--) {
			// Chain entry "1.2" becomes segment "v1_2".
			String version = "v" + versionsChain[i].replace(".", "_");

			String versionClassName = className.replaceAll(versionsPackageReg, versionsPackage + "." + version);

			try {
				return Class.forName(versionClassName);
			} catch (ClassNotFoundException e) {
			}
		}

		// 调用共用类
		try {
			String versionClassName = className.replaceAll(versionsPackageReg, versionsPackage + "." + COMMON_VERSION_PACKNAME);
			return Class.forName(versionClassName);
		} catch (ClassNotFoundException e) {
		}

		// Reached only when nothing loaded: the input class, or null if it belonged to another
		// client's factory package.
		return theClass;
	}

	public String getContentType() {
		String requestExt = getRequestExt();
		return ResponseFormater.getContentType(requestExt);
	}

	public String replaceHold(String html) {
		return renderUriTemplate(html, null);
	}

	public String renderUriTemplate(String uri, MapValue velocityData) {
		String html = replaceInclude(uri);
		return renderTemplate(html, velocityData);
	}

	public String renderTemplate(String html, MapValue velocityData) {
		MapValue data;
		// A caller's map is filled in place, so the caller sees every value added below.
		if (velocityData != null) {
			data = velocityData;
		} else {
			data = new MapValue();
		}

		final String html_t = html;
		MapValue velocityData_t = data;

		HttpServletRequest request = this.getRequest();

		WebHosts webHosts = new WebHosts(request);
		String domain = webHosts.getRequestDomain();
		// Each host value is the request domain with a fixed segment and "/" appended.
		velocityData_t.put("domain", domain);
		velocityData_t.put("apiHost", domain + "api" + "/");
		velocityData_t.put("assetsHost", domain + "assets" + "/");
		velocityData_t.put("comboHost", domain + "combo" + "/");
		velocityData_t.put("pageHost", domain + "page" + "/");
		velocityData_t.put("uploadHost", domain + "upload" + "/");
		velocityData_t.put("expandHost", domain + "expand" + "/");

		velocityData_t.put("siteId", SystemConfig.getId());
		velocityData_t.put("siteName", SystemConfig.getName());
		velocityData_t.put("appId", this.getAppId());
		velocityData_t.put("factoryKey", getFactoryKey());
		velocityData_t.put("factoryVersion", this.getFactoryVersion());
		velocityData_t.put("sysConfigs", SystemConfig.getConfigMap());
		velocityData_t.put("language", this.getLanguage());
		velocityData_t.put("isLogin", isLogin());
		velocityData_t.put("isAdmin", isAdmin());
		velocityData_t.put("isSysadmin", isSysadmin());
		velocityData_t.put("userId", getUserId());
		velocityData_t.put("username", this.getUsername());
		velocityData_t.put("nickname", this.getNickname());
		velocityData_t.put("token", this.getAndUpdateToken());

		String url = request.getRequestURL().toString();
		String queryString = request.getQueryString();
		String fullUrl = url + (StringUtil.isEmpty(queryString) ? "" : "?" + queryString);
		velocityData_t.put("url", url);
		velocityData_t.put("fullUrl", fullUrl);

		try {
			// UTF-8 is a charset every JVM supports, so the catch below only logs.
			velocityData_t.put("encodedUrl", URLEncoder.encode(url, "UTF-8"));
			velocityData_t.put("encodedFullUrl", URLEncoder.encode(fullUrl, "UTF-8"));
		} catch (UnsupportedEncodingException e1) {
			Logger.printStackTrace(e1);
		}

		MapValue params = new MapValue();
		Enumeration<String> names = request.getParameterNames();
		while (names.hasMoreElements()) {
			String name = names.nextElement();
			// Values go through getStringParam, so templates see the same string form the rest of
			// the handler reads.
			params.put(name, this.getStringParam(name));
		}
		velocityData_t.put("params", params);

		StringWriter out = new StringWriter();
		Velocity.evaluate(new VelocityContext(velocityData_t), out, "html", html_t);
		String content = out.toString();

		// Only the first @redirect("...") in the output is acted on, and the content is still
		// returned with the directive text left in place.
		Pattern pattern = Pattern.compile("@redirect\\(\"(.*?)\"\\)");
		Matcher matcher = pattern.matcher(content);
		if (matcher.find()) {
			String redirectUrl = matcher.group(1);
			try {
				getResponse().sendRedirect(redirectUrl);
			} catch (IOException e) {
				Logger.printStackTrace(e);
			}
		}

		return content;
	}

	public String addTokenParam(String content, String token) {
		// Capture group 1 is the URL in a src, href or action attribute, matched lazily up to the
		// next quote.
		String[] regExps = { "<(?:img|script|iframe|video|audio|object)[^>]*?src=['\"]?(.*?)['\"]", "<(?:a|link)[^>]*?href=['\"]?(.*?)['\"]", "<(?:form)[^>]*?action=['\"]?(.*?)['\"]" };
		for (String reg : regExps) {
			Pattern ptn = Pattern.compile(reg, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
			Matcher mth = ptn.matcher(content);
			while (mth.find()) {
				String groupContent = mth.group();
				String groupOneContent = mth.group(1);

				// Empty and javascript: URLs are left as they are.
				if (groupOneContent == null || groupOneContent.isEmpty() || groupOneContent.toLowerCase().indexOf("javascript:") != -1) {
					continue;
				}

				String replacedGroupContent = groupContent.replace(groupOneContent, UrlUtil.setParameter(groupOneContent, "token", token));
				// String.replace changes every occurrence, so identical tags elsewhere are
				// rewritten at once. The matcher keeps scanning the text it was created on.
				content = content.replace(groupContent, replacedGroupContent);
			}
		}

		return content;
	}

	/**
	 * 读取页面文件并替换其中的@include引用
	 * 
	 * @param uri 页面文件路径
	 * @return 替换后的页面内容
	 */
	public String replaceInclude(String uri) {
		// Pages are read through a reader keyed by the client's factory key.
		PageFileReader fileReader = new PageFileReader(getFactoryKey());

		String html = fileReader.readAsString(uri);
		if (html == null) {
			return "";
		}

		String includeReg = "@include\\(\"(.*?)\"\\)";
		Pattern repl = Pattern.compile(includeReg);
		Matcher match = repl.matcher(html);
		// The outer find only tests whether any directive remains. Reset then lets the inner loop
		// replace each directive in this pass.
		while (match.find()) {
			match.reset();

			while (match.find()) {
				String group = match.group();

				String includeUri = match.group(1);

				// Include paths resolve against the top-level page uri, not against the file that
				// held the directive.
				String newIncludeUri = contactFilePath(uri, includeUri);// 按照文件路径处理
				String newIncludeContent = fileReader.readAsString(newIncludeUri);
				if (newIncludeContent != null) {
					html = html.replace(group, newIncludeContent);
				} else {
					// A missing file leaves a visible marker in the page instead of failing.
					html = html.replace(group, "No file: " + includeUri);
				}
			}

			// Rescanning the new text lets directives brought in by included files expand on the
			// next pass; the loop ends when none remain.
			repl = Pattern.compile(includeReg);
			match = repl.matcher(html);
		}

		return html;
	}

	/**
	 *  源文件与路径合并
	 * 
	 * @param baseFile 源文件
	 * @param contactFile 要接合的文件
	 * @return 新的路径
	 */
	public String contactFilePath(String baseFile, String contactFile) {
		// Null arguments are treated as empty strings.
		baseFile = StringUtil.unNull(baseFile).trim();
		contactFile = StringUtil.unNull(contactFile).trim();

		if (baseFile.isEmpty()) {
			return contactFile;
		}

		if (contactFile.isEmpty()) {
			return "";
		}

		String contactUrlFirstChar = contactFile.substring(0, 1);
		// A leading "/" marks an absolute path, which is returned unchanged.
		if (contactUrlFirstChar.equals("/")) {
			return contactFile;
		}

		// For "page/user/list.html" and "../common/head.html": two directory parts, one "../" step
		// up, so one part "page/" is kept and the result is "page/common/head.html".
		String[] baseFilePaths = baseFile.split("/");
		int baseFilePathSize = baseFilePaths.length - 1;
		int contactFileparentPathSize = contactFile.split("\\.\\./").length - 1;
		int basePathSize = baseFilePathSize - contactFileparentPathSize;

		String path = "";
		for (int i = 0; i < baseFilePathSize; i++) {
			if (i < basePathSize) {
				path += baseFilePaths[i] + "/";
			} else {
				break;
			}
		}

		// Every "../" and "./" is removed, because climbing up was already handled by trimming the
		// base path.
		contactFile = contactFile.replace("../", "").replace("./", "");
		path += contactFile;

		return path;
	}

	public WebSite newClass(Class<?> theClass) {
		if (theClass != null) {
			try {
				@SuppressWarnings("unchecked")
				Constructor<Responsor> constructor = (Constructor<Responsor>) theClass.getConstructor(HttpServletRequest.class, HttpServletResponse.class);
				// The class needs a public (HttpServletRequest, HttpServletResponse) constructor.
				// Any reflection failure is logged and null is returned.
				return constructor.newInstance(this.getRequest(), this.getResponse());
			} catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException e) {
				Logger.printStackTrace(e);
			}
		}

		return null;
	}

}
