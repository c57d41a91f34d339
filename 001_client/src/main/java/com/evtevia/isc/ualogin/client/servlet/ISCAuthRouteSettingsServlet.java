/*
 * Serves a page that switches the emergency route setting on or off and accepts admin credentials.
 * init reads the web.xml parameters, builds the ISCAuthRouteSettings instance, checks the power
 * value and puts it in the servlet context. init must run before any request, because settings is
 * null until then. GET renders the form with the current power. POST first passes the request to
 * changeSettings, then renders the same form with the outcome. Both paths build the HTML in
 * getSettingsUI and write it in printOut.
 */
package com.evtevia.isc.ualogin.client.servlet;

import com.evtevia.isc.ualogin.client.ui.ISCAuthUIBuilder;
import com.evtevia.isc.ualogin.client.util.ISCAuthRouteSettings;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 启用isc应急功能时，该页面用于启动关闭应急功能及维护管理员用户名密码
 *@ClassName: ISCAuthRouteSettingsServlet.java
 */
public class ISCAuthRouteSettingsServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	/**
	 * 应急功能配置
	 */
	private ISCAuthRouteSettings settings = null;

	/**
	 * 编码
	 */
	private String encode = "UTF-8";

	/**
	 * 初始通过web.xml文件的初始化参数设置应急页面
	 * 
	 * @param config
	 * @throws ServletException
	 */
	@Override
	public void init(ServletConfig config) throws ServletException {
		// When a parameter is missing, power falls back to ISC_AUTH_POWER_ON, user and password
		// fall back to empty strings so buildInstance never receives null, and encode stays UTF-8.
		String iscAuthPower = config.getInitParameter("iscAuthPower");

		String rightUser = config.getInitParameter("iscAuthUser");
		String rightPass = config.getInitParameter("iscAuthPassword");

		String ec = config.getInitParameter("encode");

		encode = ec == null ? this.encode : ec;

		iscAuthPower = iscAuthPower == null ? ISCAuthRouteSettings.ISC_AUTH_POWER_ON
				: iscAuthPower;

		rightUser = rightUser == null ? "" : rightUser;
		rightPass = rightPass == null ? "" : rightPass;

		settings = ISCAuthRouteSettings.buildInstance(rightUser, rightPass);

		// If checkReq rejects the value, init throws, so the servlet does not start with that
		// switch value.
		if (!settings.checkReq(iscAuthPower)) {
			throw new ServletException(
					"iscAuthPower参数指定的值无效,只能是[on|off]");
		}

		ServletContext app = config.getServletContext();

		// This servlet writes the context attribute only here, so the attribute holds the startup
		// value and not later changes made by POST.
		app.setAttribute("iscAuthPower", iscAuthPower);
	}

	// get方法获取当前应急开关状态，渲染应急控制页面
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {

		String uri = req.getRequestURL().toString();
		StringBuilder html = getSettingsUI(uri,
				settings.getIscAuthPower(req), null);
		printOut(resp, html.toString());

	}

	// post方法提交应急设置，并在应急控制页面显示操作结果或错误提示
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {

		String mesg = null;
		
		// Any exception from changeSettings becomes the message on the page. Power is read again
		// afterwards, so the page shows the state after the attempt.
		try {
			settings.changeSettings(req);
			mesg = "操作成功";			
		} catch (Exception e) {
			mesg = e.getMessage();
		}
		
		String uri = req.getRequestURL().toString();
		
		StringBuilder html = getSettingsUI(uri,
				settings.getIscAuthPower(req), mesg);

		printOut(resp, html.toString());

	}

	private void printOut(HttpServletResponse resp, String html)
			throws IOException {

		// The no-cache headers and an Expires date of 0 make the browser fetch the page again
		// instead of showing an old switch state.
		resp.setHeader("Pragma", "no-cache");

		resp.setHeader("Cache-Control", "no-cache");

		resp.setDateHeader("Expires", 0);

		resp.setContentType("text/html;charset=" + this.encode);

		resp.setCharacterEncoding(this.encode);

		PrintWriter out = resp.getWriter();

		out.print(html.toString());

		out.flush();

		out.close();
	}
	
	/**
	 * 创建应急UI页面
	 *@param uri
	 *@param power
	 *@param message
	 *@return
	 */
	private StringBuilder getSettingsUI(String uri,String power,String message) {
		ISCAuthUIBuilder ui = ISCAuthUIBuilder
				.getBuilder(ISCAuthUIBuilder.EMERGENCY_PAGE);
		
		Map<String, String> vars = new HashMap<String, String>();
		
		vars.put("uri", uri);
		vars.put("power", power);
		vars.put("message", message);
		
		return ui.getUI(vars);
	}

}
