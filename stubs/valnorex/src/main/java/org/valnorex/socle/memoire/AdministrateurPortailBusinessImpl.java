/*
 * Stand-in for the ENT platform's implementation of AdministrateurPortailBusiness (outside code that no registry serves):
 * records the working school a deployment correspondent chose.
 */
package org.valnorex.socle.memoire;

import org.valnorex.socle.api.portail.business.AdministrateurPortailBusiness;
import org.valnorex.socle.core.business.exception.ServiceFonctionnelleException;
import org.valnorex.socle.core.business.exception.ServiceTechniqueException;

public class AdministrateurPortailBusinessImpl implements AdministrateurPortailBusiness {

    public void majEtablissementConnexion(Long personneId, Long etablissementId)
            throws ServiceTechniqueException, ServiceFonctionnelleException {
        SocleMemoire m = SocleMemoire.get();
        if (m.etablissement(etablissementId) == null) {
            throw new ServiceFonctionnelleException("etablissement inconnu : " + etablissementId);
        }
        m.ficheExistante(personneId).etablissementConnexion = etablissementId;
    }
}
