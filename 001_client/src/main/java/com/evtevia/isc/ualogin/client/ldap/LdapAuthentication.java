/*
 * Verifies a login name and password against an LDAP directory with two binds. First it binds as
 * the administrator from LdapConfig and finds the user's entry by cn and objectClass. Then it
 * binds as that entry's DN with the given password, and the success of that bind is the check.
 * authenticate returns a boolean and fetches only the DN, while authenticateUser loads the whole
 * entry and copies configured attributes into an IscSSOUserBean. Both open the admin connection
 * through connectLdap before searching and close it before returning, sharing it through one
 * field. A missing user, a failed search or a wrong password yields false or null, but a failed
 * admin bind throws.
 */
package com.evtevia.isc.ualogin.client.ldap;

import com.novell.beans.nwidirauthentication.NWIDirAuthentication;
import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPSearchConstraints;
import com.novell.ldap.LDAPSearchResults;
import com.evtevia.isc.ualogin.client.util.Md5encyptUtil;
import com.evtevia.isc.ualogin.client.vo.IscSSOUserBean;

public class LdapAuthentication {
	/**
	 * Validated by the constructor through check(), which throws on any missing required setting,
	 * so later methods read its values without null tests.
	 */
	private LdapConfig config;
	/**
	 * Admin-bound connection used for the user search; connectLdap sets it and closeConnection
	 * disconnects it, so calls on one instance share it.
	 */
	private LDAPConnection ladpConnection;
	
	public LdapAuthentication(LdapConfig config){
		if(config == null){
			throw new RuntimeException("LdapConfig can not be null");
		}
		config.check();
		this.config = config;
	}
	
	
	/**
	 * 利用NWIDirAuthentication 获取ldap连接
	 * @param userDN
	 * @param pass
	 * @return
	 */
	private LDAPConnection getConn(String userDN, String pass) {
		NWIDirAuthentication auth = new NWIDirAuthentication();
		try {
			auth.setUserName(userDN);
			auth.setPassword(pass.getBytes());
			auth.setFullName(config.getProtocol() + "://" + config.getHost());
			auth.setPortNumber(config.getPort());
			auth.authenticate();
			return auth.getConnection();
		} catch (Exception e) {
			throw new RuntimeException("获取ldap连接失败，请检查网络配置和用户密码登陆信息");
		}
	}
	
	/**
	 * 校验用户，同时获取相关用户基本信息
	 * @param loginName
	 * @param password
	 * @return
	 */
	public IscSSOUserBean authenticateUser(String loginName, String password){
		// A null localCode makes the search start at the configured base DN itself.
		return authenticateUser(loginName,password,null);
	}
	
	/**
	 * 校验用户，同时获取相关用户基本信息
	 * @param loginName
	 * @param password
	 * @param localCode
	 * @return
	 */
	public IscSSOUserBean authenticateUser(String loginName, String password,String localCode){
		// An empty password would be an unauthenticated bind, which many servers accept.
		if(password == null || password.length() == 0){
			return null;
		}
		// Each call opens its own admin connection, and every path that returns after this point
		// disconnects it.
		this.connectLdap();
		// loadAttr true requests all attributes, so the bean can be filled from this same entry
		// without a second search.
		LDAPEntry userEntry = this.getUserLDAPEntry(loginName,true,localCode);
		if(userEntry == null){
			this.closeConnection();
			return null;
		}
		
		// The second bind as the found DN is the password check; a wrong password throws from
		// authenticate, control goes to the catch, and null is returned.
		NWIDirAuthentication auth = new NWIDirAuthentication();
		IscSSOUserBean user;
		try {
			auth.setUserName(userEntry.getDN());
			auth.setPassword(password.getBytes());
			auth.setFullName(config.getProtocol() + "://" + config.getHost());
			auth.setPortNumber(config.getPort());
			auth.authenticate();
			
			user = new IscSSOUserBean();
			user.setLoginTime(System.currentTimeMillis());
			user.setIscUserSourceId(loginName);
			// The bean keeps the value produced by Md5encyptUtil, not the plain password.
			user.setPassword(Md5encyptUtil.getEncryptedPwd(password));
			
			// Attribute names come from extended properties with defaults; for example, without
			// ldap.field.userId the id is read from the entry's iscUserId attribute. A missing
			// attribute leaves that bean field unset instead of failing the login.
			String ldapUserId = config.getExtProperty(LdapConfig.LDAP_FIELD_USERID, "iscUserId");
			LDAPAttribute attr_userid = userEntry.getAttribute(ldapUserId); 
			if(attr_userid != null){
				user.setIscUserId(attr_userid.getStringValue());
			}
			String ldapFullName = config.getExtProperty(LdapConfig.LDAP_FIELD_FULLNAME,"fullName");
			LDAPAttribute attr_name = userEntry.getAttribute(ldapFullName); 
			if(attr_name != null){
				user.setName(attr_name.getStringValue());
			}
			
			String ldapUserOrgId = config.getExtProperty(LdapConfig.LDAP_FIELD_USERORGID,"iscUserOrgId");
			LDAPAttribute attr_orgid = userEntry.getAttribute(ldapUserOrgId); 
			if(attr_orgid != null){
				user.setBaseOrgId(attr_orgid.getStringValue());
			}
			
			String ldapUserDeptName = config.getExtProperty(LdapConfig.LDAP_FIELD_USERDEPTNAME,"sgccUserDeptName");
			LDAPAttribute attr_org = userEntry.getAttribute(ldapUserDeptName); 
			if(attr_org != null){
				user.setBaseOrgName(attr_org.getStringValue());
			}
		} catch (Exception e) {
			return null;
		}finally{
			// Runs on success and failure alike; errors while disconnecting are swallowed so they
			// never change the returned bean or null.
			try{
				this.closeConnection();
				auth.getConnection().disconnect();
			}catch(Exception e){}
		}
		
		return user;
	}
	
