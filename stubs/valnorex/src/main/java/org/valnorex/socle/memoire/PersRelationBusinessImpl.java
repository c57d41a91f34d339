/*
 * Stand-in for the ENT platform's implementation of PersRelationBusiness (outside code that no registry serves):
 * parents, parent-pupil links and activation codes of the in-memory store (SocleMemoire).
 */
package org.valnorex.socle.memoire;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.valnorex.socle.api.annuaire.business.PersRelationBusiness;
import org.valnorex.socle.api.annuaire.dto.CodeActivationParentDto;
import org.valnorex.socle.api.annuaire.dto.EleveAvecCodeActivationDto;
import org.valnorex.socle.api.annuaire.dto.EleveDto;
import org.valnorex.socle.api.annuaire.dto.EtablissementDto;
import org.valnorex.socle.api.annuaire.dto.PersRelationDto;
import org.valnorex.socle.api.annuaire.dto.RelPersonneProfilDto;
import org.valnorex.socle.api.annuaire.util.ProfilEnum;
import org.valnorex.socle.core.business.exception.ServiceFonctionnelleException;
import org.valnorex.socle.core.business.exception.ServiceTechniqueException;
import org.valnorex.socle.core.utils.log.Logger;

public class PersRelationBusinessImpl implements PersRelationBusiness {

    private static final Logger LOGGER = Logger.getLogger(PersRelationBusinessImpl.class);

    public List<PersRelationDto> getParentListParEleve(Long eleveId) throws ServiceTechniqueException {
        SocleMemoire m = SocleMemoire.get();
        List<PersRelationDto> resultat = new ArrayList<PersRelationDto>();
        for (SocleMemoire.Lien l : m.liens) {
            PersRelationDto parent = l.eleve.equals(eleveId) ? m.personne(l.parent, PersRelationDto.class) : null;
            if (parent != null) {
                resultat.add(parent);
            }
        }
        return resultat;
    }

    public PersRelationDto getPersRelationDto(Long personneId) throws ServiceTechniqueException {
        return SocleMemoire.get().personne(personneId, PersRelationDto.class);
    }

    public CodeActivationParentDto getCodeActivationInformations(String codeActivation) throws ServiceTechniqueException {
        SocleMemoire m = SocleMemoire.get();
        return informations(m, m.lienParCode(codeActivation));
    }

    /** Code connu dont l'eleve est ne a la date donnee (jj/mm/aaaa), sinon null. */
    public CodeActivationParentDto getCodeActivationParentParCodeActivationEtDateDeNaissance(String codeActivation,
            String dateNaissance) throws ServiceTechniqueException {
        SocleMemoire m = SocleMemoire.get();
        CodeActivationParentDto code = informations(m, m.lienParCode(codeActivation));
        if (code == null || code.getDateNaissanceEleve() == null || dateNaissance == null
                || !new SimpleDateFormat(SocleMemoire.FORMAT_DATE).format(code.getDateNaissanceEleve()).equals(dateNaissance.trim())) {
            return null;
        }
        return code;
    }

    public void majPersRelationDto(PersRelationDto persRelationDto) throws ServiceTechniqueException, ServiceFonctionnelleException {
        SocleMemoire.get().enregistrer(persRelationDto);
    }

    public void validerCodeActivation(String codeActivation, Long parentId) throws ServiceTechniqueException, ServiceFonctionnelleException {
        SocleMemoire.Lien l = SocleMemoire.get().lienParCode(codeActivation);
        if (l == null || !l.parent.equals(parentId)) {
            throw new ServiceFonctionnelleException("code d'activation inconnu pour le parent " + parentId + " : " + codeActivation);
        }
        l.active = true;
        LOGGER.info("code d'activation " + l.code + " valide par " + parentId);
    }

    /** Valide (ou non) le lien ; un lien valide donne au parent le profil parent dans l'etablissement de l'eleve. */
    public void majLienPersonneEleveValideByEleveIdPersonneId(Long parentId, Long eleveId, boolean valide)
            throws ServiceTechniqueException, ServiceFonctionnelleException {
        SocleMemoire m = SocleMemoire.get();
        for (SocleMemoire.Lien l : m.liens) {
            if (l.parent.equals(parentId) && l.eleve.equals(eleveId)) {
                l.valide = valide;
                SocleMemoire.Fiche parent = m.ficheExistante(parentId);
                synchronized (parent) {
                    PersRelationDto dto = (PersRelationDto) SocleMemoire.copie(parent.dto);
                    for (EtablissementDto etablissement : m.etablissementsDe(eleveId, null)) {
                        if (valide && !dto.isProfilEtab(ProfilEnum.PROFIL_PARENT, etablissement.getEtablissementId())) {
                            dto.getRelPersonneProfilDtoList().add(new RelPersonneProfilDto(ProfilEnum.PROFIL_PARENT, etablissement));
                        }
                    }
                    parent.dto = dto;
                }
                return;
            }
        }
        throw new ServiceFonctionnelleException("aucun lien entre le parent " + parentId + " et l'eleve " + eleveId);
    }

    public List<EleveAvecCodeActivationDto> getEleveAvecCodeActivationValideParParentList(Long parentId)
            throws ServiceTechniqueException {
        List<EleveAvecCodeActivationDto> resultat = new ArrayList<EleveAvecCodeActivationDto>();
        for (SocleMemoire.Lien l : SocleMemoire.get().liens) {
            if (l.parent.equals(parentId) && l.active) {
                resultat.add(new EleveAvecCodeActivationDto(l.eleve));
            }
        }
        return resultat;
    }

    private static CodeActivationParentDto informations(SocleMemoire m, SocleMemoire.Lien l) {
        EleveDto eleve = l == null ? null : m.personne(l.eleve, EleveDto.class);
        return eleve == null ? null : new CodeActivationParentDto(l.code, l.parent, l.eleve, eleve.getPrenom(),
                eleve.getNomUsage(), eleve.getDateNaissance(), l.active);
    }
}
