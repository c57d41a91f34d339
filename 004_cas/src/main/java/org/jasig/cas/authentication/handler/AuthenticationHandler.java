/*
 * Fork of org.jasig.cas.authentication.handler.AuthenticationHandler (Jasig CAS 3.4.11, Apache License 2.0).
 * Loaded from WEB-INF/classes in front of the CAS jar; adds the porteur-aware authenticate(Credentials, String)
 * that AuthenticationManagerEntImpl calls. The rest of the 3.4.11 API is unchanged.
 */
package org.jasig.cas.authentication.handler;

import org.jasig.cas.authentication.principal.Credentials;

/**
 * Validate Credentials support for AuthenticationManagerImpl.
 */
public interface AuthenticationHandler {

    /**
     * Method to determine if the credentials supplied are valid.
     *
     * @param credentials The credentials to validate.
     * @return true if valid, return false otherwise.
     * @throws AuthenticationException An AuthenticationException can contain details about why a particular
     * authentication request failed.
     */
    boolean authenticate(Credentials credentials) throws AuthenticationException;

    /**
     * Authentification tenant compte du code porteur : par défaut le porteur est ignoré.
     *
     * @param credentials The credentials to validate.
     * @param codePorteur code du porteur sur lequel l'utilisateur se connecte
     * @return true if valid, return false otherwise.
     * @throws AuthenticationException if the authentication request failed.
     */
    default boolean authenticate(Credentials credentials, String codePorteur) throws AuthenticationException {
        return authenticate(credentials);
    }

    /**
     * Method to check if the handler knows how to handle the credentials provided.
     *
     * @param credentials The credentials to check.
     * @return true if the handler supports the Credentials, false othewrise.
     */
    boolean supports(Credentials credentials);
}
