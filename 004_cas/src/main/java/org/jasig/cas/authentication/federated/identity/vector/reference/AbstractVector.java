/*
 * Holds the shared state of an identity vector and the two-step validation each subclass goes
 * through. A caller sets the value, then validate checks it against the configured regular
 * expression and, only on a match, hands over to the subclass's internalValidate, which returns
 * the resolved person or null. Name, pattern, carrier code and the person service are injected
 * through setters.
 */
package org.jasig.cas.authentication.federated.identity.vector.reference;

import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.valnorex.socle.api.annuaire.business.PersonneBusiness;
import org.valnorex.socle.api.annuaire.dto.PersonneDto;

public abstract class AbstractVector implements FederatedIdentityVector
{

    protected String nom;

    protected String pattern;

    protected String valeur;

    /**
     * Read by callers through isMultiValue and getSeparateur; this class does not split valeur
     * itself.
     */
    protected boolean multiValue = false;

    protected String separateur;

    protected String codePorteur;

    protected PersonneBusiness personneBusiness;

    /**
     * Created from the runtime class, so log lines carry the concrete vector's name.
     */
    protected final Log logger = LogFactory.getLog(this.getClass());

    /**
     * Verifie que la valeur correspond au pattern du vecteur
     */
    protected boolean preValidate() {
        // Pattern.matches needs the whole value to match, so pattern "[0-9]+" rejects "12a"; a
        // null or empty value or pattern fails before the regex runs.
        boolean resultat =
                StringUtils.isNotEmpty(valeur) &&
                  StringUtils.isNotEmpty(pattern) &&
                  Pattern.matches(pattern, valeur);

        logger.debug(String.format("matching de la valeur [%s] au pattern %s du " +
                                           "vecteur [%s] : [%b]",
                                   valeur,
                                   pattern,
                                   nom,
                                   resultat));
        return resultat;
    }

    @Override
    public PersonneDto validate()
    {
        if (preValidate())
        {
            return internalValidate();
        }
        else
        {
            return null;
        }

    }

    /**
     * Runs only after preValidate has accepted valeur; returns null when no account is resolved.
     */
    public abstract PersonneDto internalValidate();

    @Override
    public String getNom()
    {
        return nom;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    @Override
    public String getValeur()
    {
        return valeur;
    }

    @Override
    public void setValeur(String valeur)
    {
        this.valeur = valeur;
    }

    public void setPersonneBusiness(PersonneBusiness personneBusiness)
    {
        this.personneBusiness = personneBusiness;
    }

    public boolean isMultiValue()
    {
        return multiValue;
    }

    public void setMultiValue(boolean multiValue)
    {
        this.multiValue = multiValue;
    }

    public String getSeparateur()
    {
        return separateur;
    }

    public void setSeparateur(String separateur)
    {
        this.separateur = separateur;
    }

    public void setNom(String nom)
    {
        this.nom = nom;
    }

    @Override
    public void setCodePorteur(String codePorteur)
    {
        this.codePorteur = codePorteur;
    }
}
