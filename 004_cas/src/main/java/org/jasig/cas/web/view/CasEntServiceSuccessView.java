/*
 * Builds the CAS XML reply sent after a service ticket is validated, choosing the user attributes
 * from the host of the service URL. renderMergedOutputModel splits the last chained principal id
 * into a user type prefix and a numeric user id, then loads the person. The CD type and the ENT's
 * own hosts get user, UID, groups and proxy data. Two fixed hosts get hand-built attribute blocks,
 * and any other host gets either its configured attribute list, a manual SSO resource matched by
 * URL prefix, or a bare default reply. Every helper appends to one StringBuilder opened by
 * addBeginReponse and closed by addEndReponse, so they must run between those two calls.
 */
package org.jasig.cas.web.view;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.jasig.cas.authentication.principal.Principal;
import org.jasig.cas.authentication.principal.Service;
import org.jasig.cas.util.ConstantesCasServer;
import org.jasig.cas.util.RequestUtils;
import org.jasig.cas.validation.Assertion;
import org.jasig.cas.web.view.reference.AbstractCasEntServiceSuccessView;
import org.valnorex.socle.api.admin.dto.RessourceSSODto;
import org.valnorex.socle.api.annuaire.dto.ClasseDto;
import org.valnorex.socle.api.annuaire.dto.EtablissementDto;
import org.valnorex.socle.api.annuaire.dto.PersonneDto;
import org.valnorex.socle.api.annuaire.dto.PorteurDto;
import org.valnorex.socle.api.annuaire.util.ProfilEnum;
import org.valnorex.socle.core.business.exception.ServiceFonctionnelleException;
import org.valnorex.socle.core.business.exception.ServiceTechniqueException;

/**
 * The business services, the log and the XML writer helpers used below are not declared here, so
 * they come from AbstractCasEntServiceSuccessView or its own parents.
 */
public class CasEntServiceSuccessView extends AbstractCasEntServiceSuccessView {

	/**
	 * Writes the UAI and the converted profile, then a classes block for each role the user holds
	 * in this establishment: a student gets their own classes and a teacher the classes they
	 * teach. Each class is written as establishmentId$code, for example 42$3A. A user with both
	 * roles gets two blocks, and an empty list still writes an empty block.
	 */
	private void addEulerAttributes( StringBuilder reponseCas ,
																	 Long userId ,
																	 PersonneDto userDto ,
																	 EtablissementDto etablissementDto ,
																	 String profilSdet )
			throws ServiceTechniqueException ,
			ServiceFonctionnelleException {
		String uai = etablissementDto.getUai();
		Long etabIdEnt = etablissementDto.getEtablissementId();

		//XML
		reponseCas.append( "        <cas:ENTStructureUAI>" + uai + "</cas:" + "ENTStructureUAI" + ">\n" );
		reponseCas.append( "        <cas:ENTPersonProfils>" + profilSdet + "</cas:" + "ENTPersonProfils" + ">\n" );
		if ( userDto.isProfilEtab( ProfilEnum.PROFIL_ELEVE , etabIdEnt ) ) {
			reponseCas.append( "        <cas:classes>\n" );
			List<ClasseDto> classeDtoList = eleveBusiness.getClasseDtoListParEleveIdEtablissementId( userId , etabIdEnt );
			for ( ClasseDto classeDto : classeDtoList ) {
				reponseCas.append( "            <cas:classe>" + etabIdEnt + "$" + classeDto.getCode() + "</cas:classe>\n" );
			}
			reponseCas.append( "        </cas:classes>\n" );

		}
		if ( userDto.isProfilEtab( ProfilEnum.PROFIL_ENSEIGNANT , etabIdEnt ) ) {
			reponseCas.append( "        <cas:classes>\n" );
			List<ClasseDto> classeDtoList = persEducNatBusiness.getClasseDtoListParEnseignantIdEtablissementId( userId , etabIdEnt , true , false );
			for ( ClasseDto classeDto : classeDtoList ) {
				reponseCas.append( "            <cas:classe>" + etabIdEnt + "$" + classeDto.getCode() + "</cas:classe>\n" );
			}
			reponseCas.append( "        </cas:classes>\n" );

		}
	}

