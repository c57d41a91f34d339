/*
 * Authenticates a first-level login against a porteur code and saves a login log record through
 * LogCasBusiness as it refuses or accepts. authenticate runs preAuthenticate, then
 * doAuthentication, which casts the credentials and calls the two-argument
 * authenticateUsernamePasswordInternal, then postAuthenticate. That method does the following in
 * order. It strips login prefixes to find the user type and loads the person by alias. It sets a
 * profile code on the log and refuses users on establishments listed as under maintenance. It then
 * checks authorisation on the porteur, the suspension and deletion dates and the password, and on
 * success rewrites the credentials username as type plus person id. The business objects and
 * configAppli come from the setters and must be set before authentication runs.
 */
package org.jasig.cas.authentication.handler.support;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jasig.cas.authentication.handler.AuthenticationException;
import org.jasig.cas.authentication.principal.Credentials;
import org.jasig.cas.authentication.principal.UsernamePasswordCredentials;
import org.jasig.cas.util.ConstantesCasServer;
import org.valnorex.socle.api.admin.business.LogCasBusiness;
import org.valnorex.socle.api.admin.dto.LogCasLoginNiv1Dto;
import org.valnorex.socle.api.annuaire.business.GroupeScolariteBusiness;
import org.valnorex.socle.api.annuaire.business.PersonneBusiness;
import org.valnorex.socle.api.annuaire.dto.EtablissementDto;
import org.valnorex.socle.api.annuaire.dto.PersonneDto;
import org.valnorex.socle.api.annuaire.util.ProfilEnum;
import org.valnorex.socle.core.business.exception.ServiceFonctionnelleException;
import org.valnorex.socle.core.business.exception.ServiceTechniqueException;
import org.valnorex.socle.core.utils.CryptageUtils;
import org.valnorex.socle.core.utils.config.ConfigAppli;

/**
 * Handler whose fields are filled through the setters below; the log record built during each
 * attempt is local to the call, so no per-login state is kept on the instance.
 */
public class AuthenticationLevel1 extends AbstractUsernamePasswordAuthenticationHandler {
	
	/**
     * Bussiness permettant l'authentification d'une personne.
     */ 
    private PersonneBusiness personneBusiness;

    /**
     * Business d'enregistrement des logs de login.
     */
    private LogCasBusiness logCasBusiness; 

    /**
     * Business Groupe de Scolarité.
     */ 
    private GroupeScolariteBusiness groupeScolariteBusiness;
    
    /**
	 * ConfigAppli : configuration de l'application.
	 */
	public ConfigAppli configAppli;

