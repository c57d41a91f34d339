/*
 * Stand-in for the ENT platform's EleveDto (outside code that no registry serves): a pupil (ENTEleve).
 */
package org.valnorex.socle.api.annuaire.dto;

public class EleveDto extends PersonneDto {

    private static final long serialVersionUID = 1L;
}
