/*
 * Stand-in for the ENT platform's implementation of RessourceBusiness (outside code that no registry serves):
 * resources of the in-memory store (SocleMemoire).
 */
package org.valnorex.socle.memoire;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.valnorex.socle.api.admin.business.RessourceBusiness;
import org.valnorex.socle.api.admin.dto.RessourceSSODto;
import org.valnorex.socle.core.business.exception.ServiceFonctionnelleException;
import org.valnorex.socle.core.business.exception.ServiceTechniqueException;

public class RessourceBusinessImpl implements RessourceBusiness {

    /** Ressources declarees comme services CAS, actives ou non. */
    public List<RessourceSSODto> getAllServiceCasList() throws ServiceTechniqueException {
        List<RessourceSSODto> resultat = new ArrayList<RessourceSSODto>();
        for (SocleMemoire.Ressource r : SocleMemoire.get().ressources) {
            if (r.cas) {
                resultat.add(r.dto);
            }
        }
        return resultat;
    }

    public String getUrlCatalogueCNS(String codePorteur) throws ServiceTechniqueException, ServiceFonctionnelleException {
        String url = SocleMemoire.get().urlsCatalogueCns.get(codePorteur);
        if (url == null) {
            throw new ServiceFonctionnelleException("pas de catalogue CNS pour le porteur " + codePorteur);
        }
        return url;
    }

    /** Attributs a renvoyer aux services de cet hote (liste separee par des virgules), ou null. */
    public String getRessourceAttribut(String host) throws ServiceTechniqueException {
        return SocleMemoire.get().attributsParHote.get(host);
    }

    /** Ressources actives ouvertes a l'un des etablissements. */
    public List<RessourceSSODto> getRessourceSSOActifDtoListParEtablissementList(List<Long> etablissementIdList)
            throws ServiceTechniqueException {
        List<RessourceSSODto> resultat = new ArrayList<RessourceSSODto>();
        for (SocleMemoire.Ressource r : SocleMemoire.get().ressources) {
            if (r.dto.getActifBln() && !Collections.disjoint(r.etablissements, etablissementIdList)) {
                resultat.add(r.dto);
            }
        }
        return resultat;
    }
}
