/*
 * Read-only service registry that builds CAS registered services from SSO resources in the
 * database instead of static configuration. save, delete and findServiceById throw
 * UnsupportedOperationException. load reads the DONT_LOAD_REGISTERED_SERVICES property from
 * ConfigAppli and returns an empty list when it is true. Otherwise load fetches every resource
 * from RessourceBusiness, keeps one per URL, and maps the result with Adapter to
 * RegisteredServiceImpl. Business exceptions are logged and make load return null.
 */
package org.jasig.cas.services;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.valnorex.socle.api.admin.business.RessourceBusiness;
import org.valnorex.socle.api.admin.dao.RessourceDao;
import org.valnorex.socle.api.admin.dto.RessourceSSODto;
import org.valnorex.socle.core.business.exception.ServiceFonctionnelleException;
import org.valnorex.socle.core.business.exception.ServiceTechniqueException;
import org.valnorex.socle.core.utils.adapter.Adapter;
import org.valnorex.socle.core.utils.config.ConfigAppli;
import org.valnorex.socle.core.utils.log.Logger;

/**
 * Implémentation de service CAS chargeant les services enregistrés à partir de le base de données au lieu des services
 * de configuration distribués avec CAS.
 */
public class ServiceRegistryDaoImpl implements ServiceRegistryDao {
    private final Logger LOGGER = Logger.getLogger(getClass());

    /** Adapter */
    private Adapter adapter;

    /** ressourceDao */
    private RessourceDao ressourceDao;    
    
    /** ressourceBusiness */
    private RessourceBusiness ressourceBusiness;
    
    /** permet de récupérer la config */
    public ConfigAppli configAppli;
    
    /**
     * Saving is not supported; services come only from the database through load.
     */
    public RegisteredService save(RegisteredService registeredService) {
        throw new UnsupportedOperationException();

    }

    public boolean delete(RegisteredService registeredService) {
        throw new UnsupportedOperationException();
    }

    /**
     * Charge les services enregistré à partir de le base de données
     */
    public List<RegisteredService> load() {
        try {
            // parseBoolean gives true only for "true", ignoring case, so a missing or null
            // property leaves loading on.
            boolean dontLoadRegisteredServices = Boolean.parseBoolean(configAppli.getProprieteStr( "DONT_LOAD_REGISTERED_SERVICES" ));
            
            LOGGER.debug(String.format("dontLoadRegisteredServices [%s]", dontLoadRegisteredServices));
            
            if (dontLoadRegisteredServices) {
            	return new ArrayList<RegisteredService>();
            } else {
    	        List<RessourceSSODto> allRessourceSSOList = ressourceBusiness.getAllServiceCasList();
    	        /* Enlève les doublons et dans le cas de doublons ne remonte que celui qui a le flag proxy/actif */
    	        // builder de filtre par url
    	        HashMap<String, RessourceSSODto> map = new HashMap<String, RessourceSSODto>();
    	        // The first resource seen for a URL is kept. An inactive kept entry is replaced by
    	        // the next active one. An active kept entry without proxy is replaced by an active
    	        // one with proxy. Example: A(url u, inactive), then B(u, active, no proxy), then
    	        // C(u, active, proxy): B replaces A, then C replaces B. Inactive newcomers never
    	        // replace anything, and among equal candidates the earliest wins, so the result
    	        // depends on the source order.
    	        for (RessourceSSODto ressourceSSODto : allRessourceSSOList) {
    	            if (map.containsKey(ressourceSSODto.getUrlStr())) {
    	                if(!map.get(ressourceSSODto.getUrlStr()).getActifBln()) {
    	                    // si le sso deja trouve n'est pas actif, on le remplace
        	                if (ressourceSSODto.getActifBln())
        	                    map.put(ressourceSSODto.getUrlStr(), ressourceSSODto) ;
    	                } else {
    	                    // si le sso deja trouve est actif
    	                    if (ressourceSSODto.getActifBln()) {
    	                        // on regarde s'il n'est pas deja proxyfie
        	                    RessourceSSODto precedentService = map.get(ressourceSSODto.getUrlStr());
        	                    // An active kept entry is only upgraded to a proxy one, never
        	                    // downgraded.
        	                    if( (! precedentService.getProxyBln()) && ressourceSSODto.getProxyBln()) 
        	                        map.put(ressourceSSODto.getUrlStr(), ressourceSSODto) ;
    	                    }
    	                }
    	            } else {
    	                map.put(ressourceSSODto.getUrlStr(), ressourceSSODto);
    	            }
    	        }
    	        List<RessourceSSODto> ressourceSSODtoList = new ArrayList<RessourceSSODto>();
    	        // HashMap iteration order is unspecified, so the returned list does not keep the
    	        // order of the source list.
    	        ressourceSSODtoList.addAll(map.values());
    	
    	        // The unchecked cast relies on the adapter building a list of
    	        // RegisteredServiceImpl from each RessourceSSODto.
    	        List<RegisteredServiceImpl> registeredServiceImpList = (List<RegisteredServiceImpl>) adapter.mapToList(ressourceSSODtoList, RegisteredServiceImpl.class);
    	        List<RegisteredService> registeredServiceList = new ArrayList<RegisteredService>();
    	        registeredServiceList.addAll(registeredServiceImpList);
    	
    	        for (RegisteredService registeredService : registeredServiceList) {
    	            // Writes one tab-separated debug line per service: id, serviceId, name,
    	            // description, enabled, allowedToProxy.
    	            LOGGER.debug(new StringBuilder(String.valueOf(registeredService.getId())).append("\t").append(registeredService.getServiceId()).append("\t")
    	                            .append(registeredService.getName()).append("\t").append(registeredService.getDescription()).append("\t")
    	                            .append(registeredService.isEnabled()).append("\t").append(registeredService.isAllowedToProxy()).toString());
    	        }
    	        return registeredServiceList;
            }
        } catch (ServiceFonctionnelleException e) {
            // An empty list means loading is switched off; null means the resource lookup failed.
            LOGGER.info(e.getMessage());
            return null;
        } catch (ServiceTechniqueException e) {
            LOGGER.error(e.getMessage());
            return null;
        }
    }

    public RegisteredService findServiceById(long id) {
        throw new UnsupportedOperationException();
    }

    /**
     * Accessors used for Spring property injection.
     */
    public Adapter getAdapter() {
        return adapter;
    }

    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
    }

    public RessourceDao getRessourceDao() {
        return ressourceDao;
    }

    public void setRessourceDao(RessourceDao ressourceDao) {
        this.ressourceDao = ressourceDao;
    }

	public RessourceBusiness getRessourceBusiness() {
		return ressourceBusiness;
	}

	public void setRessourceBusiness(RessourceBusiness ressourceBusiness) {
		this.ressourceBusiness = ressourceBusiness;
	}

	public void setConfigAppli(ConfigAppli configAppli) {
		this.configAppli = configAppli;
	}
}
