/*
 * Stand-in for the ENT platform's GroupeScolariteBusiness (outside code that no registry serves): school groups: a person's schools and school functions.
 */
package org.valnorex.socle.api.annuaire.business;

import java.util.List;

import org.valnorex.socle.api.annuaire.dto.EtablissementDto;
import org.valnorex.socle.core.business.exception.ServiceFonctionnelleException;
import org.valnorex.socle.core.business.exception.ServiceTechniqueException;

public interface GroupeScolariteBusiness {

    List<EtablissementDto> getEtablissementDtoListParUtilisateurId(Long utilisateurId, String typeUtilisateur, String codePorteur) throws ServiceTechniqueException, ServiceFonctionnelleException;

    void rattacheParentGroupesApresValidation(Long parentId, Long eleveId, String codePorteur) throws ServiceTechniqueException, ServiceFonctionnelleException;

    boolean isPersonnelDeDirection(Long personneId, List<Long> etablissementIdList, String codePorteur) throws ServiceTechniqueException, ServiceFonctionnelleException;

    boolean isPersonnelVieScolaire(Long personneId, List<Long> etablissementIdList, String codePorteur) throws ServiceTechniqueException, ServiceFonctionnelleException;

    boolean isChefTravaux(Long personneId, List<Long> etablissementIdList, String codePorteur) throws ServiceTechniqueException, ServiceFonctionnelleException;

    boolean isCoordinnateurPedagogique(Long personneId, List<Long> etablissementIdList, String codePorteur) throws ServiceTechniqueException, ServiceFonctionnelleException;

    boolean isCoordonnateurPedagogiqueCfa(Long personneId, List<Long> etablissementIdList, String codePorteur) throws ServiceTechniqueException, ServiceFonctionnelleException;

    boolean isPersonnelSurveillance(Long personneId, List<Long> etablissementIdList, String codePorteur) throws ServiceTechniqueException, ServiceFonctionnelleException;

    boolean isAssistantEducation(Long personneId, List<Long> etablissementIdList, String codePorteur) throws ServiceTechniqueException, ServiceFonctionnelleException;

    boolean isPersonnelAdministratif(Long personneId, List<Long> etablissementIdList, String codePorteur) throws ServiceTechniqueException, ServiceFonctionnelleException;

    boolean isPersonnelCollectivite(Long personneId, List<Long> etablissementIdList, String codePorteur) throws ServiceTechniqueException, ServiceFonctionnelleException;
}
