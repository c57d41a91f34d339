/*
 * Stand-in for the ENT platform's implementation of ConnexionBusiness (outside code that no registry serves):
 * the end of a person's session, kept in the in-memory store (SocleMemoire).
 */
package org.valnorex.socle.memoire;

import org.valnorex.socle.api.annuaire.business.ConnexionBusiness;
import org.valnorex.socle.api.annuaire.dto.ConnexionDto;
import org.valnorex.socle.core.business.exception.ServiceFonctionnelleException;
import org.valnorex.socle.core.business.exception.ServiceTechniqueException;
import org.valnorex.socle.core.utils.log.Logger;

public class ConnexionBusinessImpl implements ConnexionBusiness {

    private static final Logger LOGGER = Logger.getLogger(ConnexionBusinessImpl.class);

    public void majConnexionDto(ConnexionDto connexionDto) throws ServiceTechniqueException, ServiceFonctionnelleException {
        SocleMemoire.get().ficheExistante(connexionDto.getPersonneId()).finConnexion = connexionDto.getDateFin();
        LOGGER.info("fin de connexion de " + connexionDto.getPersonneId() + " : " + connexionDto.getDateFin());
    }
}
