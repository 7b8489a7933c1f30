// 替身(stand-in)：代替权限系统的访客服务 api/visit/info 与 api/visit/switchFactory，只用于开发与测试。
package permission;

import java.io.IOException;
import java.util.EnumSet;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.alibaba.fastjson.JSONObject;

/**
 * 替身：代替权限系统的访客服务(外部登录服务)，只用于开发与测试，不在产品的 web.xml 中。
 * 应答 api/visit/info(参数 token、appId)与 api/visit/switchFactory(参数 factoryKey、token)。
 * 已知访客来自上下文参数 visitors(每行 token,userId,username,nickname)，其他 token 为 userId 0 的游客，
 * 空 token 分配新 token；switchFactory 按 token 记住所在工厂。
 * 作为监听器声明在 stubs/override-web.xml 中，启动时把自己注册为排在所有已声明过滤器(WebFilter)之前的过滤器。
 */
public class VisitServiceFilter implements Filter, ServletContextListener {
	
	private Map<String, String[]> visitors = new ConcurrentHashMap<String, String[]>();
	
	private Map<String, String> factories = new ConcurrentHashMap<String, String>();
	
	public void contextInitialized(ServletContextEvent event) {
		event.getServletContext().addFilter("VisitService", this)
				.addMappingForUrlPatterns(EnumSet.of(DispatcherType.REQUEST), false, "/api/visit/*");
	}
	
	public void contextDestroyed(ServletContextEvent event) {
	}
	
	public void init(FilterConfig config) {
		String lines = config.getServletContext().getInitParameter("visitors");
		if (lines == null) {
			return;
		}
		for (String line : lines.split("\n")) {
			String[] items = line.trim().split(",");
			if (items.length == 4) {
				visitors.put(items[0], items);
			}
		}
	}
	
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) req;
		String uri = request.getRequestURI().substring(request.getContextPath().length());
		String token = request.getParameter("token");
		token = token == null ? "" : token;
		JSONObject answer = new JSONObject();
		if (uri.equals("/api/visit/info")) {
			if (token.isEmpty()) {
				token = UUID.randomUUID().toString().replace("-", "");
			}
			String[] visitor = visitors.get(token);
			JSONObject result = new JSONObject();
			result.put("factoryKey", factories.containsKey(token) ? factories.get(token) : "");
			result.put("userId", visitor != null ? Integer.parseInt(visitor[1]) : 0);
			result.put("username", visitor != null ? visitor[2] : "");
			result.put("nickname", visitor != null ? visitor[3] : "");
			result.put("token", token);
			answer.put("c", 1);
			answer.put("r", result);
		} else if (uri.equals("/api/visit/switchFactory")) {
			factories.put(token, String.valueOf(request.getParameter("factoryKey")));
			answer.put("c", 1);
		} else {
			chain.doFilter(req, res);
			return;
		}
		HttpServletResponse response = (HttpServletResponse) res;
		response.setContentType("application/json;charset=UTF-8");
		response.getWriter().write(answer.toJSONString());
	}
	
	public void destroy() {
	}
}
