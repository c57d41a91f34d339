/*
 * Authenticates credentials together with a carrier code and builds the resulting authentication.
 * authenticateAndObtainPrincipal walks the inherited authenticationHandlers in order until one
 * supports and accepts the credentials, then walks the inherited credentialsToPrincipalResolvers
 * until one yields a non-null principal. authenticate wraps that principal in a
 * MutableAuthentication, records the handler's name when it is a NamedAuthenticationHandler, and
 * passes the result through every inherited metadata populator in turn. It returns an
 * ImmutableAuthentication built from the final principal and attributes.
 */
package org.jasig.cas.authentication;

import com.github.inspektr.audit.annotation.Audit;

import java.util.Iterator;

import org.jasig.cas.authentication.handler.AuthenticationException;
import org.jasig.cas.authentication.handler.AuthenticationHandler;
import org.jasig.cas.authentication.handler.BadCredentialsAuthenticationException;
import org.jasig.cas.authentication.handler.NamedAuthenticationHandler;
import org.jasig.cas.authentication.handler.UnsupportedCredentialsException;
import org.jasig.cas.authentication.principal.Credentials;
import org.jasig.cas.authentication.principal.CredentialsToPrincipalResolver;
import org.jasig.cas.authentication.principal.Principal;
import org.perf4j.LoggingStopWatch;

/**
 * AuthenticationManager ENT : authentification tenant compte du code porteur.
 */
public class AuthenticationManagerEntImpl extends AuthenticationManagerImpl implements AuthenticationManagerEnt {

    /**
     * Authenticates the credentials with the first supporting handler, then resolves the principal.
     *
     * @param credentials the credentials to authenticate
     * @param codePorteur the code of the ENT carrier
     * @return the handler that authenticated the credentials and the resolved principal
     * @throws AuthenticationException if authentication fails
     */
    protected Pair<AuthenticationHandler, Principal> authenticateAndObtainPrincipal(final Credentials credentials, final String codePorteur) throws AuthenticationException {
        // This flag tells apart "no handler supports these credentials" from "a supporting handler
        // rejected them", which decides the exception thrown below.
        boolean foundSupported = false;
        boolean authenticated = false;
        AuthenticationHandler authenticatedClass = null;

        for (final AuthenticationHandler authenticationHandler: this.authenticationHandlers) {
            if (!authenticationHandler.supports(credentials)) {
                continue;
            }
            foundSupported = true;

            boolean auth = false;
            // The stopwatch is named after the handler class, and the finally block stops it even
            // when authenticate throws; such an exception leaves this method, so no later handler
            // is tried.
            final LoggingStopWatch stopWatch = new LoggingStopWatch(authenticationHandler.getClass().getSimpleName());
            try {
                auth = authenticationHandler.authenticate(credentials, codePorteur);
            } finally {
                stopWatch.stop();
            }
            if (!auth) {
                if (log.isInfoEnabled()) {
                    log.info(new StringBuilder("AuthenticationHandler: ").append(authenticationHandler.getClass().getName())
                            .append(" failed to authenticate the user which provided the following credentials: ")
                            .append(credentials.toString()).toString());
                }
                // A rejecting handler does not end the search; the next supporting handler still
                // gets a try.
                continue;
            }
            if (log.isInfoEnabled()) {
                log.info(new StringBuilder("AuthenticationHandler: ").append(authenticationHandler.getClass().getName())
                        .append(" successfully authenticated the user which provided the following credentials: ")
                        .append(credentials.toString()).toString());
            }
            authenticatedClass = authenticationHandler;
            authenticated = true;
            // The first handler that accepts wins, and later handlers are never consulted.
            break;
        }

        // For example, two supporting handlers that both return false give
        // BadCredentialsAuthenticationException, while a list with no supporting handler gives
        // UnsupportedCredentialsException.
        if (!authenticated) {
            if (foundSupported) {
                throw BadCredentialsAuthenticationException.ERROR;
            }
            throw UnsupportedCredentialsException.ERROR;
        }

        // The flag is reused for resolvers: it becomes true once any resolver supports the
        // credentials, even if that resolver returns null.
        foundSupported = false;
        for (final CredentialsToPrincipalResolver credentialsToPrincipalResolver: this.credentialsToPrincipalResolvers) {
            if (!credentialsToPrincipalResolver.supports(credentials)) {
                continue;
            }
            final Principal principal = credentialsToPrincipalResolver.resolvePrincipal(credentials);
            log.info(new StringBuilder("Resolved principal ").append(principal).toString());

            foundSupported = true;

            // A supporting resolver that returns null does not end the loop; later resolvers may
            // still produce a principal.
            if (principal != null) {
                return new Pair<AuthenticationHandler, Principal>(authenticatedClass, principal);
            }
        }

        if (foundSupported) {
            if (log.isDebugEnabled()) {
                log.debug("CredentialsToPrincipalResolver found but no principal returned.");
            }
            throw BadCredentialsAuthenticationException.ERROR;
        }
        log.error(new StringBuilder("CredentialsToPrincipalResolver not found for ").append(credentials.getClass().getName()).toString());
        throw UnsupportedCredentialsException.ERROR;
    }

    @Audit(
            action="AUTHENTICATION",
            actionResolverName="AUTHENTICATION_RESOLVER",
            resourceResolverName="AUTHENTICATION_RESOURCE_RESOLVER")
    public final Authentication authenticate(final Credentials credentials, final String codePorteur) throws AuthenticationException {
        final Pair<AuthenticationHandler, Principal> pair = authenticateAndObtainPrincipal(credentials, codePorteur);

        final Principal p = pair.getSecond();
        log.info(String.format("Principal found: %s", p.getId()));
        if (log.isDebugEnabled()) {
            log.debug(String.format("Attribute map for %s: %s", p.getId(), p.getAttributes()));
        }

        Authentication authentication = new MutableAuthentication(p);
        // Only named handlers add the "authenticationMethod" attribute; for other handlers the key
        // is absent.
        if (pair.getFirst() instanceof NamedAuthenticationHandler) {
            //:TODO au lieu d'injecter le nom du handler d'authentification ne serait-il pas préférable d'injecter
            //un booléan pour savoir si l'utilisateur connecté s'est authentifié par le SSO
            final NamedAuthenticationHandler namedHandler = (NamedAuthenticationHandler) pair.getFirst();
            authentication.getAttributes().put("authenticationMethod", namedHandler.getName());
        }

        // Each populator receives the output of the previous one and may return a different
        // object, so the order of the list decides which attributes end up in the result.
        for (AuthenticationMetaDataPopulator authenticationMetaDataPopulator : authenticationMetaDataPopulators) {
            authentication = authenticationMetaDataPopulator.populateAttributes(authentication, credentials);
        }

        // Only the principal and attributes of the last populator's result are passed to the
        // immutable copy.
        return new ImmutableAuthentication(authentication.getPrincipal(), authentication.getAttributes());
    }
}
