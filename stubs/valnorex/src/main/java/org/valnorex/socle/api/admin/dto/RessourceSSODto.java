/*
 * Stand-in for the ENT platform's RessourceSSODto (outside code that no registry serves): a
 * resource reached through CAS. Its id, serviceId, name, description, enabled, allowedToProxy and
 * evaluationOrder properties are the ones the Adapter copies onto CAS's RegisteredServiceImpl.
 */
package org.valnorex.socle.api.admin.dto;

import java.io.Serializable;

public class RessourceSSODto implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long id;
    private final String nom;
    private final String description;
    private final String urlStr;
    private final Boolean actifBln;
    private final Boolean proxyBln;
    private final Boolean urlParamUAIBln;
    private final Boolean urlParamProfilBln;
    private final int ordre;

    public RessourceSSODto(long id, String nom, String description, String urlStr, boolean actif, boolean proxy,
                           boolean urlParamUAI, boolean urlParamProfil, int ordre) {
        this.id = id;
        this.nom = nom;
        this.description = description;
        this.urlStr = urlStr;
        this.actifBln = actif;
        this.proxyBln = proxy;
        this.urlParamUAIBln = urlParamUAI;
        this.urlParamProfilBln = urlParamProfil;
        this.ordre = ordre;
    }

    public String getUrlStr() { return urlStr; }
    public Boolean getActifBln() { return actifBln; }
    public Boolean getProxyBln() { return proxyBln; }
    public Boolean getUrlParamUAIBln() { return urlParamUAIBln; }
    public Boolean getUrlParamProfilBln() { return urlParamProfilBln; }

    // proprietes d'un service CAS enregistre
    public long getId() { return id; }
    public String getServiceId() { return urlStr; }
    public String getName() { return nom; }
    public String getDescription() { return description; }
    public boolean isEnabled() { return actifBln; }
    public boolean isAllowedToProxy() { return proxyBln; }
    public int getEvaluationOrder() { return ordre; }
    /** The directory releases every principal attribute to the services it registers. */
    public boolean isIgnoreAttributes() { return true; }
}
