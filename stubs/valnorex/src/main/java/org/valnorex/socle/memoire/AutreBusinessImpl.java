/*
 * Stand-in for the ENT platform's implementation of AutreBusiness (outside code that no registry serves):
 * guests of the in-memory store (SocleMemoire).
 */
package org.valnorex.socle.memoire;

import java.util.ArrayList;
import java.util.List;

import org.valnorex.socle.api.annuaire.business.AutreBusiness;
import org.valnorex.socle.api.annuaire.dto.AutreDto;
import org.valnorex.socle.core.business.exception.ServiceFonctionnelleException;
import org.valnorex.socle.core.business.exception.ServiceTechniqueException;

public class AutreBusinessImpl implements AutreBusiness {

    public List<Long> getEtablissementListParIdAutre(Long personneId) throws ServiceTechniqueException {
        SocleMemoire.Fiche f = SocleMemoire.get().fiche(personneId);
        return f == null ? new ArrayList<Long>() : new ArrayList<Long>(f.autresEtablissements);
    }

    public AutreDto getAutreDtoParId(Long personneId) throws ServiceTechniqueException {
        return SocleMemoire.get().personne(personneId, AutreDto.class);
    }

    public void majAutreDto(AutreDto autreDto) throws ServiceTechniqueException, ServiceFonctionnelleException {
        SocleMemoire.get().enregistrer(autreDto);
    }
}
