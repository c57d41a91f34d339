/*
 * Stand-in for the ENT platform's AutreDto (outside code that no registry serves): a guest (ENTAuxOther).
 */
package org.valnorex.socle.api.annuaire.dto;

public class AutreDto extends PersonneDto {

    private static final long serialVersionUID = 1L;
}
