package org.jasig.cas.util;

/**
 * Liste des profils succès pour les services proxy et destination du CAS.
 */
public abstract class CasEntServiceSuccessProfile {
    /** Etudiants */
    public static final String ELEVE = "National_1";
    /** Etudiants / SDET */
    public static final String ELEVE_SDET = "ENTEleve";
    /** Etudiants / SDET v4 */
    public static final String ELEVE_SDET_V4 = "National_ELV";
    /** Parents */
    public static final String PARENT = "National_2";
    /** Parents / SDET */
    public static final String PARENT_SDET = "ENTAuxPersRelEleve";
    /** Parents / SDET v4 */
    public static final String PARENT_SDET_V4 = "National_TUT";
    /** Equipe éducatives */
    public static final String ENSEIGNANT = "National_3";
    /** Equipe éducatives / SDET */
    public static final String ENSEIGNANT_SDET = "ENTAuxEnseignant";
    /** Equipe éducatives / SDET v4 */
    public static final String ENSEIGNANT_SDET_V4 = "National_ENS";
    /** Personnel de l'étabissement */
    public static final String PERSONNEL = "National_6";
    /** Personnel de l'étabissement / SDET */
    public static final String PERSONNEL_SDET = "ENTAuxNonEnsEtab";
    /** Personnel de l'étabissement / SDET v4 */
    public static final String PERSONNEL_SDET_V4 = "National_ETA";
    /** Invités */
    public static final String INVITE = "National_7";
    /** Invités / SDET */
    public static final String INVITE_SDET = "ENTAuxPersExt";
}
