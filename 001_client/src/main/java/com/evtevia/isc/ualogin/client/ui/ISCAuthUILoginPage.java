/*
 * Builds the plain emergency login form. The variables authFlag, loginName and password supply
 * field names, not values, uri is the form action, and a non-empty message appears in red below
 * the form.
 */
package com.evtevia.isc.ualogin.client.ui;

import java.util.Map;

class ISCAuthUILoginPage extends ISCAuthUIBuilder {

	@Override
	public StringBuilder getUI(Map<String, String> variables) {

		StringBuilder html = new StringBuilder();
		html.append("<html>");
		html.append("<head><title>ISC统一认证应急登陆</title></head>");
		html.append("<body><div>");
		html.append("<span>请输入登陆信息</span><br/><br/>");
		html.append(new StringBuilder().append("<form method='post' action='")
				.append(escapeHtml(variables.get("uri"))).append("'>").toString());
		html.append("用户名：");
		// The hidden field takes its name from authFlag and always has the value iscauth, so a
		// submitted form carries <authFlag>=iscauth.
		html.append(new StringBuilder().append(
				"<input type=\"hidden\" name=\"").append(
				variables.get("authFlag")).append("\" value=\"iscauth\" />")
				.toString());
		// The inputs are named after the variables and start empty.
		html.append(new StringBuilder().append(
				"<input type=\"text\" name=\"").append(
				variables.get("loginName")).append("\" />").toString());
		html.append("<br/>");
		html.append("密码：");
		html.append(new StringBuilder().append(
				"<input type=\"password\" name=\"").append(
				variables.get("password")).append("\" />").toString());
		html.append("<br/>");
		html.append("<div style=\"margin-left:20px;\">");
		html.append("<input type=\"submit\" value=\"登陆\" />");
		html.append("</div>");
		html.append("</form>");

		String message = variables.get("message");
		if (message != null && message.length() > 0) {
			html.append(new StringBuilder()
					.append("<span style='color:red;'>").append(escapeHtml(message))
					.append("</span>").toString());
		}

		html.append("</div></body>");
		html.append("</html>");

		return html;
	}

	/**
	 * Uses the same five-character escaping as the other pages, and null returns null.
	 */
	private static String escapeHtml(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			switch (c) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

}
