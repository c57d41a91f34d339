/*
 * Spring Web Flow action for the parent registration form. The user adds activation codes, each
 * checked against a birth date, and may delete them. Accepted codes collect in the form's code
 * list and bind the form to one parent through its parentId, login and name fields. "submit" needs
 * that parentId, so at least one code must be accepted first. It then validates every listed code,
 * updates the parent's relation record, creates a mailbox over SOAP, sends an identifier email,
 * checks the maintenance lists and puts a ticket granting ticket in request scope.
 */
package org.jasig.cas.web.flow.action;

import com.zimbra.common.service.ServiceException;
import com.zimbra.cs.account.Account;
import com.zimbra.cs.account.soap.SoapProvisioning;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.map.HashedMap;
import org.jasig.cas.CentralAuthenticationServiceEnt;
import org.jasig.cas.authentication.principal.UsernamePasswordCredentials;
import org.jasig.cas.util.PasswordUtils;
import org.jasig.cas.util.RequestUtils;
import org.jasig.cas.web.flow.action.reference.AbstractEntFormAction;
import org.jasig.cas.web.flow.form.InscriptionForm;
import org.jasig.cas.web.support.WebUtils;
import org.valnorex.socle.api.annuaire.business.EtablissementBusiness;
import org.valnorex.socle.api.annuaire.business.GroupeScolariteBusiness;
import org.valnorex.socle.api.annuaire.business.PersRelationBusiness;
import org.valnorex.socle.api.annuaire.business.PersonneBusiness;
import org.valnorex.socle.api.annuaire.dto.CodeActivationParentDto;
import org.valnorex.socle.api.annuaire.dto.EtablissementDto;
import org.valnorex.socle.api.annuaire.dto.PersRelationDto;
import org.valnorex.socle.api.annuaire.dto.PersonneDto;
import org.valnorex.socle.api.annuaire.dto.PorteurDto;
import org.valnorex.socle.api.annuaire.util.ProfilEnum;
import org.valnorex.socle.api.portail.business.GestionIncidentPortailBusiness;
import org.valnorex.socle.core.business.exception.ServiceFonctionnelleException;
import org.valnorex.socle.core.business.exception.ServiceTechniqueException;
import org.valnorex.socle.core.utils.CryptageUtils;
import org.valnorex.socle.core.utils.EmailMotPasseUtils;
import org.valnorex.socle.core.utils.config.ConfigAppli;
import org.springframework.binding.message.MessageBuilder;
import org.springframework.binding.message.MessageContext;
import org.springframework.webflow.execution.Event;
import org.springframework.webflow.execution.RequestContext;

/**
 * Collaborators arrive through the setters below. The flow uses the Event ids returned here
 * ("success", "error", "yes", "fatal", "active", "blocage") to choose its next transition.
 */
public class InscriptionFormAction extends AbstractEntFormAction {

    /**
     * Fallback size returned by getTailleCodeActivation when no configuration is set or the
     * configured value is not an integer. The CRIF prefix comparison in ajouterEleve uses its own
     * literal 9, not this constant.
     */
    private static final int TAILLE_DEFAUT_CODE_ACTIVATION = 9;

    protected PersRelationBusiness persRelationBusiness;

    protected GroupeScolariteBusiness groupeScolariteBusiness;

    protected PersonneBusiness personneBusiness;

    private EmailMotPasseUtils emailMotDePasseUtils;

    private EtablissementBusiness etablissementBusiness;

    private GestionIncidentPortailBusiness gestionIncidentPortailBusiness;

    /**
     * Static, so calling setConfigAppli on any instance replaces the value for all instances.
     * getTailleCodeActivation copes with null. creationCompteZimbra and isEnMaintenance read it
     * directly, so it must be set before a submission reaches them.
     */
    private static ConfigAppli configAppli;

    private CentralAuthenticationServiceEnt centralAuthenticationService;

    /**
     * @param gestionIncidentPortailBusiness le(s)quel doit être défini
     */
    public void setGestionIncidentPortailBusiness(GestionIncidentPortailBusiness gestionIncidentPortailBusiness) {
        this.gestionIncidentPortailBusiness = gestionIncidentPortailBusiness;
    }

