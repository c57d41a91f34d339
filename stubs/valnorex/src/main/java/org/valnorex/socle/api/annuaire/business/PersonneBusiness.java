/*
 * Stand-in for the ENT platform's PersonneBusiness (outside code that no registry serves): the directory's persons: look-ups, rights on an ENT (porteur), charter, connections.
 */
package org.valnorex.socle.api.annuaire.business;

import java.util.Date;
import java.util.List;

import org.valnorex.socle.api.annuaire.dto.EtablissementDto;
import org.valnorex.socle.api.annuaire.dto.PersonneDto;
import org.valnorex.socle.core.business.exception.ServiceFonctionnelleException;
import org.valnorex.socle.core.business.exception.ServiceTechniqueException;

public interface PersonneBusiness {

    PersonneDto getPersonneDto(Long personneId, String codePorteur) throws ServiceTechniqueException, ServiceFonctionnelleException;

    List<PersonneDto> getPersonneDtoListParEmailAaf(String emailAaf) throws ServiceTechniqueException, ServiceFonctionnelleException;

    EtablissementDto getEtablissementDtoRattachement(Long personneId) throws ServiceTechniqueException, ServiceFonctionnelleException;

    PersonneDto getInfoConnectionPersonneFromAlias(String alias) throws ServiceTechniqueException, ServiceFonctionnelleException;

    boolean isPersonneAutoriseeSurPorteur(Long personneId, String typeUtilisateur, String codePorteur) throws ServiceTechniqueException, ServiceFonctionnelleException;

    boolean isParentAutoriseeSurPorteur(Long personneId, String codePorteur) throws ServiceTechniqueException, ServiceFonctionnelleException;

    boolean isCharteAccepte(Long personneId, String codePorteur) throws ServiceTechniqueException, ServiceFonctionnelleException;

    void accepteCharte(Long personneId, String codePorteur) throws ServiceTechniqueException, ServiceFonctionnelleException;

    void majDateConnexionPersonneId(Long personneId, Date dateConnexionPrecedente) throws ServiceTechniqueException, ServiceFonctionnelleException;

    List<PersonneDto> getCorrespondantDeploiementListParPorteur(String codePorteur) throws ServiceTechniqueException, ServiceFonctionnelleException;

    boolean isAdministrateurLocal(Long personneId, String codePorteur) throws ServiceTechniqueException, ServiceFonctionnelleException;

    String genereMotDePasseSecondaire() throws ServiceTechniqueException, ServiceFonctionnelleException;
}
