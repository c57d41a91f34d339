/*
 * Resolves a pipe-separated vector of profile, last name, first name, Sconet id and establishment
 * code to a directory account. It finds the establishment, then the pupil with that Sconet id in
 * it, then the pupil's person record. Profile codes 3 and 4 return that pupil; codes 1 and 2
 * search the pupil's parents for one whose last and first names match the vector. Any other code,
 * a missing record, a parse failure or a service error yields a logged null. The three business
 * services are injected through setters and must all be set before validation.
 */
package org.jasig.cas.authentication.federated.identity.vector;

import java.io.UnsupportedEncodingException;
import java.text.Collator;
import java.util.Iterator;
import java.util.List;

import org.jasig.cas.authentication.federated.identity.vector.reference.AbstractVector;
import org.valnorex.socle.api.annuaire.business.EleveBusiness;
import org.valnorex.socle.api.annuaire.business.EtablissementBusiness;
import org.valnorex.socle.api.annuaire.business.PersRelationBusiness;
import org.valnorex.socle.api.annuaire.dto.EleveDto;
import org.valnorex.socle.api.annuaire.dto.EtablissementDto;
import org.valnorex.socle.api.annuaire.dto.PersRelationDto;
import org.valnorex.socle.api.annuaire.dto.PersonneDto;
import org.valnorex.socle.core.business.exception.ServiceFonctionnelleException;
import org.valnorex.socle.core.business.exception.ServiceTechniqueException;

public class FrEduVecteurVector extends AbstractVector
{

    /**
     * Charset name used to reinterpret the first name bytes; the name is checked at runtime, which
     * is why an UnsupportedEncodingException branch exists.
     */
    private final String UTF8 = "UTF-8";

    private EtablissementBusiness etablissementBusiness;
    private EleveBusiness eleveBusiness;
    private PersRelationBusiness persRelationBusiness;

    @Override
    public PersonneDto internalValidate()
    {
        // vecteur de la forme profil|nom|prenom|idSconet|etablissement
        String[] frEduVecteur = valeur.split("\\|");

        // Only indexes 0 to 4 are read, so a vector needs at least five fields and any extra field
        // is ignored; the pipe is escaped above because split takes a regular expression.
        String profilStr = frEduVecteur[0];
        // The last name is used exactly as sent, unlike the first name, which is re-decoded below.
        String frEduVecteurNom = frEduVecteur[1];

        try
        {
            // The container reads each header byte as one ISO-8859-1 character: those bytes, sent by
            // the identity provider in UTF-8, are decoded as UTF-8.
            String frEduVecteurPrenom = new String(frEduVecteur[2].getBytes("ISO-8859-1"), UTF8);
            // Parsed before the establishment lookup, so a bad Sconet id fails with the parsing
            // log message and makes no service call.
            Long frEduVecteurIdSconet = Long.parseLong(frEduVecteur[3]);
            EtablissementDto etablissementDto =
                    etablissementBusiness.getEtablissementDto(frEduVecteur[4]);

            if (etablissementDto == null || frEduVecteurIdSconet == null)
            {
                logger.error(
                        String.format("informations imcompletes : etablissement %s, id sconet %s pour le vecteur",
                                      profilStr, valeur));
                return null;
            }
            else
            {

                // The pupil is looked up by the pair of establishment id and Sconet id, not by the
                // Sconet id alone.
                EleveDto eleveDto =
                        eleveBusiness.getEleveDtoParEtabIdSconet(etablissementDto.getEtablissementId(),
                                                                 frEduVecteurIdSconet);

                if (eleveDto == null)
                {
                    logger.error("eleve non identifie : id Sconet [" + frEduVecteurIdSconet + "], etablissement ["
                                 + etablissementDto.getEtablissementId() + "]");
                    return null;
                }
                else
                {

                    // Fetched before the profile code is checked, so even an unknown code costs
                    // this call; the parent branch needs its person id.
                    PersonneDto personneFromVecteur =
                            personneBusiness.getPersonneDto(eleveDto.getPersonneId(), codePorteur);

                    if ("3".equals(profilStr) || "4".equals(profilStr))
                    {
                        logger.info("FrEduVecteur profil eleve");
                        return personneFromVecteur;
                    }

                    else
                    {
                        if ("1".equals(profilStr) || "2".equals(profilStr))
                        {
                            logger.info("FrEduVecteur profil parent");
                            List<PersRelationDto> parentPersonneDtoList =
                                    persRelationBusiness.getParentListParEleve(personneFromVecteur.getPersonneId());

                            // Primary strength ignores case and accents, so a vector name "HELENE"
                            // matches a stored "Hélène"; the collator follows the JVM default
                            // locale.
                            Collator collator = Collator.getInstance();
                            collator.setStrength(Collator.PRIMARY);
                            for (Iterator<PersRelationDto> iterator = parentPersonneDtoList.iterator();
                                 iterator.hasNext(); )
                            {
                                PersRelationDto persRelationDto = iterator.next();


                                logger.debug("pers relation nom usage [" + persRelationDto.getNomUsage() + "]");
                                logger.debug("pers relation prenom [" + persRelationDto.getPrenom() + "]");

                                // Both last name and first name must match; the first matching
                                // parent in list order is returned, and no match returns null
                                // without an error log.
                                if (collator.compare(frEduVecteurNom, persRelationDto.getNomUsage()) == 0 &&
                                        collator.compare(frEduVecteurPrenom, persRelationDto.getPrenom()) == 0)
                                {
                                    logger.info(
                                            String.format("FrEduVecteur parent login [%s], alias [%s]",
                                                          persRelationDto.getLogin(),
                                                          persRelationDto.getAlias()));

                                    // A PersRelationDto is returned as a PersonneDto, so the
                                    // parent's relation record itself becomes the resolved
                                    // account.
                                    return persRelationDto;
                                }
                            }

                            return null;

                        }
                        else
                        {
                            logger.error(
                                    String.format("profil %s inconnu dans le vecteur %s",
                                                  profilStr, valeur));
                            return null;
                        }

                    }
                }
            }
        }
        catch (UnsupportedEncodingException e)
        {
            logger.error(e.getMessage(), e);
            return null;
        }
        catch (NumberFormatException e)
        {
            // The Sconet id is the only value parsed in this try block, so this message names it.
            logger.error("erreur de parsing de l'identifiant sconet [" + frEduVecteur[3] + "]");
            return null;
        }
        catch (ServiceTechniqueException e)
        {
            logger.error(e.getMessage(), e);
            return null;
        }
        catch (ServiceFonctionnelleException e)
        {
            logger.error(e.getMessage(), e);
            return null;
        }
    }

    public void setEtablissementBusiness(EtablissementBusiness etablissementBusiness)
    {

        this.etablissementBusiness = etablissementBusiness;
    }

    public void setEleveBusiness(EleveBusiness eleveBusiness)
    {
        this.eleveBusiness = eleveBusiness;
    }

    public void setPersRelationBusiness(PersRelationBusiness persRelationBusiness)
    {
        this.persRelationBusiness = persRelationBusiness;
    }
}
