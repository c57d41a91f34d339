/*
 * Builds the emergency settings form from the variables uri, power and message. It shows a power
 * select, empty admin user and password inputs, and an optional message.
 */
package com.evtevia.isc.ualogin.client.ui;

import com.evtevia.isc.ualogin.client.util.ISCAuthRouteSettings;

import java.util.Map;

/**
 * 应急页面用户UI构建
 * 
 * @ClassName: ISCAuthUIEmergencyPage.java
 */
class ISCAuthUIEmergencyPage extends ISCAuthUIBuilder {

	@Override
	public StringBuilder getUI(Map<String, String> variables) {

		StringBuilder html = new StringBuilder();
		html.append("<html>");
		html.append("<head><title>ISC统一认证应急设置</title></head>");
		html.append("<body><div>");
		html.append(new StringBuilder().append("<form method='post' action='")
				.append(escapeHtml(variables.get("uri"))).append("'>").toString());
		html.append("ISC统一认证：");
		html.append("<select name=\"iscAuthPower\">");
		// Any power value other than ISC_AUTH_POWER_ON preselects off, including null.
		if (ISCAuthRouteSettings.ISC_AUTH_POWER_ON.equals(variables.get("power"))) {
			html.append("<option value=\"on\" selected >开启</option>");
			html.append("<option value=\"off\">关闭</option>");
		} else {
			html.append("<option value=\"on\" >开启</option>");
			html.append("<option value=\"off\" selected>关闭</option>");
		}				
		html.append("</select>");
		html.append("<br/>");
		html.append("管理用户：");
		// The user and password inputs are never prefilled, so every submit must supply them
		// again.
		html.append("<input type=\"text\" name=\"iscAuthUser\" />");
		html.append("<br/>");
		html.append("管理密码：");
		html.append("<input type=\"password\" name=\"iscAuthPassword\" />");
		html.append("<br/>");
		html.append("<div style=\"margin-left:20px;\">");
		html.append("<input type=\"submit\" value=\"确定\" />");
		html.append("</div>");
		html.append("</form>");

		String message = variables.get("message");
		// A null or empty message adds no span, so the GET page shows none.
		if (message != null && message.length() > 0) {
			html.append(new StringBuilder().append("<span>").append(escapeHtml(message))
					.append("</span>").toString());
		}

		html.append("</div></body>");
		html.append("</html>");

		return html;
	}

	/**
	 * Replaces the five HTML-special characters with entities, so a<b&c becomes a&lt;b&amp;c. A
	 * null input returns null.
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
