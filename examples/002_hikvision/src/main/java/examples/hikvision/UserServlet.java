/*
 * For a GET, shows whether the caller's existing session holds a CAS assertion and, if it does,
 * the principal's name.
 */
package examples.hikvision;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.jasig.cas.client.util.AbstractCasFilter;
import org.jasig.cas.client.validation.Assertion;

/**
 * The example's page: the signed-in user (name&&indexCode&&clientIp&&loginTime&&TGT) or, under /public/, none.
 */
public class UserServlet extends HttpServlet {

    protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
        // getSession(false) keeps this page from creating sessions for visitors who never signed
        // in.
        final HttpSession session = request.getSession(false);
        final Assertion assertion = session == null ? null : (Assertion) session.getAttribute(AbstractCasFilter.CONST_CAS_ASSERTION);
        response.setContentType("text/html; charset=UTF-8");
        // The principal name is a &&-joined string. Its first field is shown in bold and the whole
        // string follows in code, so a name starting admin&& shows admin. A name without && comes
        // back whole as element 0.
        response.getWriter().write("<html><body><p>" + (assertion == null ? "Not signed in."
                : "Signed in as <b>" + assertion.getPrincipal().getName().split("&&")[0] + "</b> (<code>"
                        + assertion.getPrincipal().getName() + "</code>).") + "</p></body></html>");
    }
}
