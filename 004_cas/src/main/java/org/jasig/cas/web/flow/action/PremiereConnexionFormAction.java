/*
 * Drives a first-login web flow. creationFormulaire builds the form and pre-fills both e-mail
 * fields from the person's relation record when one is found. For principal ids with prefix "UT"
 * or "AL", submit loads the person, picks the first matching type among ENTEleve,
 * ENTAuxPersRelEleve, ENTAuxPersEducNat and ENTAuxOther, and saves the e-mail, the MD5 of the
 * password, the secret question and the MD5 of the uppercased answer, flagging the account as
 * initialised. Parents also get a Zimbra mailbox under their porteur's domain, and staff in
 * certain school roles or with a teacher profile get a secondary password that is hashed on their
 * record and mailed in clear. Every path that does not fail ends with accepteCharte.
 */
package org.jasig.cas.web.flow.action;

import com.zimbra.common.service.ServiceException;
import com.zimbra.cs.account.Account;
import com.zimbra.cs.account.soap.SoapProvisioning;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.map.HashedMap;
import org.jasig.cas.authentication.principal.SimpleWebApplicationServiceImpl;
import org.jasig.cas.util.ConstantesCasServer;
import org.jasig.cas.util.PasswordUtils;
import org.jasig.cas.util.RequestUtils;
import org.jasig.cas.web.flow.action.reference.AbstractEntFormAction;
import org.jasig.cas.web.flow.form.PremiereConnexionForm;
import org.jasig.cas.web.support.WebUtils;
import org.valnorex.socle.api.annuaire.business.AutreBusiness;
import org.valnorex.socle.api.annuaire.business.EleveBusiness;
import org.valnorex.socle.api.annuaire.business.EtablissementBusiness;
import org.valnorex.socle.api.annuaire.business.GroupeScolariteBusiness;
import org.valnorex.socle.api.annuaire.business.PersEducNatBusiness;
import org.valnorex.socle.api.annuaire.business.PersRelationBusiness;
import org.valnorex.socle.api.annuaire.business.PersonneBusiness;
import org.valnorex.socle.api.annuaire.dto.AutreDto;
import org.valnorex.socle.api.annuaire.dto.EleveDto;
import org.valnorex.socle.api.annuaire.dto.EtablissementDto;
import org.valnorex.socle.api.annuaire.dto.PersEducNatDto;
import org.valnorex.socle.api.annuaire.dto.PersRelationDto;
import org.valnorex.socle.api.annuaire.dto.PersonneDto;
import org.valnorex.socle.api.annuaire.dto.PorteurDto;
import org.valnorex.socle.api.annuaire.util.ProfilEnum;
import org.valnorex.socle.core.business.exception.ServiceFonctionnelleException;
import org.valnorex.socle.core.business.exception.ServiceTechniqueException;
import org.valnorex.socle.core.utils.CryptageUtils;
import org.valnorex.socle.core.utils.EmailMotPasseUtils;
import org.valnorex.socle.core.utils.config.ConfigAppli;
import org.springframework.webflow.execution.Event;
import org.springframework.webflow.execution.RequestContext;

/**
 * Contr&ocirc;leur de la premi&egrave;re connexion.
 */
public class PremiereConnexionFormAction extends AbstractEntFormAction {

    /**
     * Accès au service annuaire.
     */
    private EleveBusiness eleveBusiness;
    /**
     * The services are injected by setters. configAppli supplies the Zimbra connection settings,
     * and emailMotDePasseUtils sends the secondary password mail.
     */
    private PersEducNatBusiness persEducNatBusiness;
    private PersRelationBusiness persRelationBusiness;
    private GroupeScolariteBusiness groupeScolariteBusiness;
    private PersonneBusiness personneBusiness;
    private AutreBusiness autreBusiness;
    private EtablissementBusiness etablissementBusiness;
    private EmailMotPasseUtils emailMotDePasseUtils;
    private ConfigAppli configAppli;

