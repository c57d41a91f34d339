/*
 * Renders an HTML list for a GET request: each listed session attribute, each listed request
 * header, then the client address and the two server addresses that CasUtils derives from the
 * request. Every value passes through html, so a missing session, attribute or header prints as
 * "null".
 */
package examples.ent;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.jasig.cas.client.util.CasUtils;

/**
 * The example's page: the ENT session attributes and request headers set by 007's filters, and the
 * CAS server and application address 006's CasUtils chooses for the client address.
 */
public class EntSessionServlet extends HttpServlet {

    /**
     * Session attribute names, printed in this order; MOD_AUTH_CAS is read only from the session
     * and never as a header.
     */
    private static final String[] SESSION = {"ENT_TICKET", "ENT_USERTYPE", "ENT_USERID", "ENT_USERGROUPES", "ENT_PORTEUR", "MOD_AUTH_CAS"};
    private static final String[] HEADERS = {"ENT_USERTYPE", "ENT_USERID", "ENT_USERGROUPES", "ENT_PORTEUR"};

    protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
        // getSession(false) returns null instead of creating a session, so showing the page never
        // starts one.
        final HttpSession session = request.getSession(false);
        response.setContentType("text/html; charset=UTF-8");
        final PrintWriter out = response.getWriter();
        out.println("<html><head><title>ENT session</title></head><body><h1>ENT session</h1><ul>");
        for (final String name : SESSION) {
            out.println("<li>session " + name + " = " + html(session == null ? null : session.getAttribute(name)) + "</li>");
        }
        for (final String name : HEADERS) {
            out.println("<li>header " + name + " = " + html(request.getHeader(name)) + "</li>");
        }
        out.println("<li>client address = " + html(CasUtils.getIpAddr(request)) + "</li>");
        out.println("<li>CAS server = " + html(CasUtils.chooseRealSsoServer(request)) + "</li>");
        out.println("<li>application = " + html(CasUtils.chooseRealServer(request)) + "</li>");
        out.println("</ul></body></html>");
    }

    /**
     * String.valueOf turns null into "null". "&" is replaced first so that the "&" of "&lt;" is
     * not escaped a second time, e.g. "a<b&c" becomes "a&lt;b&amp;c".
     */
    private static String html(final Object value) {
        return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;");
    }
}
