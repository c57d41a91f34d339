/*
 * Holds shared helpers for views that build a CAS serviceResponse XML by hand in a StringBuilder.
 * A subclass calls addBeginReponse, then the user, attribute, group, proxy-ticket and proxy
 * writers, then addEndReponse, so the call order fixes both element order and well-formedness.
 * Values are appended without XML escaping. Other helpers resolve the user's establishment and ENT
 * profile code through the injected business services, and convertionProfilSdet turns that code
 * into an SDET label.
 */
package org.jasig.cas.web.view.reference;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jasig.cas.authentication.Authentication;
import org.jasig.cas.validation.Assertion;
import org.jasig.cas.web.view.AbstractCasView;
import org.valnorex.socle.api.admin.business.RessourceBusiness;
import org.valnorex.socle.api.annuaire.business.AutreBusiness;
import org.valnorex.socle.api.annuaire.business.EleveBusiness;
import org.valnorex.socle.api.annuaire.business.EtablissementBusiness;
import org.valnorex.socle.api.annuaire.business.PersEducNatBusiness;
import org.valnorex.socle.api.annuaire.business.PersonneBusiness;
import org.valnorex.socle.api.annuaire.dto.EtablissementDto;
import org.valnorex.socle.api.annuaire.dto.PersonneDto;
import org.valnorex.socle.api.annuaire.util.ProfilEnum;
import org.valnorex.socle.api.portail.business.DroitGroupePortailBusiness;
import org.valnorex.socle.api.portail.dto.GroupePortailDto;
import org.valnorex.socle.core.business.exception.ServiceFonctionnelleException;
import org.valnorex.socle.core.business.exception.ServiceTechniqueException;

public abstract class AbstractCasEntServiceSuccessView extends AbstractCasView {

    // Service Valnorex
    private AutreBusiness autreBusiness;
    /**
     * These services are injected through the setters below and stay null until set; subclasses
     * call them directly.
     */
    protected EleveBusiness eleveBusiness;
    protected PersEducNatBusiness persEducNatBusiness;
    protected PersonneBusiness personneBusiness;
    protected EtablissementBusiness etablissementBusiness;
    protected DroitGroupePortailBusiness droitGroupePortailBusiness;
    protected RessourceBusiness ressourceBusiness;


    /**
     * Opens two elements that only addEndReponse closes, so every response must end with that
     * call.
     */
    protected void addBeginReponse(final StringBuilder reponseCas) {
        reponseCas.append("<cas:serviceResponse xmlns:cas='http://www.yale.edu/tp/cas'>\n");
        reponseCas.append("    <cas:authenticationSuccess>\n");
    }

    /**
     * A null userId throws NullPointerException at toString.
     */
    protected void addUser(final StringBuilder reponseCas, final Long userId) {
        addUser(reponseCas, userId.toString());
    }

    protected void addUser(final StringBuilder reponseCas, final String userId) {
        reponseCas.append(new StringBuilder("        <cas:user>").append(userId).append("</cas:user>\n").toString());
    }