    /**
     * @param context requ&ecirc;te http
     * @return cr&eacute;e le formulaire
     */
    public PremiereConnexionForm creationFormulaire(RequestContext context) {
        // Unlike submit, a missing service is tolerated here: the form is returned with default
        // values.
        SimpleWebApplicationServiceImpl service = (SimpleWebApplicationServiceImpl) context.getFlowScope().get("service");
        PremiereConnexionForm premiereConnexionForm = new PremiereConnexionForm();
        if (service != null) {
            logger.debug("service NOT null");
            String remoteUser = service.getPrincipal().getId();
            // Uses the same id split as submit, but the prefix is not checked, so the relation
            // lookup is attempted for every account type. A NumberFormatException from a
            // non-numeric id is not among the caught types and propagates.
            Long userId = Long.parseLong(remoteUser.substring(ConstantesCasServer.LONGUEUR_USERTYPE));
            try {
                PersRelationDto persRelation = persRelationBusiness.getPersRelationDto(userId);
                if (persRelation != null) {
                    // Both e-mail fields get the stored value so the confirmation matches from the
                    // start, and the password is set blank so no value is shown.
                    premiereConnexionForm.setCourriel(persRelation.getEmail());
                    premiereConnexionForm.setConfirmCourriel(persRelation.getEmail());
                    premiereConnexionForm.setPassword("");
                }
            } catch (ServiceTechniqueException e) {
                // Lookup failures are only logged, and the form is still returned with its default
                // fields, so the page can render.
                logger.error(e.getMessage());
            } catch (ServiceFonctionnelleException e) {
                logger.error(e.getMessage());
            }
        }
        return premiereConnexionForm;
    }

    /**
     * @param context                contexte de la requ&ecirc;te.
     * @param premiereConnexionForm  formulaire contenant les champs utilisateur / mot de passe.
     * @return retour wf
     */
    public Event submit(RequestContext context, PremiereConnexionForm premiereConnexionForm) {
        // There is no null check on service here, so a missing service throws before the try and
        // bypasses the error mapping.
        SimpleWebApplicationServiceImpl service = (SimpleWebApplicationServiceImpl) context.getFlowScope().get("service");
        String remoteUser = service.getPrincipal().getId();
        Long userId = Long.parseLong(remoteUser.substring(ConstantesCasServer.LONGUEUR_USERTYPE));
        String userType = remoteUser.substring(0, ConstantesCasServer.LONGUEUR_USERTYPE);
        HttpServletRequest request = WebUtils.getHttpServletRequest(context);
        String codePorteur = RequestUtils.getPorteurFormRequest(request);

        try {
            PersonneDto personneDto = null;

            // Any other prefix skips all profile updates and goes straight to accepteCharte.
            if (userType.equals("UT") || userType.equals("AL")) {
                personneDto = personneBusiness.getPersonneDto(userId, codePorteur);
                // Unlike the renewal action, the branch is chosen by person type rather than by
                // establishment profiles. The else-if order picks the first type that matches.
                boolean isEleve = personneDto.isTypeDePersonne("ENTEleve");
                boolean isParent = personneDto.isTypeDePersonne("ENTAuxPersRelEleve");
                boolean isPersonnelOuEnseignant = personneDto.isTypeDePersonne("ENTAuxPersEducNat");
                boolean isInvite = personneDto.isTypeDePersonne("ENTAuxOther");
                if (isEleve) {
                    logger.debug("profil eleve");
                    EleveDto eleveDto = eleveBusiness.getEleveDto(userId);
                    updateEleve(eleveDto, premiereConnexionForm);
                } else if (isParent) {
                    logger.debug("profil parent");
                    PersRelationDto persRelationDto = persRelationBusiness.getPersRelationDto(userId);
                    // The parent record is saved before the porteur is checked. When the porteur
                    // is missing or its domain is empty, submit returns error with the new
                    // password and e-mail already stored and the charter not accepted.
                    updateParent(persRelationDto, premiereConnexionForm);

                    PorteurDto porteurDtoCourant = etablissementBusiness.getPorteurDto(codePorteur);
                    if (porteurDtoCourant == null) {
                        logger.error("Le porteur " + codePorteur + " n'a pas \ufffdtait trouv\ufffd dans le LDAP");
                        return error();
                    }
                    // A null domain throws at isEmpty, and the outer catch turns that into the
                    // error event.
                    String domaine = porteurDtoCourant.getDomaine();
                    logger.debug("domaine =" + domaine);
                    if (domaine.isEmpty()) {
                        logger.debug("domaine vide");
                        return error();
                    }
                    // Zimbra ServiceExceptions are caught and logged inside this call, so a
                    // mailbox failure does not change the result and submit still reaches
                    // accepteCharte.
                    creationCompteZimbra(personneDto, domaine, userId);
                } else if (isPersonnelOuEnseignant) {
                    logger.debug("profil personnel ou enseignant");
                    PersEducNatDto persEducNatDto = persEducNatBusiness.getPersEducNatDto(userId, codePorteur);
                    updatePersonnelOuEnseignant(persEducNatDto, premiereConnexionForm, codePorteur);
                } else if (isInvite) {
                    logger.debug("profil invite");
                    AutreDto autreDto = autreBusiness.getAutreDtoParId(userId);
                    updateAutre(autreDto, premiereConnexionForm);
                } else {
                    // Returns before accepteCharte, so an unrecognised type accepts nothing.
                    logger.error("aucun profil reconnu");
                    return error();
                }
            }
            //appèle la méthode accepteCharte quelque soit le type de compte
            personneBusiness.accepteCharte(userId, codePorteur);
        } catch (Exception e) {
            // The stack trace is logged as well as the message, and every exception caught here
            // becomes the error event.
            logger.error(e.getMessage(), e);
            return error();
        }

        return success();
    }

