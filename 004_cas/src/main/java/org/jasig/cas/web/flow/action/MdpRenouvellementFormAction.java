/*
 * Handles the password-renewal form in a Spring Web Flow. submit takes the principal id from the
 * flow-scoped service, splits it into a type prefix and a numeric user id, and loads the person
 * for the porteur code read from the request. It then stores the MD5 of the new password on the
 * record matching the person's profile and clears that record's reset flag. Profiles are tried in
 * a fixed order (student, parent, staff or teacher, guest), and only the first match is updated. A
 * person with none of these profiles still succeeds when typed ENTAuxPersRelEleve and linked to at
 * least one student with a valid activation code. All business services arrive through setters and
 * must be set before submit runs.
 */
package org.jasig.cas.web.flow.action;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.jasig.cas.authentication.principal.SimpleWebApplicationServiceImpl;
import org.jasig.cas.util.ConstantesCasServer;
import org.jasig.cas.util.RequestUtils;
import org.jasig.cas.web.flow.action.reference.AbstractEntFormAction;
import org.jasig.cas.web.flow.form.MdpRenouvellementForm;
import org.jasig.cas.web.support.WebUtils;
import org.valnorex.socle.api.annuaire.business.AutreBusiness;
import org.valnorex.socle.api.annuaire.business.EleveBusiness;
import org.valnorex.socle.api.annuaire.business.GroupeScolariteBusiness;
import org.valnorex.socle.api.annuaire.business.PersEducNatBusiness;
import org.valnorex.socle.api.annuaire.business.PersRelationBusiness;
import org.valnorex.socle.api.annuaire.business.PersonneBusiness;
import org.valnorex.socle.api.annuaire.dto.AutreDto;
import org.valnorex.socle.api.annuaire.dto.EleveAvecCodeActivationDto;
import org.valnorex.socle.api.annuaire.dto.EleveDto;
import org.valnorex.socle.api.annuaire.dto.PersEducNatDto;
import org.valnorex.socle.api.annuaire.dto.PersRelationDto;
import org.valnorex.socle.api.annuaire.dto.PersonneDto;
import org.valnorex.socle.api.annuaire.util.ProfilEnum;
import org.valnorex.socle.core.utils.CryptageUtils;
import org.springframework.binding.message.MessageBuilder;
import org.springframework.binding.message.MessageContext;
import org.springframework.webflow.execution.Event;
import org.springframework.webflow.execution.RequestContext;

public class MdpRenouvellementFormAction extends AbstractEntFormAction {

    /**
     * Accès au service annuaire.
     */
    private PersonneBusiness personneBusiness;
    /**
     * Each business field is null until its setter is called; submit dereferences them directly,
     * so wiring them is a precondition.
     */
    private EleveBusiness eleveBusiness;
    private PersRelationBusiness persRelationBusiness;
    private PersEducNatBusiness persEducNatBusiness;
    private AutreBusiness autreBusiness;
    private GroupeScolariteBusiness groupeScolariteBusiness;