    /**
     * Vérifie les identifiants de l'utilisateur et son autorisation à se connecter sur le porteur, suivant son type (UT, CD ou AL).
     * @param credentials identifiants soumis ; en cas de succès le login est remplacé par le type suivi de l'identifiant de la personne
     * @param codePorteur code du porteur sur lequel l'utilisateur se connecte
     * @return Vrai si l'authentification réussit.
     */
    protected boolean authenticateUsernamePasswordInternal(UsernamePasswordCredentials credentials,String codePorteur)throws AuthenticationException {
    	// Filled step by step as checks pass, then saved at each exit with compteConnecte set to
    	// the outcome.
    	LogCasLoginNiv1Dto logCas = new LogCasLoginNiv1Dto();
        log.debug("authenticateUsernamePasswordInternal start");

        String username = credentials.getUsername();
        logCas.setLogin(username);
        String password = credentials.getPassword();
        // le mot de passe soumis n'est pas conservé en clair dans les logs
        logCas.setMotDePasse(StringUtils.isEmpty(password) ? password : "********");

        // The profile stays INDETERMINE when the alias is not found.
        logCas.setProfil(ConstantesCasServer.INDETERMINE);


        boolean authentifieViaShib = false;
        // A login such as SHIBBOLETH_abc with an empty password counts as externally
        // authenticated. The prefix is removed, leaving abc, and the password comparison is later
        // skipped.
        if (username != null && username.startsWith("SHIBBOLETH_") && StringUtils.isEmpty(password)) {
            authentifieViaShib = true;
            username = username.substring("SHIBBOLETH_".length());
        }
        log.debug("authentifieViaShib [" + authentifieViaShib + "]");

        // détection d'un profil de correspondant déploiement ou de administrateur local
        boolean isCorrespondantDeploiement = false;
        boolean isAdministrateurLocal = false;
        String userType = "UT" ;
        log.debug("login soumis ["+username+"]");
        // These prefixes are tested after SHIBBOLETH_ is removed. deploi.abc becomes abc with type
        // CD, admin.abc becomes abc with type AL, and any other login keeps type UT.
        if (username.startsWith("deploi.")) {
            log.info("login de profil : correspondant deploiement");
            isCorrespondantDeploiement = true;
            username = username.substring("deploi.".length());
            userType = "CD" ;
        }else if(username.startsWith("admin.")){
        	log.info("login de profil : administrateur local");
        	isAdministrateurLocal = true;   
        	username = username.substring("admin.".length()) ;
        	userType = "AL" ;
        }
        log.debug(String.format("login reconstruction [%s], deduction type [%s]", username, userType));
        
       try    
        {
	        log.debug("codePorteur ["+codePorteur+"]");
	        // The lookup uses the stripped alias. A null result skips every check and falls
	        // through to the failure log after the try block.
	        PersonneDto personneDto = personneBusiness.getInfoConnectionPersonneFromAlias(username);
	
	        if (personneDto != null)
	        {
	        	logCas.setPresentDansLDAP(true);
	            
	            // détermination du profil:
	            //   administrateur : 1,
	            //   personnel non enseignant : 2
	            //   enseignant : 3
	            //   enseignant et personnel : 4
	            //   eleve : 5
	            //   parent : 6
	            //   inconnu : 0
	            if(personneDto.getProfilAdministrateur() != null) {
	            	// The first matching branch wins. An administrator profile beats all others,
	            	// and a person who is both pupil and parent is logged as ELEVE.
	            	logCas.setProfil(ConstantesCasServer.ADMIN);
	            } else if (personneDto.isProfilPourAuMoinsUnEtab(ProfilEnum.PROFIL_ELEVE)) {
	            	logCas.setProfil(ConstantesCasServer.ELEVE);
	            } else if(personneDto.isProfilPourAuMoinsUnEtab(ProfilEnum.PROFIL_PARENT)) {
	            	logCas.setProfil(ConstantesCasServer.PARENT);
	            } else if(personneDto.isProfilPourAuMoinsUnEtab(ProfilEnum.PROFIL_ENSEIGNANT) && !personneDto.isProfilPourAuMoinsUnEtab(ProfilEnum.PROFIL_PERSONNEL)) {
	            	logCas.setProfil(ConstantesCasServer.ENSEIGNANT);
	            } else if(!personneDto.isProfilPourAuMoinsUnEtab(ProfilEnum.PROFIL_ENSEIGNANT) && personneDto.isProfilPourAuMoinsUnEtab(ProfilEnum.PROFIL_PERSONNEL)) {
	            	logCas.setProfil(ConstantesCasServer.PERSONNEL);
	            } else if(personneDto.isProfilPourAuMoinsUnEtab(ProfilEnum.PROFIL_ENSEIGNANT) && personneDto.isProfilPourAuMoinsUnEtab(ProfilEnum.PROFIL_PERSONNEL)) {
	            	logCas.setProfil(ConstantesCasServer.PERSONNEL_ENS);
	            }else {
	            	// Reached only when the person is neither teacher nor staff, and not pupil,
	            	// parent or administrator.
	            	logCas.setProfil(ConstantesCasServer.INDETERMINE);
	            }
	            
	            log.debug("profil : " + logCas.getProfil());
	            
	            
	          //	vérification que l'utilisateur n'est pas sur un établissement en maintenance
	            		Long personneId = personneDto.getPersonneId();
	            		EtablissementDto etabRattachement = personneDto.getEtablissementDto();
	            		// The maintenance check runs only when the person has an attachment
	            		// establishment; otherwise an error is logged and authentication
	            		// continues.
	            		if(etabRattachement != null){
	            			
	            			// listes des UAI des établissements en maintenance, pour les parents et élèves et pour les enseignants
	             			String etablissementMaintenanceParentsEleves = configAppli
	             					.getProprieteStr("etablissement.maintenance.parentsEleves.uai.list");
	             			String etablissementMaintenanceEnseignants = configAppli
	             					.getProprieteStr("etablissement.maintenance.enseignants.uai.list");

	             			// A missing property is treated as an empty list, so the replaceAll
	             			// and split below never see null.
	             			if (etablissementMaintenanceParentsEleves == null) {
	             				etablissementMaintenanceParentsEleves = "";
	             			}
	             			if (etablissementMaintenanceEnseignants == null) {
	             				etablissementMaintenanceEnseignants = "";
	             			}
	             			
	             			log.warn("etablissementMaintenanceParentsEleves : " + etablissementMaintenanceParentsEleves);
	             			// Whitespace is removed before splitting on commas, so a value like
	             			// "A1, B2" gives the list [A1, B2].
	             			List<String> etablissementMaintenanceParentsElevesList = Arrays
	             					.asList(etablissementMaintenanceParentsEleves.replaceAll(
	             							"\\s", "").split(","));

	             			log.warn("etablissementMaintenanceEnseignants : " + etablissementMaintenanceEnseignants);
	             			List<String> etablissementMaintenanceEnseignantsList = Arrays
	             					.asList(etablissementMaintenanceEnseignants.replaceAll(
	             							"\\s", "").split(","));
	            			
	            			// dans le cas où l'utilisateur est élève / parent ou enseignant sur un établissement en maintenance, refuser la connexion
	            			List<EtablissementDto> etablissementDtoList = groupeScolariteBusiness.getEtablissementDtoListParUtilisateurId(personneId, "UT", codePorteur); 
	            			
	    	                // The establishments are fetched with type UT whatever the submitted
	    	                // type. The first establishment that matches either rule saves a
	    	                // failure record and refuses the login.
	    	                for (EtablissementDto etablissement : etablissementDtoList) {
	    						log.warn(String.format("etablissement courant : %s, %s", etablissement.getEtablissementId(), etablissement.getUai()));
	    						if ((personneDto.isProfilEtab(ProfilEnum.PROFIL_ELEVE, etablissement.getEtablissementId()) 
	    								|| personneDto.isProfilEtab(ProfilEnum.PROFIL_PARENT, etablissement.getEtablissementId())
	    								)
	    								&& etablissementMaintenanceParentsElevesList.contains(etablissement.getUai())
	    								) {
		    						log.warn("profil ELEVE ou PARENT sur un etablissement en maintenance");
		    						logCas.setCompteConnecte(false) ;
									logCasBusiness.sauvegardeLogCasNiveau1(logCas) ;
		    						return false;
	    						} else if (personneDto.isProfilEtab(ProfilEnum.PROFIL_ENSEIGNANT, etablissement.getEtablissementId())
	    								&& (!isAdministrateurLocal && etablissementMaintenanceEnseignantsList.contains(etablissement.getUai()))) {
		    						// The teacher rule is skipped for AL logins, so an
		    						// admin.-prefixed login is not blocked by the teachers' list.
		    						// The pupil and parent rule applies to every type.
		    						log.warn("profil ENSEIGNANT sur un etablissement en maintenance");
		    						logCas.setCompteConnecte(false) ;
									logCasBusiness.sauvegardeLogCasNiveau1(logCas) ;
		    						return false;
	    						}
	    					}
	    	                
	            		} else {
	    					log.error(String.format("etablissement de rattachement vide pour l'utilisateur [%s]", personneId));
	    				}
	            /**
	             * Un correspondant déploiement connecté avec un login simple (type UT) n'est accepté que via Shibboleth.
	             */
  	             
            if("UT".equals(userType) && personneDto.getProfilAdministrateur() != null && personneDto.getProfilAdministrateur().isProfilType("Correspondant déploiement") && !authentifieViaShib) {	
            	return false;
            }
	            
	            logCas.setIdUtilisateur(personneId);
	            // The person is authorised if authorised for this type on the porteur, or if they
	            // hold a parent profile somewhere and are authorised as a parent. Because && binds
	            // tighter than ||, the parent check runs only when the first call returns false.
	            Boolean isAutorisee = personneBusiness.isPersonneAutoriseeSurPorteur(personneId,
	                                                                                 userType,
	                                                                                 codePorteur)
	            						  || personneDto.isProfilPourAuMoinsUnEtab(ProfilEnum.PROFIL_PARENT) && personneBusiness.isParentAutoriseeSurPorteur(personneId,
                                                                                 codePorteur) ;  
	            
	            if (!isAutorisee)
	            {
	                log.info(String.format("utilisateur [%s] de type [%s] non autorise sur le porteur [%s]", 
	                                       personneId.toString(), userType, codePorteur));
	                
	                logCas.setCompteConnecte(false) ;
					logCasBusiness.sauvegardeLogCasNiveau1(logCas) ;
	                
	                return false;
	            }
	            
	            // Reloaded with the porteur code. This DTO replaces the alias lookup result and
	            // supplies the dates, stored password and alias used below.
	            personneDto = personneBusiness.getPersonneDto(personneId,codePorteur);
	            
	            boolean charteAcceptee = personneBusiness.isCharteAccepte(personneId,codePorteur);
	            logCas.setCompteSuspendu(personneDto.getDateSuspension()!= null );
	            logCas.setCompteSupprime(personneDto.getDateSuppression()!= null);
	            logCas.setCharteValidee(charteAcceptee);
	            if(personneDto.getEtablissementDto()!= null){
	            	logCas.setEtablissementRattachement(personneDto.getEtablissementDto().getEtablissementId()) ;
	            }
	            
	            // Three paths follow. CD not suspended, or AL neither suspended nor deleted, go to
	            // hashing. AL not suspended but deleted is refused. Every other case, meaning UT
	            // or suspended CD/AL, goes to the suspension and deletion checks.
	            if((isCorrespondantDeploiement && personneDto.getDateSuspension() == null) ||
	               (isAdministrateurLocal && personneDto.getDateSuspension() == null &&  personneDto.getDateSuppression() == null )){
	                // A stored password whose length equals LONGUEUR_MD5 is compared as an MD5
	                // hash of the input, otherwise as plain text. Externally authenticated logins
	                // skip hashing because their password is never compared.
	                if (!authentifieViaShib && personneDto.getMotPasse().length() == ConstantesCasServer.LONGUEUR_MD5) {
	                    password = CryptageUtils.md5(credentials.getPassword());
	                }
	            }else if (isAdministrateurLocal && personneDto.getDateSuspension() == null){
                
	            	if(personneDto.getDateSuppression() != null){
		                log.error("ADML en cours de suppression - login : " + personneDto.getAlias()+", id: " +personneDto.getPersonneId());
		                logCas.setCompteConnecte(false) ;
						logCasBusiness.sauvegardeLogCasNiveau1(logCas) ;
		                return false ;
	                }
	            	if (!authentifieViaShib && personneDto.getMotPasse().length() == ConstantesCasServer.LONGUEUR_MD5) {
	                    password = CryptageUtils.md5(credentials.getPassword());
	                }
	            }  else  {
	                
	            	// Reached by UT logins and by CD or AL logins whose suspension date is set;
	            	// any suspended account is refused here.
	            	if (personneDto.getDateSuspension() != null){
		                log.error("Erreur utilisateur suspendu") ;
		                logCas.setCompteConnecte(false) ;
						logCasBusiness.sauvegardeLogCasNiveau1(logCas) ;
						return false ;
	            	}else if (personneDto.getDateSuppression() != null && !charteAcceptee){
		                log.error("Erreur utilisateur suspendu - login : " + personneDto.getAlias()+", id: " +personneDto.getPersonneId());
		                logCas.setCompteConnecte(false) ;
						logCasBusiness.sauvegardeLogCasNiveau1(logCas) ;
						return false ;
	            	}
	                
	                // When isProfilEtab reports the administrator-user profile for a null
	                // establishment, the submitted password stays unhashed and is compared as is.
	                if(!personneDto.isProfilEtab(ProfilEnum.PROFIL_UTILISATEUR_ADMINISTRATEUR, null))
	                	   if (!authentifieViaShib && personneDto.getMotPasse().length() == ConstantesCasServer.LONGUEUR_MD5) {
	   	                    password = CryptageUtils.md5(credentials.getPassword());
	   	                }  
	            }
	            
	            // Marks that the password stage was reached, so a mismatch below is logged with
	            // palierTestMdp true.
	            logCas.setPalierTestMdp(true) ;
	            
	            // A mismatch leaves the try block and is saved as a failure by the final block.
	            if(authentifieViaShib || password.equals(personneDto.getMotPasse()))
				{
	                if (isCorrespondantDeploiement)
					{
	                	// The username becomes type prefix plus person id; for example, person 42
	                	// logging in as deploi.abc becomes CD42.
	                	credentials.setUsername("CD"+personneId);
	                }
	                else if (isAdministrateurLocal)
	                {
	                	credentials.setUsername("AL"+personneId);
	                }
	                else
	                {
	                    credentials.setUsername("UT"+personneId);
	                    // Only UT logins update the last connection date.
	                    personneBusiness.majDateConnexionPersonneId(personneId,personneDto.getDateConnexion());
	                }
	                
	                logCas.setCompteConnecte(true) ;
					logCasBusiness.sauvegardeLogCasNiveau1(logCas) ;
	                return true ;
	            }
	        }

        }catch (ServiceTechniqueException e) {
			// Service errors are logged, a failure record is saved and false is returned. An error
			// while saving that record is only logged, so it never escapes.
			log.error(e.getMessage());
			try {
				logCas.setCompteConnecte(false) ;
				logCasBusiness.sauvegardeLogCasNiveau1(logCas) ;
			} catch (ServiceTechniqueException e1) {
				log.error("Un probleme est survenue lors de la sauvegarde des logs", e);
			} catch (ServiceFonctionnelleException e1) {
				log.error("Un probleme est survenue lors de la sauvegarde des logs", e);
			}
			return false;
		} catch (ServiceFonctionnelleException e) {
			log.error(e.getMessage());
			try {
				logCas.setCompteConnecte(false) ;
				logCasBusiness.sauvegardeLogCasNiveau1(logCas) ;
			} catch (ServiceTechniqueException e1) {
				log.error("Un probleme est survenue lors de la sauvegarde des logs", e);
			} catch (ServiceFonctionnelleException e1) {
				log.error("Un probleme est survenue lors de la sauvegarde des logs", e);
			}
			return false;
		}
        // Reached when the alias is unknown or the password does not match.
        try {
			logCas.setCompteConnecte(false) ;
			logCasBusiness.sauvegardeLogCasNiveau1(logCas) ;
		} catch (ServiceTechniqueException e) {
			log.error("Un probleme est survenue lors de la sauvegarde des logs", e);
		} catch (ServiceFonctionnelleException e) {
			log.error("Un probleme est survenue lors de la sauvegarde des logs", e);
		}
        
        return false ;
    }