    /**
     * @param eleve eleve
     * @param premiereConnexionForm form
     * @throws ServiceTechniqueException exception ST
     * @throws ServiceFonctionnelleException exception SF
     */
    private void updateEleve(EleveDto eleve, PremiereConnexionForm premiereConnexionForm)
            throws ServiceTechniqueException, ServiceFonctionnelleException {
        // The answer is uppercased before hashing, so "Paris" and "PARIS" both store md5("PARIS").
        // A null answer throws before majEleveDto, so nothing is saved in that case.
        eleve.setCompteInitialise(true);
        eleve.setEmail(premiereConnexionForm.getCourriel());
        eleve.setMotPasse(CryptageUtils.md5(premiereConnexionForm.getPassword()));
        eleve.setQuestionSecrete(premiereConnexionForm.getQuestion());
        eleve.setReponseSecrete(CryptageUtils.md5(premiereConnexionForm.getReponse().toUpperCase()));

        eleveBusiness.majEleveDto(eleve);
    }

    /**
     * @param persEducNat persEducNatDto
     * @param premiereConnexionForm form
     * @param codePorteur code
     *
     * @throws ServiceTechniqueException ServiceTechniqueException
     * @throws ServiceFonctionnelleException
     *                                   ServiceFonctionnelleException
     * @throws IOException
     *                                   IOException
     */
    private void updatePersonnelOuEnseignant(PersEducNatDto persEducNat, PremiereConnexionForm premiereConnexionForm, String codePorteur)
            throws ServiceTechniqueException, ServiceFonctionnelleException, IOException {

        // passwordScol stays empty unless a secondary password is generated, and it is read only
        // when the flag is true.
        boolean isPersVieScolaire = false;
        String passwordScol = "";

        // The establishments are always fetched with the fixed type "UT", whatever the caller's
        // prefix. A null result leaves the id list empty, and that empty list is still passed to
        // every role check.
        List<EtablissementDto> etablissementDtoList = groupeScolariteBusiness.getEtablissementDtoListParUtilisateurId(persEducNat.getPersonneId(), "UT",
        		codePorteur);
        List<Long> etablissementIdList = new ArrayList<Long>();
        if (etablissementDtoList != null) {
            for (EtablissementDto etablissementDto : etablissementDtoList) {
                etablissementIdList.add(etablissementDto.getEtablissementId());
            }
        }
        Long persEducNatId = persEducNat.getPersonneId();

        // The role checks are evaluated in order and stop at the first one that is true; a single
        // matching role in any listed establishment sets the flag.
        if (groupeScolariteBusiness.isPersonnelDeDirection(persEducNatId, etablissementIdList,codePorteur)
                || groupeScolariteBusiness.isPersonnelVieScolaire(persEducNatId, etablissementIdList,codePorteur)
                || groupeScolariteBusiness.isChefTravaux(persEducNatId, etablissementIdList,codePorteur)
                || groupeScolariteBusiness.isCoordinnateurPedagogique(persEducNatId, etablissementIdList, codePorteur)
                || groupeScolariteBusiness.isCoordonnateurPedagogiqueCfa(persEducNatId, etablissementIdList, codePorteur)
                || groupeScolariteBusiness.isPersonnelSurveillance(persEducNatId, etablissementIdList,codePorteur)
                || groupeScolariteBusiness.isAssistantEducation(persEducNatId, etablissementIdList,codePorteur)
                || groupeScolariteBusiness.isPersonnelAdministratif(persEducNatId, etablissementIdList,codePorteur)
                || groupeScolariteBusiness.isPersonnelCollectivite(persEducNatId, etablissementIdList, codePorteur)) {

            isPersVieScolaire = true;
        } else if (persEducNat.isProfilPourAuMoinsUnEtab(ProfilEnum.PROFIL_ENSEIGNANT)) {

            isPersVieScolaire = true;
        }

        if (isPersVieScolaire) {
            // The clear value is kept in passwordScol for the mail, and only its MD5 is stored on
            // the record.
            passwordScol = personneBusiness.genereMotDePasseSecondaire();
            persEducNat.setSecondPassword(CryptageUtils.md5(passwordScol));
        }
        persEducNat.setRelDisciplineFonctionEtablissementPersEducNatDtoList(null);
        persEducNat.setCompteInitialise(true);
        persEducNat.setEmail(premiereConnexionForm.getCourriel());
        persEducNat.setMotPasse(CryptageUtils.md5(premiereConnexionForm.getPassword()));
        persEducNat.setQuestionSecrete(premiereConnexionForm.getQuestion());
        persEducNat.setReponseSecrete(CryptageUtils.md5(premiereConnexionForm.getReponse().toUpperCase()));
        // The record is saved before the mail is sent. If getPorteurDto or sending throws, the
        // stored secondary hash stays in place, the clear value is never delivered, and submit
        // returns error.
        persEducNatBusiness.majPersEducNatDto(persEducNat);

        if (isPersVieScolaire) {
            PorteurDto porteur = etablissementBusiness.getPorteurDto(codePorteur);
            // A null porteur throws here, and submit's catch turns that into the error event.
            emailMotDePasseUtils.envoyerMailScolarite(premiereConnexionForm.getCourriel(), porteur.getEmailProjet(), porteur.getNom(), passwordScol);
        }
    }

