/*
 * Stand-in for the ENT platform's implementation of PersEducNatBusiness (outside code that no registry serves):
 * teachers and staff of the in-memory store (SocleMemoire).
 */
package org.valnorex.socle.memoire;

import java.util.ArrayList;
import java.util.List;

import org.valnorex.socle.api.annuaire.business.PersEducNatBusiness;
import org.valnorex.socle.api.annuaire.dto.ClasseDto;
import org.valnorex.socle.api.annuaire.dto.EtablissementDto;
import org.valnorex.socle.api.annuaire.dto.PersEducNatDto;
import org.valnorex.socle.core.business.exception.ServiceFonctionnelleException;
import org.valnorex.socle.core.business.exception.ServiceTechniqueException;

public class PersEducNatBusinessImpl implements PersEducNatBusiness {

    /** Classes de l'enseignant ; les groupes d'eleves ne sont pas modelises. */
    public List<ClasseDto> getClasseDtoListParEnseignantIdEtablissementId(Long enseignantId, Long etablissementId,
            boolean avecClasses, boolean avecGroupes) throws ServiceTechniqueException {
        return avecClasses ? SocleMemoire.get().classesDe(enseignantId, etablissementId) : new ArrayList<ClasseDto>();
    }

    public List<ClasseDto> getClassesParEnseignant(Long enseignantId, String uai) throws ServiceTechniqueException {
        EtablissementDto etablissement = new EtablissementBusinessImpl().getEtablissementDto(uai);
        return etablissement == null ? new ArrayList<ClasseDto>()
                : SocleMemoire.get().classesDe(enseignantId, etablissement.getEtablissementId());
    }

    public PersEducNatDto getPersEducNatDto(Long personneId, String codePorteur) throws ServiceTechniqueException {
        return getPersEducNatDtoParId(personneId);
    }

    public PersEducNatDto getPersEducNatDtoParId(Long personneId) throws ServiceTechniqueException {
        return SocleMemoire.get().personne(personneId, PersEducNatDto.class);
    }

    public void majPersEducNatDto(PersEducNatDto persEducNatDto) throws ServiceTechniqueException, ServiceFonctionnelleException {
        SocleMemoire.get().enregistrer(persEducNatDto);
    }
}
