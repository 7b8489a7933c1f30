/*
 * Turns a status-code result into an HTTP response body, content type and extra headers, all
 * chosen by the request's dataType parameter. getContent sends that parameter to a JSON, JSONP,
 * plain-text or Excel builder, or passes the result's raw bytes through. getContentType looks the
 * same lowercased parameter up in a static extension-to-MIME map, and getHeaders adds a download
 * header only for Excel. Excel output takes column order and titles from a JSON columns parameter,
 * writes a header row plus one row per result item, then styles the cells and sizes the columns in
 * a before-save hook. The MIME map and the two fallback types are static, so every instance shares
 * them, and the map must be filled before any fallback is resolved.
 */
package com.yy.web;

import com.alibaba.fastjson.JSON;
import com.yy.excel.ExcelBuilder;
import com.yy.excel.ExcelFormater;
import com.yy.excel.ExcelReader;
import com.yy.log.Logger;
import com.yy.statuscode.StatuscodeMap;
import com.yy.util.MapUtil;
import com.yy.util.MapValue;
import com.yy.util.NumberUtil;
import com.yy.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public class ResponseFormater extends WebSite {

	/**
	 * These values are compared with the lowercased dataType parameter and are also keys in the
	 * MIME map, so they must stay lowercase for both getContent and getContentType to recognise
	 * them.
	 */
	public static final String JSONP = "jsonp";
	public static final String EXCEL = "excel";
	public static final String JSON_TYPE = "json";
	public static final String JPG = "jpg";
	public static final String PNG = "png";
	public static final String TEXT = "text";
	public static final String BYTE = "byte";

	/**
	 * Maps an extension or dataType value to a MIME type; keys match case-sensitively, and a later
	 * put for the same key replaces the earlier one.
	 */
	private static Map<String, String> extContentTypes;
	/**
	 * Holds an already resolved MIME type, not an extension; it is returned when the lookup key is
	 * null or empty.
	 */
	private static String emptyContentType;
	/**
	 * Holds an already resolved MIME type; it is returned when the key has no entry in the map.
	 */
	private static String otherContentType;

	static {
		// Order matters: the two setters resolve their extension through the map, so the map must
		// be filled first. With the defaults, the empty fallback becomes application/json and the
		// other fallback becomes application/octet-stream.
		addDefaultExtContentTypes();
		setEmptyContentType(JSON_TYPE);
		setOtherContentType(BYTE);
	}

	/**
	 * The payload and its encoders; every body builder reads from this object.
	 */
	private StatuscodeMap result;

	public ResponseFormater(HttpServletRequest request,
			HttpServletResponse response, StatuscodeMap result) {
		super(request, response);
		this.result = result;
	}

	/**
	 * Lowercasing lets dataType=JSON and dataType=json choose the same branch. It also means map
	 * keys with capitals, such as IVF, are never matched through the instance lookup.
	 */
	private String getDataTypeParam() {
		return getStringParam("dataType").toLowerCase();
	}

	/**
	 * Starts from an empty map, so every type except excel gets no extra headers.
	 */
	public Map<String, String> getHeaders() {
		Map<String, String> headers = new HashMap<String, String>();
		String type = getDataTypeParam();
		if (type.equals(EXCEL)) {
			headers = MapUtil.merge(headers, getExcelHeaders());
		}
		return headers;
	}

	/**
	 * Example: filename=report gives attachment; filename="report.xlsx". A missing or empty
	 * filename gives excel.xlsx. The name is used exactly as received, apart from the added
	 * suffix.
	 */
	protected Map<String, String> getExcelHeaders() {
		Map<String, String> headers = new HashMap<String, String>();
		String filename = getStringParam("filename");
		if (filename.isEmpty()) {
			filename = "excel";
		}
		filename += ".xlsx";
		headers.put("Content-Disposition", "attachment; filename=\"" + filename
				+ "\"");
		return headers;
	}

	/**
	 * The three-way choice: an empty key gives emptyContentType, a mapped key gives its entry, and
	 * anything else gives otherContentType. Example with the defaults: pdf gives application/pdf,
	 * foo gives application/octet-stream, and an empty key gives application/json. The map must
	 * not be null, because get is called on it directly.
	 */
	public static String getContentType(String ext) {
		if (StringUtil.isEmpty(ext)) {
			return emptyContentType;
		}
		String contentType = extContentTypes.get(ext);
		if (!StringUtil.isEmpty(contentType)) {
			return contentType;
		} else {
			return otherContentType;
		}
	}

	/**
	 * Uses the same parameter as getContent, so the type and the body agree. For dataType=png the
	 * body is the raw result bytes and the type is image/png.
	 */
	public String getContentType() {
		return getContentType(getDataTypeParam());
	}

	/**
	 * Each type with no builder of its own, such as jpg, png, byte or an unknown value like pdf,
	 * returns the result's bytes unchanged. The content type for those values still comes from the
	 * map.
	 */
	public byte[] getContent() {
		byte[] content = null;
		String type = getDataTypeParam();
		if (type.isEmpty() || type.equals(JSON_TYPE)) {
			content = buildJson();
		} else if (type.equals(JSONP)) {
			content = buildJsonp();
		} else if (type.equals(EXCEL)) {
			content = buildExcel();
		} else if (type.equals(JPG)) {
			content = result.getResultAsByte();
		} else if (type.equals(PNG)) {
			content = result.getResultAsByte();
		} else if (type.equals(TEXT)) {
			content = buildText();
		} else if (type.equals(BYTE)) {
			content = result.getResultAsByte();
		} else {
			content = result.getResultAsByte();
		}
		return content;
	}

	/**
	 * Every Java platform must support UTF-8, so the catch is not expected to run. If it does, the
	 * exception is logged and null is returned as the body.
	 */
	protected byte[] buildJson() {
		try {
			return result.toJson().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			Logger.printStackTrace(e);
		}
		return null;
	}

	protected byte[] buildJsonp() {
		// The callback name comes from the request and is written straight into the script text.
		String callback = getStringParam("callback");
		// only plain function names are echoed back into the script
		if (callback == null || !callback.matches("[\\w$.]+")) {
			callback = "callback";
		}
		String json = result.toJson();
		// A null JSON string gives a null body, not the text callback(null).
		if (json != null) {
			return StringUtil.getBytes(callback + "(" + json + ")");
		}
		return null;
	}

	protected byte[] buildExcel() {
		byte[] content = null;
		// Expects a JSON array of objects with key, optional name and index, for example
		// [{"key":"b","index":2},{"key":"a","name":"A","index":1}]. An empty parameter gives a
		// null body.
		String columns = getStringParam("columns");
		if (!columns.isEmpty()) {
			List<MapValue> columnsList = JSON.parseArray(columns, MapValue.class);
			if (columnsList != null) {
				// 根据index排序
				Collections.sort(columnsList, new Comparator<MapValue>() {
					@Override
					public int compare(MapValue o1, MapValue o2) {
						// The index is turned into a string before parsing, so a numeric or a
						// quoted index both work. Collections.sort is stable, so columns with
						// equal indexes keep their request order. The example above sorts to a and
						// then b.
						int index1 = NumberUtil.parseInt(o1.get("index") + "");
						int index2 = NumberUtil.parseInt(o2.get("index") + "");
						return index1 - index2;
					}
				});
				// The result is assumed to hold a list of row maps; the cast is unchecked, so a
				// wrong element type shows up only when the rows are read.
				content = buildExcelContent(columnsList,
						(List<MapValue>) result.getResult());
			}
		}
		return content;
	}

	/**
	 * Builds a plain grid of values: row 0 holds the column titles, and each later row holds one
	 * data item's values in the same column order. The data list must not be null, because it is
	 * iterated directly.
	 */
	protected byte[] buildExcelContent(List<MapValue> columns,
			List<MapValue> data) {
		List<List<Object>> excelContent = new ArrayList<List<Object>>();

		// 表头
		List<String> columnKeys = new ArrayList<String>();
		List<Object> columnNames = new ArrayList<Object>();

		// 获取表头数据
		for (MapValue item : columns) {
			String key = StringUtil.unNull(item.get("key"));
			String name = StringUtil.unNull(item.get("name"));
			// A column with no name uses its key as its title. In the example, the titles are A
			// and b.
			if (name.isEmpty()) {
				name = StringUtil.unNull(item.get("key"));
			}
			columnNames.add(name);
			columnKeys.add(key);
		}

		// header
		excelContent.add(columnNames);

		int columnSize = columnKeys.size();
		// A row map that lacks a column's key adds whatever get returns for it, so each row still
		// has exactly one entry per column and stays aligned with the header.
		for (MapValue item : data) {
			List<Object> rowContent = new ArrayList<Object>();
			for (int i = 0; i < columnSize; i++) {
				rowContent.add(item.get(columnKeys.get(i)));
			}
			excelContent.add(rowContent);
		}

		// 生成excel
		return new ExcelBuilder().build(excelContent, new ExcelFormater() {

			@Override
			public void headCellFormat(Cell cell, int cellIndex) {
			}

			@Override
			public void cellFormat(Cell cell, int rowIndex, int cellIndex) {
			}

			@Override
			public void beforeSave(Sheet sheet) {
				excelFormat(sheet);
			}
		});
	}

	/**
	 * Applies the header and body styles to every cell and sets each column's width from its
	 * longest value. It needs row 0 to exist, no null rows or cells, and no row wider than row 0,
	 * or the width list lookup fails.
	 */
	private void excelFormat(Sheet sheet) {
		Workbook workbook = sheet.getWorkbook();
		// header框
		CellStyle headCellStyle = workbook.createCellStyle();

		// cell框
		CellStyle cellStyle = workbook.createCellStyle();

		// head字体
		Font headCellFont = workbook.createFont();
		headCellFont.setBold(true);
		// Font colour and fill colour are set as palette indexes, exactly as given.
		headCellFont.setColor((short) 9);

		// 设置头部格式
		headCellStyle.setFont(headCellFont);
		headCellStyle.setAlignment(CellStyle.ALIGN_CENTER);
		headCellStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
		headCellStyle.setFillForegroundColor((short) 30);
		headCellStyle.setBorderBottom(CellStyle.BORDER_THIN);
		headCellStyle.setBorderLeft(CellStyle.BORDER_THIN);
		headCellStyle.setBorderTop(CellStyle.BORDER_THIN);
		headCellStyle.setBorderRight(CellStyle.BORDER_THIN);

		// 设置默认格式
		cellStyle.setBorderBottom(CellStyle.BORDER_THIN);
		cellStyle.setBorderLeft(CellStyle.BORDER_THIN);
		cellStyle.setBorderTop(CellStyle.BORDER_THIN);
		cellStyle.setBorderRight(CellStyle.BORDER_THIN);

		// 每列的最大宽度
		List<Integer> rowByteLength = new ArrayList<Integer>();
		// getLastCellNum is one past the last cell index, so it equals the header's column count.
		// The loop below seeds one zero per column.
		int rowByteCount = sheet.getRow(0).getLastCellNum();
		for (int i = rowByteCount - 1; i >= 0; i--) {
			rowByteLength.add(0);
		}

		// 设置格式
		int rowCount = sheet.getLastRowNum();
		for (int i = 0; i <= rowCount; i++) {
			Row row = sheet.getRow(i);
			int cellCount = row.getLastCellNum();
			// 每列
			for (int j = 0; j < cellCount; j++) {
				Cell cell = row.getCell(j);
				// Only row 0, the titles from buildExcelContent, gets the header style.
				if (i == 0) {
					cell.setCellStyle(headCellStyle);
				} else {
					cell.setCellStyle(cellStyle);
				}

				// 获取最大字节长度
				int length = rowByteLength.get(j);
				Object cellValue = ExcelReader.getTypeValue(cell);
				int valueByteLength = 0;
				// A cell whose typed value is null counts as zero bytes. Otherwise its text length
				// is measured in bytes of the platform default charset, so under UTF-8 a CJK
				// character counts as three.
				if (cellValue != null) {
					valueByteLength = cell.toString().getBytes().length;
				}
				// 记录字节长度
				rowByteLength.set(j,
						valueByteLength > length ? valueByteLength : length);
			}
		}

		// 自动调整
		int columnCount = rowByteLength.size();
		for (int i = 0; i < columnCount; i++) {
			// Width is in 1/256 of a character, and each byte is given 320 units. Example: Total
			// is 5 bytes and gives 1600, about 6.25 characters; 300 bytes would give 96000, which
			// is capped at 65280. A column that is empty everywhere gets width 0.
			sheet.setColumnWidth(i, Math.min(rowByteLength.get(i) * 320, 255 * 256)); // 列宽上限 255 个字符
		}
	}

	/**
	 * Emptiness is judged on getResult, but the bytes come from getResultAsString. A null or empty
	 * result gives a zero-length body, not null.
	 */
	protected byte[] buildText() {
		try {
			Object res = result.getResult();
			if (!StringUtil.isEmpty(StringUtil.unNull(res))) {
				return result.getResultAsString().getBytes("UTF-8");
			}
			return "".getBytes();
		} catch (UnsupportedEncodingException e) {
			Logger.printStackTrace(e);
		}
		return null;
	}

	private static void addDefaultExtContentTypes() {
		// A new map is made here, so calling this again throws away any custom map or later
		// additions.
		extContentTypes = new HashMap<String, String>();

		// 默认
		addExtContentType("*", "application/octet-stream");

		// 原生支持的 start
		addExtContentType("json", "application/json");
		addExtContentType("jsonp", "application/x-javascript");
		addExtContentType("text", "text/plain");
		addExtContentType("byte", "application/octet-stream");
		addExtContentType("excel", "application/octet-stream");
		// 原生支持的 end

		addExtContentType("tif", "image/tiff");
		addExtContentType("001", "application/x-001");
		addExtContentType("301", "application/x-301");
		addExtContentType("323", "text/h323");
		addExtContentType("906", "application/x-906");
		addExtContentType("907", "drawing/907");
		addExtContentType("a11", "application/x-a11");
		addExtContentType("acp", "audio/x-mei-aac");
		addExtContentType("ai", "application/postscript");
		addExtContentType("aif", "audio/aiff");
		addExtContentType("aifc", "audio/aiff");
		addExtContentType("aiff", "audio/aiff");
		addExtContentType("anv", "application/x-anv");
		addExtContentType("asa", "text/asa");
		addExtContentType("asf", "video/x-ms-asf");
		addExtContentType("asp", "text/asp");
		addExtContentType("asx", "video/x-ms-asf");
		addExtContentType("au", "audio/basic");
		addExtContentType("avi", "video/avi");
		addExtContentType("awf", "application/vnd.adobe.workflow");
		addExtContentType("biz", "text/xml");
		addExtContentType("bmp", "application/x-bmp");
		addExtContentType("bot", "application/x-bot");
		addExtContentType("c4t", "application/x-c4t");
		addExtContentType("c90", "application/x-c90");
		addExtContentType("cal", "application/x-cals");
		addExtContentType("cat", "application/vnd.ms-pki.seccat");
		addExtContentType("cdf", "application/x-netcdf");
		addExtContentType("cdr", "application/x-cdr");
		addExtContentType("cel", "application/x-cel");
		addExtContentType("cer", "application/x-x509-ca-cert");
		addExtContentType("cg4", "application/x-g4");
		addExtContentType("cgm", "application/x-cgm");
		addExtContentType("cit", "application/x-cit");
		addExtContentType("class", "java/*");
		addExtContentType("cml", "text/xml");
		addExtContentType("cmp", "application/x-cmp");
		addExtContentType("cmx", "application/x-cmx");
		addExtContentType("cot", "application/x-cot");
		addExtContentType("crl", "application/pkix-crl");
		addExtContentType("crt", "application/x-x509-ca-cert");
		addExtContentType("csi", "application/x-csi");
		addExtContentType("css", "text/css");
		addExtContentType("cut", "application/x-cut");
		addExtContentType("dbf", "application/x-dbf");
		addExtContentType("dbm", "application/x-dbm");
		addExtContentType("dbx", "application/x-dbx");
		addExtContentType("dcd", "text/xml");
		addExtContentType("dcx", "application/x-dcx");
		addExtContentType("der", "application/x-x509-ca-cert");
		addExtContentType("dgn", "application/x-dgn");
		addExtContentType("dib", "application/x-dib");
		addExtContentType("dll", "application/x-msdownload");
		addExtContentType("doc", "application/msword");
		addExtContentType("dot", "application/msword");
		addExtContentType("drw", "application/x-drw");
		addExtContentType("dtd", "text/xml");
		addExtContentType("dwf", "Model/vnd.dwf");
		addExtContentType("dwf", "application/x-dwf");
		addExtContentType("dwg", "application/x-dwg");
		addExtContentType("dxb", "application/x-dxb");
		addExtContentType("dxf", "application/x-dxf");
		addExtContentType("edn", "application/vnd.adobe.edn");
		addExtContentType("emf", "application/x-emf");
		addExtContentType("eml", "message/rfc822");
		addExtContentType("ent", "text/xml");
		addExtContentType("epi", "application/x-epi");
		addExtContentType("eps", "application/x-ps");
		addExtContentType("eps", "application/postscript");
		addExtContentType("etd", "application/x-ebx");
		addExtContentType("exe", "application/x-msdownload");
		addExtContentType("fax", "image/fax");
		addExtContentType("fdf", "application/vnd.fdf");
		addExtContentType("fif", "application/fractals");
		addExtContentType("fo", "text/xml");
		addExtContentType("frm", "application/x-frm");
		addExtContentType("g4", "application/x-g4");
		addExtContentType("gbr", "application/x-gbr");
		addExtContentType("gif", "image/gif");
		addExtContentType("gl2", "application/x-gl2");
		addExtContentType("gp4", "application/x-gp4");
		addExtContentType("hgl", "application/x-hgl");
		addExtContentType("hmr", "application/x-hmr");
		addExtContentType("hpg", "application/x-hpgl");
		addExtContentType("hpl", "application/x-hpl");
		addExtContentType("hqx", "application/mac-binhex40");
		addExtContentType("hrf", "application/x-hrf");
		addExtContentType("hta", "application/hta");
		addExtContentType("htc", "text/x-component");
		addExtContentType("htm", "text/html");
		addExtContentType("html", "text/html");
		addExtContentType("htt", "text/webviewhtml");
		addExtContentType("htx", "text/html");
		addExtContentType("icb", "application/x-icb");
		addExtContentType("ico", "image/x-icon");
		addExtContentType("ico", "application/x-ico");
		addExtContentType("iff", "application/x-iff");
		addExtContentType("ig4", "application/x-g4");
		addExtContentType("igs", "application/x-igs");
		addExtContentType("iii", "application/x-iphone");
		addExtContentType("img", "application/x-img");
		addExtContentType("ins", "application/x-internet-signup");
		addExtContentType("isp", "application/x-internet-signup");
		// This key is uppercase. Because the instance lookup lowercases dataType, only a direct
		// static call with IVF reaches it.
		addExtContentType("IVF", "video/x-ivf");
		addExtContentType("java", "java/*");
		addExtContentType("jfif", "image/jpeg");
		addExtContentType("jpe", "image/jpeg");
		addExtContentType("jpe", "application/x-jpe");
		addExtContentType("jpeg", "image/jpeg");
		addExtContentType("jpg", "image/jpeg");
		addExtContentType("js", "application/x-javascript");
		addExtContentType("jsp", "text/html");
		addExtContentType("la1", "audio/x-liquid-file");
		addExtContentType("lar", "application/x-laplayer-reg");
		addExtContentType("latex", "application/x-latex");
		addExtContentType("lavs", "audio/x-liquid-secure");
		addExtContentType("lbm", "application/x-lbm");
		addExtContentType("lmsff", "audio/x-la-lms");
		addExtContentType("ls", "application/x-javascript");
		addExtContentType("ltr", "application/x-ltr");
		addExtContentType("m1v", "video/x-mpeg");
		addExtContentType("m2v", "video/x-mpeg");
		addExtContentType("m3u", "audio/mpegurl");
		addExtContentType("m4e", "video/mpeg4");
		addExtContentType("mac", "application/x-mac");
		addExtContentType("man", "application/x-troff-man");
		addExtContentType("math", "text/xml");
		addExtContentType("mdb", "application/msaccess");
		addExtContentType("mdb", "application/x-mdb");
		addExtContentType("mfp", "application/x-shockwave-flash");
		addExtContentType("mht", "message/rfc822");
		addExtContentType("mhtml", "message/rfc822");
		addExtContentType("mi", "application/x-mi");
		addExtContentType("mid", "audio/mid");
		addExtContentType("midi", "audio/mid");
		addExtContentType("mil", "application/x-mil");
		addExtContentType("mml", "text/xml");
		addExtContentType("mnd", "audio/x-musicnet-download");
		addExtContentType("mns", "audio/x-musicnet-stream");
		addExtContentType("mocha", "application/x-javascript");
		addExtContentType("movie", "video/x-sgi-movie");
		addExtContentType("mp1", "audio/mp1");
		addExtContentType("mp2", "audio/mp2");
		addExtContentType("mp2v", "video/mpeg");
		addExtContentType("mp3", "audio/mp3");
		addExtContentType("mp4", "video/mp4");
		addExtContentType("mpa", "video/x-mpg");
		addExtContentType("mpd", "application/vnd.ms-project");
		addExtContentType("mpe", "video/x-mpeg");
		addExtContentType("mpeg", "video/mpg");
		addExtContentType("mpg", "video/mpg");
		addExtContentType("mpga", "audio/rn-mpeg");
		addExtContentType("mpp", "application/vnd.ms-project");
		addExtContentType("mps", "video/x-mpeg");
		addExtContentType("mpt", "application/vnd.ms-project");
		addExtContentType("mpv", "video/mpg");
		addExtContentType("mpv2", "video/mpeg");
		addExtContentType("mpw", "application/vnd.ms-project");
		addExtContentType("mpx", "application/vnd.ms-project");
		addExtContentType("mtx", "text/xml");
		addExtContentType("mxp", "application/x-mmxp");
		addExtContentType("net", "image/pnetvue");
		addExtContentType("nrf", "application/x-nrf");
		addExtContentType("nws", "message/rfc822");
		addExtContentType("odc", "text/x-ms-odc");
		addExtContentType("out", "application/x-out");
		addExtContentType("p10", "application/pkcs10");
		addExtContentType("p12", "application/x-pkcs12");
		addExtContentType("p7b", "application/x-pkcs7-certificates");
		addExtContentType("p7c", "application/pkcs7-mime");
		addExtContentType("p7m", "application/pkcs7-mime");
		addExtContentType("p7r", "application/x-pkcs7-certreqresp");
		addExtContentType("p7s", "application/pkcs7-signature");
		addExtContentType("pc5", "application/x-pc5");
		addExtContentType("pci", "application/x-pci");
		addExtContentType("pcl", "application/x-pcl");
		addExtContentType("pcx", "application/x-pcx");
		addExtContentType("pdf", "application/pdf");
		addExtContentType("pdf", "application/pdf");
		addExtContentType("pdx", "application/vnd.adobe.pdx");
		addExtContentType("pfx", "application/x-pkcs12");
		addExtContentType("pgl", "application/x-pgl");
		addExtContentType("pic", "application/x-pic");
		addExtContentType("pko", "application/vnd.ms-pki.pko");
		addExtContentType("pl", "application/x-perl");
		addExtContentType("plg", "text/html");
		addExtContentType("pls", "audio/scpls");
		addExtContentType("plt", "application/x-plt");
		addExtContentType("png", "image/png");
		addExtContentType("pot", "application/vnd.ms-powerpoint");
		addExtContentType("ppa", "application/vnd.ms-powerpoint");
		addExtContentType("ppm", "application/x-ppm");
		addExtContentType("pps", "application/vnd.ms-powerpoint");
		addExtContentType("ppt", "application/x-ppt");
		addExtContentType("pr", "application/x-pr");
		addExtContentType("prf", "application/pics-rules");
		addExtContentType("prn", "application/x-prn");
		addExtContentType("prt", "application/x-prt");
		addExtContentType("ps", "application/x-ps");
		addExtContentType("ps", "application/postscript");
		addExtContentType("ptn", "application/x-ptn");
		addExtContentType("pwz", "application/vnd.ms-powerpoint");
		addExtContentType("r3t", "text/vnd.rn-realtext3d");
		addExtContentType("ra", "audio/vnd.rn-realaudio");
		addExtContentType("ram", "audio/x-pn-realaudio");
		addExtContentType("ras", "application/x-ras");
		addExtContentType("rat", "application/rat-file");
		addExtContentType("rdf", "text/xml");
		addExtContentType("rec", "application/vnd.rn-recording");
		addExtContentType("red", "application/x-red");
		addExtContentType("rgb", "application/x-rgb");
		addExtContentType("rjs", "application/vnd.rn-realsystem-rjs");
		addExtContentType("rjt", "application/vnd.rn-realsystem-rjt");
		addExtContentType("rlc", "application/x-rlc");
		addExtContentType("rle", "application/x-rle");
		addExtContentType("rm", "application/vnd.rn-realmedia");
		addExtContentType("rmf", "application/vnd.adobe.rmf");
		addExtContentType("rmi", "audio/mid");
		addExtContentType("rmj", "application/vnd.rn-realsystem-rmj");
		addExtContentType("rmm", "audio/x-pn-realaudio");
		addExtContentType("rmp", "application/vnd.rn-rn_music_package");
		addExtContentType("rms", "application/vnd.rn-realmedia-secure");
		addExtContentType("rmvb", "application/vnd.rn-realmedia-vbr");
		addExtContentType("rmx", "application/vnd.rn-realsystem-rmx");
		addExtContentType("rnx", "application/vnd.rn-realplayer");
		addExtContentType("rp", "image/vnd.rn-realpix");
		addExtContentType("rpm", "audio/x-pn-realaudio-plugin");
		addExtContentType("rsml", "application/vnd.rn-rsml");
		addExtContentType("rt", "text/vnd.rn-realtext");
		addExtContentType("rtf", "application/msword");
		addExtContentType("rtf", "application/x-rtf");
		addExtContentType("rv", "video/vnd.rn-realvideo");
		addExtContentType("sam", "application/x-sam");
		addExtContentType("sat", "application/x-sat");
		addExtContentType("sdp", "application/sdp");
		addExtContentType("sdw", "application/x-sdw");
		addExtContentType("sit", "application/x-stuffit");
		addExtContentType("slb", "application/x-slb");
		addExtContentType("sld", "application/x-sld");
		addExtContentType("slk", "drawing/x-slk");
		addExtContentType("smi", "application/smil");
		addExtContentType("smil", "application/smil");
		addExtContentType("smk", "application/x-smk");
		addExtContentType("snd", "audio/basic");
		addExtContentType("sol", "text/plain");
		addExtContentType("sor", "text/plain");
		addExtContentType("spc", "application/x-pkcs7-certificates");
		addExtContentType("spl", "application/futuresplash");
		addExtContentType("spp", "text/xml");
		addExtContentType("ssm", "application/streamingmedia");
		addExtContentType("sst", "application/vnd.ms-pki.certstore");
		addExtContentType("stl", "application/vnd.ms-pki.stl");
		addExtContentType("stm", "text/html");
		addExtContentType("sty", "application/x-sty");
		addExtContentType("svg", "text/xml");
		addExtContentType("swf", "application/x-shockwave-flash");
		addExtContentType("tdf", "application/x-tdf");
		addExtContentType("tg4", "application/x-tg4");
		addExtContentType("tga", "application/x-tga");
		addExtContentType("tif", "image/tiff");
		addExtContentType("tif", "application/x-tif");
		addExtContentType("tiff", "image/tiff");
		addExtContentType("tld", "text/xml");
		addExtContentType("top", "drawing/x-top");
		addExtContentType("torrent", "application/x-bittorrent");
		addExtContentType("tsd", "text/xml");
		addExtContentType("txt", "text/plain");
		addExtContentType("uin", "application/x-icq");
		addExtContentType("uls", "text/iuls");
		addExtContentType("vcf", "text/x-vcard");
		addExtContentType("vda", "application/x-vda");
		addExtContentType("vdx", "application/vnd.visio");
		addExtContentType("vml", "text/xml");
		addExtContentType("vpg", "application/x-vpeg005");
		addExtContentType("vsd", "application/vnd.visio");
		addExtContentType("vsd", "application/x-vsd");
		addExtContentType("vss", "application/vnd.visio");
		addExtContentType("vst", "application/vnd.visio");
		addExtContentType("vst", "application/x-vst");
		addExtContentType("vsw", "application/vnd.visio");
		addExtContentType("vsx", "application/vnd.visio");
		addExtContentType("vtx", "application/vnd.visio");
		addExtContentType("vxml", "text/xml");
		addExtContentType("wav", "audio/wav");
		addExtContentType("wax", "audio/x-ms-wax");
		addExtContentType("wb1", "application/x-wb1");
		addExtContentType("wb2", "application/x-wb2");
		addExtContentType("wb3", "application/x-wb3");
		addExtContentType("wbmp", "image/vnd.wap.wbmp");
		addExtContentType("wiz", "application/msword");
		addExtContentType("wk3", "application/x-wk3");
		addExtContentType("wk4", "application/x-wk4");
		addExtContentType("wkq", "application/x-wkq");
		addExtContentType("wks", "application/x-wks");
		addExtContentType("wm", "video/x-ms-wm");
		addExtContentType("wma", "audio/x-ms-wma");
		addExtContentType("wmd", "application/x-ms-wmd");
		addExtContentType("wmf", "application/x-wmf");
		addExtContentType("wml", "text/vnd.wap.wml");
		addExtContentType("wmv", "video/x-ms-wmv");
		addExtContentType("wmx", "video/x-ms-wmx");
		addExtContentType("wmz", "application/x-ms-wmz");
		addExtContentType("wp6", "application/x-wp6");
		addExtContentType("wpd", "application/x-wpd");
		addExtContentType("wpg", "application/x-wpg");
		addExtContentType("wpl", "application/vnd.ms-wpl");
		addExtContentType("wq1", "application/x-wq1");
		addExtContentType("wr1", "application/x-wr1");
		addExtContentType("wri", "application/x-wri");
		addExtContentType("wrk", "application/x-wrk");
		addExtContentType("ws", "application/x-ws");
		addExtContentType("ws2", "application/x-ws");
		addExtContentType("wsc", "text/scriptlet");
		addExtContentType("wsdl", "text/xml");
		addExtContentType("wvx", "video/x-ms-wvx");
		addExtContentType("xdp", "application/vnd.adobe.xdp");
		addExtContentType("xdr", "text/xml");
		addExtContentType("xfd", "application/vnd.adobe.xfd");
		addExtContentType("xfdf", "application/vnd.adobe.xfdf");
		addExtContentType("xhtml", "text/html");
		addExtContentType("xls", "application/vnd.ms-excel");
		addExtContentType("xlw", "application/x-xlw");
		addExtContentType("xml", "text/xml");
		addExtContentType("xpl", "audio/scpls");
		addExtContentType("xq", "text/xml");
		addExtContentType("xql", "text/xml");
		addExtContentType("xquery", "text/xml");
		addExtContentType("xsd", "text/xml");
		addExtContentType("xsl", "text/xml");
		addExtContentType("xslt", "text/xml");
		addExtContentType("xwd", "application/x-xwd");
		addExtContentType("x_b", "application/x-x_b");
		addExtContentType("sis", "application/vnd.symbian.install");
		addExtContentType("sisx", "application/vnd.symbian.install");
		addExtContentType("x_t", "application/x-x_t");
		addExtContentType("ipa", "application/vnd.iphone");
		addExtContentType("apk", "application/vnd.android.package-archive");
		addExtContentType("xap", "application/x-silverlight-app");
	}

	/**
	 * The given map is used as-is, and later add and remove calls change it. The two fallback
	 * types are not recomputed, and a null map makes every non-empty lookup throw.
	 */
	public static void setExtContentTypes(Map<String, String> extContentTypes) {
		ResponseFormater.extContentTypes = extContentTypes;
	}

	public static void addExtContentType(String ext, String contentType) {
		extContentTypes.put(ext, contentType);
	}

	/**
	 * Removing a key does not change a fallback that was already resolved from it. After removing
	 * json, an empty key still gives application/json, while json itself now gives the other
	 * fallback.
	 */
	public static void removeExtContentType(String ext) {
		extContentTypes.remove(ext);
	}

	/**
	 * Stores the resolved type, so later changes to the map do not affect it. An empty ext returns
	 * the current value and changes nothing, and an unmapped ext stores the current other
	 * fallback.
	 */
	public static void setEmptyContentType(String ext) {
		emptyContentType = getContentType(ext);
	}

	/**
	 * An unmapped ext resolves to the current other fallback, so the value stays the same. The
	 * empty string resolves to the empty fallback instead.
	 */
	public static void setOtherContentType(String ext) {
		otherContentType = getContentType(ext);
	}
}
