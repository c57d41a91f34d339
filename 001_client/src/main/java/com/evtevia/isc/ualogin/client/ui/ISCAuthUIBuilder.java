/*
 * Abstract base for the HTML page builders. getBuilder turns one of three int constants into a new
 * concrete page, and callers pass getUI a map of named variables.
 */
package com.evtevia.isc.ualogin.client.ui;

import java.util.Map;

/**
 * 用于创建应急UI页面
 * 
 * @ClassName: ISCAuthUIBuilder.java
 */
public abstract class ISCAuthUIBuilder {
	
	public static final int EMERGENCY_PAGE = 0;
	public static final int LOGIN_PAGE_ROOT = 1;	
	public static final int LOGIN_PAGE = 2;

	public abstract StringBuilder getUI(Map<String, String> variables);

	/**
	 * Any number other than the three constants returns null.
	 */
	public static ISCAuthUIBuilder getBuilder(int subclass) {
		ISCAuthUIBuilder ret = null;
		if (subclass == EMERGENCY_PAGE) {
			ret = new ISCAuthUIEmergencyPage();	
		} else if (subclass == LOGIN_PAGE) {
			ret = new ISCAuthUILoginPage();
		} else if (subclass == LOGIN_PAGE_ROOT) {
			ret = new ISCAuthUILoginPageForTop();
		}
		return ret;
	}
}
