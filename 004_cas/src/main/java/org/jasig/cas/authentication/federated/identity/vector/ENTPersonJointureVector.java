/*
 * Builds an account id by joining valeur with the numeric id of an academy found by its label,
 * then fetches that person for codePorteur. The label comes from setAcademie and the service from
 * setReferentielBusiness, so both must be set before validation. An academy the lookup does not
 * return, a joined id that does not parse and service errors each end in a logged null.
 */
package org.jasig.cas.authentication.federated.identity.vector;

import java.text.DecimalFormat;

import org.jasig.cas.authentication.federated.identity.vector.reference.AbstractVector;
import org.valnorex.socle.api.annuaire.business.ReferentielBusiness;
import org.valnorex.socle.api.annuaire.dto.AcademieDto;
import org.valnorex.socle.api.annuaire.dto.PersonneDto;
import org.valnorex.socle.core.business.exception.ServiceFonctionnelleException;
import org.valnorex.socle.core.business.exception.ServiceTechniqueException;

/**
 * Vecteur d'authentification reposant sur la jointure de la valeur et de l'id de l'academie
 */
public class ENTPersonJointureVector extends AbstractVector
{
    private ReferentielBusiness referentielBusiness;

    protected String academie;

    private final String DECIMAL_PATTERN = "000";


    /**
     * Construit un objet PersonneDto à partir du vecteur
     */
    @Override
    public PersonneDto internalValidate()
    {
        try
        {

            // The query object carries the label and an activated flag; a null reply from the
            // service stops validation.
            AcademieDto academieDto = new AcademieDto();
            academieDto.setActivated(true);
            academieDto.setLibelle(academie);

            academieDto = referentielBusiness.getAcademieCompletParValeur(academieDto);
            if (academieDto == null)
            {
                logger.error("academie agricole non trouve ou inactive");
                return null;
            }

            DecimalFormat df = new DecimalFormat(DECIMAL_PATTERN);

            // The pattern pads the academy id to at least three digits: valeur "12345" with
            // academy id 7 gives "12345007", and with id 1234 gives "123451234".
            String personneIdStr = valeur + df.format(academieDto.getId());

            logger.info("personneIdStr [" + personneIdStr + "]");

            try
            {
                // Parsing failures are caught here so the log shows the joined string rather than
                // only the exception message.
                return personneBusiness.getPersonneDto(Long.parseLong(personneIdStr), codePorteur);
            }
            catch (NumberFormatException e)
            {
                logger.error("erreur de parsing de l'identifiantEnt [" + personneIdStr + "]");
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

    public void setReferentielBusiness(ReferentielBusiness referentielBusiness)
    {
        this.referentielBusiness = referentielBusiness;
    }

    public void setAcademie(String academie)
    {
        this.academie = academie;
    }
}