    /**
     * @param context     contexte de la requ&ecirc;te.
     * @param renouvellementForm formulaire contenant les champs utilisateur / mot de passe.
     * @param messageContext messages du contexte
     * @return le prochain evenement
     * @throws Exception Erreur
     */
    public final Event submit(RequestContext context, MdpRenouvellementForm renouvellementForm, MessageContext messageContext) throws Exception {
        // The cast assumes the flow scope holds a SimpleWebApplicationServiceImpl under "service".
        // If that entry is missing, getPrincipal throws a NullPointerException before anything is
        // written.
        SimpleWebApplicationServiceImpl service = (SimpleWebApplicationServiceImpl) context.getFlowScope().get("service");
        HttpServletRequest request = WebUtils.getHttpServletRequest(context);
        String codePorteur = RequestUtils.getPorteurFormRequest(request);
        String remoteUser = service.getPrincipal().getId();
        // The principal id is a fixed-length type prefix followed by digits; for example, with a
        // prefix length of 2, "UT123" gives "UT" and 123. An id shorter than the prefix, or a
        // non-numeric rest, throws out of submit, because this runs outside the try block.
        String userType = remoteUser.substring(0, ConstantesCasServer.LONGUEUR_USERTYPE);
        Long userId = Long.parseLong(remoteUser.substring(ConstantesCasServer.LONGUEUR_USERTYPE));

        logger.debug(new StringBuilder("userType [").append(userType).append("]").toString());
        logger.debug(new StringBuilder("userId [").append(userId).append("]").toString());

        // The person is resolved for this porteur code, so the profile flags below reflect only
        // that porteur's establishments.
        PersonneDto personneDto = personneBusiness.getPersonneDto(userId, codePorteur);

        // md5 de l'un des mots de passe de l'utilisateur
        String password = CryptageUtils.md5(renouvellementForm.getPassword());

        // Each flag is true when the profile exists for at least one establishment. A person can
        // hold several, and the else-if chain in the try block updates only the first one.
        boolean isEleve = personneDto.isProfilPourAuMoinsUnEtab(ProfilEnum.PROFIL_ELEVE);
        boolean isParent = personneDto.isProfilPourAuMoinsUnEtab(ProfilEnum.PROFIL_PARENT);
        boolean isPersonnelOuEnseignant = personneDto.isProfilPourAuMoinsUnEtab(ProfilEnum.PROFIL_PERSONNEL)
                || personneDto.isProfilPourAuMoinsUnEtab(ProfilEnum.PROFIL_ENSEIGNANT);
        boolean isInvite = personneDto.isProfilPourAuMoinsUnEtab(ProfilEnum.PROFIL_INVITE);
        // Fallback for a person who holds none of the four profiles on this porteur.
        if (!isEleve && !isParent && !isPersonnelOuEnseignant && !isInvite) {
            if (personneDto.isTypeDePersonne("ENTAuxPersRelEleve")) {
                // Both a null list and an empty list lead to the error event without any change.
                List<EleveAvecCodeActivationDto> elevesList = persRelationBusiness.getEleveAvecCodeActivationValideParParentList(userId);
                if (elevesList != null && !elevesList.isEmpty()) {
                    logger.debug("profil parent sans profil");
                    // Only the first student in the list is used to attach the parent's groups.
                    // This runs before the password write, and none of this branch is inside the
                    // try, so a failure here propagates as an exception instead of an error event.
                    groupeScolariteBusiness.rattacheParentGroupesApresValidation(userId, elevesList.get(0).getEleveId(), codePorteur);
                    //met à jour le mot de passe
                    PersRelationDto persRelationDto = persRelationBusiness.getPersRelationDto(userId);
                    persRelationDto.setMotPasse(password);
                    persRelationDto.setMotPasseReinitialise(false);
                    persRelationBusiness.majPersRelationDto(persRelationDto);
                    // Returns directly, so the profile-based try block below is skipped for this
                    // fallback case.
                    return success();
                } else {
                    return error();
                }
            } else {
                // This is the only path that adds a user-visible message; the error returns on the
                // other paths add none.
                messageContext.addMessage(new MessageBuilder().error().code("application.error.global").build());

                //erreur grave car personne connecte alors que sans profil sur le porteur
                logger.error(String.format("aucun profil pour le compte [%s][%s] sur le porteur [%s]",
                        personneDto.getLogin(),
                        personneDto.getPersonneId(),
                        codePorteur
                ));

                return error();
            }
        }

        // Only the profile-specific load and save are guarded. Their exceptions are logged by
        // message and mapped to the error event, while exceptions from the earlier steps propagate
        // to the caller.
        try {
            // The order decides which record receives the password. For example, a person who is
            // both parent and teacher gets only the PersRelation record updated.
            if (isEleve) {
                logger.debug("profil eleve");
                //met à jour le mot de passe
                EleveDto eleveDto = eleveBusiness.getEleveDto(userId);
                eleveDto.setMotPasse(password);
                eleveDto.setMotPasseReinitialise(false);
                eleveBusiness.majEleveDto(eleveDto);
            } else if (isParent) {
                logger.debug("profil parent");
                //met à jour le mot de passe
                PersRelationDto persRelationDto = persRelationBusiness.getPersRelationDto(userId);
                persRelationDto.setMotPasse(password);
                persRelationDto.setMotPasseReinitialise(false);
                persRelationBusiness.majPersRelationDto(persRelationDto);
            } else if (isPersonnelOuEnseignant) {
                logger.debug("profil personnel ou enseignant");
                //met à jour le mot de passe
                PersEducNatDto persEducNatDto = persEducNatBusiness.getPersEducNatDto(userId, codePorteur);
                persEducNatDto.setMotPasse(password);
                persEducNatDto.setMotPasseReinitialise(false);
                persEducNatBusiness.majPersEducNatDto(persEducNatDto);
            } else if (isInvite) {
                logger.debug("profil invite");
                //met à jour le mot de passe
                AutreDto autreDto = autreBusiness.getAutreDtoParId(userId);
                autreDto.setMotPasse(password);
                autreDto.setMotPasseReinitialise(false);
                autreBusiness.majAutreDto(autreDto);
            }
        } catch (Exception e) {
            logger.error(e.getMessage());
            return error();
        }

        // Reached only after exactly one profile branch has saved, because the no-profile case
        // always returns earlier.
        return success();
    }

    /**
     * M&eacute;thode setter de l'attribut eleveBusiness
     *
     * @param eleveBusiness eleveBusiness &agrave; mettre &agrave; jour
     */
    public void setEleveBusiness(EleveBusiness eleveBusiness) {
        this.eleveBusiness = eleveBusiness;
    }

    /**
     * M&eacute;thode setter de l'attribut persRelationBusiness
     *
     * @param persRelationBusiness persRelationBusiness &agrave; mettre &agrave; jour
     */
    public void setPersRelationBusiness(PersRelationBusiness persRelationBusiness) {
        this.persRelationBusiness = persRelationBusiness;
    }

    /**
     * M&eacute;thode setter de l'attribut persEducNatBusiness
     *
     * @param persEducNatBusiness persEducNatBusiness &agrave; mettre &agrave; jour
     */
    public void setPersEducNatBusiness(PersEducNatBusiness persEducNatBusiness) {
        this.persEducNatBusiness = persEducNatBusiness;
    }

    /**
     * M&eacute;thode setter de l'attribut autreBusiness
     *
     * @param autreBusiness autreBusiness &agrave; mettre &agrave; jour
     */
    public void setAutreBusiness(AutreBusiness autreBusiness) {
        this.autreBusiness = autreBusiness;
    }

    /**
     * M&eacute;thode setter de l'attribut personneBusiness
     *
     * @param personneBusiness personneBusiness &agrave; mettre &agrave; jour
     */
    public void setPersonneBusiness(PersonneBusiness personneBusiness) {
        this.personneBusiness = personneBusiness;
    }

    public GroupeScolariteBusiness getGroupeScolariteBusiness() {
        return groupeScolariteBusiness;
    }

    public void setGroupeScolariteBusiness(GroupeScolariteBusiness groupeScolariteBusiness) {
        this.groupeScolariteBusiness = groupeScolariteBusiness;
    }
}
