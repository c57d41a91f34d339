/*
 * Stand-in for the ENT platform's implementation of GroupeScolariteBusiness (outside code that no registry serves):
 * a person's schools, school functions and portal groups of the in-memory store (SocleMemoire).
 */
package org.valnorex.socle.memoire;

import java.util.List;

import org.valnorex.socle.api.annuaire.business.GroupeScolariteBusiness;
import org.valnorex.socle.api.annuaire.dto.EtablissementDto;
import org.valnorex.socle.api.annuaire.util.ProfilEnum;
import org.valnorex.socle.core.business.exception.ServiceTechniqueException;
import org.valnorex.socle.core.utils.log.Logger;

public class GroupeScolariteBusinessImpl implements GroupeScolariteBusiness {

    private static final Logger LOGGER = Logger.getLogger(GroupeScolariteBusinessImpl.class);

    public List<EtablissementDto> getEtablissementDtoListParUtilisateurId(Long utilisateurId, String typeUtilisateur,
            String codePorteur) throws ServiceTechniqueException {
        return SocleMemoire.get().etablissementsDe(utilisateurId, codePorteur);
    }

    /** Le parent rejoint les groupes des parents des etablissements de l'eleve. */
    public void rattacheParentGroupesApresValidation(Long parentId, Long eleveId, String codePorteur)
            throws ServiceTechniqueException {
        SocleMemoire m = SocleMemoire.get();
        for (EtablissementDto etablissement : m.etablissementsDe(eleveId, codePorteur)) {
            for (SocleMemoire.Groupe g : m.groupes) {
                if (g.profil == ProfilEnum.PROFIL_PARENT && g.etablissement.equals(etablissement.getEtablissementId())
                        && g.membres.add(parentId)) {
                    LOGGER.info("parent " + parentId + " rattache au groupe " + g.id);
                }
            }
        }
    }

    public boolean isPersonnelDeDirection(Long personneId, List<Long> etablissementIdList, String codePorteur) throws ServiceTechniqueException {
        return aFonction(personneId, "DIRECTION", etablissementIdList);
    }

    public boolean isPersonnelVieScolaire(Long personneId, List<Long> etablissementIdList, String codePorteur) throws ServiceTechniqueException {
        return aFonction(personneId, "VIE_SCOLAIRE", etablissementIdList);
    }

    public boolean isChefTravaux(Long personneId, List<Long> etablissementIdList, String codePorteur) throws ServiceTechniqueException {
        return aFonction(personneId, "CHEF_TRAVAUX", etablissementIdList);
    }

    public boolean isCoordinnateurPedagogique(Long personneId, List<Long> etablissementIdList, String codePorteur) throws ServiceTechniqueException {
        return aFonction(personneId, "COORDONNATEUR_PEDAGOGIQUE", etablissementIdList);
    }

    public boolean isCoordonnateurPedagogiqueCfa(Long personneId, List<Long> etablissementIdList, String codePorteur) throws ServiceTechniqueException {
        return aFonction(personneId, "COORDONNATEUR_PEDAGOGIQUE_CFA", etablissementIdList);
    }

    public boolean isPersonnelSurveillance(Long personneId, List<Long> etablissementIdList, String codePorteur) throws ServiceTechniqueException {
        return aFonction(personneId, "SURVEILLANCE", etablissementIdList);
    }

    public boolean isAssistantEducation(Long personneId, List<Long> etablissementIdList, String codePorteur) throws ServiceTechniqueException {
        return aFonction(personneId, "ASSISTANT_EDUCATION", etablissementIdList);
    }

    public boolean isPersonnelAdministratif(Long personneId, List<Long> etablissementIdList, String codePorteur) throws ServiceTechniqueException {
        return aFonction(personneId, "ADMINISTRATIF", etablissementIdList);
    }

    public boolean isPersonnelCollectivite(Long personneId, List<Long> etablissementIdList, String codePorteur) throws ServiceTechniqueException {
        return aFonction(personneId, "COLLECTIVITE", etablissementIdList);
    }

    /** La personne exerce la fonction dans l'un des etablissements. */
    private static boolean aFonction(Long personneId, String fonction, List<Long> etablissementIdList)
            throws ServiceTechniqueException {
        SocleMemoire.Fiche f = SocleMemoire.get().fiche(personneId);
        if (f != null) {
            for (Long etablissementId : etablissementIdList) {
                if (f.fonctions.contains(fonction + ":" + etablissementId)) {
                    return true;
                }
            }
        }
        return false;
    }
}
