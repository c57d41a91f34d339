/*
 * Reads the on/off switch kept as a servlet-context attribute. The request overload finds the
 * context through the session and delegates to the context overload. The context overload stores
 * the on value the first time the attribute is absent, so later reads see it.
 */
package com.evtevia.isc.ualogin.client.util;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

/**
 * isc权限的获取者
 * 
 */
public class ISCAuthPowerGetter {

	public ISCAuthPowerGetter() {
	}

	/**
	 * 获取iscAuthPower权限值(on/off)
	 * 
	 * @param request
	 */
	public String getIscAuthPower(ServletRequest request) {
		HttpServletRequest req = (HttpServletRequest) request;
		// getSession() creates a session if the request has none, so this never lacks a context.
		ServletContext application = req.getSession().getServletContext();
		return getIscAuthPower(application);
	}

	/**
	 * 获取iscAuthPower权限值(on/off)
	 * 
	 * @param application
	 */
	public String getIscAuthPower(ServletContext application) {
		Object obj = application.getAttribute(ISCAuthRouteSettings.ISC_AUTH_POWER);
		if (obj == null) {
			application.setAttribute(ISCAuthRouteSettings.ISC_AUTH_POWER, ISCAuthRouteSettings.ISC_AUTH_POWER_ON);
			return ISCAuthRouteSettings.ISC_AUTH_POWER_ON;
		}

		return (String) obj;
	}
}