	/**
	 * 校验用户
	 * @param loginName
	 * @param password
	 * @return
	 */
	public boolean authenticate(String loginName, String password){
		return this.authenticate(loginName,password,null);
	}
	
	/**
	 * 校验用户
	 * @param loginName
	 * @param password
	 * @param localCode
	 * @return
	 */
	public boolean authenticate(String loginName, String password,String localCode){
		// An empty password would be an unauthenticated bind, which many servers accept.
		if(password == null || password.length() == 0){
			return false;
		}
		this.connectLdap();
		// loadAttr false requests only the dn attribute, since the DN is all the bind below needs.
		LDAPEntry entry = this.getUserLDAPEntry(loginName,false,localCode);
		if(entry == null){
			this.closeConnection();
			return false;
		}
		String userDN = entry.getDN();
		if(userDN == null){
			this.closeConnection();
			return false;
		}
		
		NWIDirAuthentication auth = new NWIDirAuthentication();
		try {
			auth.setUserName(userDN);
			auth.setPassword(password.getBytes());
			auth.setFullName(config.getProtocol() + "://" + config.getHost());
			auth.setPortNumber(config.getPort());
			// Reaching the line after authenticate means the bind succeeded, and only then is true
			// returned.
			auth.authenticate();
		} catch (Exception e) {
			return false;
		}finally{
			try{
				this.closeConnection();
				auth.getConnection().disconnect();
			}catch(Exception e){}
		}
		return true;
	}
	
	/**
	 * 获取ldap连接(使用管理员登录信息获取)
	 * @return
	 */
	public LDAPConnection getLDAPConnection(){
		// The returned connection is new and not stored in the field, so the caller must
		// disconnect it; closeConnection never touches it.
		return this.getAdminConn();
	}
	
	/**
	 * 获取ldap连接(使用管理员登录信息获取)
	 * @return
	 */
	private LDAPConnection getAdminConn(){
		return this.getConn(config.getAdminUser(),config.getAdminPassword());
	}
	
	/**
	 * 连接ldap
	 */
	private void connectLdap(){
		// Overwrites the field with a fresh admin connection; an admin bind failure propagates as
		// the RuntimeException from getConn.
		this.ladpConnection = this.getAdminConn();
	}
	
	/**
	 * 基于用户登陆名获取用户，可附带基础组织编码过滤
	 * @param loginName
	 * @param localCode
	 * @return
	 */
	private LDAPEntry getUserLDAPEntry(String loginName,boolean loadAttr,String localCode){
		// Example: loginName a*b with objectClass User gives (&(cn=a\2ab)(objectClass=User)), so
		// the * matches literally instead of acting as a wildcard.
		String filter = "(&(cn=" + escapeFilterValue(loginName) + ")(objectClass=" + config.getObjectClass()+"))";
		LDAPSearchResults results = null;
		String dn = null;
		
		String baseDn = config.getBaseDN();
		// A localCode such as x narrows the base to "ou=x," followed by the base DN; an empty
		// localCode is treated like null.
		if(localCode != null && localCode.length()>0){
			baseDn = "ou="+localCode+"," + config.getBaseDN();
		}
		
		LDAPSearchConstraints searchConstraints = new LDAPSearchConstraints(); 
		searchConstraints.setBatchSize(15); 
		searchConstraints.setMaxResults(100000); 
		try {
			if(loadAttr){
				results = ladpConnection.search(baseDn, 
					LDAPConnection.SCOPE_SUB,
					filter, null, 
					false,
					searchConstraints);
			}else{
				results = ladpConnection.search(baseDn, 
						LDAPConnection.SCOPE_SUB,
						filter, new String[]{"dn"},
						false,
						searchConstraints);
			}
			
			// Returns the first entry that has a DN; search errors are printed and end in null,
			// the same result as no match.
			while (results.hasMore()) {
				LDAPEntry tentry = results.next();
				dn = tentry.getDN();
				if(dn != null){
					return tentry;
				}
			}
		} catch (LDAPException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 转义ldap过滤器取值中的特殊字符
	 * @param value
	 * @return
	 */
	private static String escapeFilterValue(String value){
		// Null passes through unchanged.
		if(value == null){
			return null;
		}
		StringBuilder sb = new StringBuilder();
		// Each of the five filter-special characters becomes a backslash plus two hex digits, e.g.
		// "(admin)" becomes "\28admin\29"; because this is a single pass, a backslash inserted
		// here is never escaped again.
		for(int i = 0; i < value.length(); i++){
			char c = value.charAt(i);
			switch(c){
			case '\\':
				sb.append("\\5c");
				break;
			case '*':
				sb.append("\\2a");
				break;
			case '(':
				sb.append("\\28");
				break;
			case ')':
				sb.append("\\29");
				break;
			case '\0':
				sb.append("\\00");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * 关闭ldap连接
	 */
	private void closeConnection(){
		if(this.ladpConnection != null){
			try {
				// Disconnect errors are ignored because the result of the check is already decided
				// when this runs.
				ladpConnection.disconnect();
			} catch (LDAPException e) {}
		}
	}
}