	/**
	 * Writes the same two fields as addEulerAttributes but in the opposite order, and adds class
	 * data only for students. Non-students get no class elements at all.
	 */
	private void addKneAttributes( StringBuilder reponseCas ,
																 Long userId ,
																 PersonneDto userDto ,
																 EtablissementDto etablissementDto ,
																 String profilSdet )
			throws ServiceTechniqueException ,
			ServiceFonctionnelleException {
		String uai = etablissementDto.getUai();
		Long etabIdEnt = etablissementDto.getEtablissementId();

		//XML
		reponseCas.append( "        <cas:ENTPersonProfils>" + profilSdet + "</cas:" + "ENTPersonProfils" + ">\n" );
		reponseCas.append( "        <cas:ENTStructureUAI>" + uai + "</cas:" + "ENTStructureUAI" + ">\n" );
		if ( userDto.isProfilEtab( ProfilEnum.PROFIL_ELEVE , etabIdEnt ) ) {
			List<ClasseDto> classeDtoList = eleveBusiness.getClasseDtoListParEleveIdEtablissementId( userId , etabIdEnt );
			if ( classeDtoList.size() > 0 ) {
				// Only index 0 is read, so the order returned by the student service decides which
				// class is sent, and its code fills both the class and the level elements.
				reponseCas.append( "        <cas:ENTEleveClasses>" + etabIdEnt + "$" + classeDtoList.get( 0 ).getCode() + "</cas:ENTEleveClasses>\n" );
				reponseCas.append( "        <cas:ENTEleveNivFormation>" + classeDtoList.get( 0 ).getCode() + "</cas:" + "ENTEleveNivFormation" + ">\n" );
			}
			else {
				// A student with no class gets neither element; the reply still goes out, and only
				// this error is logged.
				log.error( "profil eleve sans classe" );
			}
		}
	}

	//TODO à revoir
	private void addKneOldAttributes( StringBuilder reponseCas ,
																		Long userId ,
																		PersonneDto userDto ,
																		EtablissementDto etablissementDto ,
																		String profilEnt )
			throws ServiceTechniqueException ,
			ServiceFonctionnelleException {
		// Wraps everything in a KNE element that starts with the raw user id. Unlike
		// addKneAttributes, non-students get empty class and level elements, so the block keeps
		// the same shape for every user. It takes the unconverted ENT profile, and writes the UAI
		// under the RNE name.
		String uai = etablissementDto.getUai();
		Long etabIdEnt = etablissementDto.getEtablissementId();
		reponseCas.append( "        <cas:KNE>\n" );
		reponseCas.append( "            <cas:uid>" + userId + "</cas:uid>\n" );
		if ( userDto.isProfilEtab( ProfilEnum.PROFIL_ELEVE , etabIdEnt ) ) {
			List<ClasseDto> classeDtoList = eleveBusiness.getClasseDtoListParEleveIdEtablissementId( userId , etabIdEnt );

			if ( classeDtoList.size() > 0 ) {
				reponseCas.append( "            <cas:ENTEleveClasses>" + etabIdEnt + "$" + classeDtoList.get( 0 ).getCode() + "</cas:ENTEleveClasses>\n" );
				reponseCas.append( "            <cas:ENTEleveNivFormation>" + classeDtoList.get( 0 ).getCode() + "</cas:" + "ENTEleveNivFormation" + ">\n" );
			}
			else {
				log.error( "profil eleve sans classe" );
			}
		}
		else {
			reponseCas.append( "            <cas:ENTEleveNivFormation></cas:ENTEleveNivFormation>\n" );
			reponseCas.append( "            <cas:ENTEleveClasses></cas:ENTEleveClasses>\n" );
		}

		reponseCas.append( "            <cas:ENTPersonStructRattachRNE>" + uai + "</cas:ENTPersonStructRattachRNE>\n" );
		reponseCas.append( "            <cas:ENTPersonProfils>" + profilEnt + "</cas:" + "ENTPersonProfils" + ">\n" );
		reponseCas.append( "        </cas:KNE>\n" );
	}

