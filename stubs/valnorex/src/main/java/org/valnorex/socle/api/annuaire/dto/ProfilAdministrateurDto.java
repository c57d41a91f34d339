/*
 * Stand-in for the ENT platform's administrator profile of a person (outside code that no registry
 * serves), e.g. "Correspondant déploiement" or "Administrateur local".
 */
package org.valnorex.socle.api.annuaire.dto;

import java.io.Serializable;

public class ProfilAdministrateurDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String type;

    public ProfilAdministrateurDto(String type) {
        this.type = type;
    }

    public boolean isProfilType(String profilType) {
        return type.equals(profilType);
    }
}
