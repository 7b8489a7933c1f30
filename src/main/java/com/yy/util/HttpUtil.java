/*
 * Fetches remote content over HTTP as strings: get uses java.net.URL directly, while getRequest
 * and the post overloads use Apache HttpClient. Each HttpClient call creates its own client with a
 * 3 s connect timeout and a 15 s read timeout, then shuts it down in finally.
 */
package com.yy.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpUtil {
	
	/**
	 * 获取远程文件，此方法可以捕获Exception错误信息
	 * @param url
	 * @return
	 * @throws IOException 
	 */
	public static String get(String url) throws IOException{

		StringBuffer result = new StringBuffer("");
		URL cUrl = new URL(url);
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(cUrl.openStream(),"UTF-8"));
			
			String line = null;
			// Lines are re-joined with "\n", so CRLF line endings come back as LF and non-empty
			// output always ends with a newline.
			while ((line = reader.readLine()) != null){
				result.append(line).append("\n");
			}
		} finally {
	        if (reader != null) {
	        	// Closing the reader closes the underlying URL stream, even if reading fails.
	        	reader.close();
	        }
	    }

		return result.toString();

	}

	public static String getRequest(String url)
	  throws IOException
	{
		String result = "";
		HttpClient client = null;
		HttpGet get = null;
		try {
			client = createHttpClient();
			get = new HttpGet(url);
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			// BasicResponseHandler returns the body as a string and throws HttpResponseException
			// for statuses of 300 and above, so non-success responses reach the caller as
			// IOException.
			result = client.execute(get, responseHandler);
		} finally {
			try {
				if (client != null) {
					// Errors during cleanup are swallowed so they do not hide the result or the
					// original exception.
					client.getConnectionManager().shutdown();
				}
				if (get != null)
					get.releaseConnection();
			}
			catch (Exception e) {
			}
		}
		return result;
	}

	private static DefaultHttpClient createHttpClient() {
		HttpParams httpParams = new BasicHttpParams();
		// The timeouts are in milliseconds: 3000 to connect and 15000 for socket reads.
		HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
		HttpConnectionParams.setSoTimeout(httpParams, 15000);
		DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
		return httpClient;
	}
	
	/**
	 * http post
	 * @param url
	 * @param nameValuePairs
	 * @return
	 * @throws IOException 
	 */
	public static String post(String url , List<NameValuePair> nameValuePairs) throws IOException{
		String result = "";
		HttpClient client = null;
		HttpPost post = null;
		try {
			client = createHttpClient();
			post = new HttpPost(url);
			post.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
			// The pairs are form-encoded as UTF-8, which matches the charset declared in the
			// header above.
			post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			result = client.execute(post, responseHandler);
		} finally {
			try {
				if (client != null) {
					client.getConnectionManager().shutdown();
				}
				if (post != null)
					post.releaseConnection();
			}
			catch (Exception e) {
			}
		}
		return result;
	}
	
	public static String post(String url , String content) throws IOException{
		String result = "";
		HttpClient client = null;
		HttpPost post = null;
		try {
			client = createHttpClient();
			post = new HttpPost(url);
			// Unlike the form overload, no Content-Type header is added here, so the request uses
			// the entity's own default content type.
			StringEntity stringEntity = new StringEntity(content ,"UTF-8");
			post.setEntity(stringEntity);
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			result = client.execute(post, responseHandler);
		} finally {
			try {
				if (client != null) {
					client.getConnectionManager().shutdown();
				}
				if (post != null)
					post.releaseConnection();
			}
			catch (Exception e) {
			}
		}
		return result;
	}

}