    /**
     * Methode de soumission du formulaire.
     *
     * @param context le contexte de la requete
     * @param inscriptionForm le formulaire d'inscription
     * @param messages les messages
     * @return un evenement selon le résultat de la validation des données
     */
    public Event submit(final RequestContext context, final InscriptionForm inscriptionForm,
                        final MessageContext messages) throws Exception {

        // The servlet request serves two purposes: it yields the porteur code, and it is later
        // handed to createTicketGrantingTicket.
        HttpServletRequest request = WebUtils.getHttpServletRequest(context);
        // The porteur code scopes every person, establishment and group lookup below, and selects
        // the CRIF comparison rule in ajouterEleve.
        String codePorteur = RequestUtils.getPorteurFormRequest(request);
        // l'événement utilisateur
        final Event event = context.getCurrentEvent();

        // si on veut ajouter un élève
        if ("add".equals(event.getId())) {
            // Dispatch on the user event id: "add" and "delete" edit the code list, and "submit"
            // finalises registration. Any other id falls through to the default error.
            return ajouterEleve(inscriptionForm, messages, codePorteur);
        } else if ("delete".equals(event.getId())) {
            return supprimerEleve(inscriptionForm, messages, codePorteur);
        } else if ("submit".equals(event.getId())) {
            // on teste si c'est la fin de l'enregistrement du formulaire
            Long parentIdLg = inscriptionForm.getParentId();
            // A null parentId means no code has been accepted yet, so submission ends in the
            // default error.
            if (parentIdLg != null) {
                PersRelationDto persRelation = persRelationBusiness.getPersRelationDto(parentIdLg);
                // If the account is already initialised, the branch is skipped and error is
                // returned, so validation and mailbox creation are not run a second time for the
                // same parent.
                if (!persRelation.isCompteInitialise()) {

                    // validerInscription saves the relation record, validates the codes and
                    // creates the mailbox before the maintenance check below runs. A "blocage"
                    // result therefore still leaves the account initialised.
                    if (!"success".equals(validerInscription(inscriptionForm, codePorteur, parentIdLg, persRelation).getId())) {
                        return error();
                    }
                    // The relation DTO is passed where a PersonneDto is expected. false means the
                    // person is not a local administrator, so the teacher maintenance list applies
                    // as well.
                    if (isEnMaintenance(persRelation, codePorteur, false)) {
                        return blocage();
                    }

                    // The flow scope must already hold a UsernamePasswordCredentials under
                    // "credentials". It is refilled with the parent alias that ajouterEleve copied
                    // into the form and with the clear password the user typed.
                    UsernamePasswordCredentials credentials =
                            (UsernamePasswordCredentials)context.getFlowScope().get("credentials");
                    credentials.setUsername(inscriptionForm.getLoginParent());
                    credentials.setPassword(inscriptionForm.getPassword());
                    // creation d'un ticket de ticket
                    WebUtils.putTicketGrantingTicketInRequestScope(context,
                            centralAuthenticationService.createTicketGrantingTicket(credentials, request));
                    return success(); // succes
                }
            }
        }
        // Reached for unknown events, for a missing parentId and for an already initialised
        // account.
        return error(); // on retourne une erreur par defaut
    }

    /**
     * Looks up the code together with the birth date from the form. Both business exception types
     * are logged and swallowed, so a lookup failure returns null. The caller reports null as an
     * unknown code.
     */
    private CodeActivationParentDto ajoutNouveauCodeActivation(InscriptionForm inscriptionForm, String codeActivation,
                                                               MessageContext messages, String codePorteur) {
        CodeActivationParentDto codeActivationDto = null;
        try {
            codeActivationDto = persRelationBusiness
                    .getCodeActivationParentParCodeActivationEtDateDeNaissance(codeActivation,
                            inscriptionForm.getDateNaissanceEleve());
            logger.debug(new StringBuilder("code d'activation ").append(codeActivation).append(" recup\ufffdr\ufffd").toString());
        } catch (ServiceFonctionnelleException e) {
            logger.error(new StringBuilder("La recuperation du code d'acivation ").append(codeActivation)
                    .append(" a echoue. ").append(e.getMessage()).toString());
        } catch (ServiceTechniqueException e) {
            logger.error(new StringBuilder("La recuperation du code d'acivation ").append(codeActivation)
                    .append(" a echoue. ").append(e.getMessage()).toString());
        }
        return codeActivationDto;
    }

