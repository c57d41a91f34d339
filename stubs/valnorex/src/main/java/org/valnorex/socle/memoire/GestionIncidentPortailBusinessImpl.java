/*
 * Stand-in for the ENT platform's implementation of GestionIncidentPortailBusiness (outside code that no registry serves):
 * incident reports, kept in the in-memory store (SocleMemoire) and logged.
 */
package org.valnorex.socle.memoire;

import java.util.List;

import org.valnorex.socle.api.portail.business.GestionIncidentPortailBusiness;
import org.valnorex.socle.core.business.exception.ServiceTechniqueException;
import org.valnorex.socle.core.utils.log.Logger;

public class GestionIncidentPortailBusinessImpl implements GestionIncidentPortailBusiness {

    private static final Logger LOGGER = Logger.getLogger(GestionIncidentPortailBusinessImpl.class);

    public void signalementMultipleParent(String nom, String prenom, String email, String telephone, String codeActivation,
            List<Long> personneIdList) throws ServiceTechniqueException {
        String incident = "parents multiples pour le code " + codeActivation + " : " + prenom + " " + nom + " " + email + " "
                + telephone + " comptes " + personneIdList;
        SocleMemoire.get().incidents.add(incident);
        LOGGER.info("incident : " + incident);
    }
}
