package org.jasig.cas.util;

/**
 * Constantes de l'application.
 */
public final class ConstantesCasServer {
    /** le préfix du login en cas d'administration */
    public static final String PREFIX_LOGIN_ADL = "admin.";

    /** le préfix du login en cas de deployant */
    public static final String PREFIX_LOGIN_DEP = "deploi.";

    /** Nombre d'essai pour se connecter */
    public static final int NB_IDENTIFICATION_KO = 3;

    /** la longeur pour un MD5 */
    public static final int LONGUEUR_MD5 = 24;

    /** le nom de l'attribut pour le déploiement */
    public static final String AJAX_DEPLOY_ATTRIBUTE_ETAB = "critereRecherche";

    /** le nom de l'attribut pour le déploiement */
    public static final String AJAX_DEPLOY_ATTRIBUTE_LISTETAB = "etablissementDtoList";

    /** courriel Pattern */
    public static final String COURRIEL_PATTERN = "[\\w.-]+@[\\w.-]+\\.[\\w]{2,}";

    /** code postal Pattern of 5 or 6 digits */
    public static final String CODE_POSTAL_PATTERN = "[0-9]{5,6}";

    /** téléphone Pattern */
    public static final String TELEPHONE_PATTERN = "\\+?[0-9]{10,17}";

    /** le préfix pour le code rne en base */
    public static final String MODEL_RNE_ENT = "codeRneEnt";

    /** le préfix pour le profil en base */
    public static final String MODEL_PROFIL_ENT = "profilEnt";

    /** la longeur du userType */
    public static final int LONGUEUR_USERTYPE = 2;

    /** le préfix pour le code rne en base */
    public static final String MODEL_RNE_CD = "codeRneCd";

    /** utilisation du proxy de façon global */
    public static final String USE_PROXY = "USE_PROXY";

    /** le serveur proxy */
    public static final String PROXY_SERVER = "PROXY_SERVER";

    /** les exceptions du proxy */
    public static final String PROXY_EXCEPTIONS = "PROXY_EXCEPTIONS";

    /** le port du serveur proxy */
    public static final String PROXY_PORT = "PROXY_PORT";

    /** le séparateur entre les codes du vecteur */
    public static final String FREDUVECTEUR_SEPARATEUR = "FREDUVECTEUR_SEPARATEUR";

    /** le pattern du frEduVecteur pour l'utilisation du service webjugulation */
    public static final String FREDUVECTEUR_PATTERN = "FREDUVECTEUR_PATTERN";

    /** Le pattern pour vois si le ctemail est activé */
    public static final String CTEMAIL_PATTERN = "CTEMAIL_PATTERN";

    /** Le pattern draaf */
    public static final String DRAAF_PATTERN = "DRAAF_PATTERN";

    /** Le separateur pour l'entId */
    public static final String ENTID_PATTERN = "ENTID_PATTERN";

    /** Taille du code d'activation */
    public static final String TAILLE_CODE_ACTIVATION = "TAILLE_CODE_ACTIVATION";

    // Profil parent/eleves de l'ENT
    public static final String PROFIL_PARENT_ELEVE_1 = "1";
    public static final String PROFIL_PARENT_ELEVE_2 = "2";
    /**
     * These four codes are Strings and must be compared with equals. The int SDET profile
     * constants further down reuse the same digits under other names. For example, "3" here is
     * PROFIL_ELEVE_1, while ENSEIGNANT is 3. The two sets are separate code spaces and must not be
     * mixed or converted into one another.
     */
    public static final String PROFIL_ELEVE_1 = "3";
    public static final String PROFIL_ELEVE_2 = "4";

    /** prefix du login en cas d'utilisation du shibboleth */
    public static final String PREFIXE_LOGIN_SHIB = "SHIBBOLETH_";

    /** prefix de l'entete frEduVecteur**/
    public static final String FREDUVECTEUR_HEADER = "FrEduVecteur";

