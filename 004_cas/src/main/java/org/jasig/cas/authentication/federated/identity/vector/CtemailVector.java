/*
 * Resolves an e-mail address held in valeur to a directory account. It asks personneBusiness for
 * every person with that address, then returns the first one that has a teaching or staff profile
 * in at least one establishment. Service errors are logged and end in a null result, as does a
 * lookup that finds nothing.
 */
package org.jasig.cas.authentication.federated.identity.vector;

import java.util.List;

import org.jasig.cas.authentication.federated.identity.vector.reference.AbstractVector;
import org.valnorex.socle.api.annuaire.dto.PersonneDto;
import org.valnorex.socle.api.annuaire.util.ProfilEnum;
import org.valnorex.socle.core.business.exception.ServiceFonctionnelleException;
import org.valnorex.socle.core.business.exception.ServiceTechniqueException;

public class CtemailVector extends AbstractVector
{

    /**
     * Retourne le premier compte enseignant ou personnel associe a l'email
     */
    @Override
    public PersonneDto internalValidate()
    {
        try
        {
            List<PersonneDto> personneDtoList =
                    personneBusiness.getPersonneDtoListParEmailAaf(valeur);

            // A null list is logged as an unknown address; an empty list skips the loop and
            // reaches the final null with no log line.
            if (personneDtoList != null)
            {
                logger.debug("nombre de compte trouve : " +personneDtoList.size());
                // List order decides which account is chosen: when two accounts qualify, the one
                // the directory returns first wins and the rest are ignored.
                for (PersonneDto personneDto : personneDtoList)
                {
                    if (personneDto.isProfilPourAuMoinsUnEtab(ProfilEnum.PROFIL_ENSEIGNANT) ||
                            personneDto.isProfilPourAuMoinsUnEtab(ProfilEnum.PROFIL_PERSONNEL))
                    {
                        logger.info(String.format("enseignant login [%s], alias [%s]",
                                                  personneDto.getLogin(),
                                                  personneDto.getAlias()));
                        return personneDto;
                    }
                }
            }
            else
            {
                logger.error("email associe a aucun compte ENT : " + valeur);
            }

        }
        catch (NumberFormatException e)
        {
            logger.error(e.getMessage(), e);
        }
        catch (ServiceTechniqueException e)
        {
            logger.error(e.getMessage(), e);
        }
        catch (ServiceFonctionnelleException e)
        {
            logger.error(e.getMessage(), e);
        }

        return null;
    }
}
