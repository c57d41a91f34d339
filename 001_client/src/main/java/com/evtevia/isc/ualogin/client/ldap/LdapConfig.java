/*
 * Holds the LDAP connection settings used by LdapAuthentication, filled either from a Properties
 * object through init or by setters. init reads the keys named by the constants below. It requires
 * host, base DN, admin user and admin password, and otherwise keeps the defaults: protocol "ldap",
 * port 389 and objectClass "User". check then requires every string setting to be non-empty.
 * getExtProperty reads further keys, such as the attribute-name mappings, from the Properties that
 * init kept.
 */
package com.evtevia.isc.ualogin.client.ldap;

import java.util.Properties;

public class LdapConfig {
	private String baseDN;//ldap的根节点， 用于搜索用户时判断用户是否存在,如果存在就返回用户的dn
	private String host;
	/**
	 * Used when ldap.port is absent or empty.
	 */
	private int port = 389;
	private String adminUser;
	private String adminPassword;
	/**
	 * Placed in the search filter's objectClass term; kept when ldap.objectclass is absent or
	 * empty.
	 */
	private String objectClass = "User";
	/**
	 * ldap;ldaps
	 */
	private String protocol = "ldap";
	
	//属性字段定义
	public static final String LDAP_PROTOCOL = "ldap.protocol";
	public static final String LDAP_HOST = "ldap.host";
	public static final String LDAP_PORT = "ldap.port";
	public static final String LDAP_BASEDN = "ldap.basedn";
	public static final String LDAP_ADMIN_USER = "ldap.admin.username";
	public static final String LDAP_ADMIN_PASSWORD = "ldap.admin.password";
	public static final String LDAP_OBJECTCLASS = "ldap.objectclass";
	public static final String LDAP_DEPLOY_LEVEL = "ldap.deploy.level";
	
	/**
	 * Keys that LdapAuthentication reads through getExtProperty to choose which entry attributes
	 * fill the user bean.
	 */
	public static final String LDAP_FIELD_USERID = "ldap.field.userId";
	public static final String LDAP_FIELD_FULLNAME = "ldap.field.fullName";
	public static final String LDAP_FIELD_USERORGID = "ldap.field.userOrgId";
	public static final String LDAP_FIELD_USERDEPTNAME = "ldap.field.userDeptName";
	
	/**
	 * Set by init and left null when the config is built only with setters.
	 */
	private Properties properties;
	
	public void init(Properties pops){
		this.properties = pops;
		// Optional keys keep their defaults when missing or empty, while required keys throw only
		// when missing, so an empty host passes here and is rejected later by check.
		String ptcl = pops.getProperty(LDAP_PROTOCOL);
		if(ptcl != null && ptcl.length()>0){
			this.protocol = ptcl;
		}
		String hst = pops.getProperty(LDAP_HOST);
		if(hst == null){
			throw new RuntimeException("property named '"+LDAP_HOST+"' not found");
		}
		this.host = hst;
		
		String pot = pops.getProperty(LDAP_PORT);
		if(pot != null && pot.length() > 0){
			// For example, "636" sets port 636; a non-numeric value throws NumberFormatException
			// out of init.
			this.port = Integer.parseInt(pot);
		}
		
		String bsdn = pops.getProperty(LDAP_BASEDN);
		if(bsdn == null){
			throw new RuntimeException("property named '"+LDAP_BASEDN+"' not found");
		}
		this.baseDN = bsdn;
		
		String ruser = pops.getProperty(LDAP_ADMIN_USER);
		if(ruser == null){
			throw new RuntimeException("property named '"+LDAP_ADMIN_USER+"' not found");
		}
		this.adminUser = ruser;
		
		String rpass = pops.getProperty(LDAP_ADMIN_PASSWORD);
		if(rpass == null){
			throw new RuntimeException("property named '"+LDAP_ADMIN_PASSWORD+"' not found");
		}
		this.adminPassword = rpass;
		
		String objcls = pops.getProperty(LDAP_OBJECTCLASS);
		if(objcls != null && objcls.length() > 0){
			this.objectClass = objcls;
		}
		
	}
	
	/**
	 * Throws on the first empty value in the order below and never returns false; the port is not
	 * checked. LdapAuthentication's constructor calls this.
	 */
	public boolean check(){
		if(isEmpty(this.protocol)){
			throw new RuntimeException("'protocol' can not be null");
		}
		if(isEmpty(this.host)){
			throw new RuntimeException("'host' can not be null");
		}
		if(isEmpty(this.baseDN)){
			throw new RuntimeException("'baseDN' can not be null");
		}
		if(isEmpty(this.adminUser)){
			throw new RuntimeException("'adminUser' can not be null");
		}
		if(isEmpty(this.adminPassword)){
			throw new RuntimeException("'adminPassword' can not be null");
		}
		if(isEmpty(this.objectClass)){
			throw new RuntimeException("'objectClass' can not be null");
		}
		return true;
	}
	
	private boolean isEmpty(String value){
		if(value == null || value.length()==0) return true;
		return false;
	}
	
	/**
	 * 获取扩展属性
	 * @param key
	 * @param defval
	 * @return
	 */
	public String getExtProperty(String key,String defval){
		// Returns defval when init was never called (a config built with setters).
		if(this.properties == null) return defval;
		// A key present with an empty value returns the empty string, not defval.
		return this.properties.getProperty(key, defval);
	}

	public String getBaseDN() {
		return baseDN;
	}

	public void setBaseDN(String baseDN) {
		this.baseDN = baseDN;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getObjectClass() {
		return objectClass;
	}

	public void setObjectClass(String objectClass) {
		this.objectClass = objectClass;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public String getAdminUser() {
		return adminUser;
	}

	public void setAdminUser(String adminUser) {
		this.adminUser = adminUser;
	}

	public String getAdminPassword() {
		return adminPassword;
	}

	public void setAdminPassword(String adminPassword) {
		this.adminPassword = adminPassword;
	}
	
}
