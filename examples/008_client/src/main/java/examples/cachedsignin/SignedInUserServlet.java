/*
 * Serves one page that looks up a service ticket, first from the ticket request parameter and
 * otherwise from a cookie named ticket. It asks a new CacheHandler for the assertion cached under
 * that ticket. The page shows either the principal name with a sign-out link, or a note that the
 * user is not signed in. The sign-out link uses a logout URL read through LionUtils.
 */
package examples.cachedsignin;

import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jasig.cas.client.util.CacheHandler;
import org.jasig.cas.client.util.LionUtils;
import org.jasig.cas.client.validation.Assertion;

/** The page: the user whose assertion the shared cache holds for this browser's service ticket. */
public class SignedInUserServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String ticket = request.getParameter("ticket");
        // The parameter takes priority over the cookie; if several cookies are named ticket, the
        // last one wins.
        if (ticket == null && request.getCookies() != null) {
            for (Cookie cookie : request.getCookies()) {
                if ("ticket".equals(cookie.getName())) {
                    ticket = cookie.getValue();
                }
            }
        }
        // No ticket, and a ticket with no cached assertion, both lead to the not-signed-in page.
        Assertion assertion = ticket == null ? null : new CacheHandler().getAssertion(ticket);
        // Used as the sign-out service, so logging out is meant to return to the app's root on
        // port 8108.
        String home = "http://127.0.0.1:8108/";
        response.setContentType("text/html; charset=UTF-8");
        response.getWriter().print("<html><body><h1>008 client example</h1>"
                + (assertion == null ? "<p>Not signed in.</p>"
                        : "<p>Signed in as <b>" + assertion.getPrincipal().getName().replace("<", "&lt;") + "</b>.</p>"
                                + "<p><a href='" + LionUtils.getLionValue("cas-server-webapp.logoutUrl") + "?service="
                                + URLEncoder.encode(home, "UTF-8") + "'>Sign out</a></p>")
                + "<p><a href='/'>Home</a> | <a href='/public/about'>Public page</a></p></body></html>");
    }
}
