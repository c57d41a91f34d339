/*
 * Enriches an authentication with attributes read from the directory and portal services.
 * populateAttributes splits the principal id into a type prefix and a numeric user id, looks up
 * the person, and reads the portal groups for that user, using the carrier code stored in the
 * principal's "codePorteur" attribute. It then resolves one establishment, derives a single
 * profile there, maps that profile to three label strings, and lists classes for students and
 * teachers. Service failures and a non-numeric id are logged and end the lookup early, keeping
 * whatever attributes were already gathered. The six business services must be injected through
 * the setters before use, and the result is a new MutableAuthentication holding a new
 * SimplePrincipal.
 */
package org.jasig.cas.authentication;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jasig.cas.authentication.principal.Credentials;
import org.jasig.cas.authentication.principal.Principal;
import org.jasig.cas.authentication.principal.SimplePrincipal;
import org.jasig.cas.util.ConstantesCasServer;
import org.valnorex.socle.api.annuaire.business.AutreBusiness;
import org.valnorex.socle.api.annuaire.business.EleveBusiness;
import org.valnorex.socle.api.annuaire.business.EtablissementBusiness;
import org.valnorex.socle.api.annuaire.business.PersEducNatBusiness;
import org.valnorex.socle.api.annuaire.business.PersonneBusiness;
import org.valnorex.socle.api.annuaire.dto.ClasseDto;
import org.valnorex.socle.api.annuaire.dto.EtablissementDto;
import org.valnorex.socle.api.annuaire.dto.PersonneDto;
import org.valnorex.socle.api.annuaire.util.ProfilEnum;
import org.valnorex.socle.api.portail.business.DroitGroupePortailBusiness;
import org.valnorex.socle.api.portail.dto.GroupePortailDto;
import org.valnorex.socle.core.business.exception.ServiceFonctionnelleException;
import org.valnorex.socle.core.business.exception.ServiceTechniqueException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ajoute a l'authentification les attributs ENT de l'utilisateur : jointure, type,
 * groupes, UAI de l'etablissement, profils (national, SDET v3 et v4) et classes.
 */
public class EntAuthenticationMetaDataPopulator implements AuthenticationMetaDataPopulator {

	/**
	 * The logger is named after the runtime class, so a subclass logs under its own name.
	 */
	private Logger log = LoggerFactory.getLogger(this.getClass());
  
	//-------------------------------------------------------------------------------------------
	// attribut CAS
	//-------------------------------------------------------------------------------------------
    
    static final String ATTRIBUTE_ENT_PORTEUR = "codePorteur";
	
	//-------------------------------------------------------------------------------------------
	// internal attributs
	//-------------------------------------------------------------------------------------------
	
	private static final String ATTRIBUTE_ENT_PERSONNE_JOINTURE = "entPersonneJointure";
	/**
	 * These keys name the attributes this populator writes, and each one is written to both the
	 * principal's map and the authentication's map.
	 */
	private static final String ATTRIBUTE_USER_TYPE = "userType";
	private static final String ATTRIBUTE_GROUPES_ENT = "groupes";
	
	private static final String ATTRIBUTE_ETABLISSEMENT_UAI = "uai";
	
	private static final String ATTRIBUTE_PROFIL_NATIONAL = "profilNational";
	private static final String ATTRIBUTE_PROFIL_SDET_V3 = "profilSDETv3";
	private static final String ATTRIBUTE_PROFIL_SDET_V4 = "profilSDETv4";

	private static final String ATTRIBUTE_CLASSES = "classes";
	
	//-------------------------------------------------------------------------------------------
	// Business interface
	//-------------------------------------------------------------------------------------------
	
	private AutreBusiness autreBusiness;
	/**
	 * The business services are set only through the setters below and are used directly, with no
	 * null check, during populateAttributes.
	 */
	private EleveBusiness eleveBusiness;
	private PersEducNatBusiness persEducNatBusiness;
	private PersonneBusiness personneBusiness;
	private EtablissementBusiness etablissementBusiness;
	private DroitGroupePortailBusiness droitGroupePortailBusiness;
	
