/*
 * Stand-in for the ENT platform's EtablissementDto (outside code that no registry serves): a school
 * (id, UAI, name); an empty one (null id) when a person's view holds no school.
 */
package org.valnorex.socle.api.annuaire.dto;

import java.io.Serializable;

public class EtablissementDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long etablissementId;
    private final String uai;
    private final String nom;

    public EtablissementDto(Long etablissementId, String uai, String nom) {
        this.etablissementId = etablissementId;
        this.uai = uai;
        this.nom = nom;
    }

    public Long getEtablissementId() { return etablissementId; }
    public String getUai() { return uai; }
    public String getNom() { return nom; }
}
