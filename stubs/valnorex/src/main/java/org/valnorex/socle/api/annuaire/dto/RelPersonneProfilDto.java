/*
 * Stand-in for the ENT platform's RelPersonneProfilDto (outside code that no registry serves):
 * one profile of a person in one school (school null for a profile held outside any school).
 */
package org.valnorex.socle.api.annuaire.dto;

import java.io.Serializable;

import org.valnorex.socle.api.annuaire.util.ProfilEnum;

public class RelPersonneProfilDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private final ProfilEnum profilEnum;
    private final EtablissementDto etablissementDto;

    public RelPersonneProfilDto(ProfilEnum profilEnum, EtablissementDto etablissementDto) {
        this.profilEnum = profilEnum;
        this.etablissementDto = etablissementDto;
    }

    public ProfilEnum getProfilEnum() { return profilEnum; }
    public EtablissementDto getEtablissementDto() { return etablissementDto; }
}