	//-------------------------------------------------------------------------------------------
	// internal methode
	//-------------------------------------------------------------------------------------------
	
	private EtablissementDto initialisationEtablissementDto(PersonneDto personneDto) 
			throws ServiceTechniqueException, ServiceFonctionnelleException {
		// The establishment is found in three steps: the id on the person's view, else the first
		// id listed by autreBusiness, else personneBusiness's attachment establishment. For
		// example, a null view id with a list [12, 40] loads establishment 12.
		EtablissementDto etablissement = null;
		
		// personneDto and its nested establishment DTO are dereferenced here, so both must be
		// non-null.
		Long etabId = personneDto.getEtablissementDto().getEtablissementId();
		log.debug(new StringBuilder("identifiant etablissement dans la vue_personne [").append(etabId).append("]").toString());
		if (etabId == null) {
			List<Long> etablissementList = autreBusiness.getEtablissementListParIdAutre(personneDto.getPersonneId());

			if (etablissementList != null && !etablissementList.isEmpty()) {
				// journal du nombre d'etablissements, seul le premier est retenu
				log.debug(new StringBuilder("nombre d'etablissement [").append(etablissementList.size()).append("]").toString());
				// When several establishments are listed, only the first is used and the others
				// are only counted in the log.
				etabId = etablissementList.get(0);
			} else {
				log.error("aucun etablissement connu");
			}
		}
		
		if (etabId != null) {
			etablissement = etablissementBusiness.getEtablissementDto(etabId);
		} else { // etablissement non trouvé
			// This fallback runs only when both the view id and the list gave nothing.
			etablissement = personneBusiness.getEtablissementDtoRattachement(personneDto.getPersonneId());
		}
		
		// log etablissement 
		if (etablissement == null) {
			log.error("aucun etablissement trouve !");
		} else {
        log.debug(new StringBuilder("Etablissement Id:UAI [").append(etablissement.getEtablissementId()).append("][").append(etablissement.getUai()).append("]").toString());
		}

		// The result may be null; populateAttributes then skips the uai, profile and class
		// attributes.
		return etablissement;
	}

	/**
	 * The checks run in a fixed priority order, so a person who has both the student and teacher
	 * profiles in the establishment is reported as PROFIL_ELEVE. The result is null when
	 * personneDto is null or when none of the six profiles matches.
	 */
	private ProfilEnum initialisationProfilEnt(PersonneDto personneDto, Long etabIdEnt) {
		ProfilEnum resultat = null;
		if (personneDto != null) {
			if (personneDto.isProfilEtab(ProfilEnum.PROFIL_ELEVE, etabIdEnt)) {
				resultat = ProfilEnum.PROFIL_ELEVE;
			} else if (personneDto.isProfilEtab(ProfilEnum.PROFIL_ENSEIGNANT, etabIdEnt)) {
				resultat = ProfilEnum.PROFIL_ENSEIGNANT;
			} else if (personneDto.isProfilEtab(ProfilEnum.PROFIL_PARENT, etabIdEnt)) {
				resultat = ProfilEnum.PROFIL_PARENT;
			} else if (personneDto.isProfilEtab(ProfilEnum.PROFIL_PERSONNEL, etabIdEnt)) {
				resultat = ProfilEnum.PROFIL_PERSONNEL;
			} else if (personneDto.isProfilEtab(ProfilEnum.PROFIL_UTILISATEUR_ADMINISTRATEUR, etabIdEnt)) {
				resultat = ProfilEnum.PROFIL_UTILISATEUR_ADMINISTRATEUR;
			} else if (personneDto.isProfilEtab(ProfilEnum.PROFIL_INVITE, etabIdEnt)) {
				resultat = ProfilEnum.PROFIL_INVITE;
			} else {
				log.warn("profil non pris en compte");
			}
		}
		log.debug(new StringBuilder("profil ENT : ").append(resultat).toString());
		return resultat;
	}
	
