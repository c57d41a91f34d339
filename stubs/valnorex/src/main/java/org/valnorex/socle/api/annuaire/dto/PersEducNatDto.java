/*
 * Stand-in for the ENT platform's PersEducNatDto (outside code that no registry serves): a teacher
 * or school staff member (ENTAuxPersEducNat), with the second password of school-life services.
 */
package org.valnorex.socle.api.annuaire.dto;

import java.util.List;

public class PersEducNatDto extends PersonneDto {

    private static final long serialVersionUID = 1L;

    private String secondPassword;
    private int nombreIdentificationKO;
    private List<?> relDisciplineFonctionEtablissementPersEducNatDtoList;

    public String getSecondPassword() { return secondPassword; }
    public void setSecondPassword(String secondPassword) { this.secondPassword = secondPassword; }
    public int getNombreIdentificationKO() { return nombreIdentificationKO; }
    public void setNombreIdentificationKO(int nombreIdentificationKO) { this.nombreIdentificationKO = nombreIdentificationKO; }

    /** Disciplines et fonctions : non modelisees ici, les appelants passent null avant une mise a jour. */
    public void setRelDisciplineFonctionEtablissementPersEducNatDtoList(List<?> liste) {
        this.relDisciplineFonctionEtablissementPersEducNatDtoList = liste;
    }
}
