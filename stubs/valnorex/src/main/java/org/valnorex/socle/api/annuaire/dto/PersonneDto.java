/*
 * Stand-in for the ENT platform's PersonneDto (outside code that no registry serves): a directory
 * account with its profiles per school; the subclasses are the kinds of person.
 */
package org.valnorex.socle.api.annuaire.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.valnorex.socle.api.annuaire.util.ProfilEnum;

public class PersonneDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long personneId;
    private String typePersonne;
    private String login;
    private String alias;
    private String nomUsage;
    private String prenom;
    private String email;
    private String motPasse;
    private String questionSecrete;
    private String reponseSecrete;
    private boolean compteInitialise;
    private boolean motPasseReinitialise;
    private Date dateSuspension;
    private Date dateSuppression;
    private Date dateConnexion;
    private Date dateNaissance;
    private EtablissementDto etablissementDto;
    private ProfilAdministrateurDto profilAdministrateur;
    private List<RelPersonneProfilDto> relPersonneProfilDtoList = new ArrayList<RelPersonneProfilDto>();

    /** Vrai si la personne a ce profil dans cet etablissement (null : profil sans etablissement). */
    public boolean isProfilEtab(ProfilEnum profil, Long etablissementId) {
        for (RelPersonneProfilDto rel : relPersonneProfilDtoList) {
            Long id = rel.getEtablissementDto() == null ? null : rel.getEtablissementDto().getEtablissementId();
            if (rel.getProfilEnum() == profil && (id == null ? etablissementId == null : id.equals(etablissementId))) {
                return true;
            }
        }
        return false;
    }

    public boolean isProfilPourAuMoinsUnEtab(ProfilEnum profil) {
        for (RelPersonneProfilDto rel : relPersonneProfilDtoList) {
            if (rel.getProfilEnum() == profil && rel.getEtablissementDto() != null) {
                return true;
            }
        }
        return false;
    }

    /** Type SDET de la personne : ENTEleve, ENTAuxPersRelEleve, ENTAuxPersEducNat, ENTAuxOther. */
    public boolean isTypeDePersonne(String type) {
        return type.equals(typePersonne);
    }

    public Long getPersonneId() { return personneId; }
    public void setPersonneId(Long personneId) { this.personneId = personneId; }
    public void setTypePersonne(String typePersonne) { this.typePersonne = typePersonne; }
    public String getLogin() { return login; }
    public void setLogin(String login) { this.login = login; }
    public String getAlias() { return alias; }
    public void setAlias(String alias) { this.alias = alias; }
    public String getNomUsage() { return nomUsage; }
    public void setNomUsage(String nomUsage) { this.nomUsage = nomUsage; }
    public String getPrenom() { return prenom; }
    public void setPrenom(String prenom) { this.prenom = prenom; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public String getMotPasse() { return motPasse; }
    public void setMotPasse(String motPasse) { this.motPasse = motPasse; }
    public String getQuestionSecrete() { return questionSecrete; }
    public void setQuestionSecrete(String questionSecrete) { this.questionSecrete = questionSecrete; }
    public String getReponseSecrete() { return reponseSecrete; }
    public void setReponseSecrete(String reponseSecrete) { this.reponseSecrete = reponseSecrete; }
    public boolean isCompteInitialise() { return compteInitialise; }
    public void setCompteInitialise(boolean compteInitialise) { this.compteInitialise = compteInitialise; }
    public boolean isMotPasseReinitialise() { return motPasseReinitialise; }
    public void setMotPasseReinitialise(boolean motPasseReinitialise) { this.motPasseReinitialise = motPasseReinitialise; }
    public Date getDateSuspension() { return dateSuspension; }
    public void setDateSuspension(Date dateSuspension) { this.dateSuspension = dateSuspension; }
    public Date getDateSuppression() { return dateSuppression; }
    public void setDateSuppression(Date dateSuppression) { this.dateSuppression = dateSuppression; }
    public Date getDateConnexion() { return dateConnexion; }
    public void setDateConnexion(Date dateConnexion) { this.dateConnexion = dateConnexion; }
    public Date getDateNaissance() { return dateNaissance; }
    public void setDateNaissance(Date dateNaissance) { this.dateNaissance = dateNaissance; }
    public EtablissementDto getEtablissementDto() { return etablissementDto; }
    public void setEtablissementDto(EtablissementDto etablissementDto) { this.etablissementDto = etablissementDto; }
    public ProfilAdministrateurDto getProfilAdministrateur() { return profilAdministrateur; }
    public void setProfilAdministrateur(ProfilAdministrateurDto profilAdministrateur) { this.profilAdministrateur = profilAdministrateur; }
    public List<RelPersonneProfilDto> getRelPersonneProfilDtoList() { return relPersonneProfilDtoList; }
}