    /**
     * @param autreDto autreDto
     * @param premiereConnexionForm form
     * @throws ServiceTechniqueException exception ST
     * @throws ServiceFonctionnelleException exception SF
     */
    private void updateAutre(AutreDto autreDto, PremiereConnexionForm premiereConnexionForm)
            throws ServiceTechniqueException, ServiceFonctionnelleException {
        // Follows the same pattern as the student update: MD5 of the password, MD5 of the
        // uppercased answer, then a single save.
        autreDto.setCompteInitialise(true);
        autreDto.setEmail(premiereConnexionForm.getCourriel());
        autreDto.setMotPasse(CryptageUtils.md5(premiereConnexionForm.getPassword()));
        autreDto.setQuestionSecrete(premiereConnexionForm.getQuestion());
        autreDto.setReponseSecrete(CryptageUtils.md5(premiereConnexionForm.getReponse().toUpperCase()));

        autreBusiness.majAutreDto(autreDto);
    }

    /**
     * @param persRelation persR
     * @param premiereConnexionForm form
     * @throws ServiceTechniqueException exception ST
     * @throws ServiceFonctionnelleException exception SF
     */
    private void updateParent(PersRelationDto persRelation, PremiereConnexionForm premiereConnexionForm)
            throws ServiceTechniqueException, ServiceFonctionnelleException {
        // Applies the same field set and hashing as the other update methods, and is called by
        // submit before the porteur domain is checked.
        persRelation.setCompteInitialise(true);
        persRelation.setEmail(premiereConnexionForm.getCourriel());
        persRelation.setMotPasse(CryptageUtils.md5(premiereConnexionForm.getPassword()));
        persRelation.setQuestionSecrete(premiereConnexionForm.getQuestion());
        persRelation.setReponseSecrete(CryptageUtils.md5(premiereConnexionForm.getReponse().toUpperCase()));
        persRelationBusiness.majPersRelationDto(persRelation);
    }

