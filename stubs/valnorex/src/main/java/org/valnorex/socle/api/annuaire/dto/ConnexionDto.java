/*
 * Stand-in for the ENT platform's ConnexionDto (outside code that no registry serves): the end of
 * a person's session, written when the ticket expires.
 */
package org.valnorex.socle.api.annuaire.dto;

import java.io.Serializable;
import java.util.Date;

public class ConnexionDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long personneId;
    private Date dateFin;

    public Long getPersonneId() { return personneId; }
    public void setPersonneId(Long personneId) { this.personneId = personneId; }
    public Date getDateFin() { return dateFin; }
    public void setDateFin(Date dateFin) { this.dateFin = dateFin; }
}
