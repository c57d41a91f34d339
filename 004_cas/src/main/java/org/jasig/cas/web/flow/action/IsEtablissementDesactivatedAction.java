/*
 * Works out which user groups are affected by establishment maintenance from two configuration
 * properties read through the injected ConfigAppli. getDesactivationType is the method that
 * computes the answer, and setConfigAppli must run before it because it dereferences the field.
 */
package org.jasig.cas.web.flow.action;

import org.valnorex.socle.core.utils.config.ConfigAppli;
import org.springframework.webflow.action.AbstractAction;
import org.springframework.webflow.execution.Event;
import org.springframework.webflow.execution.RequestContext;

public class IsEtablissementDesactivatedAction extends
                AbstractAction
{
  /**
   * These labels hold HTML numeric character references and are returned as they are by
   * getDesactivationType.
   */
  private final String TOUS = "enseignants, &#233;l&#232;ves et parents";
  private final String PARENTS_ELEVES = "&#233;l&#232;ves et parents";
  private final String ENSEIGNANTS = "enseignants";
  private final String AUCUN = "aucun";

  private ConfigAppli configAppli;


  protected Event doExecute(RequestContext context)
      throws Exception
  {

    return null;
  }


  public String getDesactivationType() throws Exception
  {
    // A property counts as set only when it is neither null nor empty. Both set gives TOUS, only
    // the parents/pupils list gives PARENTS_ELEVES, only the teachers list gives ENSEIGNANTS, and
    // neither gives AUCUN. For example, a non-empty teachers list with an empty parents list
    // returns ENSEIGNANTS.
    String etablissementMaintenanceEnseignantsValeur = configAppli.getProprieteStr(
        "etablissement.maintenance.enseignants.uai.list");
    String etablissementMaintenanceParentsElevesValeur = configAppli.getProprieteStr(
        "etablissement.maintenance.parentsEleves.uai.list");

    if (!(etablissementMaintenanceParentsElevesValeur == null ||
        etablissementMaintenanceParentsElevesValeur.length() == 0)
        && !(etablissementMaintenanceEnseignantsValeur == null ||
        etablissementMaintenanceEnseignantsValeur.length() == 0))
    {
      logger.debug(
          "etablissement.maintenance.enseignants.uai.list et etablissement.maintenance.parentsEleves.uai.list renseignees");
      return TOUS;
    }
    else if (!(etablissementMaintenanceParentsElevesValeur == null ||
        etablissementMaintenanceParentsElevesValeur.length() == 0))
    {
      logger.debug(
          "etablissement.maintenance.parentsEleves.uai.list renseignee");
      return PARENTS_ELEVES;
    }
    else if (!(etablissementMaintenanceEnseignantsValeur == null ||
        etablissementMaintenanceEnseignantsValeur.length() == 0))
    {
      logger.debug(
          "etablissement.maintenance.enseignants.uai.list renseignee");
      return ENSEIGNANTS;
    }
    else
    {
      return AUCUN;
    }
  }

  public void setConfigAppli(ConfigAppli configAppli)
  {
    this.configAppli = configAppli;
  }

  public ConfigAppli getConfigAppli()
  {
    return configAppli;
  }
}
