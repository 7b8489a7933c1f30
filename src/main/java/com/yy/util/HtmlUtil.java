/*
 * Converts text between a UBB-style markup and HTML, escapes or strips quotes and angle brackets,
 * removes unwanted tags and attributes with regular expressions, and extracts image addresses.
 */
package com.yy.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlUtil {
	
	/**
	 * UBB转换为HTML
	 * @param UBBCode
	 * @return
	 */
	public static String UBBToHTML(String UBBCode){
		
		if(!StringUtil.isEmpty(UBBCode)){
			
			// Quotes and angle brackets are escaped before the br and img tags are inserted, so
			// only user text is escaped, not the generated tags. For example,
			// "a\r\nb[IMG]x.png[/IMG]" becomes "a<br />b<img src=\"x.png\" />".
			UBBCode = UBBCode.replace("'", "&acute;");
			UBBCode = UBBCode.replace("\"", "&quot;");
			UBBCode = UBBCode.replace("<", "&lt;");
			UBBCode = UBBCode.replace(">", "&gt;");
			UBBCode = UBBCode.replace("\r\n", "<br />");
			// Runs after the CRLF replacement, so only lone CR or LF characters are dropped.
			UBBCode = UBBCode.replaceAll("\r|\n", "");
			UBBCode = UBBCode.replaceAll("\\[IMG\\](.*?)\\[/IMG\\]", "<img src=\"$1\" />");
			
			return UBBCode;
		}
		
		return "";
		
	}
	
	/**
	 * HTML转换为UBB
	 * @param HTMLCode
	 * @return
	 */
	public static String HTMLToUBB(String HTMLCode){
		
		if(!StringUtil.isEmpty(HTMLCode)){
			
			HTMLCode = HTMLCode.replace("&acute;", "'");
			HTMLCode = HTMLCode.replace("&quot;", "\"");
			HTMLCode = HTMLCode.replace("&lt;", "<");
			HTMLCode = HTMLCode.replace("&gt;", ">");
			HTMLCode = HTMLCode.replace("<br />", "\r\n");
			// Reverses UBBToHTML: entities are restored first, then line breaks and img tags are
			// turned back into CRLF and [IMG] blocks.
			HTMLCode = HTMLCode.replaceAll("<img src=\"(.*?)\" />", "\\[IMG\\]$1\\[/IMG\\]");
			
			return HTMLCode;
		}
		
		return "";
		
	}
	
	/**
	 * 格式化HTML文本编辑器提交来的字符，以便正常保存进数据库（文本框提交的勿用此函数）
	 * @param code
	 * @return
	 */
	public static String formatQuotation(String code){
		
		if(StringUtil.isEmpty(code)){
			return "";
		}
		
		//格式化引号
		code = code.replace("'", "&acute;");
		code = code.replace("\"", "&quot;");
		
		return code;
		
	}
	
	/**
	 * 过滤HTML标签
	 * @param code：代码内容
	 * @param tag：要过滤的标签（如：*表示过滤所有标签）
	 * @return
	 */
	public static String filterHTMLTag(String code, String tag){
		
		if(!StringUtil.isEmpty(code)){
			
			if(tag.equals("*")){
				// With "*", any tag name matches lazily. For example, "<b class=x>hi</b>" becomes
				// "hi"; only the outer tag pair is removed, not the text inside it.
				tag = ".*?";
			}
			
			// The tag is inserted into the pattern as-is, so regex metacharacters in it act as
			// pattern syntax.
			String rg = "<"+tag+"\\b[^>]*>(.*?)</"+tag+">";
			code = code.replaceAll(rg,"$1");
			return code;
		}
		
		return "";
		
	}

	/**
	 * 对内容进行过滤
	 * @param content
	 * @return
	 */
	public static String filterComment(String content){
		
		// Returns "" for an empty string or the literal text "null".
		if(content.equals("")||content.equals("null")){
			return "";
		}
		
		String rg = "<!--.*?-->";
		
		content = content.replaceAll(rg, "");
		
		return content;
		
	}
	
	/**
	 * 格式化HTML文本编辑器提交来的字符，以便正常保存进数据库
	 * @param code
	 * @return
	 */
	public static String formatFromEditor(String code){
		
		if(StringUtil.isEmpty(code)){
			return "";
		}
		
		code = code.replaceAll("\r|\n", "");
		code = code.replaceAll("<strong>(.*?)</strong>", "<span style=\"font-weight:bold;\">$1</span>");
		// Single quotes are doubled before filtering, so later patterns match against the doubled
		// quotes.
		code = code.replace("'","''");
		
		//常见数据库过滤标签
		String[] rg = {
		 "<!--.*?-->",
		 "<script.*?\\/script[\\s]*>", //常规过滤脚本
		 "<style.*?\\/style[\\s]*>", //常规过滤样式
		 "<iframe.*?\\/iframe[\\s]*>", //常规过滤
		 "<[\\/]?div.*?>", //常规过滤
		 "<[\\/]?form.*?>", //常规过滤form
		 "<[\\/]?(?:object|embed).*?>",
		 "[\\s]+([\\w]+)[\\s]*=[\\s]*(?:\'[\\s]*(javascript|vbscript).*?'|\"[\\s]*(javascript|vbscript).*?\"|[\\s]*(javascript|vbscript).*?[\\s]*)", //全通用过滤标签属性	
		 "[\\s]+on[\\w]+[\\s]*=[\\s]*(?:\".*?\"|'+.*?'+|[^\\s>]*)", //过滤事件属性
		};
		
		int group = 0;
		
		//过滤下方所有参照上方$1位置进行替换
		int count = rg.length;
		for(int i = 0; i < count; i++){
			
			//过滤HTML标签
			Pattern p = Pattern.compile(rg[i], Pattern.CASE_INSENSITIVE);
			Matcher m = p.matcher(code);
			while(m.find()){
				// Each match of the current pattern, found in the text as it was when that pass
				// started, is removed from every place it occurs. The patterns run in array order.
				code=code.replace(m.group(group),"");
			}
			
		}
		
		return code;
		
	}
	
	/**
	 * 对HTML文本编辑器客户端提交来的代码进行安全过滤
	 * @param content
	 * @return
	 */
	public static String formatFromTextarea(String content){
		
		if(StringUtil.isEmpty(content)){
			return "";
		}
		
		content = content.replace("'","");
		content = content.replace("\"","");
		content = content.replace("<","");
		content = content.replace(">","");
		
		return content;
		
	}
	
	/**
	 * 格式化HTML文本编辑器提交来的HTML内容是否正常，转义成浏览器解释后的内容一致
	 * @param code
	 * @return
	 */
	public static String formatToTextarea(String code){
		
		if(StringUtil.isEmpty(code)){
			return "";
		}
		
		code = code.replace("'", "&acute;");
		code = code.replace("\"", "&quot;");
		code = code.replace("<", "&lt;");
		code = code.replace(">", "&gt;");
		
		return code;
		
	}
	
	/**
	 * 获取所有的图片地址
	 * @param content
	 * @return
	 */
	public static String[] getImgSrc(String content){
		
		// Captures everything after src=, with an optional quote, up to the first quote, space or
		// ">". For example, <img src="a.png" /> yields a.png.
		String rg = "<img[^\f]*?src=\"?'?([^\f]*?)[\"' >]";
		
		List<String> images = new ArrayList<String>();
		
		Pattern p = Pattern.compile(rg, Pattern.CASE_INSENSITIVE);
	    Matcher m = p.matcher(content);
	    while (m.find()) {
	    	images.add(m.group(1));
	    }
		
		return images.toArray(new String[images.size()]); 
		
	}
	
	/**
	 * 获取所有的图片地址，绝对地址
	 * @param content
	 * @param url
	 * @return
	 */
	public static String[] getImgSrc(String content, String url){
		
		String[] images = getImgSrc(content);
		
		int count = images.length;
		for(int j=0;j<count;j++){
			
			// Each address is passed through UrlUtil.contact together with the given url, and the
			// array is updated in place.
			images[j] = UrlUtil.contact(url,images[j]);
			
		}
		
		return images;
		
	}
	
	/**
	 * 获取不包含HTML标签的纯文本内容
	 * @param content
	 * @return
	 */
	public static String noHTML(String content){
		
		// Removes everything from each "<" to the nearest ">", then trims the ends.
		return content.replaceAll("<.*?>", "").trim();
		
	}

}
