/*
 * Renders a successful ticket validation as a SAML response inside a SOAP envelope, rebuilding the
 * parent view's output so that directory attributes can be added to it. renderMergedOutputModel
 * takes the first authentication of the model's assertion and builds an authentication statement,
 * plus an attribute statement holding the principal's attributes and a remember-me flag. It then
 * calls addPronote, which looks the person up through personneBusiness and appends id, names, a
 * category from getUserProfil, a birth date for pupils and an optional rne read from the TARGET
 * parameters. Each setter writes both to the parent and to a local copy, because the rendering
 * here reads only the local fields.
 */
package org.jasig.cas.web.view;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jasig.cas.authentication.Authentication;
import org.jasig.cas.authentication.principal.SamlService;
import org.jasig.cas.authentication.principal.Service;
import org.jasig.cas.util.ConstantesCasServer;
import org.jasig.cas.util.RequestUtils;
import org.jasig.cas.validation.Assertion;
import org.valnorex.socle.api.annuaire.business.PersonneBusiness;
import org.valnorex.socle.api.annuaire.dto.PersonneDto;
import org.valnorex.socle.api.annuaire.util.ProfilEnum;
import org.valnorex.socle.core.business.exception.ServiceFonctionnelleException;
import org.valnorex.socle.core.business.exception.ServiceTechniqueException;
import org.opensaml.SAMLAssertion;
import org.opensaml.SAMLAttribute;
import org.opensaml.SAMLAttributeStatement;
import org.opensaml.SAMLAudienceRestrictionCondition;
import org.opensaml.SAMLAuthenticationStatement;
import org.opensaml.SAMLException;
import org.opensaml.SAMLResponse;

public class Saml10EntSuccessResponseView extends Saml10SuccessResponseView {

    /**
     * Must be injected before any rendering: addPronote calls it without a null check.
     */
    private PersonneBusiness personneBusiness;

    // propriétés du parent (privées dans Saml10SuccessResponseView), mêmes valeurs par défaut
    private String issuer;
    /**
     * Validity window in milliseconds, added to the issue instant to give NotOnOrAfter; the
     * default of 30000 gives 30 seconds.
     */
    private long issueLength = 30000;
    /**
     * Used twice, in the XML declaration and in the Content-Type header, so both always name the
     * same charset.
     */
    private String encoding = "UTF-8";
    /**
     * Name of the boolean attribute added only when the session counts as remembered.
     */
    private String rememberMeAttributeName = "longTermAuthenticationRequestTokenUsed";

