/*
 * Copies the value of the request's first JSESSIONID cookie into a Set-Cookie header that carries
 * the secure and HttpOnly attributes, then passes the request on. When no such cookie exists, no
 * header is set.
 */
package com.evtevia.isc.ualogin.client.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 为JSESSIONID Cookie设置secure和HttpOnly属性的过滤器
 *
 */
public class SessionSecureFilter implements Filter {

	public void init(FilterConfig filterConfig) throws ServletException {
	}

	public void destroy() {

	}

	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain filterChain) throws IOException, ServletException {
		HttpServletRequest requests = (HttpServletRequest) request;
		HttpServletResponse responses = (HttpServletResponse) response;

		Cookie[] cookies =  requests.getCookies();
		String value = null;
		if(cookies!=null){
			for (Cookie cookie : cookies) {
				if ("JSESSIONID".equals(cookie.getName())) {
					value = cookie.getValue();
					break;
				}
			}
		}
		if(value!=null){
			StringBuilder sb = new StringBuilder();
			sb.append("JSESSIONID" + "=" + value+";");
			sb.append("secure;");
			sb.append("HttpOnly;");
			// setHeader replaces any Set-Cookie header already on the response; for the value abc
			// the header is "JSESSIONID=abc;secure;HttpOnly;".
			responses.setHeader("Set-Cookie", sb.toString());
		}
		filterChain.doFilter(requests,responses);
	}
}
