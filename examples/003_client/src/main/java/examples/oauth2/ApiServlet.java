/*
 * Answers GET and POST with a JSON object naming the request URI. For URIs ending in /fail it
 * throws a ServletException, which the container turns into a server error.
 */
package examples.oauth2;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** The API behind AuthorizingFilter: answers which path it served; /api/fail fails as a broken service would. */
public class ApiServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        if (request.getRequestURI().endsWith("/fail")) {
            throw new ServletException("the service failed");
        }
        response.setContentType("application/json; charset=UTF-8");
        // Double quotes are dropped from the URI before it goes inside the JSON string, so
        // /api/orders gives {"served":"/api/orders"}.
        response.getWriter().print("{\"served\":\"" + request.getRequestURI().replace("\"", "") + "\"}");
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        // POST is handled exactly like GET.
        doGet(request, response);
    }
}