    /**
     * Any exception is logged and rethrown, so a failing directory lookup in addPronote aborts the
     * whole response rather than sending a partial one.
     */
    @Override
    protected void renderMergedOutputModel(final Map model,
                                           final HttpServletRequest request,
                                           final HttpServletResponse response)
            throws Exception {

        try {
            final Assertion assertion = getAssertionFrom(model);

            // Only the first entry of the chain is used; an empty chain throws here and goes
            // through the catch below.
            final Authentication authentication = assertion.getChainedAuthentications().get(0);
            final Date currentDate = new Date();

            // When this attribute is absent, the statement falls back to the unspecified
            // authentication method.
            final String authenticationMethod = (String) authentication.getAttributes()
                    .get("samlAuthenticationStatementAuthMethod");

            final Service service = assertion.getService();
            // The service id becomes the recipient, and the assertion list starts empty; the
            // single assertion is added near the end.
            final SAMLResponse samlResponse = new SAMLResponse(null, service.getId(), new ArrayList<SAMLAssertion>(),
                    null);

            // Counts as remembered only when the remember-me attribute is Boolean.TRUE and this
            // validation did not follow a fresh login.
            final boolean isRemembered = authentication.getAttributes().get("org.jasig.cas.authentication.principal.REMEMBER_ME") == Boolean.TRUE
                    && !assertion.isFromNewLogin();
            samlResponse.setIssueInstant(currentDate);

            // InResponseTo is set only for SAML-originated services that carry a request ID; other
            // services get a response without it.
            if (service instanceof SamlService) {
                final SamlService samlService = (SamlService) service;
                if (samlService.getRequestID() != null)
                    samlResponse.setInResponseTo(samlService.getRequestID());
            }

            final SAMLAssertion samlAssertion = new SAMLAssertion();
            samlAssertion.setIssueInstant(currentDate);
            samlAssertion.setIssuer(this.issuer);
            samlAssertion.setNotBefore(currentDate);
            // The assertion is valid in the window [now, now + issueLength). For example, an issue
            // time T with the default gives T up to T+30 s.
            samlAssertion.setNotOnOrAfter(new Date(currentDate.getTime() + this.issueLength));

            final SAMLAudienceRestrictionCondition samlAudienceRestrictionCondition = new SAMLAudienceRestrictionCondition();
            samlAudienceRestrictionCondition.addAudience(service.getId());

            final SAMLAuthenticationStatement samlAuthenticationStatement = new SAMLAuthenticationStatement();
            samlAuthenticationStatement.setAuthInstant(authentication.getAuthenticatedDate());
            samlAuthenticationStatement.setAuthMethod(authenticationMethod != null ? authenticationMethod
                    : SAMLAuthenticationStatement.AuthenticationMethod_Unspecified);
            samlAuthenticationStatement.setSubject(getSamlSubject(authentication));

            final SAMLAttributeStatement attributeStatement = new SAMLAttributeStatement();

            // The principal block runs only when there are attributes or the session is
            // remembered. The subject set here is set again by addPronote.
            if (!authentication.getPrincipal().getAttributes().isEmpty() || isRemembered) {
                attributeStatement.setSubject(getSamlSubject(authentication));


                for (final Map.Entry<String, Object> e : authentication.getPrincipal().getAttributes().entrySet()) {
                    final SAMLAttribute attribute = new SAMLAttribute();
                    attribute.setName(e.getKey());
                    attribute.setNamespace("http://www.ja-sig.org/products/cas/");
                    if (e.getValue() instanceof Collection<?>) {
                        final Collection<?> c = (Collection<?>) e.getValue();
                        // Empty collections are skipped so that no attribute without values is
                        // written.
                        if (c.isEmpty()) continue;
                        attribute.setValues(c);
                    } else {
                        attribute.addValue(e.getValue());
                    }
                    attributeStatement.addAttribute(attribute);
                }

                if (isRemembered) {
                    final SAMLAttribute attribute = new SAMLAttribute();
                    attribute.setName(rememberMeAttributeName);
                    attribute.setNamespace("http://www.ja-sig.org/products/cas/");
                    attribute.addValue(true);
                    attributeStatement.addAttribute(attribute);
                }
            }

            //Nop et Pronote
            addPronote(attributeStatement, authentication, request);


            // The attribute statement is added before the authentication statement, and that order
            // fixes their order in the serialized assertion.
            samlAssertion.addStatement(attributeStatement);


            samlAssertion.addStatement(samlAuthenticationStatement);

            samlAssertion.addCondition(samlAudienceRestrictionCondition);

            samlResponse.addAssertion(samlAssertion);

            // The SAML XML is wrapped by hand: the declaration and SOAP envelope are string-built
            // around the serialized response.
            final String xmlResponse = samlResponse.toString();
            final StringBuilder strbuff = new StringBuilder();
            strbuff.append("<?xml version=\"1.0\" encoding=\"" + this.encoding + "\"?>");
            strbuff.append("<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Header/><SOAP-ENV:Body>");
            strbuff.append(xmlResponse);
            strbuff.append("</SOAP-ENV:Body></SOAP-ENV:Envelope>");
            response.setContentType("text/xml; charset=" + this.encoding);
            response.getWriter().print(strbuff.toString());
            log.debug(strbuff.toString());
            // Flushing commits the response so nothing else can be written after the envelope.
            response.flushBuffer();


        }//en try
        catch (final Exception e) {
            log.error(e.getMessage(), e);
            // Rethrown after logging so that the caller's error handling still runs.
            throw e;
        }//en catch
    }