    /**
     * Recherche si le code d'activation fourni est valide :
     * <ul>
     *     <li>code/date de naissance existants</li>
     *     <li>pas déjà activé</li>
     *     <li>le parent n'a pas déjà initialisé son compte</li>
     * </ul>
     *
     * @param inscriptionForm le formulaire d'inscription
     * @param messages la liste des messages
     * @param codePorteur le code porteur
     * @return un événement selon le résultat de la validation
     */
    private Event ajouterEleve(final InscriptionForm inscriptionForm, final MessageContext messages,
                               final String codePorteur) {
        // Raw code as typed. It is compared against codes already in the list before any lookup is
        // made.
        String codeActivation = inscriptionForm.getEleveIdAdd();

        // controle si un code d'activation est en collision avec celui qui est saisit
        // (deux fois le même)
        boolean isCollision = false;

        /*
         * Pour le porteur CRIF, seuls les 9 premiers caractères du code saisi
         * sont comparés aux codes déjà ajoutés.
         */
        for (InscriptionForm.DonneesCodeActivation donneeCodeActivation : inscriptionForm.getCodesActivationList()) {
            // S'il s'agit du porteur CRIF.
            if (codePorteur.equals("CRIF") && codeActivation.length() >= 9) {
                // CRIF rule: for inputs of nine or more characters, only the first nine are
                // compared, ignoring case. For example, an input of "abcdefghi42" collides with a
                // stored "ABCDEFGHI". Shorter CRIF inputs fall through to the full comparison.
                if (donneeCodeActivation.getCodeActivation().equalsIgnoreCase(codeActivation.substring(0, 9))) {
                    isCollision = true;
                    break;
                }
            } else if (donneeCodeActivation.getCodeActivation().equalsIgnoreCase(codeActivation)) {
                // Every other porteur compares the whole code, ignoring case. The first match
                // stops the scan.
                isCollision = true;
                break;
            }
        }

        // The directory is queried only when the code is not already in the list. A collision adds
        // a message instead.
        if (!isCollision) {
            try {
                CodeActivationParentDto codeActivationDto =
                        ajoutNouveauCodeActivation(inscriptionForm, codeActivation, messages, codePorteur);

                // Null covers both "no such code/birth date pair" and a swallowed lookup
                // exception. Both produce the same field error.
                if (codeActivationDto == null) {
                    logger.debug("Le code d'activation n'a pas \ufffdt\ufffd trouv\ufffd.");
                    messages.addMessage(new MessageBuilder().error().source("eleveIdAdd")
                            .code("eleveIdAdd.error.unknown").build());
                } else if (codeActivationDto.isRelationActivee()) {
                    // A relation that is already activated cannot be added again.
                    logger.debug("Le code d'activation a d\ufffdj\ufffd \ufffdt\ufffd activ\ufffd.");
                    messages.addMessage(new MessageBuilder().error().source("eleveIdAdd")
                            .code("eleveIdAdd.error.relationActivee").build());
                } else {
                    // s'il existe un code d'activation valide alors on récupère le parent
                    logger.debug(new StringBuilder("Identifiant du parent identifi\ufffd suite au filtre")
                            .append(codeActivationDto.getParentId()).toString());

                    // contrôle la validité de l'identifiant de l'enfant
                    if (personneBusiness.getPersonneDto(codeActivationDto.getEleveId(), codePorteur) == null) {
                        // The child id carried by the code must resolve to a person for this
                        // porteur. Otherwise the code is reported as unknown.
                        messages.addMessage(new MessageBuilder().error().source("eleveIdAdd")
                                .code("eleveIdAdd.error.unknown").build());
                    } else {

                        // Exceptions from the parent lookup are only logged here. Exceptions from
                        // the child lookup and from the incident call go to the outer catches and
                        // yield "fatal".
                        PersonneDto parent = null;
                        try {
                            parent = personneBusiness.getPersonneDto(codeActivationDto.getParentId(), codePorteur);
                            logger.debug(new StringBuilder("Le parent ").append(codeActivationDto.getParentId())
                                    .append(" a \ufffdt\ufffd r\ufffdcup\ufffdr\ufffd").toString());
                        } catch (ServiceTechniqueException e) {
                            logger.error(new StringBuilder("La recuperation du parent ").append(
                                    codeActivationDto.getParentId()).append(" a echoue. ").append(e.getMessage())
                                    .toString());
                        } catch (ServiceFonctionnelleException e) {
                            logger.error(new StringBuilder("La recuperation du parent ").append(
                                    codeActivationDto.getParentId()).append(" a echoue. ").append(e.getMessage())
                                    .toString());
                        }

                        // Parent bound by earlier accepted codes. It is null on the first add or
                        // after the list has been emptied.
                        Long identifiantParent = inscriptionForm.getParentId();
                        if (logger.isDebugEnabled()) {
                            logger.debug(new StringBuilder("Identifiant du parent de l'ajout p\ufffdr\ufffdc\ufffddent")
                                    .append(identifiantParent).toString());
                        }

                        // si un parent a déjà été identifié par un code précédent, le parent associé
                        // au nouveau code d'activation doit être le même
                        if (identifiantParent != null && !identifiantParent.equals(parent.getPersonneId())) {
                            // A code that belongs to a different parent from the one already bound
                            // raises a multi-account incident and an error message carrying the
                            // entered code and the current login. The list and the bound parent
                            // stay unchanged.
                            emettreIncident(inscriptionForm, codeActivationDto.getParentId());
                            Object[] argsMsg = new Object[2];
                            argsMsg[0] = codeActivation;
                            argsMsg[1] = inscriptionForm.getLoginParent();
                            messages.addMessage(new MessageBuilder().error().code("eleveIdAdd.error.parentNonValide")
                                    .args(argsMsg).defaultText("eleveIdAdd.error.parentNonValide").build());
                            return error();
                        }

                        // Si le parent a déjà initialisé son compte, on retourne l'événement "active".
                        if (parent.isCompteInitialise()) {
                            // A parent whose account is already initialised gets the "active"
                            // event, and the code is not added.
                            return active();
                        }

                        // Records the accepted code with its parent id, child id, child names and
                        // birth date. submit reads this list later.
                        inscriptionForm.getCodesActivationList().add(inscriptionForm.new
                                DonneesCodeActivation(
                                codeActivationDto.getCodeActivation(), codeActivationDto.getParentId(),
                                codeActivationDto.getEleveId(), codeActivationDto.getPrenomEleve(),
                                codeActivationDto.getNomUsageEleve(), codeActivationDto.getDateNaissanceEleve()));
                        // Binds the form to this parent. The first accepted code sets parentId,
                        // and every later code must match it. The alias becomes the login used for
                        // the credentials at submit.
                        inscriptionForm.setParentId(parent.getPersonneId());
                        inscriptionForm.setNomParent(parent.getNomUsage());
                        inscriptionForm.setPrenomParent(parent.getPrenom());
                        inscriptionForm.setLoginParent(parent.getAlias());
                    }
                }
            } catch (ServiceTechniqueException e) {
                // Technical or functional failures from the child lookup or the incident call end
                // the flow with "fatal" and no message.
                logger.error(e.getMessage());
                return fatal();
            } catch (ServiceFonctionnelleException e) {
                logger.error(e.getMessage());
                return fatal();
            }
        } else {
            // The duplicate code is rejected without contacting the directory.
            messages.addMessage(
                    new MessageBuilder().error().source("eleveIdAdd").code("eleveIdAdd.error.collision").build());
        }

        // Success is judged by the whole message context being empty, not only by messages added
        // in this call.
        if (messages.getAllMessages().length == 0) {
            // Clears the input fields so the form is ready for the next code.
            inscriptionForm.setEleveIdAdd("");
            inscriptionForm.setDateNaissanceEleve("");
            return yes();
        } else {
            return error();
        }
    }