	/**
	 * The three converters share one pattern: a null profile gives an empty string with a warning,
	 * and PROFIL_PERSONNEL and PROFIL_UTILISATEUR_ADMINISTRATEUR map to the same label.
	 */
	private String convertionProfilNational(ProfilEnum profilEnt) {
		String resultat = "";
		if (profilEnt == null) {
			log.warn("profil non pris en compte");
			return resultat;
		}
		switch (profilEnt) {
		case PROFIL_PERSONNEL :
		case PROFIL_UTILISATEUR_ADMINISTRATEUR :
			resultat = "National_6";
			break;
		case PROFIL_PARENT :
			resultat = "National_2";
			break;
		case PROFIL_ELEVE :
			resultat = "National_1";
			break;
		case PROFIL_ENSEIGNANT :
			resultat = "National_3";
			break;
		case PROFIL_INVITE :
			resultat = "National_7";
			break;
		default :
			log.warn("profil non pris en compte");
			break;
		}
		
		log.debug(new StringBuilder("profil norme National : ").append(resultat).toString());
		return resultat;
	}
	
	private String convertionProfilSDETv3(ProfilEnum profilEnt) {
		String resultat = "";
		if (profilEnt == null) {
			log.warn("profil non pris en compte");
			return resultat;
		}
		switch (profilEnt) {
		case PROFIL_PERSONNEL :
		case PROFIL_UTILISATEUR_ADMINISTRATEUR :
			resultat = "ENTAuxNonEnsEtab";
			break;
		case PROFIL_PARENT :
			resultat = "ENTAuxPersRelEleve";
			break;
		case PROFIL_ELEVE :
			resultat = "ENTEleve";
			break;
		case PROFIL_ENSEIGNANT :
			resultat = "ENTAuxEnseignant";
			break;
		case PROFIL_INVITE :
			resultat = "ENTAuxPersExt";
			break;
		default :
			log.warn("profil non pris en compte");
			break;
		}
		
		log.debug(new StringBuilder("profil norme SDET v3 : ").append(resultat).toString());
		return resultat;
	}
	
	/**
	 * Unlike the other two converters, this one has no PROFIL_INVITE case, so an invited user
	 * falls into the default branch and gets an empty string.
	 */
	private String convertionProfilSDETv4(ProfilEnum profilEnt) {
		String resultat = "";
		if (profilEnt == null) {
			log.warn("profil non pris en compte");
			return resultat;
		}
		switch (profilEnt) {
		case PROFIL_PERSONNEL :
		case PROFIL_UTILISATEUR_ADMINISTRATEUR :
			resultat = "National_ETA";
			break;
		case PROFIL_PARENT :
			resultat = "National_TUT";
			break;
		case PROFIL_ELEVE :
			resultat = "National_ELV";
			break;
		case PROFIL_ENSEIGNANT :
			resultat = "National_ENS";
			break;
		default :
			log.warn("profil non pris en compte");
			break;
		}
		
		log.debug(new StringBuilder("profil norme SDET v4 : ").append(resultat).toString());
		return resultat;
	}
	
	/**
	 * Classes are looked up as a student first, then as a teacher, in the given establishment; any
	 * other profile leaves the result null. Service exceptions are logged, and null is returned.
	 */
	private List<ClasseDto> initialisationClasse(PersonneDto personneDto, Long etablissementId) {
		List<ClasseDto> resultat = null;
		try {
			Long personneId = personneDto.getPersonneId();
			if (personneDto.isProfilEtab(ProfilEnum.PROFIL_ELEVE, etablissementId)) {
				resultat = eleveBusiness.getClasseDtoListParEleveIdEtablissementId(personneId, etablissementId);
			} else if (personneDto.isProfilEtab(ProfilEnum.PROFIL_ENSEIGNANT, etablissementId)) {
				resultat = persEducNatBusiness.getClasseDtoListParEnseignantIdEtablissementId(personneId, etablissementId, true, false);
			}
		} catch (ServiceTechniqueException e) {
			log.error(e.getMessage());
		} catch (ServiceFonctionnelleException e) {
			log.error(e.getMessage());
		}
		
		return resultat;
	}
	
