/*
 * Treats valeur as a numeric account id and fetches that person for the current codePorteur. A
 * value that does not parse as a long, or any service error, is logged and yields null instead of
 * an exception.
 */
package org.jasig.cas.authentication.federated.identity.vector;

import org.jasig.cas.authentication.federated.identity.vector.reference.AbstractVector;
import org.valnorex.socle.api.annuaire.dto.PersonneDto;
import org.valnorex.socle.core.business.exception.ServiceFonctionnelleException;
import org.valnorex.socle.core.business.exception.ServiceTechniqueException;

/**
 * Vecteur d'identite reposant sur l'id du compte
 */
public class ENTPersonIDVector extends AbstractVector
{

    @Override
    public PersonneDto internalValidate()
    {
        try
        {
            logger.debug(
                    String.format("vecteur %s, code porteur %s",
                                  valeur, codePorteur));

            // Long.parseLong rejects blanks, decimals and values outside the long range, so a
            // value such as "12a" ends in the NumberFormatException branch.
            return personneBusiness.getPersonneDto(Long.parseLong(valeur), codePorteur);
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
