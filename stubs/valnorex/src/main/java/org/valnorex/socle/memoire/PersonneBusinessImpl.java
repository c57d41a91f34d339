/*
 * Stand-in for the ENT platform's implementation of PersonneBusiness (outside code that no registry serves):
 * persons read from and written to the in-memory store (SocleMemoire).
 */
package org.valnorex.socle.memoire;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.valnorex.socle.api.annuaire.business.PersonneBusiness;
import org.valnorex.socle.api.annuaire.dto.EtablissementDto;
import org.valnorex.socle.api.annuaire.dto.PersonneDto;
import org.valnorex.socle.api.annuaire.dto.RelPersonneProfilDto;
import org.valnorex.socle.api.annuaire.util.ProfilEnum;
import org.valnorex.socle.core.business.exception.ServiceFonctionnelleException;
import org.valnorex.socle.core.business.exception.ServiceTechniqueException;
import org.valnorex.socle.core.utils.log.Logger;

public class PersonneBusinessImpl implements PersonneBusiness {

    private static final Logger LOGGER = Logger.getLogger(PersonneBusinessImpl.class);

    private static final String ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789";

    private final SecureRandom aleatoire = new SecureRandom();

    public PersonneDto getPersonneDto(Long personneId, String codePorteur) throws ServiceTechniqueException {
        return SocleMemoire.get().personne(personneId, PersonneDto.class);
    }

    public List<PersonneDto> getPersonneDtoListParEmailAaf(String emailAaf) throws ServiceTechniqueException {
        List<PersonneDto> resultat = new ArrayList<PersonneDto>();
        for (SocleMemoire.Fiche f : SocleMemoire.get().fiches.values()) {
            if (f.emailAaf != null && f.emailAaf.equalsIgnoreCase(emailAaf)) {
                resultat.add(SocleMemoire.copie(f.dto));
            }
        }
        return resultat;
    }

    /** Etablissement de la fiche, sinon le premier etablissement ou la personne a un profil. */
    public EtablissementDto getEtablissementDtoRattachement(Long personneId) throws ServiceTechniqueException {
        SocleMemoire.Fiche f = SocleMemoire.get().fiche(personneId);
        if (f == null) {
            return null;
        }
        if (f.dto.getEtablissementDto().getEtablissementId() != null) {
            return f.dto.getEtablissementDto();
        }
        for (RelPersonneProfilDto rel : f.dto.getRelPersonneProfilDtoList()) {
            if (rel.getEtablissementDto() != null) {
                return rel.getEtablissementDto();
            }
        }
        return null;
    }

    /** Recherche par alias, ou par login. */
    public PersonneDto getInfoConnectionPersonneFromAlias(String alias) throws ServiceTechniqueException {
        for (SocleMemoire.Fiche f : SocleMemoire.get().fiches.values()) {
            if (f.dto.getAlias().equalsIgnoreCase(alias) || f.dto.getLogin().equalsIgnoreCase(alias)) {
                return SocleMemoire.copie(f.dto);
            }
        }
        return null;
    }

    /** Droit de connexion de ce type (UT, CD, AL) sur le porteur. */
    public boolean isPersonneAutoriseeSurPorteur(Long personneId, String typeUtilisateur, String codePorteur)
            throws ServiceTechniqueException {
        SocleMemoire.Fiche f = SocleMemoire.get().fiche(personneId);
        return f != null && f.droits.contains(codePorteur + ":" + typeUtilisateur);
    }

    /** Parent d'un eleve d'un etablissement du porteur. */
    public boolean isParentAutoriseeSurPorteur(Long personneId, String codePorteur) throws ServiceTechniqueException {
        SocleMemoire m = SocleMemoire.get();
        SocleMemoire.Fiche f = m.fiche(personneId);
        if (f != null) {
            for (RelPersonneProfilDto rel : f.dto.getRelPersonneProfilDtoList()) {
                if (rel.getProfilEnum() == ProfilEnum.PROFIL_PARENT && rel.getEtablissementDto() != null
                        && codePorteur.equals(m.porteurDe(rel.getEtablissementDto().getEtablissementId()))) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isCharteAccepte(Long personneId, String codePorteur) throws ServiceTechniqueException {
        SocleMemoire.Fiche f = SocleMemoire.get().fiche(personneId);
        return f != null && f.chartes.contains(codePorteur);
    }

    public void accepteCharte(Long personneId, String codePorteur) throws ServiceTechniqueException, ServiceFonctionnelleException {
        SocleMemoire.get().ficheExistante(personneId).chartes.add(codePorteur);
        LOGGER.info("charte acceptee par " + personneId + " sur " + codePorteur);
    }

    /** La connexion courante devient la date de connexion ; la precedente est journalisee. */
    public void majDateConnexionPersonneId(Long personneId, Date dateConnexionPrecedente)
            throws ServiceTechniqueException, ServiceFonctionnelleException {
        SocleMemoire.get().ficheExistante(personneId).dto.setDateConnexion(new Date());
        LOGGER.info("connexion de " + personneId + " (precedente : " + dateConnexionPrecedente + ")");
    }

    public List<PersonneDto> getCorrespondantDeploiementListParPorteur(String codePorteur) throws ServiceTechniqueException {
        List<PersonneDto> resultat = new ArrayList<PersonneDto>();
        for (SocleMemoire.Fiche f : SocleMemoire.get().fiches.values()) {
            if (f.droits.contains(codePorteur + ":CD")) {
                resultat.add(SocleMemoire.copie(f.dto));
            }
        }
        return resultat;
    }

    public boolean isAdministrateurLocal(Long personneId, String codePorteur) throws ServiceTechniqueException {
        return isPersonneAutoriseeSurPorteur(personneId, "AL", codePorteur);
    }

    public String genereMotDePasseSecondaire() {
        StringBuilder motDePasse = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            motDePasse.append(ALPHABET.charAt(aleatoire.nextInt(ALPHABET.length())));
        }
        return motDePasse.toString();
    }
}