    /**
     * Takes everything after the first ConstantesCasServer.LONGUEUR_USERTYPE characters of the
     * principal id as the numeric person id; a non-numeric remainder throws NumberFormatException.
     * It looks the person up with the value RequestUtils.getPorteurFormRequest returns, then
     * writes every collected entry as an attribute.
     */
    private void addPronote(final SAMLAttributeStatement attributeStatement, final Authentication authentication, final HttpServletRequest request) throws SAMLException, ServiceTechniqueException, ServiceFonctionnelleException {
        logger.debug("G\ufffdn\ufffdration des attributs pronotes");

        final Map<String, Object> attributsMap = new HashMap<String, Object>();
        final String userId = authentication.getPrincipal().getId().substring(ConstantesCasServer.LONGUEUR_USERTYPE);
        final PersonneDto personneDto = personneBusiness.getPersonneDto(new Long(userId), RequestUtils.getPorteurFormRequest(request));
        attributsMap.put("user", personneDto.getPersonneId());
        attributsMap.put("nom", personneDto.getNomUsage());
        attributsMap.put("prenom", personneDto.getPrenom());
        // Always put, even when getUserProfil finds no profile and returns the empty string.
        attributsMap.put("categories", this.getUserProfil(personneDto));
        // The birth date is sent only for pupils, formatted day/month/year, e.g. 5 March 2010
        // gives "05/03/2010".
        if (personneDto.isProfilPourAuMoinsUnEtab(ProfilEnum.PROFIL_ELEVE)) {
            final DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
            final String dateStr = dateFormat.format(personneDto.getDateNaissance());
            attributsMap.put("dateNaissance", dateStr);
        }

        // The parameters come from the TARGET value of the request, not from the request's own
        // query string.
        final HashMap<String, String> paramMap = RequestUtils.getParamMapFormRequest(request, "TARGET");
        // Add rne
        if (paramMap.containsKey("codeServiceClient") && "camp"
                .equalsIgnoreCase(paramMap.get("codeServiceClient"))) {
            logger.debug("Campus identified");
            if (paramMap.containsKey("codeRneEnt")) {
                logger.debug(new StringBuilder("RNE found : ").append(paramMap.get("codeRneEnt")).toString());
                attributsMap.put("rne", paramMap.get("codeRneEnt"));
            }
        }

        // Replaces any subject set earlier with one built from the same authentication.
        attributeStatement.setSubject(getSamlSubject(authentication));
        // HashMap iteration gives no fixed order, so the attributes' order in the XML is
        // unspecified.
        for (final String key : attributsMap.keySet()) {
            final Object value = attributsMap.get(key);

            final SAMLAttribute attribute = new SAMLAttribute();
            attribute.setName(key);
            attribute.setNamespace("http://www.ja-sig.org/products/cas/");
            // Unlike the principal loop, nothing is skipped here: single values, null ones
            // included, are wrapped in a one-element list.
            if (value instanceof Collection<?>) {
                final Collection<?> c = (Collection<?>) value;
                attribute.setValues(c);
            } else {
                final Collection<Object> c = new ArrayList<Object>();
                c.add(value);
                attribute.setValues(c);
            }
            attributeStatement.addAttribute(attribute);
        }
    }

    /**
     * Profiles are tested in a fixed priority across all establishments: pupil, parent, teacher,
     * staff or administrator, then guest. The first match wins, so someone who is both parent and
     * teacher gets National_2. A null person or no match logs an error and yields the empty
     * string.
     */
    private String getUserProfil(final PersonneDto personneDto) {
        logger.debug("G\ufffdn\ufffdration des attributs profil (categorie)");
        if (personneDto != null) {
            if (personneDto.isProfilPourAuMoinsUnEtab(ProfilEnum.PROFIL_ELEVE)) {
                logger.debug("profil Eleve");
                return "National_1";
            }
            else if (personneDto.isProfilPourAuMoinsUnEtab(ProfilEnum.PROFIL_PARENT)) {
                logger.debug("profil Parent");
                return "National_2";
            }
            else if (personneDto.isProfilPourAuMoinsUnEtab(ProfilEnum.PROFIL_ENSEIGNANT)) {
                logger.debug("profil Enseignant");
                return "National_3";
            }
            else if (personneDto.isProfilPourAuMoinsUnEtab(ProfilEnum.PROFIL_PERSONNEL)
                    || personneDto.isProfilPourAuMoinsUnEtab(ProfilEnum.PROFIL_UTILISATEUR_ADMINISTRATEUR)) {
                logger.debug("profil Personnel Etablissement ou Administrateur");
                return "National_6";
            }
            else if (personneDto.isProfilPourAuMoinsUnEtab(ProfilEnum.PROFIL_INVITE)) {
                logger.debug("profil Invit\ufffd");
                return "National_7";
            }
            else {
                log.error(String.format("Impossible de g\ufffdn\ufffdrer la cat\ufffdgorie : profil de la personne %s (id : %s) inconnus", personneDto.getAlias(), personneDto.getPersonneId()));
            }
        }
        else {
            log.error("Impossible de g\ufffdn\ufffdrer la cat\ufffdgorie : la personne est vide");
        }

        return "";
    }

    public void setPersonneBusiness(final PersonneBusiness personneBusiness) {
        this.personneBusiness = personneBusiness;
    }

    /**
     * Each setter writes both copies so that the parent's own code and this rendering see the same
     * configuration.
     */
    public void setIssuer(final String issuer) {
        super.setIssuer(issuer);
        this.issuer = issuer;
    }

    public void setIssueLength(final long issueLength) {
        super.setIssueLength(issueLength);
        this.issueLength = issueLength;
    }

    public void setEncoding(final String encoding) {
        super.setEncoding(encoding);
        this.encoding = encoding;
    }

    public void setRememberMeAttributeName(final String rememberMeAttributeName) {
        super.setRememberMeAttributeName(rememberMeAttributeName);
        this.rememberMeAttributeName = rememberMeAttributeName;
    }
}
