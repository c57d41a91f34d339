package org.jasig.cas.util;

/**
 * Liste des attributs custom pour le portail.
 */
public abstract class CasEntCustomAttribute {
    /** UAI établissement ou projet ZEP. */
    public static final String UAI = "ENTStructureUAI";
    /** Id de profil ENT. */
    public static final String PROFIL = "ENTPersonProfils";
    /** Codes des niveaux de formations. */
    public static final String NIV_FORMATION = "ENTEleveNivFormation";
    /** Jointure de la personne. */
    public static final String PERSONNE_JOINTURE = "EntPersonneJointure";
}
