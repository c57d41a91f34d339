package org.jasig.cas.web.flow.action;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.jasig.cas.authentication.principal.Credentials;
import org.jasig.cas.authentication.principal.UsernamePasswordCredentials;
import org.jasig.cas.util.ConstantesCasServer;
import org.jasig.cas.util.RequestUtils;
import org.jasig.cas.web.flow.form.InscriptionForm;
import org.jasig.cas.web.support.WebUtils;
import org.valnorex.socle.api.annuaire.dto.CodeActivationParentDto;
import org.valnorex.socle.api.annuaire.dto.PersRelationDto;
import org.valnorex.socle.api.annuaire.dto.PersonneDto;
import org.valnorex.socle.core.business.exception.ServiceFonctionnelleException;
import org.valnorex.socle.core.business.exception.ServiceTechniqueException;
import org.springframework.binding.message.MessageBuilder;
import org.springframework.binding.message.MessageContext;
import org.springframework.webflow.execution.Event;
import org.springframework.webflow.execution.RequestContext;

/**
 * Action modifiée pour le web flow d'inscription en fonction du souhait d'utiliser un compte existant
 */
public class ActiveCodeActivationFormAction extends InscriptionFormAction {

    /**
     * méthode appelé lors du submit de la page d'inscription
     * Cette page peut être soumise par deux évènements :
     * - "add" lorsque l'utilisateur soumet l'ajout d'un nouvel enfant via le texte d'entrée prévu à cet effet
     * - "submit" lorsque le formulaire d'inscription est soumis
     *
     * @param requestContext le contexte du webflow
     * @param inscriptionForm le formulaire avec les données d'inscription
     */
    public Event submit(RequestContext requestContext, InscriptionForm inscriptionForm, MessageContext messageContext, Credentials credentials) throws Exception, ServiceTechniqueException, ServiceFonctionnelleException, IOException {

        HttpServletRequest httpServletRequest = WebUtils.getHttpServletRequest(requestContext);
        String codePorteur = RequestUtils.getPorteurFormRequest(httpServletRequest);


        Event currentEvent = requestContext.getCurrentEvent();

        if ("add".equals(currentEvent.getId())) {
            //-- ajout d'une valeur dans la liste d'un codes d'activation

            logger.debug("Ajout d'un enfant");
            return ajouterEleve(inscriptionForm, messageContext, codePorteur, credentials);
        } else if ("submit".equals(currentEvent.getId())) {
            //-- validation du formulaire d'inscription
            Long parentIdLg = inscriptionForm.getParentId();

            if (parentIdLg != null) {
                PersRelationDto persRelation = persRelationBusiness.getPersRelationDto(parentIdLg);
                if (persRelation.isCompteInitialise()) {
                    this.creationGroupeRattachementEtCreationUtilisateurPortail(inscriptionForm, parentIdLg, codePorteur);
                    logger.debug("Creation des groupes realis\ufffds avec succ\ufffds");

                    return success();
                } else {
                    logger.error(new StringBuilder("Le parent ").append(parentIdLg).append(" n'est pas initialis\ufffd, il n'aurait pas du pass\ufffd dans ce web flow").toString());
                    messageContext.addMessage(new MessageBuilder().error().source("eleveIdAdd").
                            code("eleveIdAdd.error.list.empty").build());
                    return error();
                }
            } else {
                // situation anormale : aucun parent n'a été renseigné dans le formulaire
                logger.error(new StringBuilder("Le parent ").append(parentIdLg).append(" n'a pas \ufffdt\ufffd trouv\ufffd dans le LDAP").toString());
                messageContext.addMessage(new MessageBuilder().error().source("eleveIdAdd").
                        code("eleveIdAdd.error.list.empty").build());
                return error();
            }

        }

        return super.submit(requestContext, inscriptionForm, messageContext);
    }

    /**
     * ajout d'un enfant dans la liste des enfants renseignés sur la page d'inscription
     *
     * @param inscriptionForm le formulaire avec les données d'inscription
     */
    private Event ajouterEleve(InscriptionForm inscriptionForm, MessageContext messageContext, String codePorteur, Credentials credentials) {
        String codeActivation = inscriptionForm.getEleveIdAdd();
        boolean isCollision = false;

        // parcours la liste pour voir si l'enfant n'est pas déjà entré
        logger.debug("debut de la recherche pour voir si l'enfant n'est pas d\ufffdj\ufffd entr\ufffd");
        for (InscriptionForm.DonneesCodeActivation donneeCodeActivation : inscriptionForm.getCodesActivationList()) {
            if (donneeCodeActivation.getCodeActivation().compareTo(codeActivation) == 0) {
                isCollision = true;
                break;
            }
        }

        if (!isCollision) {
            //-- ajout du nouveau code d'activation à la liste
            logger.debug("l'enfant n'est pas d\ufffdj\ufffd entr\ufffd");

            UsernamePasswordCredentials usernamePasswordCredentials = (UsernamePasswordCredentials) credentials;
            String personneId = usernamePasswordCredentials.getUsername();
            personneId = personneId.substring(ConstantesCasServer.LONGUEUR_USERTYPE);

            ajoutNouveauCodeActivation(inscriptionForm, codeActivation, messageContext, Long.decode(personneId), codePorteur);
        }
        else {
            logger.debug("l'enfant est d\ufffdj\ufffd dans la liste");
            messageContext.addMessage(new MessageBuilder().error().source("eleveIdAdd").
                    code("eleveIdAdd.error.collision").build());
        }

        inscriptionForm.setEleveIdAdd("");
        return messageContext.getAllMessages().length == 0? yes() : error();
    }

