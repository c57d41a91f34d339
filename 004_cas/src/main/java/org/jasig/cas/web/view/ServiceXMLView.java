/*
 * Writes the prebuilt XML string from the model's FLUX entry as UTF-8 text/xml and logs it at
 * debug; nothing is checked, and a missing entry prints the text null.
 */
package org.jasig.cas.web.view;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ServiceXMLView extends AbstractCasView {

    @Override
    protected void renderMergedOutputModel(final Map model,
                                           final HttpServletRequest request,
                                           final HttpServletResponse response)
            throws Exception {


        final String reponseXML = (String) model.get("FLUX");

        log.debug(reponseXML);

        response.setContentType(new StringBuilder("text/xml; charset=").append("UTF-8").toString());
        response.getWriter().println(reponseXML);
    }


}
