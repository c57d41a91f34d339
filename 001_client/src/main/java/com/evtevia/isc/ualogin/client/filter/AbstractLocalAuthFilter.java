/*
 * Decides for each request whether authentication applies. The request passes unchanged when the
 * value from getIscAuthPower equals ISC_AUTH_POWER_ON or when its URI is in the exception list.
 * Otherwise it goes to the subclass's processFilter. The list comes from the etxuri key of
 * etxuri.properties, and subclasses can extend it through addExceptUri.
 */
package com.evtevia.isc.ualogin.client.filter;

import com.evtevia.isc.ualogin.client.util.ISCAuthPowerGetter;
import com.evtevia.isc.ualogin.client.util.ISCAuthRouteSettings;
import com.evtevia.isc.ualogin.client.util.IscWhitePageUtil;
import com.evtevia.isc.ualogin.client.util.JProperties;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public abstract class AbstractLocalAuthFilter extends ISCAuthPowerGetter
		implements Filter {

	private List<String> exceptUris;

	public void init(FilterConfig filterConfig) throws ServletException {
		// 读取忽略认证的url
		String etxuri = new JProperties("etxuri.properties").getValue("etxuri");
		// Entries are separated by '&', so "/a&/b" yields the two URIs "/a" and "/b".
		String[] etxuris = etxuri.split("&");
		if (etxuris == null) {
			etxuris = new String[] {};
		}
		exceptUris = new LinkedList<String>();
		for (String uri : etxuris) {
			exceptUris.add(uri);
		}
	}

	/**
	 * Final, so subclasses cannot skip the two bypass checks and only supply processFilter.
	 */
	public final void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {

		String power = this.getIscAuthPower(request);

		// 1. 关闭权限认证功能
		if (ISCAuthRouteSettings.ISC_AUTH_POWER_ON.equals(power)) {
			chain.doFilter(request, response);
			return;
		}
		// 2. 忽略权限认证的URI
		HttpServletRequest req = (HttpServletRequest) request;
		if (IscWhitePageUtil.isExceptUri(req, exceptUris)) {
			chain.doFilter(request, response);
			return;
		}
		// 3. 其他情况（权限认证、登录判断等）
		this.processFilter(request, response, chain);

	}

	/**
	 * Requires init to have run, since exceptUris is created there.
	 */
	protected void addExceptUri(String uri) {
		this.exceptUris.add(uri);
	}

	/** 权限认证以及登录判断 */
	protected abstract void processFilter(ServletRequest request,
			ServletResponse response, FilterChain chain) throws IOException,
			ServletException;

}
