/*
 * Answers GET with a JSON object holding the principal name of the CAS assertion stored in the
 * session under AbstractCasFilter.CONST_CAS_ASSERTION. The filter in front must already have
 * stored that assertion; getSession() creates a session if none exists.
 */
package examples.authentication;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jasig.cas.client.util.AbstractCasFilter;
import org.jasig.cas.client.validation.Assertion;

/**
 * The example's API: the signed-in CAS user (reached only through VueAuthenticationFilter).
 */
public class MeServlet extends HttpServlet {

    protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
        final Assertion assertion = (Assertion) request.getSession().getAttribute(AbstractCasFilter.CONST_CAS_ASSERTION);
        response.setContentType("application/json; charset=UTF-8");
        response.getWriter().write("{\"user\": \"" + assertion.getPrincipal().getName() + "\"}");
    }
}
