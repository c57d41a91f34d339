/*
 * Stand-in for the ENT platform's ClasseDto (outside code that no registry serves): a class of a
 * school, by its code (e.g. 2NDE1).
 */
package org.valnorex.socle.api.annuaire.dto;

import java.io.Serializable;

public class ClasseDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String code;

    public ClasseDto(String code) {
        this.code = code;
    }

    public String getCode() { return code; }

    @Override
    public String toString() { return code; }
}