    /**
     * @param personne personneDto
     * @param domaine domaine
     * @param alias alias
     */
    private void creationCompteZimbra(PersonneDto personne, String domaine, long alias) {
        // A new provisioning client is created on every call, so no connection or admin session is
        // shared between calls.
        SoapProvisioning sp = new SoapProvisioning();

        // The three Zimbra settings are read from configAppli on each call, so configuration
        // changes take effect without a restart.
        String adresseZimbra = configAppli.getProprieteStr("IP_SERVER_ZIMBRA");
        String loginAdminZimbra = configAppli.getProprieteStr("LOGIN_ADMIN_ZIMBRA");
        String motDePasseZimbra = configAppli.getProprieteStr("PASSWORD_ADMIN_ZIMBRA");
        logger.debug(
                new StringBuilder("adresse zimbra [").append(adresseZimbra).append("]").toString()
        );
        logger.debug(
                new StringBuilder("login admin zimbra [").append(loginAdminZimbra).append("]").toString()
        );

        // The attribute map feeds createAccount. displayName is the first name, a space and the
        // usage name; for example, P and N give "P N", and String.valueOf turns a null first name
        // into "null".
        HashedMap mapCompteZimbra = new HashedMap();

        logger.debug(new StringBuilder("prenom [").append(personne.getPrenom()).append("]").toString());
        logger.debug(new StringBuilder("nom [").append(personne.getNomUsage()).append("]").toString());

        mapCompteZimbra.put("displayName", new StringBuilder(String.valueOf(personne.getPrenom())).append(" ").append(personne.getNomUsage()).toString());
        mapCompteZimbra.put("givenName", personne.getPrenom());
        mapCompteZimbra.put("sn", personne.getNomUsage());
        try {
            // The URI must be set and the admin session authenticated before createAccount, which
            // is why these calls are ordered this way.
            sp.soapSetURI(adresseZimbra);
            sp.soapAdminAuthenticate(loginAdminZimbra, motDePasseZimbra);
            // The account name is <login>@<domain>. Its password comes from PasswordUtils and is
            // unrelated to the one the user just chose.
            Account createZimbraAccount = sp.createAccount(personne.getLogin().concat("@").concat(domaine), PasswordUtils.generatePassword(), mapCompteZimbra);
            logger.debug(createZimbraAccount);
            // The alias is built from the numeric user id; for example, id 123 gives 123@<domain>.
            // It is added only if createAccount succeeded.
            sp.addAlias(createZimbraAccount, Long.toString(alias).concat("@").concat(domaine));
            logger.debug(Long.toString(alias).concat("@").concat(domaine));
        } catch (ServiceException se) {
            logger.error(se.getMessage(), se);
        }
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
     * M&eacute;thode setter de l'attribut persEducNatBusiness
     *
     * @param persEducNatBusiness persEducNatBusiness &agrave; mettre &agrave; jour
     */
    public void setPersEducNatBusiness(PersEducNatBusiness persEducNatBusiness) {
        this.persEducNatBusiness = persEducNatBusiness;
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
     * M&eacute;thode setter de l'attribut groupeScolariteBusiness
     *
     * @param groupeScolariteBusiness groupeScolariteBusiness &agrave; mettre &agrave; jour
     */
    public void setGroupeScolariteBusiness(GroupeScolariteBusiness groupeScolariteBusiness) {
        this.groupeScolariteBusiness = groupeScolariteBusiness;
    }

    /**
     * M&eacute;thode setter de l'attribut personneBusiness
     *
     * @param personneBusiness personneBusiness &agrave; mettre &agrave; jour
     */
    public void setPersonneBusiness(PersonneBusiness personneBusiness) {
        this.personneBusiness = personneBusiness;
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
     * M&eacute;thode setter de l'attribut etablissementBusiness
     *
     * @param etablissementBusiness etablissementBusiness &agrave; mettre &agrave; jour
     */
    public void setEtablissementBusiness(EtablissementBusiness etablissementBusiness) {
        this.etablissementBusiness = etablissementBusiness;
    }

    /**
     * M&eacute;thode setter de l'attribut emailMotDePasseUtils
     *
     * @param emailMotDePasseUtils emailMotDePasseUtils &agrave; mettre &agrave; jour
     */
    public void setEmailMotDePasseUtils(EmailMotPasseUtils emailMotDePasseUtils) {
        // emailMotDePasseUtils is used only to mail the secondary password in
        // updatePersonnelOuEnseignant.
        this.emailMotDePasseUtils = emailMotDePasseUtils;
    }

    /**
     * M&eacute;thode setter de l'attribut configAppli
     *
     * @param configAppli configAppli &agrave; mettre &agrave; jour
     */
    public void setConfigAppli(ConfigAppli configAppli) {
        // configAppli is read only by creationCompteZimbra, for the Zimbra address and admin
        // credentials.
        this.configAppli = configAppli;
    }
}