	public void setPersonneBusiness(PersonneBusiness personneBusiness) {
		this.personneBusiness = personneBusiness;
	}

	
	/**
	 * Interface pour authentifier un compte utilisateur.
	 * @param credentials
	 * @param codePorteur 
	 * @return boolean 
	 * @throws AuthenticationException
	 */
	@Override
	public final boolean authenticate(Credentials credentials, String codePorteur) throws AuthenticationException {
		boolean authenticated = false;

		// Credentials rejected by preAuthenticate never reach the handler. Otherwise
		// postAuthenticate receives the handler's answer and returns the final result.
		if (!preAuthenticate(credentials)) {
			return false;
		}


		authenticated = doAuthentication(credentials,codePorteur);

		return postAuthenticate(credentials, authenticated);
	}

	/**
	 * @see org.jasig.cas.authentication.handler.support.AbstractPreAndPostProcessingAuthenticationHandler#doAuthentication(org.jasig.cas.authentication.principal.Credentials)
	 */
	@Override
	protected final boolean doAuthentication(Credentials credentials, String codePorteur) throws AuthenticationException {
		// The cast requires UsernamePasswordCredentials; any other credentials type throws
		// ClassCastException.
		return this.authenticateUsernamePasswordInternal((UsernamePasswordCredentials)credentials, codePorteur);
	}
	
