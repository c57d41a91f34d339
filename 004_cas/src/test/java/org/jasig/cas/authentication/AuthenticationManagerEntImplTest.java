package org.jasig.cas.authentication;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.jasig.cas.authentication.handler.AuthenticationHandler;
import org.jasig.cas.authentication.handler.support.AuthenticationLevel1;
import org.jasig.cas.authentication.principal.CredentialsToPrincipalResolver;
import org.jasig.cas.authentication.principal.UsernamePasswordCredentials;
import org.jasig.cas.authentication.principal.UsernamePasswordCredentialsToPrincipalResolver;
import org.junit.Test;
import org.valnorex.socle.api.annuaire.dto.EleveDto;
import org.valnorex.socle.core.utils.CryptageUtils;
import org.valnorex.socle.core.utils.config.ConfigAppli;
import org.valnorex.socle.memoire.EleveBusinessImpl;
import org.valnorex.socle.memoire.GroupeScolariteBusinessImpl;
import org.valnorex.socle.memoire.LogCasBusinessImpl;
import org.valnorex.socle.memoire.PersonneBusinessImpl;

/**
 * Connexion d'un élève par le gestionnaire ENT et AuthenticationLevel1 : le mot de passe stocké est le md5
 * (24 caractères) du mot de passe saisi en clair.
 */
public class AuthenticationManagerEntImplTest {

    @Test
    public void unMotDePasseEnClairCorrectAuthentifieSurLeMd5Stocke() throws Exception {
        final EleveBusinessImpl eleveBusiness = new EleveBusinessImpl();
        final EleveDto eleve = eleveBusiness.getEleveDto(1001025L);
        eleve.setMotPasse(CryptageUtils.md5("Soleil-2024"));
        eleveBusiness.majEleveDto(eleve);

        final AuthenticationLevel1 level1 = new AuthenticationLevel1();
        level1.setPersonneBusiness(new PersonneBusinessImpl());
        level1.setLogCasBusiness(new LogCasBusinessImpl());
        level1.setGroupeScolariteBusiness(new GroupeScolariteBusinessImpl());
        level1.setConfigAppli(new ConfigAppli());

        final AuthenticationManagerEntImpl manager = new AuthenticationManagerEntImpl();
        manager.setAuthenticationHandlers(Collections.<AuthenticationHandler>singletonList(level1));
        manager.setCredentialsToPrincipalResolvers(Collections.<CredentialsToPrincipalResolver>singletonList(
                new UsernamePasswordCredentialsToPrincipalResolver()));

        final UsernamePasswordCredentials credentials = new UsernamePasswordCredentials();
        credentials.setUsername("lmartin");
        credentials.setPassword("Soleil-2024");

        final Authentication authentication = manager.authenticate(credentials, "CRIF");

        assertEquals("UT1001025", authentication.getPrincipal().getId());
    }
}
