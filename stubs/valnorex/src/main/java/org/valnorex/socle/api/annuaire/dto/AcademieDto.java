/*
 * Stand-in for the ENT platform's AcademieDto (outside code that no registry serves): an academy,
 * also used as the probe (label + active flag) of a look-up.
 */
package org.valnorex.socle.api.annuaire.dto;

import java.io.Serializable;

public class AcademieDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String libelle;
    private boolean activated;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getLibelle() { return libelle; }
    public void setLibelle(String libelle) { this.libelle = libelle; }
    public boolean isActivated() { return activated; }
    public void setActivated(boolean activated) { this.activated = activated; }
}