    /**
     * Writes nothing for a null or empty map. Each key becomes an element name after the cas:
     * prefix, e.g. key "nom" with value "Dupont" gives <cas:nom>Dupont</cas:nom>.
     */
    protected void addCustomAttributes(final StringBuilder reponseCas, final HashMap<String, String> customAttributes) {
        if (customAttributes == null || customAttributes.isEmpty())
            return;
        reponseCas.append("        <cas:attributes>\n");
        Iterator<Map.Entry<String, String>> it = customAttributes.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> pairs = it.next();
            String key = pairs.getKey();
            reponseCas.append(String.format("            <cas:%s>%s</cas:%s>\n", key, pairs.getValue(), key));
            // empties the caller's map as entries are written
            it.remove();
        }
        reponseCas.append("        </cas:attributes>\n");
    }


    /**
     * Type and id are joined with no separator, e.g. "X" and 42 give <cas:user>X42</cas:user>.
     */
    protected void addUser(final StringBuilder reponseCas, final String userType, final Long userId) {
        reponseCas.append(new StringBuilder("        <cas:user>").append(userType).append(userId).append("</cas:user>\n").toString());
    }

    protected void addUID(final StringBuilder reponseCas, final Long userId) {
        reponseCas.append(new StringBuilder("        <cas:uid>").append(userId).append("</cas:uid>\n").toString());
    }

    protected void addEndReponse(final StringBuilder reponseCas) {
        reponseCas.append("    </cas:authenticationSuccess>\n");
        reponseCas.append("</cas:serviceResponse>\n");
    }

    /**
     * The groupes element is always opened and closed. A failing lookup is logged and leaves it
     * empty or partly filled, so the response stays well-formed.
     */
    protected void addGroupesUser(final StringBuilder reponseCas, final String userType, final Long userId, final String codePorteur) {
        reponseCas.append("        <cas:groupes>\n");
        try {
            final List<GroupePortailDto> groupesList = droitGroupePortailBusiness.getGroupePortailDtoParUtilisateurId(userId, userType, codePorteur);
            for (final GroupePortailDto groupePortailDto : groupesList) {
                reponseCas.append(new StringBuilder("            <cas:groupe>").append(groupePortailDto.getGroupeId()).append("</cas:groupe>\n").toString());
            }
        }
        catch (final Exception e) {
            log.error("Erreur lors de la g\ufffdn\ufffdration des groupes", e);
        }

        reponseCas.append("        </cas:groupes>\n");
    }

    /**
     * pgtIou is written only when non-empty. sizeList is the length of the authentication chain,
     * and entries 0 to sizeList-2 are written as proxies while the last is left out: for sizeList
     * 3, indexes 0 and 1.
     */
    protected void addPgtAndProxies(final StringBuilder reponseCas, final int sizeList, final Assertion assertion, final String pgtIou) {
        if (StringUtils.isNotEmpty(pgtIou)) {
            reponseCas.append(new StringBuilder("        <cas:proxyGrantingTicket>").append(pgtIou).append("</cas:proxyGrantingTicket>\n").toString());
        }
        else {
            log.debug("pgtIou not found");
        }

        if (sizeList > 1) {
            reponseCas.append("        <cas:proxies>\n");
            for (int i = 0; i <= sizeList - 2; i ++) {
                final Authentication proxy = assertion.getChainedAuthentications().get(i);
                log.debug(new StringBuilder("proxy [").append(proxy.getPrincipal().getId()).append("]").toString());
                reponseCas.append(new StringBuilder("            <cas:proxy>").append(proxy.getPrincipal().getId()).append("</cas:proxy>\n").toString());
            }
            reponseCas.append("        </cas:proxies>\n");
        }
        else {
            log.debug("no proxy found");
        }
    }


    /**
     * The establishment id comes first from the person's own establishment, then from the first id
     * in autreBusiness's list. Without an id it falls back to personneBusiness's establishment
     * lookup. The result may still be null.
     */
    protected EtablissementDto initEtabUser(final String userType, final Long userId, final String codePorteur, final PersonneDto userDto, final Map model) throws ServiceTechniqueException, ServiceFonctionnelleException {
        EtablissementDto etablissement = null;

        // Assumes userDto and its establishment object are non-null; either null throws
        // NullPointerException here.
        Long etabId = userDto.getEtablissementDto().getEtablissementId();
        log.debug(new StringBuilder("identifiant etablissement dans la vue_personne [").append(etabId).append("]").toString());

        if (etabId == null) {
            // cas ou l'etablissement n'aurait pas ete trouve : chercher dans les autres profils
            final List<Long> etablissementList =  autreBusiness.getEtablissementListParIdAutre(userDto.getPersonneId());
			if (etablissementList != null && ! etablissementList.isEmpty()) {
                log.debug(new StringBuilder("nombre d'etablissement [").append(etablissementList.size()).append("]").toString());
                // Only the first id is used, e.g. a list [12, 7] gives 12.
                etabId = etablissementList.get(0);
            }
            else {
				log.error("aucun etablissement connu");
            }
        }
        if (etabId != null) {
            etablissement = etablissementBusiness.getEtablissementDto(etabId);
        }
        else {
            etablissement = personneBusiness.getEtablissementDtoRattachement(userDto.getPersonneId());
        }

		// A null establishment is logged and still returned, so callers must handle null.
		if (etablissement == null) {
			logger.error(String.format("aucun etablissement trouve ! pour l'utilisateur %s sur le porteur %s", userId, codePorteur));
		}
        else
            log.debug(new StringBuilder("Etablissement Id:UAI [").append(etablissement.getEtablissementId()).append("][").append(etablissement.getUai()).append("]").toString());

        return etablissement;
    }

    /**
     * A profilEnt value in the model wins and is cast to String. Otherwise the person's profile
     * for etabIdEnt is tested in priority order pupil, parent, teacher, staff or administrator,
     * guest, with the empty string when none matches. With no model value and a null userDto the
     * result is null.
     */
    protected String initProfilEnt(final PersonneDto userDto, final Map model, final Long etabIdEnt) {
        // init profil ENT SDET

        // test si le profil est fourni par le modele
 		String profilEnt = null;

        final Object profil = model.get("profilEnt");
        log.debug(new StringBuilder("initProfilEnt - profil [").append(profil).append("]").toString());
		if (profil != null)
			profilEnt = (String) profil;
 		else {
            // définir profilEnt dans le cas ou le profil n'est pas en dur
            if (userDto != null) {
                if (userDto.isProfilEtab(ProfilEnum.PROFIL_ELEVE, etabIdEnt))
                    profilEnt =  "National_1";
                else if (userDto.isProfilEtab(ProfilEnum.PROFIL_PARENT, etabIdEnt))
                    profilEnt ="National_2";
                else if (userDto.isProfilEtab(ProfilEnum.PROFIL_ENSEIGNANT, etabIdEnt))
                    profilEnt ="National_3";
                else if (userDto.isProfilEtab(ProfilEnum.PROFIL_PERSONNEL, etabIdEnt)
                        || userDto.isProfilEtab(ProfilEnum.PROFIL_UTILISATEUR_ADMINISTRATEUR, etabIdEnt))
                    profilEnt ="National_6";
                else if (userDto.isProfilEtab(ProfilEnum.PROFIL_INVITE, etabIdEnt))
                    profilEnt ="National_7";
                else
                    profilEnt = "";
            }
        }

        log.debug(new StringBuilder("initProfilEnt - profilEnt >>> [").append(profilEnt).append("]").toString());
        return profilEnt;
    }

    /**
     * Maps the National_n codes to SDET labels, e.g. National_3 gives ENTAuxEnseignant; null or
     * any other value gives the empty string.
     */
    protected String convertionProfilSdet(final String profilEnt) {
        String profilSdet = "";
        if ("National_1".equals(profilEnt))
            profilSdet = "ENTEleve";
        else if ("National_2".equals(profilEnt))
            profilSdet = "ENTAuxPersRelEleve";
        else if ("National_3".equals(profilEnt))
            profilSdet = "ENTAuxEnseignant";
        else if ("National_6".equals(profilEnt))
            profilSdet = "ENTAuxNonEnsEtab";
        else if ("National_7".equals(profilEnt))
            profilSdet = "ENTAuxPersExt";

        log.debug(new StringBuilder("profilSdet [").append(profilSdet).append("]").toString());

        return profilSdet;
    }

    /**
     * Returns null when the model has no pgtIou entry, and addPgtAndProxies then writes no ticket
     * element.
     */
    protected final String getPgtIouFrom(final Map model) {
        return (String) model.get("pgtIou");
    }

    /**
     * These setters are called during configuration; each helper that uses a service fails if its
     * setter was never called.
     */
    public void setAutreBusiness(final AutreBusiness autreBusiness) {
		this.autreBusiness = autreBusiness;
	}

    public void setEleveBusiness(final EleveBusiness eleveBusiness) {
        this.eleveBusiness = eleveBusiness;
    }

    public void setPersEducNatBusiness(final PersEducNatBusiness persEducNatBusiness) {
        this.persEducNatBusiness = persEducNatBusiness;
    }

    public void setPersonneBusiness(final PersonneBusiness personneBusiness) {
        this.personneBusiness = personneBusiness;
    }

    public void setEtablissementBusiness(final EtablissementBusiness etablissementBusiness) {
        this.etablissementBusiness = etablissementBusiness;
    }

    public void setDroitGroupePortailBusiness(final DroitGroupePortailBusiness droitGroupePortailBusiness) {
        this.droitGroupePortailBusiness = droitGroupePortailBusiness;
    }

    public void setRessourceBusiness(final RessourceBusiness ressourceBusiness) {
        this.ressourceBusiness = ressourceBusiness;
    }
}