    /**
     * ajout du code d'activation à la liste des codes d'activation
     * le code d'activation doit être valide et ne pas avoir déjà été activé
     * le code d'activation doit aussi correspondre au parent connecté
     *
     * @param inscriptionForm le formulaire avec les données d'inscription
     * @param codeActivation le code d'activation
     * @param ParentId l'id du parent connecté
     */
    private void ajoutNouveauCodeActivation(InscriptionForm inscriptionForm, String codeActivation, MessageContext messageContext, Long ParentId, String codePorteur)
    {
        CodeActivationParentDto codeActivationDto = null;
        // recherche le code d'activation dans la base
        try {
            codeActivationDto = persRelationBusiness.getCodeActivationInformations(codeActivation);
            logger.debug(new StringBuilder("code d'activation ").append(codeActivation).append(" recup\ufffdr\ufffd").toString());
        } catch (ServiceFonctionnelleException e) {
            logger.error(new StringBuilder("La recuperation du code d'acivation ").append(codeActivation).append(" a echoue. ").append(e.getMessage()).toString());
        } catch (ServiceTechniqueException e) {
            logger.error(new StringBuilder("La recuperation du code d'acivation ").append(codeActivation).append(" a echoue. ").append(e.getMessage()).toString());
            messageContext.addMessage(new MessageBuilder().error().code("application.error.global").build());
            return;
        }

        if (codeActivationDto == null) {
            // code d'activation unknown
            logger.debug("Le code d'activation n'a pas \ufffdt\ufffd trouv\ufffd dans la BDD");
            messageContext.addMessage(new MessageBuilder().error().source("eleveIdAdd").
                    code("eleveIdAdd.error.unknown").build());

        } else if (codeActivationDto.isRelationActivee()){
            // code d'activation déjà activé
            logger.debug("Le code d'activation a d\ufffdj\ufffd \ufffdt\ufffd activ\ufffd");
            messageContext.addMessage(new MessageBuilder().error().source("eleveIdAdd").
                    code("eleveIdAdd.error.relationActivee").build());
        }  else {
            // code d'activation correct
            logger.debug("Le code d'activation est correct");

            PersonneDto parent = null;
            try {
                parent = personneBusiness.getPersonneDto(ParentId, codePorteur);
                logger.debug(new StringBuilder("Le parent ").append(ParentId).append(" a \ufffdt\ufffd r\ufffdcup\ufffdr\ufffd").toString());
            } catch (ServiceTechniqueException e) {
                logger.error(new StringBuilder("La recuperation du parent ").append(ParentId).append(" a echoue. ").append(e.getMessage()).toString());
            } catch (ServiceFonctionnelleException e) {
                logger.error(new StringBuilder("La recuperation du parent ").append(ParentId).append(" a echoue. ").append(e.getMessage()).toString());
            }

            // vérifie aussi que l'id du parent correspond à celui du parent connecté
            if (parent != null && codeActivationDto.getParentId().equals(parent.getPersonneId())) {
                // Code d'acivation correct -> ajout de l'enfant à la liste
                logger.debug("ajout de l'enfant \ufffd la liste des enfants activ\ufffds");
                inscriptionForm.getCodesActivationList().add(
                        inscriptionForm.new DonneesCodeActivation(codeActivationDto.getCodeActivation(), codeActivationDto.getParentId(),
                                codeActivationDto.getEleveId(), codeActivationDto.getPrenomEleve(),
                                codeActivationDto.getNomUsageEleve(), codeActivationDto.getDateNaissanceEleve()));

                //met à jours l'id du parent (dans le formulaire): permet de verifier que le le parent connecté correspond à
                // l'id du parent donné par le code d'activation
                inscriptionForm.setParentId(codeActivationDto.getParentId());
            } else {
                //L'id du parent ne correspond pas à un parent existant (situation d'erreur)
                //ou le code d'activation ne correspondait pas au compte parent connecté)
                messageContext.addMessage(new MessageBuilder().error().source("eleveIdAdd").
                        code("eleveIdAdd.error.parentNonValide").build());
                logger.debug(new StringBuilder("Le parent ").append(ParentId).append(" et le code d'activation ").append(codeActivation).append(" ne sont pas lies ou une erreur est survenue lors de leurs chargements").toString());
            }

        }
    }
}