    /**
     * Émission d'un incident si le parent associé à un code d'activation est un multi-compte ou un compte qui a été subrogé.
     * @param inscriptionForm formulaire d'inscription
     * @param identifantParent identifiant du parent
     * @throws ServiceTechniqueException erreur technique
     * @throws ServiceFonctionnelleException erreur fonctionnelle
     */
    private void emettreIncident(InscriptionForm inscriptionForm, Long identifantParent)
            throws ServiceTechniqueException, ServiceFonctionnelleException {
        // Called when the new code's parent differs from the bound one. Both ids go into the
        // incident report.
        logger.debug("Cas d'un multi compte : Plusieurs comptes d'une m\ufffdme personne physique " +
                "sont associ\ufffds \ufffd des \ufffdl\ufffdves diff\ufffdrents");

        List<Long> idsDoublons = new ArrayList<Long>(2);

        if (logger.isDebugEnabled()) {
            logger.debug(new StringBuilder("Ajout d'un identifiant parent dans la liste des doublons :")
                    .append(identifantParent).toString());
        }
        // First the parent id from the new activation code, then the parent already bound to the
        // form.
        idsDoublons.add(identifantParent);

        if (logger.isDebugEnabled()) {
            logger.debug(new StringBuilder("Ajout d'un identifiant parent dans la liste des doublons :")
                    .append(inscriptionForm.getParentId()).toString());
        }
        idsDoublons.add(inscriptionForm.getParentId());

        if (logger.isDebugEnabled()) {
            logger.debug(new StringBuilder("L\ufffdv\ufffde d'un incident pour le code activation ")
                    .append(inscriptionForm.getEleveIdAdd()).toString());
        }
        // Names come from the form, so they are those of the previously bound parent. The two
        // empty strings fill the third and fourth arguments, and the entered code identifies the
        // incident.
        gestionIncidentPortailBusiness.signalementMultipleParent(
                inscriptionForm.getNomParent(),
                inscriptionForm.getPrenomParent(),
                "",
                "",
                inscriptionForm.getEleveIdAdd(),
                idsDoublons);
    }

