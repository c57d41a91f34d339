/*
 * Stand-in for the ENT platform's PorteurDto (outside code that no registry serves): the body that
 * runs an ENT (e.g. CRIF), its mail domain, project e-mail, name and portal URL.
 */
package org.valnorex.socle.api.annuaire.dto;

import java.io.Serializable;

public class PorteurDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String nom;
    private final String domaine;
    private final String emailProjet;
    private final String urlAccesEnt;

    public PorteurDto(String nom, String domaine, String emailProjet, String urlAccesEnt) {
        this.nom = nom;
        this.domaine = domaine;
        this.emailProjet = emailProjet;
        this.urlAccesEnt = urlAccesEnt;
    }

    public String getNom() { return nom; }
    public String getDomaine() { return domaine; }
    public String getEmailProjet() { return emailProjet; }
    public String getUrlAccesEnt() { return urlAccesEnt; }
}
