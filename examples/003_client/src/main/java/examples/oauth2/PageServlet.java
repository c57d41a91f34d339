/*
 * Renders one HTML page for GET and POST. It shows the signed-in user's login id and access token,
 * the application's own token, the result of one organisation call, and the user's message count
 * and first page. POST first sends a message from the user to the user through MessageUtil, then
 * renders the same page with the send result added. The assertion, tokens and sign-in link come
 * from the client library's static helpers, and values from calls and requests pass through esc
 * before being written.
 */
package examples.oauth2;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URLEncoder;
import java.util.Date;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.quaralia.sso.client.soa.MessageUtil;
import com.quaralia.sso.client.soa.OrganUtil;
import com.quaralia.sso.client.util.AssertionUtil;
import com.quaralia.sso.client.util.ContextUtils;
import com.quaralia.sso.client.util.ServiceUtil;
import com.quaralia.sso.client.validation.Assertion;

/**
 * The page: the signed-in login id and token, the application's own (client-credentials) token, one
 * organisation call (?organ=op, with ?token= or the session's token) and the user's messages (POST
 * title= sends one to oneself).
 */
public class PageServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        render(request, response, "");
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Sets UTF-8 before any parameter is read, so title and content decode as UTF-8.
        request.setCharacterEncoding("UTF-8");
        Assertion assertion = AssertionUtil.getAssertion(request);
        // Without an assertion, sender and recipient are both the empty string.
        String me = assertion == null ? "" : assertion.getLoginId();
        // The message goes from me to me with type notice and source example003. The result is
        // escaped here and passed to render as ready HTML.
        String sent = new MessageUtil().sendMessage(AssertionUtil.getAccessToken(request), request.getParameter("title"),
                me, me, "notice", null, "0", request.getParameter("content"), "1", new Date(), null, null, null, null,
                null, null, "example003", null);
        render(request, response, "<p>sendmessage: " + esc(sent) + "</p>");
    }

    private void render(HttpServletRequest request, HttpServletResponse response, String sent) throws IOException {
        Assertion assertion = AssertionUtil.getAssertion(request);
        String me = assertion == null ? "" : assertion.getLoginId();
        // A token parameter overrides the session's token only for the organisation and message
        // calls. The Access token line still shows the session's token.
        String token = request.getParameter("token") != null ? request.getParameter("token")
                : AssertionUtil.getAccessToken(request);
        // The application's own client-credentials assertion, which may be null.
        Assertion app = AssertionUtil.getAssertionStateless();
        // The organ parameter names a public static OrganUtil method taking one String; getAllOu
        // is the default.
        String organ = request.getParameter("organ") != null ? request.getParameter("organ") : "getAllOu";
        String organResult;
        try {
            // The method is called reflectively with the token, and a null result prints as
            // "null".
            organResult = String.valueOf(OrganUtil.class.getMethod(organ, String.class).invoke(null, token));
        } catch (InvocationTargetException e) {
            // An exception thrown by the called method is shown as its simple class name and
            // message instead of failing the page.
            organResult = e.getCause().getClass().getSimpleName() + ": " + e.getCause().getMessage();
        } catch (ReflectiveOperationException e) {
            // Any other reflection failure, such as an unknown name or a different signature, is
            // reported as no such operation.
            organResult = "no such operation " + organ;
        }
        MessageUtil messages = new MessageUtil();
        // The sign-in link is the authorize endpoint for the code flow. ServiceUtil builds the
        // redirect back to this request, which is URL-encoded as one query value.
        String signIn = ContextUtils.getTokenUrl() + "/oauth2/authorize?response_type=code&client_id="
                + ContextUtils.getClientId() + "&redirect_uri="
                + URLEncoder.encode(ServiceUtil.constructRedirectUrl(request, response, null, null, "code", false), "UTF-8");
        response.setContentType("text/html; charset=UTF-8");
        // The send block goes in unchanged, because doPost already escaped it and doGet passes an
        // empty string.
        response.getWriter().print("<html><body><h1>003 client example</h1>"
                + (assertion == null ? "<p>Not signed in. <a href='" + esc(signIn) + "'>Sign in</a></p>"
                        : "<p>Signed in as <b>" + esc(me) + "</b>.</p>")
                + "<p>Access token: <code>" + esc(AssertionUtil.getAccessToken(request)) + "</code></p>"
                + "<p>Application token: <code>" + (app == null ? "none" : esc(app.getAccessToken())) + "</code></p>"
                + "<h2>Organisation: " + esc(organ) + "</h2><pre>" + esc(organResult) + "</pre>"
                + "<h2>Messages</h2>" + sent
                + "<p>countPortalMessage: " + esc(messages.countPortalMessage(token, null, null, null, me, null, null,
                        null, null, null, null, null, null, null, null, null, null)) + "</p>"
                + "<p>paginatorPortalMessage: " + esc(messages.paginatorPortalMessage(token, null, null, null, me, null,
                        null, null, null, null, null, null, null, null, null, null, null, 0, 10)) + "</p>"
                + "<form method='post'>Title <input name='title'> Text <input name='content'>"
                + " <input type='submit' value='Send to myself'></form></body></html>");
    }

    private static String esc(String s) {
        // Escapes &, <, > and the single quote used by the page's attributes. & goes first so the
        // entities added after it are not escaped again. null becomes empty.
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;");
    }
}
