package org.jasig.cas.authentication;

import org.jasig.cas.authentication.handler.AuthenticationException;
import org.jasig.cas.authentication.principal.Credentials;

/**
 * AuthenticationManager ENT : authentification tenant compte du code porteur.
 * Interface exposée par le proxy d'audit (JDK) du bean authenticationManager.
 */
public interface AuthenticationManagerEnt extends AuthenticationManager {

    /**
     * @param credentials identifiants soumis
     * @param codePorteur code du porteur sur lequel l'utilisateur se connecte
     * @return l'authentification
     * @throws AuthenticationException si l'authentification échoue
     */
    Authentication authenticate(Credentials credentials, String codePorteur) throws AuthenticationException;
}
