/*
 * Stand-in for the ENT platform's implementation of EleveBusiness (outside code that no registry serves):
 * pupils of the in-memory store (SocleMemoire).
 */
package org.valnorex.socle.memoire;

import java.util.ArrayList;
import java.util.List;

import org.valnorex.socle.api.annuaire.business.EleveBusiness;
import org.valnorex.socle.api.annuaire.dto.ClasseDto;
import org.valnorex.socle.api.annuaire.dto.EleveDto;
import org.valnorex.socle.api.annuaire.util.ProfilEnum;
import org.valnorex.socle.core.business.exception.ServiceFonctionnelleException;
import org.valnorex.socle.core.business.exception.ServiceTechniqueException;

public class EleveBusinessImpl implements EleveBusiness {

    public List<ClasseDto> getClasseDtoListParEleveIdEtablissementId(Long eleveId, Long etablissementId)
            throws ServiceTechniqueException {
        return SocleMemoire.get().classesDe(eleveId, etablissementId);
    }

    public EleveDto getEleveDtoParEtabIdSconet(Long etablissementId, Long idSconet) throws ServiceTechniqueException {
        for (SocleMemoire.Fiche f : SocleMemoire.get().fiches.values()) {
            if (idSconet.equals(f.sconet) && f.dto instanceof EleveDto
                    && f.dto.isProfilEtab(ProfilEnum.PROFIL_ELEVE, etablissementId)) {
                return (EleveDto) SocleMemoire.copie(f.dto);
            }
        }
        return null;
    }

    public EleveDto getEleveDto(Long eleveId) throws ServiceTechniqueException {
        return SocleMemoire.get().personne(eleveId, EleveDto.class);
    }

    public void majEleveDto(EleveDto eleveDto) throws ServiceTechniqueException, ServiceFonctionnelleException {
        SocleMemoire.get().enregistrer(eleveDto);
    }

    public List<EleveDto> getEleveDtoListParParent(Long parentId, String codePorteur) throws ServiceTechniqueException {
        return enfants(parentId, false);
    }

    /** Enfants dont le lien avec le parent est valide. */
    public List<EleveDto> getEleveDtoSelectionneListParParent(Long parentId, String codePorteur)
            throws ServiceTechniqueException {
        return enfants(parentId, true);
    }

    private List<EleveDto> enfants(Long parentId, boolean validesSeulement) throws ServiceTechniqueException {
        SocleMemoire m = SocleMemoire.get();
        List<EleveDto> resultat = new ArrayList<EleveDto>();
        for (SocleMemoire.Lien l : m.liens) {
            if (l.parent.equals(parentId) && (l.valide || !validesSeulement)) {
                EleveDto eleve = m.personne(l.eleve, EleveDto.class);
                if (eleve != null) {
                    resultat.add(eleve);
                }
            }
        }
        return resultat;
    }
}
