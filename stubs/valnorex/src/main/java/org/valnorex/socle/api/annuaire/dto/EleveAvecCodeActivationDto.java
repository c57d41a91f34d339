/*
 * Stand-in for the ENT platform's EleveAvecCodeActivationDto (outside code that no registry
 * serves): a pupil whose parent activation code was validated.
 */
package org.valnorex.socle.api.annuaire.dto;

import java.io.Serializable;

public class EleveAvecCodeActivationDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long eleveId;

    public EleveAvecCodeActivationDto(Long eleveId) {
        this.eleveId = eleveId;
    }

    public Long getEleveId() { return eleveId; }
}
