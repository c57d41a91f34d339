/*
 * Holds the admin credentials and the rules for changing the shared on/off switch. A single stored
 * instance is built by buildInstance and read back by getInstance. changeSettings checks the
 * request's user and password parameters, then validates the new value. Only then does it write
 * the value into the servlet-context attribute that ISCAuthPowerGetter reads.
 */
package com.evtevia.isc.ualogin.client.util;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * 工具类，用于设定ISC系统工具类的权限
 * 
 */
public class ISCAuthRouteSettings extends ISCAuthPowerGetter {
	/**
	 * ISC权限的key
	 */
	public static final String ISC_AUTH_POWER = "iscAuthPower";
	/**
	 * 权限value去on（即去对应工具类）
	 */
	public static String ISC_AUTH_POWER_ON = "on";
	/**
	 * 权限value去off（即去对应工具类）
	 */
	public static String ISC_AUTH_POWER_OFF = "off";

	public static final String ISC_AUTH_RIGHT_USER = "iscAuthUser";
	public static final String ISC_AUTH_RIGHT_PASSWORD = "iscAuthPassword";

	private String rightUser;
	private String rightPassword;

	/**
	 * 单例的实例
	 */
	private static ISCAuthRouteSettings instance;

	/**
	 * 私有构造器 <br/>
	 * 未指定用户时没有管理用户，任何用户名密码都不能更改配置
	 * 
	 * @param user
	 * @param password
	 */
	private ISCAuthRouteSettings(String user, String password) {
		// A null or empty user leaves both credentials null, so checkIdentity rejects every login
		// and the settings can never be changed.
		if (user == null || user.length() == 0) {
			this.rightUser = null;
			this.rightPassword = null;
		} else {
			this.rightUser = user;
			this.rightPassword = password;
		}
	}

	/**
	 * 创建实例
	 * 
	 * @param user
	 * @param password
	 */
	public static ISCAuthRouteSettings buildInstance(String user, String password) {
		// Each call replaces the stored instance; getInstance returns null until this has run at
		// least once.
		instance = new ISCAuthRouteSettings(user, password);
		return instance;
	}

	/**
	 * 获取实例
	 * 
	 */
	public static ISCAuthRouteSettings getInstance() {
		return ISCAuthRouteSettings.instance;
	}

	/**
	 * 检验用户名密码是否正确
	 * 
	 * @param userName
	 * @param pass
	 * @return true:用户名密码正确
	 */
	public boolean checkIdentity(String userName, String pass) {
		// With rightUser null this returns false for any input, including a null user name and
		// password.
		if (rightUser != null && rightUser.equals(userName) && rightPassword.equals(pass)) {
			return true;
		}
		return false;
	}

	/**
	 * 检验传递过来的iscAuthPower权限的值
	 * 
	 * @param iscAuthPower
	 */
	public boolean checkReq(String iscAuthPower) {
		if (iscAuthPower == null || "".equals(iscAuthPower)) {
			return false;
		}
		// Only the exact, case-sensitive strings on and off pass; for example On fails.
		boolean isOn = ISCAuthRouteSettings.ISC_AUTH_POWER_ON.equals(iscAuthPower);
		boolean isOff = ISCAuthRouteSettings.ISC_AUTH_POWER_OFF.equals(iscAuthPower);
		if (!isOn && !isOff) {
			return false;
		}

		return true;
	}

	/**
	 * 更改ISC的管理权限<br/>
	 * 
	 * @param req
	 */
	public void changeSettings(HttpServletRequest req) throws Exception {
		String user = req.getParameter(ISCAuthRouteSettings.ISC_AUTH_RIGHT_USER);
		String pass = req.getParameter(ISCAuthRouteSettings.ISC_AUTH_RIGHT_PASSWORD);
		if (!checkIdentity(user, pass)) {
			throw new Exception("管理用户名或密码错误");
		}

		String iscAuthPower = req.getParameter(ISCAuthRouteSettings.ISC_AUTH_POWER);
		if (!checkReq(iscAuthPower)) {
			throw new Exception("错误的输入");
		}

		// 更改配置
		ServletContext application = req.getSession().getServletContext();
		// Reached only after both checks pass, so a wrong identity or a bad value leaves the
		// current setting unchanged.
		application.setAttribute(ISCAuthRouteSettings.ISC_AUTH_POWER, iscAuthPower);
	}
}
