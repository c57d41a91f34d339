package org.jasig.cas.web.flow.action;

import javax.servlet.http.HttpServletRequest;

import org.jasig.cas.authentication.principal.SimpleWebApplicationServiceImpl;
import org.jasig.cas.util.ConstantesCasServer;
import org.jasig.cas.util.RequestUtils;
import org.jasig.cas.web.flow.action.reference.AbstractEntFormAction;
import org.jasig.cas.web.support.WebUtils;
import org.valnorex.socle.api.annuaire.business.PersonneBusiness;
import org.springframework.webflow.execution.Event;
import org.springframework.webflow.execution.RequestContext;

/**
 * Action enregistrée dans le WebFlow de mire.
 * Sa responsabilité est d'enregistrer l'acceptation de la charte informatique si l'utilisateur venait de l'accepter
 * et qu'il ne l'avait pas encore acceptée dans la base de données.
 */
public class CharteFormAction extends AbstractEntFormAction{

    private PersonneBusiness personneBusiness;

    public final Event submit(RequestContext requestContext) throws Exception {

        SimpleWebApplicationServiceImpl service = (SimpleWebApplicationServiceImpl) requestContext.getFlowScope().get("service");

        //le remoteUser est préfixé par le type d'utilisateur (UT=utilisateur, AL=Alias)
        String remoteUser = service.getPrincipal().getId();
        String userType = remoteUser.substring(0, ConstantesCasServer.LONGUEUR_USERTYPE);

        HttpServletRequest httpServletRequest = WebUtils.getHttpServletRequest(requestContext);
        String codePorteur = RequestUtils.getPorteurFormRequest(httpServletRequest);

        //La charte ne s'applique que pour les utilisateurs de type UT= utilisateur (au sens "ENT") ou AL= alias (au sens "compte")
        if ("UT".equals(userType) || "AL".equals(userType)) {
            //On enleve les 2 premiers caractères du login pour recuperer l'id de la personne
            Long userId = Long.parseLong(remoteUser.substring(ConstantesCasServer.LONGUEUR_USERTYPE));
            try {
                if (!personneBusiness.isCharteAccepte(userId, codePorteur)) {
                    personneBusiness.accepteCharte(userId, codePorteur);
                }
            }
            catch (Exception e) {
                logger.error(e.getMessage());
                return error();
            }
        }
        return success();
    }


    public void setPersonneBusiness(PersonneBusiness personneBusiness) {
        this.personneBusiness = personneBusiness;
    }
}