	/**
	 * Returns the person only if they hold the student, teacher or staff role in at least one
	 * establishment. Otherwise, and when the lookup throws (the exception is logged), it returns
	 * null.
	 */
	private PersonneDto initUserDto( Long userId , String codePorteur ) {
		try {
			log.debug( "initUserDto - userId [" + userId + "]" );
			log.debug( "initUserDto - codePorteur [" + codePorteur + "]" );
			PersonneDto personneDto = personneBusiness.getPersonneDto( userId , codePorteur );
			if ( personneDto.isProfilPourAuMoinsUnEtab( ProfilEnum.PROFIL_ELEVE ) ||
					personneDto.isProfilPourAuMoinsUnEtab( ProfilEnum.PROFIL_ENSEIGNANT ) ||
					personneDto.isProfilPourAuMoinsUnEtab( ProfilEnum.PROFIL_PERSONNEL ) ) {
				log.debug( "utilisateur autorise" );
				return personneDto;
			}
		}
		catch ( Exception e ) {
			log.error( "Erreur lors de la r\ufffdcup\ufffdration de l'utilisateur" , e );
			return null;
		}
		return null;
	}

	/**
	 * The assertion's service string must be an absolute URL: new URL throws MalformedURLException
	 * otherwise, and that exception leaves this method before anything is written.
	 */
	@Override
	protected void renderMergedOutputModel( final Map model , final HttpServletRequest request ,
																					final HttpServletResponse response ) throws Exception {

		String codePorteur = RequestUtils.getPorteurFormRequest( request );

		final Assertion assertion = getAssertionFrom( model );
		Service service = assertion.getService();
		URL serviceUrl = new URL( service.toString() );
		String serviceUrlHost = serviceUrl.getHost();
		log.debug( "service [" + service.toString() + "]" );
		log.debug( "serviceUrlHost [" + serviceUrlHost + "]" );
		int sizeList = assertion.getChainedAuthentications().size();
		// The principal comes from the last entry of the chain, and sizeList is also handed to
		// addPgtAndProxies.
		final Principal principal = assertion.getChainedAuthentications().get( sizeList - 1 ).getPrincipal();

		final String principalId = principal.getId();
		// The id is a fixed-length type prefix followed by digits. For example, with a prefix
		// length of 2, CD123 gives type CD and id 123. A rest that is not numeric makes new Long
		// throw NumberFormatException.
		String userType = principalId.substring( 0 , ConstantesCasServer.LONGUEUR_USERTYPE );
		Long userId = new Long( principalId.substring( ConstantesCasServer.LONGUEUR_USERTYPE ) );

		// log des attributs principaux
		final Map<String , Object> attributes = principal.getAttributes();
		// The guard means attribute values are turned into strings only when debug logging is on.
		if ( log.isDebugEnabled() ) {
			for ( Map.Entry<String , Object> entry : attributes.entrySet() ) {
				log.debug( String.format( "attribute : %s, value : %s" , entry.getKey() ,
						entry.getValue().toString() ) );
			}
		}

		final String pgtIou = getPgtIouFrom( model );

		log.debug( String.format( "userType [%s], userId [%s], pgtIou [%s]" , userType , userId , pgtIou ) );

		// The content type is set before anything is written to the response.
		response.setContentType( "text/xml; charset=UTF-8" );

		StringBuilder reponseCas = new StringBuilder();

		addBeginReponse( reponseCas );
		//Gestion du connecteur par défaut
		PersonneDto userDto = personneBusiness.getPersonneDto( userId , codePorteur );
		// When the person is not found, the reply holds only its opening and closing parts, with
		// no user element.
		if ( userDto != null ) {
			// The CD type skips the establishment and profile lookups and gets the full ENT reply.
			if ( "CD".equals( userType ) ) {
				//XML
				addUser( reponseCas , userType , userId );
				addUID( reponseCas , userId );
				addGroupesUser( reponseCas , userType , userId , codePorteur );
				addPgtAndProxies( reponseCas , sizeList , assertion , pgtIou );
			}
			else {
				//PROFIL
				EtablissementDto etablissementDto = initEtabUser( userType , userId , codePorteur , userDto , model );

				String uai = etablissementDto.getUai();
				String profilEnt =

				initProfilEnt( userDto , model , etablissementDto.getEtablissementId() );
				// profilEnt is the ENT profile for the user's establishment. Its converted form,
				// profilSdet, feeds addEulerAttributes and the configured attribute list, while
				// addKneOldAttributes takes the raw profile.
				String profilSdet = convertionProfilSdet( profilEnt );

				PorteurDto porteurDto = etablissementBusiness.getPorteurDto( codePorteur );

				URL urlAccesEnt = new URL( porteurDto.getUrlAccesEnt() );
				String urlAccesEntHost = urlAccesEnt.getHost();

				//ENT
				if ( request.getServerName().equals( serviceUrlHost ) || ( StringUtils.isNotEmpty( urlAccesEntHost ) && urlAccesEntHost.equals( serviceUrlHost ) ) ) {
					log.debug( String.format( "service ENT [%s]" , serviceUrl ) );
					//XML
					addUser( reponseCas , userType , userId );
					addUID( reponseCas , userId );
					addGroupesUser( reponseCas , userType , userId , codePorteur );
					addPgtAndProxies( reponseCas , sizeList , assertion , pgtIou );
				}
				//Gestion des connecteurs particuliers
				else {
					// Two fixed hosts get hard-coded layouts: this one uses addEulerAttributes and
					// the next one uses addKneOldAttributes. Neither gets groups or proxy data.
					if ( "euler.ac-versailles.fr".equals( serviceUrlHost ) ) {
						//MEF CONNECTEUR EULER
						//XML
						addUser( reponseCas , userType , userId );
						addUID( reponseCas , userId );
						//ATTRIBUTS
						addEulerAttributes( reponseCas , userId , userDto , etablissementDto , profilSdet );
					}
					else {
						if ( "www.kiosque-edu.com".equals( serviceUrlHost ) ) {
							//KIO OLD
							//XML
							addUser( reponseCas , userType , userId );
							addUID( reponseCas , userId );
							addKneOldAttributes( reponseCas , userId , userDto , etablissementDto , profilEnt );
						}
						else {
							//Ressources spéciques des attributs
							HashMap<String , String> customAttributes = new HashMap<String , String>();
							// attributStr is the comma-separated attribute list configured for
							// this host. When it is empty, the manual SSO resources are tried
							// instead.
							String attributStr = ressourceBusiness.getRessourceAttribut( serviceUrlHost );
							log.debug( "attributStr : " + attributStr );
							//connecteur standard
							if ( !StringUtils.isNotEmpty( attributStr ) ) {

								// Establishments are keyed by UAI. When two share a UAI, the last
								// id wins, and only the values of the map are passed on as the id
								// list.
								List<EtablissementDto> etablissementDtoList = droitGroupePortailBusiness.getEtablissementDtoListParUtilisateurId( userDto.getPersonneId() , userType , codePorteur );
								Map<String , Long> etablissementUAIIdMap = new HashMap<String , Long>();
								for ( EtablissementDto etab : etablissementDtoList ) {
									log.debug( String.format( "%s / %s" , etab.getUai() , etab.getEtablissementId() ) );
									etablissementUAIIdMap.put( etab.getUai() , etab.getEtablissementId() );
								}

								// A null result means no active SSO resource for these
								// establishments has a URL that is a prefix of the service URL.
								RessourceSSODto ressourceSSODto = getRessourceSSODtoManuel( userDto , new ArrayList<Long>( etablissementUAIIdMap.values() ) , serviceUrl );
								if ( ressourceSSODto != null ) {
									//XML
									ajoutReponseConnecteurManuel(
											serviceUrl ,
											customAttributes ,
											ressourceSSODto ,
											etablissementUAIIdMap ,
											userDto ,
											reponseCas ,
											userId );

								}
								else {
									//TODO Envoie de la reponse par défaut attention au CD
									log.debug( String.format( "Envoie de la reponse CAS 2.0 par defaut pour le service [%s] " , serviceUrlHost ) );
									//XML
									addUser( reponseCas , userId );
									// The fallback uses the addUser overload without a type, then
									// adds proxy data.
									addPgtAndProxies( reponseCas , sizeList , assertion , pgtIou );
								}
							}
							else {
								Map<String , String> attributesValues = new HashMap<String , String>();
								attributesValues.put( "ENTPersonProfils" , profilSdet );
								attributesValues.put( "ENTStructureUAI" , uai );
								String userIdStr = userId.toString();
								// EntPersonneJointure is the user id with its last three digits
								// cut off, for example 1234567 gives 1234.
								String entPersonneJointure = userIdStr.substring( 0 , userIdStr.length() - 3 );
								attributesValues.put( "EntPersonneJointure" , entPersonneJointure );
								ajoutReponseAvecAttribut( userId , reponseCas , customAttributes , attributStr , attributesValues );

							}
						}

					}


				}
			}
		}
		else {
			log.error( "user dto is null" );
		}

		addEndReponse( reponseCas );
		log.debug( reponseCas.toString() );
		response.getWriter().print( reponseCas.toString() );

	}