    /**
     * Émission d'un incident si le parent associé à un code d'activation est un multi-compte ou un compte qui a été subrogé.
     * @param inscriptionForm formulaire d'inscription
     * @param listeCodeActivations liste d'identifiants de codes d'activation
     * @throws ServiceTechniqueException erreur technique
     * @throws ServiceFonctionnelleException erreur fonctionnelle
     */
    private void emettreIncident(InscriptionForm inscriptionForm, List<CodeActivationParentDto> listeCodeActivations)
            throws ServiceTechniqueException, ServiceFonctionnelleException {
        // Same report as the other overload, but the ids are the parentId of each DTO in list
        // order, duplicates included.
        logger.debug("Cas d'un multi compte : Un m\ufffdme parent physique poss\ufffdde " +
                "plusieurs comptes associ\ufffds au m\ufffdme \ufffdl\ufffdve");

        List<Long> idsDoublons = new ArrayList<Long>(listeCodeActivations.size());

        for (CodeActivationParentDto codeActivationCourant : listeCodeActivations) {
            idsDoublons.add(codeActivationCourant.getParentId());
        }

        if (logger.isDebugEnabled()) {
            logger.debug(new StringBuilder("L\ufffdv\ufffde d'un incident pour le code activation ")
                    .append(inscriptionForm.getEleveIdAdd()).toString());
        }
        gestionIncidentPortailBusiness.signalementMultipleParent(
                inscriptionForm.getNomParent(),
                inscriptionForm.getPrenomParent(),
                "",
                "",
                inscriptionForm.getEleveIdAdd(),
                idsDoublons);
    }

    /**
     * Supprimer un eleve de la liste des élèves du parent.
     *
     * @param inscriptionForm
     * @param messages
     * @param codePorteur
     * @return un evenement
     */
    private Event supprimerEleve(final InscriptionForm inscriptionForm, final MessageContext messages,
                                 final String codePorteur) {

        try {
            // The code to remove is matched exactly with compareTo, which is case-sensitive,
            // unlike the case-insensitive check in ajouterEleve. A null value throws and is turned
            // into "fatal" by the catch below.
            final String codeActivationDelete = inscriptionForm.getEleveIdDelete();
            final List<InscriptionForm.DonneesCodeActivation> codesActivation =
                    inscriptionForm.getCodesActivationList();
            InscriptionForm.DonneesCodeActivation codeASupprimer = null;
            for (InscriptionForm.DonneesCodeActivation codeActivation : codesActivation) {
                if (codeActivationDelete.compareTo(codeActivation.getCodeActivation()) == 0) {
                    codeASupprimer = codeActivation;
                    break;
                }
            }
            // aucun code d'activation ne correspond à celui à supprimer
            if (codeASupprimer == null) {
                // No entry in the list carries that exact code.
                messages.addMessage(new MessageBuilder().error().code("eleveIdDelete.error.unknown").build());
                return error();
            }
            // The entry is removed and the delete field cleared before the bound parent is
            // recomputed.
            codesActivation.remove(codeASupprimer);
            inscriptionForm.setEleveIdDelete("");
            // With no codes left, all parent fields are unbound, so the next add may bind any
            // parent.
            if (inscriptionForm.getCodesActivationList().size() == 0) {
                inscriptionForm.setParentId(null);
                inscriptionForm.setLoginParent(null);
                inscriptionForm.setNomParent(null);
                inscriptionForm.setPrenomParent(null);
            } else {
                // Otherwise the form is rebound to the parent of the first remaining entry,
                // fetched again to refresh the names and login.
                InscriptionForm.DonneesCodeActivation codeZero = inscriptionForm.getCodesActivationList().get(0);
                PersonneDto parent = personneBusiness.getPersonneDto(codeZero.getIdParent(), codePorteur);
                inscriptionForm.setParentId(parent.getPersonneId());
                inscriptionForm.setNomParent(parent.getNomUsage());
                inscriptionForm.setPrenomParent(parent.getPrenom());
                inscriptionForm.setLoginParent(parent.getAlias());
            }
        } catch (Exception e) {
            // Any failure, including a null delete value or a failed lookup, is logged and mapped
            // to "fatal".
            logger.error(e.getMessage());
            return fatal();
        }
        return yes();
    }

