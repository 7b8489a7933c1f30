/*
 * Issues and reads back one-time login codes for the current web session. generateLoginCode
 * registers a random code against the session in SessionList, then returns "appId,code,timestamp"
 * encoded by BASE64Q with the configured secret. decodeLoginCode reverses that encoding with the
 * same secret and returns the random part, so both sides must share the app id and the secret.
 */
package com.yy.web.login;

import com.yy.encrypt.BASE64Q;
import com.yy.util.StringUtil;
import com.yy.web.WebSite;
import com.yy.web.config.SystemConfig;
import com.yy.web.session.SessionList;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class LoginOauth extends WebSite{
	public static final int LOGIN_CODE_SIZE = 8;
	
	public static final String CODE_SPLITER = ",";
	
	public static final String USER_ID_PARAM_NAME = "userId";
	
	public static final String LOGIN_CODE_PARAM_NAME = "loginCode";
	
	public static final String TOKEN_PARAM_NAME = "token";
	
	public LoginOauth(HttpServletRequest request, HttpServletResponse response) {
		super(request, response);
	}

	public String generateLoginCode() {
		String code = StringUtil.gsid(LOGIN_CODE_SIZE);
		long time = new Date().getTime();
		HttpSession session = this.getSession();
		SessionList.add(code, session);
		// The comma joins three fields, e.g. app id "a1", code "Xy12Ab34" and time 1700000000000
		// give "a1,Xy12Ab34,1700000000000" before encoding.
		code = new StringBuilder().append(SystemConfig.getAppId()).append(CODE_SPLITER).append(code).append(CODE_SPLITER).append(time).toString();
		BASE64Q base64 = new BASE64Q(SystemConfig.getSecret(), true);
		return base64.encode(code);
	}
	
	public String decodeLoginCode(String loginCode) {
		String loginToken = "";
		BASE64Q base64 = new BASE64Q(SystemConfig.getSecret(),true);
		String code = base64.decode(loginCode);
		String[] codes = code.split(CODE_SPLITER);
		// Only a matching app id yields the second field; otherwise the empty string is returned,
		// and the timestamp field is not read here.
		if(codes[0].equals(SystemConfig.getAppId())) {
			loginToken = codes[1];
		}
		return loginToken;
	}
}
