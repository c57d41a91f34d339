/*
 * Plain serializable carrier for one user's single-sign-on login data. Each field is set and read
 * through a matching getter and setter that store the value as given, with no validation, defaults
 * or derived fields.
 */
package com.evtevia.isc.ualogin.client.vo;

import java.io.Serializable;

/**
 * ISC统一认证登录用户信息
 */
public class IscSSOUserBean implements Serializable {

	/**
	 * Fixed at 1 so that already serialized instances keep deserializing after compatible field
	 * changes.
	 */
	private static final long serialVersionUID = 1L;

	private String netscop; // 网络范围
	private String baseOrgId; // 基础组织ID
	private String baseOrgName; // 基础组织名称
	private String iscUserId; // ISC用户ID
	private String iscAdCode; // ISC行政编码
	private String iscUserSourceId; // 登录名
	private String password; // 加密后的密码
	private String ip; // 登录IP
	private String name; // 姓名
	/**
	 * A primitive long, so an unset login time reads as 0 rather than null.
	 */
	private long loginTime; // 登录时间(毫秒)

	public String getNetscop() {
		return netscop;
	}

	public void setNetscop(String netscop) {
		this.netscop = netscop;
	}

	public String getBaseOrgId() {
		return baseOrgId;
	}

	public void setBaseOrgId(String baseOrgId) {
		this.baseOrgId = baseOrgId;
	}

	public String getBaseOrgName() {
		return baseOrgName;
	}

	public void setBaseOrgName(String baseOrgName) {
		this.baseOrgName = baseOrgName;
	}

	public String getIscUserId() {
		return iscUserId;
	}

	public void setIscUserId(String iscUserId) {
		this.iscUserId = iscUserId;
	}

	public String getIscAdCode() {
		return iscAdCode;
	}

	public void setIscAdCode(String iscAdCode) {
		this.iscAdCode = iscAdCode;
	}

	public String getIscUserSourceId() {
		return iscUserSourceId;
	}

	public void setIscUserSourceId(String iscUserSourceId) {
		this.iscUserSourceId = iscUserSourceId;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * Stores the string unchanged; any encrypting has to happen before this call.
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getLoginTime() {
		return loginTime;
	}

	/**
	 * Nothing checks the value, so negative or future times are kept as given.
	 */
	public void setLoginTime(long loginTime) {
		this.loginTime = loginTime;
	}
}
