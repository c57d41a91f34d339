/*
 * Handles emergency login against LDAP. A request passes when its session already holds a user
 * bean under CONST_CAS_LDAP_USER. Otherwise a submitted login form is checked against LDAP. On
 * failure, or when nothing was submitted, the filter shows a login page: it forwards to the
 * configured loginPage or writes HTML built from a template. The form's field names are this
 * class's parameter names, so the page posts back exactly what doAuth reads. ldap.deploy.level,
 * default "2", selects at "1" a template with a unit code and makes that code mandatory.
 */
package com.evtevia.isc.ualogin.client.filter;

import com.evtevia.isc.ualogin.client.ldap.LdapAuthentication;
import com.evtevia.isc.ualogin.client.ui.ISCAuthUIBuilder;
import com.evtevia.isc.ualogin.client.vo.IscSSOUserBean;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;

import javax.servlet.FilterChain;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class EmergencyAuthFilter extends AbstractLdapAuthFilter {

	/**
	 * Request parameter names used both by the rendered form and when reading the submission.
	 */
	private String isc_auth_flag = "isc_auth_emergency_req";
	private String isc_auth_localcode = "isc_auth_emergency_localcode";
	private String isc_auth_loginname = "isc_auth_emergency_loginname";
	private String isc_auth_password = "isc_auth_emergency_password";

	public void destroy() {
	}

	protected void processFilter(ServletRequest request,
			ServletResponse response, FilterChain chain) throws IOException,
			ServletException {
		HttpServletRequest req = (HttpServletRequest) request;
		HttpSession session = req.getSession(); // 获取Session
		// 判断当前用户是否已经登录
		IscSSOUserBean user = (IscSSOUserBean) session
				.getAttribute(AbstractLdapAuthFilter.CONST_CAS_LDAP_USER);
		if (user == null) {
			String mesg = "";
			String localcode = "";
			boolean authed = false;
			try { // 再次判断是否是系统认证表单的提交
				String flag = req.getParameter(this.isc_auth_flag);
				if (flag != null && !"".equals(flag)) {
					localcode = request.getParameter(this.isc_auth_localcode);
					// Drops the old session before login, so doAuth's getSession call stores the
					// user bean in a new session.
					session.invalidate();
					this.doAuth(req); // 登录
					authed = true;
					chain.doFilter(request, response); // 认证成功后继续访问请求功能
					return;
				}
			} catch (Exception e) {
				// authed is set only after doAuth returns, so this separates failures of later
				// filters from a failed login, whose message goes on the page.
				if (authed) { // 认证成功后请求功能抛出的异常不是登录失败
					throw new ServletException(e);
				}
				mesg = e.getMessage();
			}

			// 显示登录页面 ---------
			String loginPage = this.getLoginPage();
			if (loginPage != null) {
				req.setAttribute("authMessage", mesg);
				req.setAttribute("localCode", localcode);
				RequestDispatcher disp = req.getRequestDispatcher(loginPage);
				disp.forward(req, response);
				return;
			}
			String html = this.getLoginHtml(req.getRequestURL().toString(),
					mesg, localcode);
			this.printOut(response, html, req.getCharacterEncoding());

		} else {
			chain.doFilter(request, response);
		}
	}

	private void doAuth(HttpServletRequest request) throws Exception {
		String localcode = request.getParameter(this.isc_auth_localcode);
		String loginName = request.getParameter(this.isc_auth_loginname);
		String password = request.getParameter(this.isc_auth_password);
		String deployLevel = this.getLdapConfig().getExtProperty(
				"ldap.deploy.level", "2");
		// At level "1" an empty or missing unit code fails before LDAP is contacted.
		if ("1".equals(deployLevel)) {
			if (localcode == null || localcode.length() == 0) {
				throw new Exception("未指定所属单位");
			}
		}
		// isEmpty treats whitespace-only values as empty too, so a password of " " is rejected.
		if (!this.isEmpty(loginName) && !this.isEmpty(password)) {
			LdapAuthentication auth = this.getLdapAuthentication();
			IscSSOUserBean userBean = auth.authenticateUser(loginName,
					password, localcode);
			if (userBean != null) { // 登录成功，将登录者Bean放入Session
				request.getSession().setAttribute(
						AbstractLdapAuthFilter.CONST_CAS_LDAP_USER, userBean);
				return;
			} else {
				throw new Exception("认证失败");
			}
		} else {
			throw new Exception("用户名和密码不能为空");
		}
	}

	private String getLoginHtml(String actionUrl, String mesg, String code) {
		ISCAuthUIBuilder ui = null;
		String deployLevel = this.getLdapConfig().getExtProperty(
				"ldap.deploy.level", "2");
		if ("1".equals(deployLevel)) {
			ui = ISCAuthUIBuilder.getBuilder(ISCAuthUIBuilder.LOGIN_PAGE_ROOT);
		} else {
			ui = ISCAuthUIBuilder.getBuilder(ISCAuthUIBuilder.LOGIN_PAGE);
		}

		HashMap<String, String> vars = new HashMap<String, String>();
		vars.put("uri", actionUrl);
		vars.put("input_localcode", this.isc_auth_localcode);
		vars.put("authFlag", this.isc_auth_flag);
		vars.put("loginName", this.isc_auth_loginname);
		vars.put("password", this.isc_auth_password);
		vars.put("message", mesg);
		// localcode is null when a form was posted without that field, and then no code variable
		// is passed.
		if (code != null) {
			vars.put("code", code);
		}
		return ui.getUI(vars).toString();
	}

	private boolean isEmpty(String str) {
		if (str == null || "".equals(str.trim())) {
			return true;
		}
		return false;
	}

	private void printOut(ServletResponse response, String html, String encode)
			throws IOException {
		// Falls back to UTF-8 when the request declared no encoding; the headers stop the page
		// from being cached.
		if (encode == null || "".equals(encode.trim())) {
			encode = "UTF-8";
		}
		HttpServletResponse resp = (HttpServletResponse) response;
		resp.setHeader("Pragma", "no-cache");
		resp.setHeader("Cache-Control", "no-cache");
		resp.setDateHeader("Expires", 0);
		resp.setContentType("text/html;charset=" + encode);
		resp.setCharacterEncoding(encode);
		PrintWriter out = resp.getWriter();
		out.print(html.toString());
		out.flush();
		out.close();
	}
}
