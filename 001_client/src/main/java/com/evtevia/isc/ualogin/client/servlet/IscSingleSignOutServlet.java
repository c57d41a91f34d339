/*
 * Handles single sign-out. init copies the logout URL and service name from servlet init
 * parameters, and the manage URL from context parameters, into public static fields that every
 * instance shares. readConfigurationParameters can later replace the first two with non-empty
 * values from IscSingleSignOutUtil. GET and POST both remove the user's entry from
 * CacheData.USER_SESSIONS and write a page that posts the browser on to serverLogoutUrl. They then
 * expire the request's cookies and invalidate the session.
 */
package com.evtevia.isc.ualogin.client.servlet;

import com.evtevia.isc.ualogin.client.util.CacheData;
import com.evtevia.isc.ualogin.client.util.IscSSOResourceUtil;
import com.evtevia.isc.ualogin.client.util.IscSingleSignOutUtil;
import com.evtevia.isc.ualogin.client.vo.IscSSOUserBean;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * 该servlet用于处理单点退出中的id唯一互斥
 */
public class IscSingleSignOutServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	// 单点登出地址
	public static String serverLogoutUrl = "";
	// 退出系统标识
	public static String serverName = "";
	// 公共管理系统地址
	public static String managerLogoutUrl = "";

	/**
	 * 初始化，读取单点退出配置参数
	 * 
	 * @throws ServletException
	 */
	public void init() throws ServletException {
		// A missing parameter makes getInitParameter return null, which replaces the empty-string
		// default.
		serverLogoutUrl = getInitParameter("serverLogoutUrl");
		serverName = getInitParameter("serverName");
		managerLogoutUrl = this.getServletContext().getInitParameter(
				"isc_manage_url");
	}

	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		this.doPost(request, response);
	}
	
	/**
	 * 从IscSingleSignOutUtil读取单点退出配置参数
	 */
	protected void readConfigurationParameters() {
		String url = IscSingleSignOutUtil.serverLogoutUrl;
		String name = IscSingleSignOutUtil.serverName;
		try {
			// Only non-empty values override, so an unset value in IscSingleSignOutUtil keeps
			// whatever init read.
			if (url != null && !"".equals(url)) {
				serverLogoutUrl = url;
			}
			if (name != null && !"".equals(name)) {
				serverName = name;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		// 获取登录信息
		IscSSOUserBean user = new IscSSOUserBean();
		// If reading the user fails, the freshly created bean is kept, and removal happens only
		// when its id is non-null.
		try {
			user = IscSSOResourceUtil.getIscUserBean(request);
		} catch (Exception e) {
		}
		// 删除互斥锁中用户信息（未登录时没有）
		if (user.getIscUserSourceId() != null) {
			// This drops the session that IscLoginServlet stored for this id, so a later login
			// with the same id will not invalidate it.
			CacheData.USER_SESSIONS.remove(user.getIscUserSourceId());
		}
		try {
			PrintWriter iscWriter = response.getWriter();
			// The body's onload submits the empty form, so the browser posts to
			// serverLogoutUrl?service=<serverName>&username=<id>.
			iscWriter.println("<html><head><script type='text/javascript'>function logout(){document.logoutForm.submit();}</script></head>");
			iscWriter
					.println(new StringBuilder()
							.append("<body onload='logout();'><form name='logoutForm' action='")
							.append(serverLogoutUrl).append("?service=")
							.append(serverName).append("&username=")
							.append(user.getIscUserSourceId())
							.append("' method='post'></form></body>")
							.toString());
			iscWriter.println("</html>");
		} catch (Exception e) {
		}
		// 清除cookie数据
		if (request.getCookies() != null && request.getCookies().length > 0) {
			// Each cookie is sent back with max-age 0, which tells the browser to delete it.
			for (int i = 0; i < request.getCookies().length; i++) {
				Cookie cookie = request.getCookies()[i];
				cookie.setMaxAge(0);
				response.addCookie(cookie);
			}
		}
		// getSession(false) avoids creating a new session just to invalidate it.
		HttpSession session = request.getSession(false);
		if (session != null) {
			session.invalidate();
		}
	}
}
