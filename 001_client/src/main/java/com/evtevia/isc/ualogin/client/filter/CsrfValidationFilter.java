/*
 * Re-sends each request cookie whose secure flag is off with that flag set, then checks the
 * Referer header against the configured servers. Requests with no Referer, or whose Referer
 * matches localServerName or a whitelist entry, go down the chain. A Referer matching none while
 * the whitelist is non-empty makes the filter throw. Any exception, including one from later
 * filters, is logged and rethrown inside a ServletException.
 */
package com.evtevia.isc.ualogin.client.filter;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 防跨站攻击
 *
 */
public class CsrfValidationFilter implements Filter {
	protected final Log logger = LogFactory.getLog(getClass());
	/**
	 * Static, so the values from the most recent init are shared by every instance.
	 */
	private static List<String> white_server_List = null; // 白名單
	private static String local_server_name = null;
	public void doFilter(ServletRequest servletRequest,ServletResponse servletResponse, FilterChain filterChain) throws IOException,ServletException {
		HttpServletRequest request = (HttpServletRequest) servletRequest;
		HttpServletResponse response = (HttpServletResponse) servletResponse;
		try {
			Cookie[] cookies = request.getCookies();
			if(cookies!=null){
				for (int i = 0; i < cookies.length; i++) {
					Cookie cookie = cookies[i];
					if(!cookie.getSecure()){
						cookie.setSecure(true);
						response.addCookie(cookie);
					}
				}
			}

			String referer = request.getHeader("Referer");
			if (referer != null) {
				// The whole localServerName string is compared here, so with a comma-separated
				// value only the whitelist loop can match.
				if(matchesServer(referer, local_server_name)){
					filterChain.doFilter(request, response);
				}else if(null!=white_server_List && white_server_List.isEmpty()==false){
					boolean flag = false; // 表示referer 不在白名单内
					for (int i = 0; i < white_server_List.size(); i++) {
						if(matchesServer(referer, white_server_List.get(i))){
							flag = true;
							break;
						}
					}
					if(flag){
						filterChain.doFilter(request, response);
						return;
					}
					throw new RuntimeException("你发送的请求中的参数包含有非法字符");
				}
			}else{  //没有Referer的请求，先放过不做处理
				filterChain.doFilter(request, response);
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new ServletException(e);
		}
	}

	public void init(FilterConfig filterConfig) throws ServletException {
		local_server_name = filterConfig.getInitParameter("localServerName");
		if(local_server_name == null){
			throw new ServletException("全局isc_local_server参数不能为空，请在web.xml配置文件配置context-param name localServerName");
		}
		// The whitelist is the same localServerName value split on commas, so "a.com,b.com" yields
		// two entries.
		white_server_List = Arrays.asList(local_server_name.split(","));
	}

	public void destroy() {

	}

	/** 判断referer是否以配置的服务地址开头（可省略协议），且地址在边界处结束 */
	private static boolean matchesServer(String referer, String server) {
		String name = server.trim();
		if (name.length() == 0) {
			return false;
		}
		String target = referer.trim();
		if (!target.startsWith(name)) {
			int schemeEnd = target.indexOf("://");
			// The first '/' must be the one right after "://", so the server has to follow the
			// scheme directly.
			if (schemeEnd < 0 || target.indexOf('/') != schemeEnd + 1
					|| !target.startsWith(name, schemeEnd + 3)) {
				return false;
			}
			target = target.substring(schemeEnd + 3);
		}
		String rest = target.substring(name.length());
		if (rest.length() == 0 || name.endsWith("/")) {
			return true;
		}
		char c = rest.charAt(0);
		if (c == '/' || c == '?' || c == '#') {
			return true;
		}
		if (c == ':') {
			int i = 1;
			while (i < rest.length() && Character.isDigit(rest.charAt(i))) {
				i++;
			}
			return i > 1 && (i == rest.length() || "/?#".indexOf(rest.charAt(i)) >= 0);
		}
		return false;
	}
}