    /** prefix de l'entete ENTPersonJointure**/
    public static final String ENTPERSONJOINTURE_HEADER = "ENTPersonJointure";

    /** prefix de l'entete ctemail**/
    public static final String CTEMAIL_HEADER = "ctemail";

    /** prefix de l'entete ENTPersonID maintenue dans une session http en cas d'eleve multi-étab **/
    public static final String ENTPERSONID_HEADER = "ENTPersonID";

    /** Libelle fonctionnel simplifie du CFA / Maison familiales agricoles, ou reel descriptif pour les ac dom
     * 'Agricole'
     **/
    public static final String ACADEMIE_AGRICOLE_LIBELLE = "Agricole";

    /** l'url du webService **/
    public static final String URL_WEBSERVICE = "URL_WEBSERVICE";

    /** l'ip du server zimbra **/
    public static final String IP_SERVER_ZIMBRA = "IP_SERVER_ZIMBRA";

    /** le login admin zimbra **/
    public static final String LOGIN_ADMIN_ZIMBRA = "LOGIN_ADMIN_ZIMBRA";

    /** le mot de passe de l'admin zimbra **/
    public static final String PASSWORD_ADMIN_ZIMBRA = "PASSWORD_ADMIN_ZIMBRA";

    /** utilisation du loadRegisterrdService */
    public static final String DONT_LOAD_REGISTERED_SERVICES = "DONT_LOAD_REGISTERED_SERVICES";

    /** mock de la fédération */
    public static final String MOCK_FED = "MOCK_FED";

    /** le mock du vecteur de la fédération */
    public static final String MOCK_FED_VECTOR = "MOCK_FED_VECTOR";

    /** nom du parametre 'uai' en url */
    public static final String URL_PARAM_UAI = "uai";

    /** nom du parametre 'profil' en url */
    public static final String URL_PARAM_PROFIL = "profil";

    /**
     * l'identifiant de la session shibboleth
     */
    public static final String SHIB_SESSION_ID = "Shib-Session-ID";

    /**
     * Liste de codes UAI séparés pas des ; pour lesquels le service "Parents/Elèves" est en maintenance.
     * Attention : Il faut que l'UAI ajouté corresponde au login Shibboleth généré lors de l'authentification.
     * C'est donc en fait le premier UAI indiqué pour le compte-utilisateur dans FrEduVecteur qui est concerné
     */
    public static final String ETABLISSEMENT_MAINTENANCE_PARENTS_ELEVS_UAI_LIST = "etablissement.maintenance.parentsEleves.uai.list";

    /**
     * Liste de codes UAI séparés pas des ; pour lesquels le service "Enseignants" est en maintenance
     * Attention : Il faut que l'UAI ajouté corresponde au login Shibboleth généré lors de l'authentification.
     * C'est donc en fait le premier UAI indiqué pour le compte-utilisateur dans FrEduVecteur qui est concerné.
     */
    public static final String ETABLISSEMENT_MAINTENANCE_ENSEIGNANTS_UAI_LIST = "etablissement.maintenance.enseignants.uai.list";

    /** Profils/sous-profils SDET utilisés par le CAS.
     * Indetermine */
    public static final int INDETERMINE = 0;

    /** Profils/sous-profils SDET utilisés par le CAS.
     * Administrateur local */
    public static final int ADMIN = 1;

    /** Profils/sous-profils SDET utilisés par le CAS.
     * Personnel de l'établissement */
    public static final int PERSONNEL = 2;

    /** Profils/sous-profils SDET utilisés par le CAS.
     * Enseignant */
    public static final int ENSEIGNANT = 3;

    /** Profils/sous-profils SDET utilisés par le CAS.
     * Personnel de l'établissement ayant une mission d'enseignant */
    public static final int PERSONNEL_ENS = 4;

    /** Profils/sous-profils SDET utilisés par le CAS.
     * Eleve */
    public static final int ELEVE = 5;

    /** Profils/sous-profils SDET utilisés par le CAS.
     * Parent */
    public static final int PARENT = 6;
}
