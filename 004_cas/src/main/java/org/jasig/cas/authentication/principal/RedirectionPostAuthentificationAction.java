/*
 * Spring Web Flow action run after login that turns the logged-in principal into a flow event id.
 * It reads the service from flow scope and splits the principal id into a user-type prefix and a
 * numeric user id. For "UT" and "AL" accounts it loads the person record and checks, in a fixed
 * order, for a pending duplicate account, a parent whose children are missing or none selected, an
 * uninitialised account, an unaccepted charter and a reset password. Each check that fails ends
 * the method with its own event. Every other case gives success, and exceptions inside the account
 * checks give error.
 */
package org.jasig.cas.authentication.principal;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.jasig.cas.util.ConstantesCasServer;
import org.jasig.cas.util.RequestUtils;
import org.jasig.cas.web.support.WebUtils;
import org.valnorex.socle.api.annuaire.business.CompteDoublonBusiness;
import org.valnorex.socle.api.annuaire.business.EleveBusiness;
import org.valnorex.socle.api.annuaire.business.PersRelationBusiness;
import org.valnorex.socle.api.annuaire.business.PersonneBusiness;
import org.valnorex.socle.api.annuaire.dto.EleveDto;
import org.valnorex.socle.api.annuaire.dto.PersRelationDto;
import org.valnorex.socle.api.annuaire.dto.PersonneDto;
import org.springframework.webflow.action.AbstractAction;
import org.springframework.webflow.execution.Event;
import org.springframework.webflow.execution.RequestContext;

/**
 * ActionState principale du CAS
 */
public class RedirectionPostAuthentificationAction extends AbstractAction {

    /**
     * Collaborators are set through the setters below; the code never checks them for null before
     * use.
     */
    private PersonneBusiness personneBusiness;

    private PersRelationBusiness persRelationBusiness;

    private EleveBusiness eleveBusiness;

    private CompteDoublonBusiness compteDoublonBusiness;


