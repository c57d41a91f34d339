/*
 * Builds an emergency login form with a unit select. The constructor reads /ou.properties from the
 * classpath and sorts each key into one of three ordered maps by its prefix. getUI then renders
 * the select with three groups, each led by a header option with an empty value, and marks the
 * option whose key equals the "code" variable as selected. The user, password and hidden fields
 * work as on the plain login page, with field names taken from the variables.
 */
package com.evtevia.isc.ualogin.client.ui;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * 带单位选择的应急登陆页面
 * 
 * @ClassName: ISCAuthUILoginPageForTop.java
 */
class ISCAuthUILoginPageForTop extends ISCAuthUIBuilder {

	/**
	 * Each map uses the key part after the prefix as the key and the property value as the option
	 * text. Insertion order follows the iteration order of Properties, not the order of lines in
	 * the file.
	 */
	private LinkedHashMap<String, String> zfbMap = new LinkedHashMap<String, String>();
	private LinkedHashMap<String, String> ssgsMap = new LinkedHashMap<String, String>();
	private LinkedHashMap<String, String> zsdwMap = new LinkedHashMap<String, String>();

	/**
	 * getBuilder creates a new instance on every call, so each LOGIN_PAGE_ROOT page reads the file
	 * again.
	 */
	ISCAuthUILoginPageForTop() {
		loadMaps();
	}

	// 加载总分部、省市公司、直属单位数据
	private void loadMaps() {
		InputStream in = this.getClass().getResourceAsStream("/ou.properties");
		Properties pops = new Properties();
		try {
			pops.load(in);
		} catch (IOException ioe) {
			// The checked IOException is wrapped in a RuntimeException, so the constructor and
			// therefore getBuilder fail unchecked.
			throw new RuntimeException("加载单位配置文件错误", ioe);
		}
		// sgcc is inserted first with the text "-". A zfb.sgcc key in the file would replace the
		// text but keep first place, because re-putting a key into a LinkedHashMap does not move
		// it.
		this.zfbMap.put("sgcc", "-");
		for (Object obj : pops.keySet()) {
			String key = (String) obj;
			// The key is split at dots, so ssgs.abc goes into ssgsMap under abc. With zfb.a.b only
			// "a" is kept, and keys with any other prefix are ignored.
			String[] keysp = key.split("\\.");
			if ("zfb".equals(keysp[0])) {
				this.zfbMap.put(keysp[1], pops.getProperty(key));
			} else if ("ssgs".equals(keysp[0])) {
				this.ssgsMap.put(keysp[1], pops.getProperty(key));
			} else if ("zsdw".equals(keysp[0])) {
				this.zsdwMap.put(keysp[1], pops.getProperty(key));
			}
		}
	}

	@Override
	public StringBuilder getUI(Map<String, String> variables) {

		// A null or unmatched code selects no option, so the browser shows the first option, the
		// zfb header.
		String curCode = variables.get("code");

		StringBuilder html = new StringBuilder();
		html.append("<html>");
		html.append("<head><title>ISC统一认证应急登陆</title></head>");
		html.append("<body><div>");
		html.append("<span>请输入登陆信息</span><br/><br/>");
		html.append(new StringBuilder().append("<form method='post' action='")
				.append(escapeHtml(variables.get("uri"))).append("'>").toString());

		// 创建单位选项
		html.append(new StringBuilder().append("单位：<select name=\"")
				.append(variables.get("input_localcode")).append("\">")
				.toString());

		// 总分部
		html.append("<option value=\"\">---------总分部---------</option>");
		for (String key : this.zfbMap.keySet()) {

			String text = this.zfbMap.get(key);

			String seled = "";

			// A key that appears in more than one group and matches code is marked selected in
			// each group.
			if (key.equals(curCode)) {
				seled = "selected";
			}

			html.append(new StringBuilder().append("<option value=\"")
					.append(key).append("\" ").append(seled).append(">")
					.append(text).append("</option>").toString());

		}

		// 省市公司
		html.append("<option value=\"\">---------省市公司---------</option>");
		for (String key : this.ssgsMap.keySet()) {

			String text = this.ssgsMap.get(key);

			String seled = "";

			if (key.equals(curCode)) {
				seled = "selected";
			}

			html.append(new StringBuilder().append("<option value=\"")
					.append(key).append("\" ").append(seled).append(" >")
					.append(text).append("</option>").toString());
		}

		// 直属单位
		html.append("<option value=\"\">---------直属单位---------</option>");
		for (String key : this.zsdwMap.keySet()) {

			String text = this.zsdwMap.get(key);

			String seled = "";

			if (key.equals(curCode)) {
				seled = "selected";
			}

			html.append(new StringBuilder().append("<option value=\"")
					.append(key).append("\" ").append(seled).append(" >")
					.append(text).append("</option>").toString());
		}

		// The select closes here, after all three groups, and the remaining fields follow the
		// plain login page.
		html.append("</select><br/>");
		html.append("用户名：");
		html.append(new StringBuilder().append(
				"<input type=\"hidden\" name=\"").append(
				variables.get("authFlag")).append("\" value=\"iscauth\" />")
				.toString());
		html.append(new StringBuilder().append(
				"<input type=\"text\" name=\"").append(
				variables.get("loginName")).append("\" />").toString());
		html.append("<br/>");
		html.append("密码：");
		html.append(new StringBuilder().append(
				"<input type=\"password\" name=\"").append(
				variables.get("password")).append("\" />").toString());
		html.append("<br/>");
		html.append("<div style=\"margin-left:20px;\"><br/>");
		html.append("<input type=\"submit\" value=\"登陆\" />");
		html.append("</div>");
		html.append("</form>");

		String message = variables.get("message");
		// A message appears in red only when it is non-null and non-empty.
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
	 * Replaces the five HTML-special characters with entities, for example ' becomes &#39;, and
	 * null returns null.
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
