/*
 * Stand-in for the ENT platform's implementation of EtablissementBusiness (outside code that no registry serves):
 * schools and porteurs of the in-memory store (SocleMemoire).
 */
package org.valnorex.socle.memoire;

import java.util.ArrayList;
import java.util.List;

import org.valnorex.socle.api.annuaire.business.EtablissementBusiness;
import org.valnorex.socle.api.annuaire.dto.EtablissementDto;
import org.valnorex.socle.api.annuaire.dto.PorteurDto;
import org.valnorex.socle.core.business.exception.ServiceTechniqueException;

public class EtablissementBusinessImpl implements EtablissementBusiness {

    public EtablissementDto getEtablissementDto(Long etablissementId) throws ServiceTechniqueException {
        return SocleMemoire.get().etablissement(etablissementId);
    }

    public EtablissementDto getEtablissementDto(String uai) throws ServiceTechniqueException {
        for (SocleMemoire.Etablissement e : SocleMemoire.get().etablissements.values()) {
            if (e.dto.getUai().equalsIgnoreCase(uai)) {
                return e.dto;
            }
        }
        return null;
    }

    public PorteurDto getPorteurDto(String codePorteur) throws ServiceTechniqueException {
        return SocleMemoire.get().porteurs.get(codePorteur);
    }

    public List<EtablissementDto> getEtablissementDtoList(String codePorteur) throws ServiceTechniqueException {
        return getEtablissementDtoListParNom("", codePorteur);
    }

    /** Etablissements du porteur dont le nom commence par debutNom (sans tenir compte de la casse). */
    public List<EtablissementDto> getEtablissementDtoListParNom(String debutNom, String codePorteur)
            throws ServiceTechniqueException {
        List<EtablissementDto> resultat = new ArrayList<EtablissementDto>();
        for (SocleMemoire.Etablissement e : SocleMemoire.get().etablissements.values()) {
            if (e.porteur.equals(codePorteur) && e.dto.getNom().toLowerCase().startsWith(debutNom.trim().toLowerCase())) {
                resultat.add(e.dto);
            }
        }
        return resultat;
    }
}
