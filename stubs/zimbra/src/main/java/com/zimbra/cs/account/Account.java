/*
 * Stand-in for Zimbra's com.zimbra.cs.account.Account (outside code that no registry serves):
 * a mailbox account and its attributes (SoapProvisioning keeps its aliases).
 */
package com.zimbra.cs.account;

import java.util.HashMap;
import java.util.Map;

public class Account {

    private final String name;
    private final Map<String, Object> attrs;

    public Account(String name, Map<String, Object> attrs) {
        this.name = name;
        this.attrs = new HashMap<String, Object>(attrs);
    }

    @Override
    public String toString() {
        return name + " " + attrs;
    }
}
