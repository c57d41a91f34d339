/*
 * Fork of org.jasig.cas.authentication.AuthenticationManagerImpl (Jasig CAS 3.4.11, Apache License 2.0).
 * Loaded from WEB-INF/classes in front of the CAS jar; the class is no longer final and its handler and
 * resolver lists are protected so that AuthenticationManagerEntImpl can extend it. The rest of the 3.4.11
 * API is unchanged.
 */
package org.jasig.cas.authentication;

import java.util.List;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import org.jasig.cas.authentication.handler.AuthenticationException;
import org.jasig.cas.authentication.handler.AuthenticationHandler;
import org.jasig.cas.authentication.handler.BadCredentialsAuthenticationException;
import org.jasig.cas.authentication.handler.UnsupportedCredentialsException;
import org.jasig.cas.authentication.principal.Credentials;
import org.jasig.cas.authentication.principal.CredentialsToPrincipalResolver;
import org.jasig.cas.authentication.principal.Principal;
import org.perf4j.LoggingStopWatch;

/**
 * Default AuthenticationManager: the first handler that supports and authenticates the credentials wins,
 * then the first resolver that supports them gives the principal.
 */
public class AuthenticationManagerImpl extends AbstractAuthenticationManager {

    /** An array of authentication handlers. */
    @NotNull
    @Size(min=1)
    protected List<AuthenticationHandler> authenticationHandlers;

    /** An array of CredentialsToPrincipalResolvers. */
    @NotNull
    @Size(min=1)
    protected List<CredentialsToPrincipalResolver> credentialsToPrincipalResolvers;

    /**
     * Runs two passes over the configured lists, first handlers and then resolvers, and either
     * returns a non-null pair or throws, which is what lets authenticate use the pair without a
     * null check. Example: handlers [A does not support the credentials, B supports them but
     * returns false, C supports them and returns true] gives C, then the first resolver that
     * yields a principal completes the pair.
     */
    @Override
    protected Pair<AuthenticationHandler, Principal> authenticateAndObtainPrincipal(final Credentials credentials) throws AuthenticationException {
        // Set by any handler that supports the credential type, whether or not it accepts them;
        // this later chooses between the two exceptions.
        boolean foundSupported = false;
        boolean authenticated = false;
        AuthenticationHandler authenticatedClass = null;

        for (final AuthenticationHandler authenticationHandler : this.authenticationHandlers) {
            if (authenticationHandler.supports(credentials)) {
                foundSupported = true;
                boolean auth = false;
                // The stopwatch is named after the handler's simple class name and stopped in
                // finally, so its timing is logged even when authenticate throws.
                final LoggingStopWatch stopWatch = new LoggingStopWatch(authenticationHandler.getClass().getSimpleName());
                try {
                    // An AuthenticationException from a handler is not caught here, so it leaves
                    // this method at once and later handlers are not tried; only a false return
                    // moves on to the next handler.
                    auth = authenticationHandler.authenticate(credentials);
                } finally {
                    stopWatch.stop();
                }
                if (!auth) {
                    if (log.isInfoEnabled()) {
                        log.info("AuthenticationHandler: " + authenticationHandler.getClass().getName()
                            + " failed to authenticate the user which provided the following credentials: "
                            + credentials.toString());
                    }
                } else {
                    if (log.isInfoEnabled()) {
                        log.info("AuthenticationHandler: " + authenticationHandler.getClass().getName()
                            + " successfully authenticated the user which provided the following credentials: "
                            + credentials.toString());
                    }
                    authenticatedClass = authenticationHandler;
                    authenticated = true;
                    // The first handler that succeeds wins, so list order sets priority and
                    // decides whose name authenticate stores as the authentication method.
                    break;
                }
            }
        }

        // Two supporting handlers that both return false lead to bad credentials; no supporting
        // handler at all leads to unsupported credentials.
        if (!authenticated) {
            if (foundSupported) {
                throw BadCredentialsAuthenticationException.ERROR;
            }

            throw UnsupportedCredentialsException.ERROR;
        }

        // The flag is reused for the resolver pass, where it now marks whether any resolver
        // supports the credentials.
        foundSupported = false;

        for (final CredentialsToPrincipalResolver credentialsToPrincipalResolver : this.credentialsToPrincipalResolvers) {
            if (credentialsToPrincipalResolver.supports(credentials)) {
                // A supporting resolver that returns null does not end the search; the next
                // supporting resolver is tried.
                final Principal principal = credentialsToPrincipalResolver.resolvePrincipal(credentials);
                log.info("Resolved principal " + principal);
                foundSupported = true;
                if (principal != null) {
                    return new Pair<AuthenticationHandler,Principal>(authenticatedClass, principal);
                }
            }
        }

        // Some resolver supported the credentials but every such resolver returned null, which is
        // reported like rejected credentials.
        if (foundSupported) {
            if (log.isDebugEnabled()) {
                log.debug("CredentialsToPrincipalResolver found but no principal returned.");
            }

            throw BadCredentialsAuthenticationException.ERROR;
        }

        // A handler authenticated the credentials, yet no resolver supports their class.
        log.error("CredentialsToPrincipalResolver not found for " + credentials.getClass().getName());
        throw UnsupportedCredentialsException.ERROR;
    }

    /**
     * @param authenticationHandlers The authenticationHandlers to set.
     */
    public void setAuthenticationHandlers(final List<AuthenticationHandler> authenticationHandlers) {
        // List order is the priority order used by the handler pass.
        this.authenticationHandlers = authenticationHandlers;
    }

    /**
     * @param credentialsToPrincipalResolvers The credentialsToPrincipalResolvers to set.
     */
    public void setCredentialsToPrincipalResolvers(final List<CredentialsToPrincipalResolver> credentialsToPrincipalResolvers) {
        // List order decides which resolver's principal is used when several would return one.
        this.credentialsToPrincipalResolvers = credentialsToPrincipalResolvers;
    }
}
