/*
 * Stand-in for the ENT platform's implementation of AdministrateurBusiness (outside code that no registry serves):
 * the working school a deployment correspondent chose (see AdministrateurPortailBusinessImpl).
 */
package org.valnorex.socle.memoire;

import org.valnorex.socle.api.annuaire.business.AdministrateurBusiness;
import org.valnorex.socle.api.annuaire.dto.EtablissementDto;
import org.valnorex.socle.core.business.exception.ServiceTechniqueException;

public class AdministrateurBusinessImpl implements AdministrateurBusiness {

    /** Etablissement choisi s'il est sur le porteur, sinon null. */
    public EtablissementDto getEtablissementConnexion(Long personneId, String codePorteur) throws ServiceTechniqueException {
        SocleMemoire m = SocleMemoire.get();
        SocleMemoire.Fiche f = m.fiche(personneId);
        Long etablissementId = f == null ? null : f.etablissementConnexion;
        return etablissementId != null && codePorteur.equals(m.porteurDe(etablissementId)) ? m.etablissement(etablissementId) : null;
    }
}