    /**
     * Valide la création du compte et l'accès au portail pour le parent.
     *
     * @param inscriptionForm
     * @param codePorteur
     * @param parentIdLg
     * @param persRelation
     * @return un évenement
     * @throws Exception
     * @throws ServiceTechniqueException
     * @throws ServiceFonctionnelleException
     * @throws IOException
     */
    private Event validerInscription(final InscriptionForm inscriptionForm, final String codePorteur,
                                     final Long parentIdLg, final PersRelationDto persRelation)
            throws Exception, ServiceTechniqueException, ServiceFonctionnelleException, IOException {

        // creation des groupes de rattachement et evenement valider inscription
        creationGroupeRattachementEtCreationUtilisateurPortail(inscriptionForm, parentIdLg, codePorteur);

        // on met a jour les information sur le parent
        persRelation.setCompteInitialise(true);
        // This runs after the codes are validated and the groups attached, and the record fields
        // are filled before majPersRelationDto saves them. The email address also receives the
        // identifier message at the end.
        persRelation.setEmail(inscriptionForm.getCourriel());
        // Only the MD5 digest of the password is stored. The clear value is still used for the
        // credentials in submit.
        persRelation.setMotPasse(CryptageUtils.md5(inscriptionForm.getPassword()));
        persRelation.setQuestionSecrete(inscriptionForm.getQuestion());
        // The answer is upper-cased before hashing, so "Paris" and "PARIS" give the same digest
        // and the later comparison ignores case.
        persRelation.setReponseSecrete(CryptageUtils.md5(((inscriptionForm.getReponse()).toUpperCase())));

        // on met a jour dans la base le persRelation
        persRelationBusiness.majPersRelationDto(persRelation);
        // on accepte la charte pour ce parent
        personneBusiness.accepteCharte(parentIdLg, codePorteur);
        // on récupere la porteur pour verifier son domaine
        PorteurDto porteur = etablissementBusiness.getPorteurDto(codePorteur);
        // By this point the record is saved and the charter accepted. A missing porteur returns
        // error without undoing those writes.
        if (porteur == null) {
            logger.error(
                    new StringBuilder("Le porteur ").append(codePorteur).append(" n'a pas \ufffdtait trouv\ufffd dans le LDAP")
                            .toString());
            return error();
        }

        String domaine = porteur.getDomaine();
        logger.debug(new StringBuilder("domaine =").append(domaine).toString());
        // An empty domain returns error before any mailbox exists. isEmpty requires a non-null
        // domain.
        if (domaine.isEmpty()) {
            logger.debug("domaine vide");
            return error();
        }

        // The mailbox is created under the relation's login, with the parent id as an alias. The
        // identifier email is then sent with the porteur's project address, name and access URL.
        creationCompteZimbra(persRelation, domaine, parentIdLg);
        emailMotDePasseUtils.envoyerMailIdentfiant(persRelation.getEmail(), porteur.getEmailProjet(),
                porteur.getNom(), persRelation.getAlias(), porteur.getUrlAccesEnt());

        return success();
    }

    /**
     * Ajoute le parent à l'enfant et crée des groupes de rattachement pour
     * la communication via la messagerie.
     *
     * @param inscriptionForm
     * @param parentId identifiant du parent qui a activé les comptes
     * @param codePorteur porteur du projet ENT
     * @throws Exception
     */
    protected void creationGroupeRattachementEtCreationUtilisateurPortail(final InscriptionForm inscriptionForm,
                                                                          final Long parentId,
                                                                          final String codePorteur) throws Exception {

        // For each listed code, in list order, three steps run. The code is validated for the
        // parent it carries. The parent–child link is marked valid for parentId. The parent is
        // attached to the child's school groups. ajouterEleve keeps every entry's parent equal to
        // parentId.
        logger.debug("Cr\ufffdation des groupes portail");

        List<InscriptionForm.DonneesCodeActivation> codeActivations = inscriptionForm.getCodesActivationList();

        for (InscriptionForm.DonneesCodeActivation codeActivation : codeActivations) {

            logger.debug(new StringBuilder("Validation du code d'activation:")
                    .append(codeActivation.getCodeActivation())
                    .append(" pour le parent :")
                    .append(codeActivation.getIdParent())
                    .append(" et l'\ufffdl\ufffdve:")
                    .append(codeActivation.getIdEnfant())
                    .toString());
            // Marks the activation code as used for the parent recorded on the entry.
            persRelationBusiness.validerCodeActivation(codeActivation.getCodeActivation(),
                    codeActivation.getIdParent());
            logger.debug(String.format("Validation de la relations parent [%s] - enfant [%s]",
                    parentId, codeActivation.getIdEnfant()));
            // true marks the link between parentId and the child as valid.
            persRelationBusiness.majLienPersonneEleveValideByEleveIdPersonneId(parentId,
                    codeActivation.getIdEnfant(), true);
            // Adds the parent to the child's groups for this porteur, which allows messaging with
            // them.
            groupeScolariteBusiness.rattacheParentGroupesApresValidation(parentId, codeActivation.getIdEnfant(),
                    codePorteur);
        }

    }