    @Override
    /**
     *
     * L'objectif de cette méthode est de rédiriger l'utilisateur d'apres le controle met en place pour l'authentification.
     */
    protected Event doExecute(RequestContext context) throws Exception {
        logger.debug("entree dans la methode");
        // The cast requires the flow-scope "service" attribute to be a
        // SimpleWebApplicationServiceImpl; its principal id carries the user type followed by the
        // numeric user id.
        SimpleWebApplicationServiceImpl service = (SimpleWebApplicationServiceImpl) context.getFlowScope().get("service");
        String remoteUser = service.getPrincipal().getId();
        // The prefix is the first LONGUEUR_USERTYPE characters; if that constant were 2, "UT123"
        // would give type "UT" and user id 123. This line sits outside the try, so an id shorter
        // than the prefix throws out of doExecute instead of giving the error event.
        String userType = remoteUser.substring(0, ConstantesCasServer.LONGUEUR_USERTYPE);

        if ("UT".equals(userType) || "AL".equals(userType)) {
            logger.debug("L'utilisateur est un compte normal ou administrateur");
            Long userId;
            try {
                // A non-numeric remainder throws NumberFormatException, which the outer catch
                // turns into the error event.
                userId = Long.parseLong(remoteUser.substring(ConstantesCasServer.LONGUEUR_USERTYPE));
                HttpServletRequest request = WebUtils.getHttpServletRequest(context);
                // The porteur code read from the request is passed to every lookup below, so the
                // same user id is always resolved within that porteur.
                String codePorteur = RequestUtils.getPorteurFormRequest(request);
                PersonneDto personneDto = personneBusiness.getPersonneDto(userId, codePorteur);
                if (personneDto == null) {
                    logger.error(String.format("utilisateur non inconnu, userId [%s], codePorteur [%s]", userId, codePorteur));
                    return error();
                }
                // The duplicate check comes first, so an account with a pending duplicate never
                // reaches the parent or password checks.
                if (compteDoublonBusiness.isCompteDoublonATraiter(personneDto.getPersonneId())) {
                    logger.debug(new StringBuilder("La personne ").append(personneDto.getPersonneId()).append(" a un doublon \"a_traiter\".").toString());
                    return compteEnDoublon();
                } else if (personneDto.isTypeDePersonne("ENTAuxPersRelEleve")) {
                    logger.debug(new StringBuilder("L'utilisateur ").append(userId).append(" est un parent").toString());
                    PersRelationDto persRelation = persRelationBusiness.getPersRelationDto(personneDto.getPersonneId());
                    // A null relation throws NullPointerException here, which the outer catch maps
                    // to the error event.
                    Long persRelationId = persRelation.getPersonneId();

                    List<EleveDto> enfantsList = eleveBusiness.getEleveDtoListParParent(persRelationId, codePorteur);
                    List<EleveDto> enfantsActifsList = eleveBusiness.getEleveDtoSelectionneListParParent(persRelationId, codePorteur);
                    logger.debug(new StringBuilder("nombre de comptes \ufffdl\ufffdves total trouv\ufffds [").append(enfantsList == null ? 0 : enfantsList.size()).append("]").toString());

                    // Example: 2 children and 0 selected (null or empty list) gives register. No
                    // children at all gives sansEnfants. 2 children with 1 selected continues to
                    // the checks below.
                    if (enfantsList != null && !enfantsList.isEmpty() && (enfantsActifsList == null || enfantsActifsList.isEmpty())) {
                        logger.debug("Parent sans enfant activ\ufffd");
                        logger.debug("Activation des \ufffdl\ufffdves \ufffd faire");
                        return register();
                    } else if (enfantsList == null || enfantsList.isEmpty()) {
                        logger.debug(new StringBuilder("Le parent ").append(userId).append(" n'a pas d'enfants").toString());
                        return sansEnfants();
                    }
                }
                /**
    				1) le mot de passe doit être regénéré = 1er event = "first"
    				2) l'utilisateur doit accepter la charte = 2nd event = "convention"
    				3) le mot de passe doit être renouvelé = 3ème event = "renew"
    			*/
                if (! personneDto.isCompteInitialise()) {
                    logger.debug("Compte non initialise");
                    return first();
                }
                boolean isCharteAccepte = false;
                // A failing charter lookup is logged and counts as not accepted, so the user gets
                // convention instead of error.
                try {
                    isCharteAccepte = personneBusiness.isCharteAccepte(userId, codePorteur);
                } catch (Exception e) {
                    logger.error("Erreur lors de la r\ufffdcup\ufffdration de la charte");
                }
                if (! isCharteAccepte) {
                    logger.debug("Charte non accept\ufffde");
                    return convention();
                }
                if (personneDto.isMotPasseReinitialise()) {
                    // The service is copied into request scope before the renew event so that the
                    // next state can read it there.
                    context.getRequestScope().put("service", service);
                    logger.debug("Renouvellement du mot de passe");
                    return renew();
                }
            } catch (Exception e) {
                logger.error(e.getMessage());
                return error();
            }

        } else if ("CD".equals(userType)) {
            return success();
        }

        // Reached by prefixes other than UT, AL and CD, and by accounts that pass every check.
        return success();
    }

    /**
     * Each helper wraps result(...) with a fixed event id, which the flow definition must map to a
     * transition.
     */
    private Event deleting() {
    	return result("deleting");
    }
    private Event first() {
    	return result("first");
    }
    private Event convention() {
    	return result("convention");
    }
    private Event renew() {
    	return result("renew");
    }

    private Event compteEnDoublon() {
        return result("compteEnDoublon");
    }
    private Event register() {return result("register");}

    private Event sansEnfants() {
        return result("sansEnfants");
    }
    private Event activeEnfant() {
        return result("activeEnfant");
    }

    public void setPersonneBusiness(PersonneBusiness personneBusiness) {
        this.personneBusiness = personneBusiness;
    }

    public void setPersRelationBusiness(PersRelationBusiness persRelationBusiness) {
        this.persRelationBusiness = persRelationBusiness;
    }

    public void setEleveBusiness(EleveBusiness eleveBusiness) {
        this.eleveBusiness = eleveBusiness;
    }

    public CompteDoublonBusiness getCompteDoublonBusiness() {
        return compteDoublonBusiness;
    }

    public void setCompteDoublonBusiness(CompteDoublonBusiness compteDoublonBusiness) {
        this.compteDoublonBusiness = compteDoublonBusiness;
    }
}