	/**
	 * Méthode spécifiée par AbstractUsernamePasswordAuthenticationHandler.doAuthentication().
	 * @see org.jasig.cas.authentication.handler.support.AbstractUsernamePasswordAuthenticationHandler#doAuthentication(org.jasig.cas.authentication.principal.Credentials)
	 */
	@Override
	protected boolean authenticateUsernamePasswordInternal(UsernamePasswordCredentials credentials) throws AuthenticationException {
		// Without a porteur code, the porteur-based lookups receive null.
		return this.authenticateUsernamePasswordInternal(credentials,null);
	}
	
	/**
	 * Mutateur de configAppli.
	 * @param configAppli
	 */
	public void setConfigAppli(ConfigAppli configAppli) {
		this.configAppli = configAppli;
	}
	
	/**
	 * Mutateur de groupeScolariteBusiness.
	 * @param groupeScolariteBusiness
	 */
	public void setGroupeScolariteBusiness(GroupeScolariteBusiness groupeScolariteBusiness) {
		this.groupeScolariteBusiness = groupeScolariteBusiness;
	}

	/**
	 * Getter logCasBusiness.
	 * @return
	 */
	public LogCasBusiness getLogCasBusiness() {
		return logCasBusiness;
	}
	
	/**
	 * Mutateur de logCasBusiness.
	 * @param logCasBusiness
	 */
	public void setLogCasBusiness(LogCasBusiness logCasBusiness) {
		this.logCasBusiness = logCasBusiness;
	}

}
