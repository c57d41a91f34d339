/*
 * Serves an AJAX request for a list of establishments. It reads the porteur code and an optional
 * "critereRecherche" search text from the request, asks the injected EtablissementBusiness for the
 * matching EtablissementDto objects, and returns them under the model key "etablissementDtoList"
 * to the view named by ajaxView. Both ajaxView and etablissementBusiness are set through setters
 * and must be in place before the first request is handled.
 */
package org.jasig.cas.web.flow.controller;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.jasig.cas.util.RequestUtils;
import org.valnorex.socle.api.annuaire.business.EtablissementBusiness;
import org.valnorex.socle.api.annuaire.dto.EtablissementDto;
import org.valnorex.socle.core.business.exception.ServiceFonctionnelleException;
import org.valnorex.socle.core.business.exception.ServiceTechniqueException;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.AbstractController;

public class AjaxDeployController extends AbstractController {

	/**
	 * nom de la vue qui renvoie la liste des établissements
	 */
	private String ajaxView;

	private EtablissementBusiness etablissementBusiness;

	protected ModelAndView handleRequestInternal(
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		logger.debug("entree methode");

		ModelAndView modelAndView = new ModelAndView(ajaxView);

		// recuperation du code du porteur depuis la requete
		String codePorteur = RequestUtils.getPorteurFormRequest(request);
		
		// A missing parameter gives null here, which getEtablissementDtoList treats the same as an
		// empty criterion.
		String nomEtablissementRequestStr = request.getParameter("critereRecherche");
		
		logger.debug("critere [" + nomEtablissementRequestStr + "]");
		
		List<EtablissementDto> etablissementDtoList = getEtablissementDtoList(nomEtablissementRequestStr, codePorteur);
		
		logger.debug("nbr etablissements [" + etablissementDtoList.size() + "]");
		
		modelAndView.addObject("etablissementDtoList", etablissementDtoList);
		
		return modelAndView;
	}


	/**
	 * A null or "" criterion returns every establishment of the porteur. Any other text goes to
	 * the name-based lookup, even a single space, since StringUtils.isEmpty does not trim. For
	 * example, "" calls getEtablissementDtoList(codePorteur), while " " calls
	 * getEtablissementDtoListParNom(" ", codePorteur). Business exceptions are not caught and
	 * leave the controller through handleRequestInternal.
	 */
	public List<EtablissementDto> getEtablissementDtoList(
			String debutNomStr,String codePorteur) throws ServiceTechniqueException,
			ServiceFonctionnelleException {
		List<EtablissementDto> etablissementDtoList = new ArrayList<EtablissementDto>();
		if (StringUtils.isEmpty(debutNomStr))
		{
			etablissementDtoList = etablissementBusiness.getEtablissementDtoList(codePorteur);
		}
		else {
			etablissementDtoList = etablissementBusiness.getEtablissementDtoListParNom(debutNomStr, codePorteur);
		}
		return etablissementDtoList;
	}

	public String getAjaxView() {
		return ajaxView;
	}

	public void setAjaxView(String ajaxView) {
		this.ajaxView = ajaxView;
	}

	public void setEtablissementBusiness(EtablissementBusiness etablissementBusiness) {
		this.etablissementBusiness = etablissementBusiness;
	}
}
