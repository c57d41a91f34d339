/*
 * Stand-in for the ENT platform's ProfilEnum (outside code that no registry serves): the profiles
 * a person holds in a school; getProfilStr is the value of the "profil" parameter of resource URLs.
 */
package org.valnorex.socle.api.annuaire.util;

public enum ProfilEnum {

    PROFIL_ELEVE("ELEVE"),
    PROFIL_PARENT("PARENT"),
    PROFIL_ENSEIGNANT("ENSEIGNANT"),
    PROFIL_PERSONNEL("PERSONNEL"),
    PROFIL_UTILISATEUR_ADMINISTRATEUR("ADMINISTRATEUR"),
    PROFIL_INVITE("INVITE");

    private final String profilStr;

    ProfilEnum(String profilStr) {
        this.profilStr = profilStr;
    }

    public String getProfilStr() {
        return profilStr;
    }
}
