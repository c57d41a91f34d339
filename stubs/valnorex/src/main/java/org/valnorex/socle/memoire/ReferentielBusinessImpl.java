/*
 * Stand-in for the ENT platform's implementation of ReferentielBusiness (outside code that no registry serves):
 * academies of the in-memory store (SocleMemoire).
 */
package org.valnorex.socle.memoire;

import org.valnorex.socle.api.annuaire.business.ReferentielBusiness;
import org.valnorex.socle.api.annuaire.dto.AcademieDto;
import org.valnorex.socle.core.business.exception.ServiceTechniqueException;

public class ReferentielBusinessImpl implements ReferentielBusiness {

    /** Academie de meme libelle et de meme etat (active ou non) que la sonde, ou null. */
    public AcademieDto getAcademieCompletParValeur(AcademieDto sonde) throws ServiceTechniqueException {
        for (AcademieDto academie : SocleMemoire.get().academies.values()) {
            if (academie.getLibelle().equalsIgnoreCase(sonde.getLibelle()) && academie.isActivated() == sonde.isActivated()) {
                return SocleMemoire.copie(academie);
            }
        }
        return null;
    }
}
