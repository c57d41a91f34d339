/*
 * Stand-in for the ENT platform's implementation of DroitGroupePortailBusiness (outside code that no registry serves):
 * portal groups and a user's schools from the in-memory store (SocleMemoire).
 */
package org.valnorex.socle.memoire;

import java.util.ArrayList;
import java.util.List;

import org.valnorex.socle.api.annuaire.dto.EtablissementDto;
import org.valnorex.socle.api.portail.business.DroitGroupePortailBusiness;
import org.valnorex.socle.api.portail.dto.GroupePortailDto;
import org.valnorex.socle.core.business.exception.ServiceTechniqueException;

public class DroitGroupePortailBusinessImpl implements DroitGroupePortailBusiness {

    /** Groupes dont l'utilisateur est membre, dans les etablissements du porteur (tous si null). */
    public List<GroupePortailDto> getGroupePortailDtoParUtilisateurId(Long utilisateurId, String typeUtilisateur,
            String codePorteur) throws ServiceTechniqueException {
        SocleMemoire m = SocleMemoire.get();
        List<GroupePortailDto> resultat = new ArrayList<GroupePortailDto>();
        for (SocleMemoire.Groupe g : m.groupes) {
            if (g.membres.contains(utilisateurId) && (codePorteur == null || codePorteur.equals(m.porteurDe(g.etablissement)))) {
                resultat.add(new GroupePortailDto(g.id));
            }
        }
        return resultat;
    }

    public List<EtablissementDto> getEtablissementDtoListParUtilisateurId(Long utilisateurId, String typeUtilisateur,
            String codePorteur) throws ServiceTechniqueException {
        return SocleMemoire.get().etablissementsDe(utilisateurId, codePorteur);
    }
}
