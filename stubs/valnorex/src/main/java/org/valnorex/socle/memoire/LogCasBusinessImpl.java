/*
 * Stand-in for the ENT platform's implementation of LogCasBusiness (outside code that no registry serves):
 * the journal of CAS login attempts, kept in the in-memory store (SocleMemoire) and logged.
 */
package org.valnorex.socle.memoire;

import org.valnorex.socle.api.admin.business.LogCasBusiness;
import org.valnorex.socle.api.admin.dto.LogCasLoginNiv1Dto;
import org.valnorex.socle.core.business.exception.ServiceTechniqueException;
import org.valnorex.socle.core.utils.log.Logger;

public class LogCasBusinessImpl implements LogCasBusiness {

    private static final Logger LOGGER = Logger.getLogger(LogCasBusinessImpl.class);

    public void sauvegardeLogCasNiveau1(LogCasLoginNiv1Dto logCasLoginNiv1Dto) throws ServiceTechniqueException {
        SocleMemoire.get().logsCas.add(SocleMemoire.copie(logCasLoginNiv1Dto));
        LOGGER.info("log CAS niveau 1 : " + logCasLoginNiv1Dto);
    }
}
