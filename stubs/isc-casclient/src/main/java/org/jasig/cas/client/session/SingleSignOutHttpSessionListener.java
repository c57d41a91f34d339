/*
 * Stand-in for the ISC client's org.jasig.cas.client.javafilter.session.SingleSignOutHttpSessionListener
 * (outside code): cas-client-core 3.2.1's listener (Jasig, Apache License 2.0), not final here so
 * that the ISC listeners can extend it. The build moves it to org.jasig.cas.client.javafilter.
 */
package org.jasig.cas.client.session;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

public class SingleSignOutHttpSessionListener implements HttpSessionListener {

    private SessionMappingStorage sessionMappingStorage;

    public void sessionCreated(final HttpSessionEvent event) {
        // nothing to do at the moment
    }

    /** Drops the ended session from the single sign-out mapping. */
    public void sessionDestroyed(final HttpSessionEvent event) {
        if (sessionMappingStorage == null) {
            sessionMappingStorage = SingleSignOutFilter.getSingleSignOutHandler().getSessionMappingStorage();
        }
        sessionMappingStorage.removeBySessionById(event.getSession().getId());
    }
}
