/*
 * Writes a short CAS reply holding only the user and the UID for the portal. For the CD user type,
 * it first appends the establishment UAI and a comma to the type string that addUser receives.
 * That UAI comes from the model's codeRneCd entry, or, when that entry is empty, from the
 * connection establishment looked up for the porteur.
 */
package org.jasig.cas.web.view;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.jasig.cas.util.ConstantesCasServer;
import org.jasig.cas.util.RequestUtils;
import org.jasig.cas.validation.Assertion;
import org.jasig.cas.web.view.reference.AbstractCasEntServiceSuccessView;
import org.valnorex.socle.api.annuaire.business.AdministrateurBusiness;
import org.valnorex.socle.api.annuaire.dto.EtablissementDto;
import org.valnorex.socle.core.business.exception.ServiceFonctionnelleException;
import org.valnorex.socle.core.business.exception.ServiceTechniqueException;

/*
	Vue particulière pour l'application portail.
	En particulier permet d'ajouter l'uai de l'établissement dans la réponse CAS si l'utilisateur est un CD.
 */
public class CasPortalSuccessView extends AbstractCasEntServiceSuccessView {
	/**
	 * Set through the setter below, and used only by the CD fallback lookup.
	 */
	protected AdministrateurBusiness administrateurAnnuaireBusiness;

	@Override

	protected void renderMergedOutputModel( final Map model , final HttpServletRequest request , final HttpServletResponse response ) throws Exception {

		final Assertion assertion = getAssertionFrom( model );

		int sizeList = assertion.getChainedAuthentications().size();

		// The principal is taken from the last chained authentication, and its id is split into
		// type and number exactly as in the ENT view.
		final String principalId = assertion.getChainedAuthentications().get( sizeList - 1 ).getPrincipal().getId();

		String userType = principalId.substring( 0 , ConstantesCasServer.LONGUEUR_USERTYPE );

		Long userId = new Long( principalId.substring( ConstantesCasServer.LONGUEUR_USERTYPE ) );

		response.setContentType( "text/xml; charset=UTF-8" );
		String uai = null;
		if ( "CD".equals( userType ) ) {
			uai = (String) model.get( "codeRneCd" );
			if ( StringUtils.isEmpty( uai ) ) {
				//cas ou on a recupéré un cd via la connexion d'un tuteur ou enseignant

				try {
					String codePorteur = RequestUtils.getPorteurFormRequest( request );
					EtablissementDto etablissementDto = administrateurAnnuaireBusiness.getEtablissementConnexion( userId , codePorteur );
					uai = etablissementDto.getUai();
				}
				catch ( ServiceTechniqueException e ) {
					// A lookup failure fails the validation rather than sending no UAI.
					log.error( e.getMessage() );
					// Both lookup exceptions are logged and rethrown, so no reply is written.
					throw e;
				}
				catch ( ServiceFonctionnelleException e ) {
					log.error( e.getMessage() );
					throw e;
				}
			}
			// For example, type CD with UAI U1 becomes "CDU1,", and the trailing comma is part of
			// the value sent.
			userType = userType + uai + ",";
		}

		StringBuilder reponseCas = new StringBuilder();
		addBeginReponse( reponseCas );

		//XML
		addUser( reponseCas , userType , userId );
		addUID( reponseCas , userId );
		addEndReponse( reponseCas );

		log.debug( reponseCas.toString() );

		// The builder is printed directly, which writes its toString form.
		response.getWriter().print( reponseCas );
	}


	public void setAdministrateurAnnuaireBusiness( AdministrateurBusiness administrateurAnnuaireBusiness ) {
		this.administrateurAnnuaireBusiness = administrateurAnnuaireBusiness;
	}

}
