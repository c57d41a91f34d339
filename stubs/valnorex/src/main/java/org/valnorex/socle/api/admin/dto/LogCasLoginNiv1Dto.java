/*
 * Stand-in for the ENT platform's LogCasLoginNiv1Dto (outside code that no registry serves): one
 * first-level login attempt as the CAS server records it.
 */
package org.valnorex.socle.api.admin.dto;

import java.io.Serializable;

/**
 * Holds one login attempt's fields; only profil can be read back, and toString lists every field
 * except motDePasse.
 */
public class LogCasLoginNiv1Dto implements Serializable {

    private static final long serialVersionUID = 1L;

    private String login;
    private String motDePasse;
    private int profil;
    private boolean presentDansLDAP;
    private boolean compteConnecte;
    private Long idUtilisateur;
    private boolean compteSuspendu;
    private boolean compteSupprime;
    private boolean charteValidee;
    private Long etablissementRattachement;
    private boolean palierTestMdp;

    public void setLogin(String login) { this.login = login; }
    public void setMotDePasse(String motDePasse) { this.motDePasse = motDePasse; }
    public int getProfil() { return profil; }
    public void setProfil(int profil) { this.profil = profil; }
    public void setPresentDansLDAP(boolean presentDansLDAP) { this.presentDansLDAP = presentDansLDAP; }
    public void setCompteConnecte(boolean compteConnecte) { this.compteConnecte = compteConnecte; }
    public void setIdUtilisateur(Long idUtilisateur) { this.idUtilisateur = idUtilisateur; }
    public void setCompteSuspendu(boolean compteSuspendu) { this.compteSuspendu = compteSuspendu; }
    public void setCompteSupprime(boolean compteSupprime) { this.compteSupprime = compteSupprime; }
    public void setCharteValidee(boolean charteValidee) { this.charteValidee = charteValidee; }
    public void setEtablissementRattachement(Long etablissementRattachement) { this.etablissementRattachement = etablissementRattachement; }
    public void setPalierTestMdp(boolean palierTestMdp) { this.palierTestMdp = palierTestMdp; }

    @Override
    public String toString() {
        return "login=" + login + " profil=" + profil + " presentDansLDAP=" + presentDansLDAP
                + " compteConnecte=" + compteConnecte + " idUtilisateur=" + idUtilisateur + " compteSuspendu=" + compteSuspendu
                + " compteSupprime=" + compteSupprime + " charteValidee=" + charteValidee
                + " etablissementRattachement=" + etablissementRattachement + " palierTestMdp=" + palierTestMdp;
    }
}