    public int getTailleCodeActivation() {

        // Starts from 9. A configured value such as "12" yields 12. A value such as "abc", or a
        // missing property (parseInt(null) also throws NumberFormatException), keeps 9 and logs at
        // debug level only.
        int taille = TAILLE_DEFAUT_CODE_ACTIVATION;
        if (configAppli != null) {
            try {
                taille = Integer.parseInt(configAppli.getProprieteStr("TAILLE_CODE_ACTIVATION"));

            } catch (NumberFormatException nfe) {
                if (logger.isDebugEnabled()) {
                    logger.debug(
                            new StringBuilder("Erreur lors de la r\ufffdcup\ufffdration de la propri\ufffdt\ufffd " +
                                    "contenant la taille du code d'activation:")
                                    .append(nfe.getMessage()).toString());
                }
            }
        }
        return taille;
    }

    private void creationCompteZimbra(PersonneDto personne, String domaine, long alias) {

        // Uses a SoapProvisioning client with the server URI and admin credentials read from
        // configuration. The admin password is never logged.
        SoapProvisioning sp = new SoapProvisioning();

        String adresseZimbra = configAppli.getProprieteStr("IP_SERVER_ZIMBRA");
        String loginAdminZimbra = configAppli.getProprieteStr("LOGIN_ADMIN_ZIMBRA");
        String motDePasseZimbra = configAppli.getProprieteStr("PASSWORD_ADMIN_ZIMBRA");

        logger.debug(new StringBuilder("adresse zimbra [").append(adresseZimbra).append("]").toString());
        logger.debug(new StringBuilder("login admin zimbra [").append(loginAdminZimbra).append("]").toString());
        logger.debug("mot de passe zimbra [****]");

        HashedMap mapCompteZimbra = new HashedMap();

        logger.debug(new StringBuilder("prenom [").append(personne.getPrenom()).append("]").toString());
        logger.debug(new StringBuilder("nom [").append(personne.getNomUsage()).append("]").toString());

        // The display name is built as "<prenom> <nomUsage>". String.valueOf turns a null first
        // name into the text "null" instead of throwing.
        mapCompteZimbra.put("displayName",
                new StringBuilder(String.valueOf(personne.getPrenom())).append(" ").append(personne.getNomUsage()).toString());
        mapCompteZimbra.put("givenName", personne.getPrenom());
        mapCompteZimbra.put("sn", personne.getNomUsage());

        try {
            sp.soapSetURI(adresseZimbra);
            sp.soapAdminAuthenticate(loginAdminZimbra, motDePasseZimbra);
            // The account name is login@domaine, with a password from
            // PasswordUtils.generatePassword and the three name attributes.
            Account createZimbraAccount =
                    sp.createAccount(personne.getLogin().concat("@").concat(domaine), PasswordUtils.generatePassword(), mapCompteZimbra);
            logger.debug(createZimbraAccount);
            // Adds an alias built from the numeric parent id, for example "1234@<domaine>".
            sp.addAlias(createZimbraAccount, Long.toString(alias).concat("@").concat(domaine));
            logger.debug(Long.toString(alias).concat("@").concat(domaine));
        } catch (ServiceException se) {
            // SOAP failures are logged and not rethrown. validerInscription therefore continues,
            // sends the email and returns success even if no mailbox was created.
            logger.error(se.getMessage(), se);
        }
    }

    /**
     * Helpers wrapping result() with the event ids the flow definition maps to transitions.
     */
    private Event fatal() {
        return result("fatal");
    }

    private Event active() {
        return result("active");
    }

    private Event blocage() { return result("blocage"); }

    /**
     * @param persRelationBusiness le(s)quel doit être défini
     */
    public void setPersRelationBusiness(final PersRelationBusiness persRelationBusiness) {
        this.persRelationBusiness = persRelationBusiness;
    }

    /**
     * @param groupeScolariteBusiness le(s)quel doit être défini
     */
    public void setGroupeScolariteBusiness(final GroupeScolariteBusiness groupeScolariteBusiness) {
        this.groupeScolariteBusiness = groupeScolariteBusiness;
    }

    /**
     * @param personneBusiness le(s)quel doit être défini
     */
    public void setPersonneBusiness(final PersonneBusiness personneBusiness) {
        this.personneBusiness = personneBusiness;
    }

    /**
     * @param emailMotDePasseUtils la(es)quelle(s) doit/doivent être défini(e)s
     */
    public void setEmailMotDePasseUtils(EmailMotPasseUtils emailMotDePasseUtils) {
        this.emailMotDePasseUtils = emailMotDePasseUtils;
    }

    /**
     * @param etablissementBusiness EtablissementBusiness le(s)quel doit être défini
     */
    public void setEtablissementBusiness(EtablissementBusiness etablissementBusiness) {
        this.etablissementBusiness = etablissementBusiness;
    }