	/**
	 * Returns the first active resource whose stored URL is a prefix of the full service URL
	 * string, or null if none matches. Because the list order decides, a shorter prefix listed
	 * first wins over a longer, more specific one.
	 */
	private RessourceSSODto getRessourceSSODtoManuel( PersonneDto personneDto , List<Long> etablissementIdList , URL serviceUrl )
			throws ServiceTechniqueException , ServiceFonctionnelleException {

		RessourceSSODto resultat = null;
		log.debug( "serviceUrl : " + serviceUrl.toString() );
		List<RessourceSSODto> ressourceSSODtoList = ressourceBusiness.getRessourceSSOActifDtoListParEtablissementList( etablissementIdList );
		for ( RessourceSSODto ressourceSSODto : ressourceSSODtoList ) {
			log.debug( "ressourceSSODto.urlStr : " + ressourceSSODto.getUrlStr() );
			if ( serviceUrl.toString().startsWith( ressourceSSODto.getUrlStr() ) ) {
				resultat = ressourceSSODto;
				break;
			}
		}

		return resultat;

	}

	/**
	 * Rebuilds customAttributes from the service URL's query. uai is kept only if the resource
	 * allows it and it names one of the user's establishments. profil becomes a national label
	 * only if the resource allows it and the user holds that role in the chosen establishment.
	 * Then it writes the user and whatever attributes were set, which may be none.
	 */
	private void ajoutReponseConnecteurManuel( URL serviceUrl ,
																							HashMap<String , String> customAttributes ,
																							RessourceSSODto ressourceSSODto ,
																							Map<String , Long> etablissementUAIIdMap ,
																							PersonneDto userDto ,
																							StringBuilder reponseCas ,
																							Long userId ) {
		//TODO Envoie de la reponse venant du manuel
		log.debug( String.format( "service manuel [%s] " , serviceUrl.toString() ) );

		//On vide la liste des attributs custom
		customAttributes.clear();
		Map<String
				, String> parametresUrl = RequestUtils.getParametresUrl( serviceUrl );

		// With no query parameters, neither attribute is set and the reply carries the user alone.
		if ( parametresUrl != null && !parametresUrl.isEmpty() ) {
			String urlParamUAI = "";

			if ( ressourceSSODto.getUrlParamUAIBln() && parametresUrl.containsKey( "uai" ) &&
					etablissementUAIIdMap.keySet().contains( parametresUrl.get( "uai" ) ) ) {
				urlParamUAI = parametresUrl.get( "uai" );
				log.debug( String.format( "urlParamUAI [%s] " , urlParamUAI ) );
				customAttributes.put( "ENTStructureUAI" , urlParamUAI );
			}
			else {
				log.debug( "uai non demande ou non reconnu" );
			}

			//Traitement du profil
			if ( ressourceSSODto.getUrlParamProfilBln() && parametresUrl.containsKey( "profil" ) ) {
				Long etablissementIdManuel = null;
				// Without an accepted uai parameter, the role check falls back to the
				// establishment held on userDto.
				if ( StringUtils.isNotEmpty( urlParamUAI ) ) {
					etablissementIdManuel = etablissementUAIIdMap.get( urlParamUAI );
				}
				else {
					etablissementIdManuel = userDto.getEtablissementDto().getEtablissementId();

				}
				log.debug( "etablissementIdManuel : " + etablissementIdManuel );
				String resultatProfil = null;
				String urlParamProfil = parametresUrl.get( "profil" );
				log.debug( "urlParamProfil : " + urlParamProfil );

				// For example, a profil value equal to the student profile string, for a user who
				// is a student there, gives National_ELV. Staff also matches on the administrator
				// role. A role the user does not hold leaves resultatProfil null, so no profile
				// attribute is added.
				if ( ProfilEnum.PROFIL_ELEVE.getProfilStr().equals( urlParamProfil ) &&
						userDto.isProfilEtab( ProfilEnum.PROFIL_ELEVE , etablissementIdManuel ) ) {
					resultatProfil = "National_ELV";
				}
				else if ( ProfilEnum.PROFIL_PARENT.getProfilStr().equals( urlParamProfil ) &&
						userDto.isProfilEtab( ProfilEnum.PROFIL_PARENT , etablissementIdManuel ) ) {
					resultatProfil = "National_TUT";
				}
				else if ( ProfilEnum.PROFIL_ENSEIGNANT.getProfilStr().equals( urlParamProfil ) &&
						userDto.isProfilEtab( ProfilEnum.PROFIL_ENSEIGNANT , etablissementIdManuel ) ) {
					resultatProfil = "National_ENS";
				}
				else if ( ProfilEnum.PROFIL_PERSONNEL.getProfilStr().equals( urlParamProfil ) &&
						( userDto.isProfilEtab( ProfilEnum.PROFIL_PERSONNEL , etablissementIdManuel ) ||
								userDto.isProfilEtab( ProfilEnum.PROFIL_UTILISATEUR_ADMINISTRATEUR , etablissementIdManuel ) ) ) {
					resultatProfil = "National_ETA";
				}
				else if ( ProfilEnum.PROFIL_INVITE.getProfilStr().equals( urlParamProfil ) &&
						userDto.isProfilEtab( ProfilEnum.PROFIL_INVITE , etablissementIdManuel ) ) {
					resultatProfil = "ENTAuxPersExt";
				}
				log.debug( String.format( "resultatProfil [%s] " , resultatProfil ) );
				if ( StringUtils.isNotEmpty( resultatProfil ) ) {
					customAttributes.put( "ENTPersonProfils" , resultatProfil );

				}
				else {
					log.warn( "profil non reconnu ou incorrecte" );

				}
			}
		}
		else {
			log.info( "parametresUrl null or empty" );

		}

//Custom attributes
		//XML
		addUser( reponseCas , userId );
		addCustomAttributes( reponseCas , customAttributes );
	}

