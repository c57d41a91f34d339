/*
 * Stand-in for com.novell.beans.nwidirauthentication.NWIDirAuthentication (Novell's directory
 * authentication bean, outside code that no registry serves): binds to an LDAP server with a DN and
 * password through JLDAP and keeps the bound connection.
 */
package com.novell.beans.nwidirauthentication;

import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPJSSESecureSocketFactory;

public class NWIDirAuthentication {

	private String userName;
	private byte[] password;
	private String fullName;
	private int portNumber = LDAPConnection.DEFAULT_PORT;
	private LDAPConnection connection;

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setPassword(byte[] password) {
		this.password = password;
	}

	/** The server as "ldap://host" or "ldaps://host". */
	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public void setPortNumber(int portNumber) {
		this.portNumber = portNumber;
	}

	/** Connects and binds; throws when the bind fails. An empty password is refused (LDAP would take it as an anonymous bind). */
	public void authenticate() throws LDAPException {
		if (password == null || password.length == 0) {
			throw new LDAPException("empty password", LDAPException.INVALID_CREDENTIALS, null);
		}
		boolean secure = fullName.startsWith("ldaps://");
		String host = fullName.substring(fullName.indexOf("://") + 3);
		connection = secure ? new LDAPConnection(new LDAPJSSESecureSocketFactory()) : new LDAPConnection();
		connection.connect(host, portNumber);
		connection.bind(LDAPConnection.LDAP_V3, userName, password);
	}

	public LDAPConnection getConnection() {
		return connection;
	}
}
