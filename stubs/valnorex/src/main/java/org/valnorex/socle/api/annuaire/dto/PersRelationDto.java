/*
 * Stand-in for the ENT platform's PersRelationDto (outside code that no registry serves): a pupil's parent (ENTAuxPersRelEleve).
 */
package org.valnorex.socle.api.annuaire.dto;

public class PersRelationDto extends PersonneDto {

    private static final long serialVersionUID = 1L;
}
