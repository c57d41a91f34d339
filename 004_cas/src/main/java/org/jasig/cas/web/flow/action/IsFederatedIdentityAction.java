/*
 * Answers yes or no in a web flow depending on whether the incoming HTTP request carries a
 * non-empty Shib-Session-ID header, which the federation layer sets. When debug logging is
 * enabled, it first logs every request header with its value.
 */
package org.jasig.cas.web.flow.action;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.jasig.cas.web.support.WebUtils;
import org.valnorex.socle.core.utils.config.ConfigAppli;
import org.springframework.webflow.action.AbstractAction;
import org.springframework.webflow.execution.Event;
import org.springframework.webflow.execution.RequestContext;

/**
 * Test la presence d'identification via la federation.
 * L'outils de federation positionne un en-tete (Shib-Session-ID)
 * qui permet de faire la distinction.
 */
public class IsFederatedIdentityAction extends AbstractAction
{

  public ConfigAppli configAppli;

  protected Event doExecute(RequestContext context)
      throws Exception
  {
    logger.debug("isFederatedIdentity start");
    HttpServletRequest request = WebUtils.getHttpServletRequest(context);

    // The guard skips walking and formatting all headers when debug output would be discarded
    // anyway.
    if (logger.isDebugEnabled())
    {
      Enumeration<String> headerNames = request.getHeaderNames();
      while (headerNames.hasMoreElements())
      {
        String headerName = headerNames.nextElement();
        logger.debug(new StringBuilder("HTTP-HEADER [").append(headerName).
            append("]:[").
            append(request.getHeader(headerName)).
            append("]").
            toString());
      }
    }

    String shidSessionId = request.getHeader("Shib-Session-ID");

    // isNotEmpty treats a missing header (null) and an empty value the same way, so both lead to
    // no().
    if (StringUtils.isNotEmpty(shidSessionId))
    {
      logger.debug(
          new StringBuilder("shidSessionId detecte : ").
          append(shidSessionId).
          toString());
      // redirection ok
      return yes();
    }

    logger.debug("aucun shidSessionId trouve");
    //       redirection ko
    return no();
  }

  public void setConfigAppli(ConfigAppli configAppli)
  {
    this.configAppli = configAppli;
  }
}