    /**
     * Remets à zéro les valeurs qui déterminent l'identifiant du parent et la liste des codes d'activation.
     *
     * @param formulaire le formulaire d'inscription
     */
    public void razIdParent(final InscriptionForm formulaire) {
        // Unbinds the parent and empties the code list. The login and name fields are left as they
        // were.
        logger.debug("Remise \ufffd z\ufffdro de l'identifiant du parent d'un ajout pr\ufffdc\ufffddent");
        formulaire.setParentId(null);
        formulaire.getCodesActivationList().clear();
    }

    @Override
    protected Event doPreExecute(final RequestContext context) throws Exception {
        // Delegates to the parent class with no extra step.
        return super.doPreExecute(context);
    }

    public void setConfigAppli(ConfigAppli configAppli) {
        // The instance setter writes the static field shared by all instances.
        InscriptionFormAction.configAppli = configAppli;
    }

    /**
     * @param centralAuthenticationService le(s)quel doit être défini
     */
    public void setCentralAuthenticationService(
            final CentralAuthenticationServiceEnt centralAuthenticationService) {
        this.centralAuthenticationService = centralAuthenticationService;
    }

    /**
     * Vérifie si la personne peut accéder à son ENT
     * @param personneDto dto personne
     * @param codePorteur code porteur
     * @param isAdministrateurLocal vrai si la personne est administrateur local
     * @return true si l'ENT de la personne n'est pas accessible
     * @throws ServiceFonctionnelleException erreur fonctionnelle
     * @throws ServiceTechniqueException erreur technique
     */
    private boolean isEnMaintenance(final PersonneDto personneDto, final String codePorteur,
                                    final boolean isAdministrateurLocal)
            throws ServiceFonctionnelleException, ServiceTechniqueException {
        //Gestion de la maintenance
        //En maintenance si l'UAI de l'établissement figure dans la liste configurée
        String etablissementMaintenanceParentsEleves =
                configAppli.getProprieteStr("etablissement.maintenance.parentsEleves.uai.list");
        // Both properties are comma-separated UAI lists. A missing property becomes an empty
        // string, so split yields a single empty entry that matches no real UAI.
        String etablissementMaintenanceEnseignants =
                configAppli.getProprieteStr("etablissement.maintenance.enseignants.uai.list");

        if (etablissementMaintenanceParentsEleves == null) {
            etablissementMaintenanceParentsEleves = "";
        }
        if (etablissementMaintenanceEnseignants == null) {
            etablissementMaintenanceEnseignants = "";
        }

        //Les espaces ou sauts de ligne en trop dans les paramètres sont supprimés.
        logger.warn(new StringBuilder("etablissementMaintenanceParentsEleves : ")
                .append(etablissementMaintenanceParentsEleves).toString());
        // All whitespace is removed before splitting, so " A1, B2\n" becomes the list [A1, B2].
        final List<String> etablissementMaintenanceParentsElevesList =
                Arrays.asList(etablissementMaintenanceParentsEleves.replaceAll("\\s", "").split(","));
        logger.warn(new StringBuilder("etablissementMaintenanceEnseignants : ")
                .append(etablissementMaintenanceEnseignants).toString());
        final List<String> etablissementMaintenanceEnseignantsList =
                Arrays.asList(etablissementMaintenanceEnseignants.replaceAll("\\s", "").split(","));

        // Establishments linked to the person, fetched with the "UT" argument as it stands and the
        // porteur code.
        final List<EtablissementDto> etablissementDtoList = groupeScolariteBusiness
                .getEtablissementDtoListParUtilisateurId(personneDto.getPersonneId(), "UT",
                        codePorteur);

        for (EtablissementDto etablissement : etablissementDtoList) {
            logger.warn(String.format("etablissement courant : %s, %s", etablissement.getEtablissementId(),
                    etablissement.getUai()));
            // A student or parent profile at an establishment listed in the parent/student list
            // blocks access at once.
            if (personneDto.isProfilEtab(ProfilEnum.PROFIL_ELEVE, etablissement.getEtablissementId()) ||
                    personneDto.isProfilEtab(ProfilEnum.PROFIL_PARENT, etablissement.getEtablissementId())) {
                if (etablissementMaintenanceParentsElevesList.contains(etablissement.getUai())) {
                    logger.warn("profil ELEVE ou PARENT sur un etablissement en maintenance");
                    return true;
                }
            }
            // A teacher profile at a listed establishment blocks access only when
            // isAdministrateurLocal is false. submit always passes false.
            if (personneDto.isProfilEtab(ProfilEnum.PROFIL_ENSEIGNANT, etablissement.getEtablissementId())) {
                if (!isAdministrateurLocal) {
                    if (etablissementMaintenanceEnseignantsList.contains(etablissement.getUai())) {
                        logger.warn("profil ENSEIGNANT sur un etablissement en maintenance");
                        return true;
                    }
                }
            }
        }
        // No establishment of the person matched a maintenance list.
        return false;
    }


}
