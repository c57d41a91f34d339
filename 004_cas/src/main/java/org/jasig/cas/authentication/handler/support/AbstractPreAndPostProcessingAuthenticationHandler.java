/*
 * Fork of org.jasig.cas.authentication.handler.support.AbstractPreAndPostProcessingAuthenticationHandler
 * (Jasig CAS 3.4.11, Apache License 2.0). Loaded from WEB-INF/classes in front of the CAS jar; adds the
 * porteur-aware doAuthentication(Credentials, String) that AuthenticationLevel1 overrides (the porteur-aware
 * authenticate is the default method of AuthenticationHandler). The rest of the 3.4.11 API is unchanged.
 */
package org.jasig.cas.authentication.handler.support;

import javax.validation.constraints.NotNull;

import org.jasig.cas.authentication.handler.AuthenticationException;
import org.jasig.cas.authentication.handler.NamedAuthenticationHandler;
import org.jasig.cas.authentication.principal.Credentials;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract authentication handler that allows deployers to utilize the bundled
 * AuthenticationHandlers while providing a mechanism to perform tasks before
 * and after authentication.
 */
public abstract class AbstractPreAndPostProcessingAuthenticationHandler implements NamedAuthenticationHandler {

    /** Instance of logging for subclasses. */
    protected Logger log = LoggerFactory.getLogger(this.getClass());

    @NotNull
    private String name = this.getClass().getName();

    /**
     * Method to execute before authentication occurs.
     *
     * @param credentials the Credentials supplied
     * @return true if authentication should continue, false otherwise.
     */
    protected boolean preAuthenticate(final Credentials credentials) {
        return true;
    }

    /**
     * Method to execute after authentication occurs.
     *
     * @param credentials the supplied credentials
     * @param authenticated the result of the authentication attempt.
     * @return true if the handler should return true, false otherwise.
     */
    protected boolean postAuthenticate(final Credentials credentials, final boolean authenticated) {
        return authenticated;
    }

    public final void setName(final String name) {
        this.name = name;
    }

    public final String getName() {
        return this.name;
    }

    public final boolean authenticate(final Credentials credentials) throws AuthenticationException {
        if (!preAuthenticate(credentials)) {
            return false;
        }

        final boolean authenticated = doAuthentication(credentials);

        return postAuthenticate(credentials, authenticated);
    }

    protected abstract boolean doAuthentication(final Credentials credentials) throws AuthenticationException;

    /**
     * Authentification tenant compte du code porteur : par défaut le porteur est ignoré.
     *
     * @param credentials the Credentials supplied
     * @param codePorteur code du porteur
     * @return true if the credentials are valid.
     * @throws AuthenticationException if the authentication request failed.
     */
    protected boolean doAuthentication(final Credentials credentials, final String codePorteur) throws AuthenticationException {
        return doAuthentication(credentials);
    }
}
