/*
 * Checks a second password for users whose credentials username is a type followed by an id, and
 * only the UT type is checked. The type and id are split at LONGUEUR_USERTYPE. For UT, the person
 * record is loaded by id and the submitted password is compared with the stored second password.
 * The failure counter is reset on success and incremented on failure, then saved; other types
 * pass.
 */
package org.jasig.cas.authentication.handler.support;

import javax.servlet.http.HttpServletRequest;

import org.jasig.cas.authentication.handler.AuthenticationException;
import org.jasig.cas.authentication.principal.UsernamePasswordCredentials;
import org.jasig.cas.util.ConstantesCasServer;
import org.valnorex.socle.api.annuaire.business.PersEducNatBusiness;
import org.valnorex.socle.api.annuaire.dto.PersEducNatDto;
import org.valnorex.socle.core.utils.CryptageUtils;

/**
 * Handler d'authentification de second niveau, vérifiant le second mot de passe des utilisateurs de type UT.
 */
public class AuthenticationLevel2 extends AbstractUsernamePasswordAuthenticationHandler {

	/**
	 * Bussiness des personnes
	 */ 
	private PersEducNatBusiness persEducNatBusiness;
	
	protected boolean authenticateUsernamePasswordInternal(UsernamePasswordCredentials credentials,HttpServletRequest request) throws AuthenticationException {
		String username = credentials.getUsername();
		String password = credentials.getPassword();
		// A username shorter than the type prefix cannot be split, so it is refused.
		if (username.length() < ConstantesCasServer.LONGUEUR_USERTYPE) {
			return false;
		}
		
		String userType = getProfil(username);
		String userId = getUserId(username);
		if("UT".equals(userType)){
			try {	
                // userId must parse as a long. A non-numeric id throws, is caught below and
                // refuses the login.
                PersEducNatDto persEducNatDto = persEducNatBusiness.getPersEducNatDtoParId(new Long(userId));
                String passwordUser="";
                
                // With no record or no second password there is nothing to check, so the login
                // passes.
                if(persEducNatDto==null || persEducNatDto.getSecondPassword()==null){
                	return true;
                }
                
                // Same rule as the first level: a stored value of length LONGUEUR_MD5 is compared
                // with the MD5 of the input, anything else with the raw input.
                if(persEducNatDto.getSecondPassword().length() == ConstantesCasServer.LONGUEUR_MD5){
                    passwordUser = CryptageUtils.md5(password); 
                }else {
                	passwordUser= password;
                }
                
                // A correct password is refused once the counter reaches NB_IDENTIFICATION_KO, and
                // that refusal raises the counter further. If the limit were 3 and the counter 3,
                // the right password would return false and store 4.
                if(passwordUser.equals(persEducNatDto.getSecondPassword()) && persEducNatDto.getNombreIdentificationKO()<ConstantesCasServer.NB_IDENTIFICATION_KO ){               
                    persEducNatDto.setNombreIdentificationKO(0);
                    persEducNatDto.setRelDisciplineFonctionEtablissementPersEducNatDtoList(null);
                    persEducNatBusiness.majPersEducNatDto(persEducNatDto);		                		                
                	return true;
                }else {
                	int nbechec = persEducNatDto.getNombreIdentificationKO();
                	nbechec++;
                	persEducNatDto.setNombreIdentificationKO(nbechec);
                	persEducNatDto.setRelDisciplineFonctionEtablissementPersEducNatDtoList(null);
                    persEducNatBusiness.majPersEducNatDto(persEducNatDto);		                		                
                    return false;
                }
            } catch (Exception e) {
            	log.error("Erreur lors de la r\ufffdcup\ufffdration de l'utilisateur");
                return false;
            }			
		}
		// Non-UT types skip the second password entirely.
		return true;
	}
	
	/**
     * Méthode spécifiée par AbstractUsernamePasswordAuthenticationHandler.doAuthentication().
     * @see org.jasig.cas.authentication.handler.support.AbstractUsernamePasswordAuthenticationHandler#authenticateUsernamePasswordInternal
     */
    @Override
    protected boolean authenticateUsernamePasswordInternal(UsernamePasswordCredentials credentials) throws AuthenticationException {
        return this.authenticateUsernamePasswordInternal(credentials,null);
    }
    /**
     * getProfil and getUserId split at the same index, so when LONGUEUR_USERTYPE is 2, UT42 gives
     * UT and 42.
     */
    private String getProfil(String username){
    	return username.substring(0, ConstantesCasServer.LONGUEUR_USERTYPE);
    }
    private String getUserId(String username){
    	return username.substring(ConstantesCasServer.LONGUEUR_USERTYPE);
    }

    /**
     * Mutateur de persEducNatBusiness permettant l'authentification d'une personne.
     * @param persEducNatBusiness
     */ 
    public void setPersEducNatBusiness(PersEducNatBusiness persEducNatBusiness) {
        this.persEducNatBusiness = persEducNatBusiness;
    }


}
