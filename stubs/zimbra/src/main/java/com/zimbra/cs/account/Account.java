/*
 * Stand-in for Zimbra's com.zimbra.cs.account.Account (outside code that no registry serves):
 * a mailbox account, its attributes and its aliases.
 */
package com.zimbra.cs.account;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class Account {

    private final String name;
    private final Map<String, Object> attrs;
    private final Set<String> aliases = new LinkedHashSet<String>();

    public Account(String name, Map<String, Object> attrs) {
        this.name = name;
        this.attrs = new HashMap<String, Object>(attrs);
    }

    public String getName() {
        return name;
    }

    public Set<String> getAliases() {
        return aliases;
    }

    @Override
    public String toString() {
        return name + " " + attrs + " aliases " + aliases;
    }
}
