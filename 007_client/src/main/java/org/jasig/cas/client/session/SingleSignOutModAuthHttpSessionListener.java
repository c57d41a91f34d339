package org.jasig.cas.client.session;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
 * Removes a destroyed session from the session mapping storage of {@link SingleSignOutModAuthFilter}.
 *
 */
public final class SingleSignOutModAuthHttpSessionListener implements HttpSessionListener {

    private SessionMappingStorage SESSION_MAPPING_STORAGE;

    public void sessionCreated(HttpSessionEvent event) {
        // nothing to do at this point
    }

    public void sessionDestroyed(HttpSessionEvent event) {
        if (SESSION_MAPPING_STORAGE == null) {
            SESSION_MAPPING_STORAGE = getSessionMappingStorage();
        }
        HttpSession session = event.getSession();
        SESSION_MAPPING_STORAGE.removeBySessionById(session.getId());
    }

    protected static SessionMappingStorage getSessionMappingStorage() {
        return SingleSignOutModAuthFilter.getSessionMappingStorage();
    }
}