	/**
	 * Strips all whitespace and splits on commas, so "ENTStructureUAI, EntPersonneJointure" yields
	 * two names. Each known name is copied from attributesValue, an unknown name is logged and
	 * skipped, and a repeated name just overwrites the same key.
	 */
	private void ajoutReponseAvecAttribut( Long userId , StringBuilder reponseCas , HashMap<String , String> customAttributes , String attributStr , Map<String , String> attributesValue ) {
		//On vide la liste des attributs custom
		customAttributes.clear();
		//On ajoute les attributs pour autorisé l'accès

		String[] attributList = attributStr.replaceAll( "\\s" , "" ).split( "," );
		for ( String attribut : attributList ) {
			if ( "ENTPersonProfils".equals( attribut ) && attributesValue.containsKey( "ENTPersonProfils" )
					) {
				customAttributes.put( "ENTPersonProfils" , attributesValue.get( "ENTPersonProfils" ) );
			}
			else if ( "ENTStructureUAI".equals( attribut ) && attributesValue.containsKey( "ENTStructureUAI" )
					) {
				customAttributes.put( "ENTStructureUAI" , attributesValue.get( "ENTStructureUAI" ) );
			}
			else if ( "EntPersonneJointure".equals( attribut ) && attributesValue.containsKey( "EntPersonneJointure" )
					) {
				customAttributes.put( "EntPersonneJointure" , attributesValue.get( "EntPersonneJointure" ) );
			}
			else {
				log.error( "Attribut non pris en charge : " + attribut );
			}
		}
//XML
		addUser( reponseCas , userId );
		addCustomAttributes( reponseCas , customAttributes );
	}

}