	//-------------------------------------------------------------------------------------------
	// implementation
	//-------------------------------------------------------------------------------------------
	
	public Authentication populateAttributes(final Authentication authentication,
	        final Credentials credentials) {

        // The principal passed in is read but never modified; all output goes into new objects
        // built at the end of this method.
        final Principal principal = authentication.getPrincipal();
        final String principalId = principal.getId(); // format : type d'utilisateur sur 2 caracteres suivi de l'identifiant numerique
        final Map<String, Object> principalAttributes = principal.getAttributes(); 
        
        log.info(new StringBuilder("original attributes' length : ") .append(authentication.getPrincipal().getAttributes().size()).toString());
        // ENT attributes are gathered here first and merged at the end, so an exception part-way
        // still leaves the earlier entries in place.
        final Map<String, Object> customEntAttributes = new HashMap<String, Object>();
        
    	// The principal id must be two type characters followed by at least three digits; for other
    	// ids (a proxy callback URL) the lookup stops at the number (NumberFormatException, logged).
    	try {   		
    		// extraction jointure et id
    		String userIdStr = principalId.substring(ConstantesCasServer.LONGUEUR_USERTYPE); // id de type distant#local
    		
    		// The last three characters are dropped to form the join id. For example, if the type
    		// prefix is two characters long, "AB123456" gives userIdStr "123456" and join id
    		// "123".
    		String entPersonneJointure = userIdStr.substring(0, userIdStr.length() - 3); // id de jointure (index distant)
    		customEntAttributes.put(ATTRIBUTE_ENT_PERSONNE_JOINTURE, entPersonneJointure);
    		
    		// The join id is stored before this parse, so a non-numeric id still yields the
    		// entPersonneJointure attribute but none of the others.
    		Long userId = Long.parseLong(userIdStr); // identifiant numerique
    		PersonneDto personneDto = personneBusiness.getPersonneDto(userId, null); // profil global de l'utilisateur
    		// The type is the prefix that was skipped when userIdStr was cut, so the two parts
    		// together rebuild principalId.
    		String userType = principalId.substring(0, ConstantesCasServer.LONGUEUR_USERTYPE); // type de l'utilisateur
    		
    		customEntAttributes.put(ATTRIBUTE_USER_TYPE, userType);
    		
    		// extraction de l'ENT porteur
    		final String codePorteur = String.class.cast(principalAttributes.get(ATTRIBUTE_ENT_PORTEUR));
    		
    		log.debug(new StringBuilder("codePorteur extrait [").append(codePorteur).append("]").toString());
    		
    		List<GroupePortailDto> groupesList = droitGroupePortailBusiness.getGroupePortailDtoParUtilisateurId(userId, userType, codePorteur);
    		// The group list is stored as returned, including a null or empty list.
    		customEntAttributes.put(ATTRIBUTE_GROUPES_ENT, groupesList);
    		
    		EtablissementDto etablissementDto = initialisationEtablissementDto(personneDto);
    		
    		// Without an establishment, no uai, profile or class attributes are added.
    		if (etablissementDto == null) {
    			log.error(new StringBuilder("aucun etablissement pour l'utilisateur [").append(personneDto.getPersonneId()).append("]").toString());
    			log.warn("=> recuperation du profil et des classes impossibles");
    		} else {
    			String uai = etablissementDto.getUai();
    			customEntAttributes.put(ATTRIBUTE_ETABLISSEMENT_UAI, uai);
    			
    			// The profile is evaluated only in the resolved establishment, so roles the person
    			// holds elsewhere are ignored.
    			ProfilEnum profilEnt = initialisationProfilEnt(personneDto, etablissementDto.getEtablissementId());
    			
    			// conversion profil vers les constantes nationales
    			String profilNational = convertionProfilNational(profilEnt);
    			String profilSDETv3 = convertionProfilSDETv3(profilEnt);
    			String profilSDETv4 = convertionProfilSDETv4(profilEnt);
    	        
    			// All three profile attributes are always written once an establishment is found;
    			// an unmatched profile gives empty strings rather than missing keys.
    			customEntAttributes.put(ATTRIBUTE_PROFIL_NATIONAL, profilNational);
                customEntAttributes.put(ATTRIBUTE_PROFIL_SDET_V3, profilSDETv3);
                customEntAttributes.put(ATTRIBUTE_PROFIL_SDET_V4, profilSDETv4);
    	        
    			// classes dans l'etablissement pour un eleve ou un enseignant
    			List<ClasseDto> classeDtoList = initialisationClasse(personneDto, etablissementDto.getEtablissementId());
    			// The class list may be null and is stored as null.
    			customEntAttributes.put(ATTRIBUTE_CLASSES, classeDtoList);
    		}
		} catch (ServiceTechniqueException e) {
			log.error(e.getMessage());
		} catch (ServiceFonctionnelleException e) {
			log.error(e.getMessage());
		} catch (NumberFormatException e) {
			log.error(e.getMessage());
		}
    	
		//-------------------------------------------------------------------------------------------
    	// Affichage debug
		//-------------------------------------------------------------------------------------------
    	if (log.isDebugEnabled()) {
			// Each ENT attribute is logged with String.valueOf, so null values appear as "null"
			// instead of failing.
			Iterator it = customEntAttributes.entrySet().iterator();
			
			while (it.hasNext()) {
				Map.Entry entry = (Map.Entry) it.next();
				
				log.debug(String.format("attribute : %s, value : %s", entry.getKey(), String.valueOf(entry.getValue())));
			}
    	}
		
		// The new principal keeps the principal's id and attributes, and the new authentication the
		// original authentication date; the ENT attributes are added to both and overwrite any
		// existing attributes with the same keys.
		final Map<String, Object> entPrincipalAttributes = new HashMap<String, Object>(principalAttributes);
		entPrincipalAttributes.putAll(customEntAttributes);
        final Principal simplePrincipal = new SimplePrincipal(authentication.getPrincipal().getId(), 
        		entPrincipalAttributes);
        
        // The authentication date is taken from the incoming authentication, not from the time
        // this populator runs.
        final MutableAuthentication mutableAuthentication = new MutableAuthentication(simplePrincipal, authentication.getAuthenticatedDate());
		mutableAuthentication.getAttributes().putAll(customEntAttributes);
		return mutableAuthentication;
	}

	//-------------------------------------------------------------------------------------------
	// setters
	//-------------------------------------------------------------------------------------------
	public void setAutreBusiness(AutreBusiness autreBusiness) {
		this.autreBusiness = autreBusiness;
	}
	
	public void setEleveBusiness(EleveBusiness eleveBusiness) {
		this.eleveBusiness = eleveBusiness;
	}
	
	public void setPersEducNatBusiness(PersEducNatBusiness persEducNatBusiness) {
		this.persEducNatBusiness = persEducNatBusiness;
	}
	
	public void setPersonneBusiness(PersonneBusiness personneBusiness) {
		this.personneBusiness = personneBusiness;
	}
	
	public void setEtablissementBusiness(
			EtablissementBusiness etablissementBusiness) {
		this.etablissementBusiness = etablissementBusiness;
	}
	
	public void setDroitGroupePortailBusiness(
			DroitGroupePortailBusiness droitGroupePortailBusiness) {
		this.droitGroupePortailBusiness = droitGroupePortailBusiness;
	}
}
