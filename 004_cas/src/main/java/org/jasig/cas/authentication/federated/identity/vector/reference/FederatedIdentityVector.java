/*
 * Contract for an identity vector: the caller sets the value and carrier code, then validate
 * returns the matching person or null.
 */
package org.jasig.cas.authentication.federated.identity.vector.reference;

import org.valnorex.socle.api.annuaire.dto.PersonneDto;

public interface FederatedIdentityVector
{
    public PersonneDto validate();

    public String getNom();

    public String getValeur();

    public void setValeur(String valeur);

    public boolean isMultiValue();

    public String getSeparateur();

    public void setCodePorteur(String codePorteur);

}
