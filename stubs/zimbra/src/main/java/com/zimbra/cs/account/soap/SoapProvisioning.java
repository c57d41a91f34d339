/*
 * Stand-in for Zimbra's com.zimbra.cs.account.soap.SoapProvisioning (outside code that no registry
 * serves): the admin SOAP client. No server is called: the accounts and aliases it is asked to
 * create are kept in memory, shared by every instance, with Zimbra's refusals (not authenticated,
 * account or alias already there).
 */
package com.zimbra.cs.account.soap;

import com.zimbra.common.service.ServiceException;
import com.zimbra.cs.account.Account;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SoapProvisioning {

    /** Comptes crees, par nom et par alias. */
    private static final Map<String, Account> COMPTES = new ConcurrentHashMap<String, Account>();

    private String uri;
    private String admin;

    public void soapSetURI(String uri) {
        this.uri = uri;
    }

    public void soapAdminAuthenticate(String name, String password) throws ServiceException {
        if (uri == null || uri.isEmpty()) {
            throw new ServiceException("service.FAILURE: no SOAP URI set");
        }
        if (name == null || name.isEmpty() || password == null || password.isEmpty()) {
            throw new ServiceException("account.AUTH_FAILED: " + name);
        }
        admin = name;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public Account createAccount(String emailAddress, String password, Map attrs) throws ServiceException {
        verifierAdmin();
        String nom = emailAddress.toLowerCase();
        Account compte = new Account(nom, attrs);
        if (COMPTES.putIfAbsent(nom, compte) != null) {
            throw new ServiceException("account.ACCOUNT_EXISTS: " + emailAddress);
        }
        return compte;
    }

    public void addAlias(Account account, String alias) throws ServiceException {
        verifierAdmin();
        String nom = alias.toLowerCase();
        if (COMPTES.putIfAbsent(nom, account) != null) {
            throw new ServiceException("account.ACCOUNT_EXISTS: " + alias);
        }
    }

    private void verifierAdmin() throws ServiceException {
        if (admin == null) {
            throw new ServiceException("service.AUTH_REQUIRED");
        }
    }
}
