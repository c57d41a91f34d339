/*
 * Stand-in for the ENT platform's CodeActivationParentDto (outside code that no registry serves):
 * a parent's activation code for one pupil, and whether it was already used.
 */
package org.valnorex.socle.api.annuaire.dto;

import java.io.Serializable;
import java.util.Date;

public class CodeActivationParentDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String codeActivation;
    private final Long parentId;
    private final Long eleveId;
    private final String prenomEleve;
    private final String nomUsageEleve;
    private final Date dateNaissanceEleve;
    private final boolean relationActivee;

    public CodeActivationParentDto(String codeActivation, Long parentId, Long eleveId, String prenomEleve,
                                   String nomUsageEleve, Date dateNaissanceEleve, boolean relationActivee) {
        this.codeActivation = codeActivation;
        this.parentId = parentId;
        this.eleveId = eleveId;
        this.prenomEleve = prenomEleve;
        this.nomUsageEleve = nomUsageEleve;
        this.dateNaissanceEleve = dateNaissanceEleve;
        this.relationActivee = relationActivee;
    }

    public String getCodeActivation() { return codeActivation; }
    public Long getParentId() { return parentId; }
    public Long getEleveId() { return eleveId; }
    public String getPrenomEleve() { return prenomEleve; }
    public String getNomUsageEleve() { return nomUsageEleve; }
    public Date getDateNaissanceEleve() { return dateNaissanceEleve; }
    public boolean isRelationActivee() { return relationActivee; }
}
