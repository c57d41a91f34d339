/*
 * Stand-in for the ENT platform's GroupePortailDto (outside code that no registry serves): a portal
 * group a person belongs to.
 */
package org.valnorex.socle.api.portail.dto;

import java.io.Serializable;

public class GroupePortailDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long groupeId;

    public GroupePortailDto(Long groupeId) {
        this.groupeId = groupeId;
    }

    public Long getGroupeId() { return groupeId; }

    @Override
    public String toString() { return String.valueOf(groupeId); }
}
