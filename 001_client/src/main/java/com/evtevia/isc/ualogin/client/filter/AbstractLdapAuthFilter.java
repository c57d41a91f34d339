/*
 * Adds LDAP settings to the local auth filter. At init it requires a ldapConfigLocation parameter
 * and loads that properties file from the deployed application directory into an LdapConfig. It
 * also registers an optional loginPage as a URI that skips authentication. Subclasses implement
 * processFilter using the config, a fresh LdapAuthentication or the login page.
 */
package com.evtevia.isc.ualogin.client.filter;

import com.evtevia.isc.ualogin.client.ldap.LdapAuthentication;
import com.evtevia.isc.ualogin.client.ldap.LdapConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public abstract class AbstractLdapAuthFilter extends AbstractLocalAuthFilter {
	/**
	 * Session attribute key under which subclasses keep the authenticated user bean.
	 */
	public static final String CONST_CAS_LDAP_USER = "_const_cas_ldap_user";

	private LdapConfig ldapConfig;
	private String loginPage;

	/**
	 * Resolves location against the real path of the context root, so the parameter is relative to
	 * the deployed application directory.
	 */
	private InputStream getPopInput(ServletContext sctx, String location)
			throws IOException {
		return new FileInputStream(new File(new File(sctx.getRealPath("/")),
				location));
	}

	public final void init(FilterConfig filterConfig) throws ServletException {

		// Must run first: the parent init creates the exception URI list that addExceptUri appends
		// to.
		super.init(filterConfig);
		String location = filterConfig.getInitParameter("ldapConfigLocation");
		if (location != null && location.length() != 0) {
			this.loginPage = filterConfig.getInitParameter("loginPage");
			if (this.loginPage != null && this.loginPage.trim().length() > 0) {
				this.addExceptUri(this.loginPage);
			}
			Properties pops = new Properties();
			try (InputStream in = getPopInput(filterConfig.getServletContext(),
					location)) {
				pops.load(in);
				this.ldapConfig = new LdapConfig();
				this.ldapConfig.init(pops);
			} catch (Exception e) {
				throw new ServletException(e);
			}
		} else {
			throw new ServletException(
					"init paramter [ ldapConfigLocation ]  not found");
		}
	}

	protected abstract void processFilter(ServletRequest request,
			ServletResponse response, FilterChain chain) throws IOException,
			ServletException;

	protected LdapAuthentication getLdapAuthentication() {
		// Each call builds a new LdapAuthentication, and all of them share the one config loaded
		// in init.
		return new LdapAuthentication(ldapConfig);
	}

	protected LdapConfig getLdapConfig() {
		return ldapConfig;
	}

	protected String getLoginPage() {
		return this.loginPage;
	}
}
