/*
 * Runs before each request in the chain. When the request already has a session that holds a CAS
 * assertion, it asks the handler to refresh the ticket-granting ticket at its configured interval.
 * The request always continues down the chain afterwards.
 */
package examples.hikvision;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.jasig.cas.client.util.AbstractCasFilter;
import org.jasig.cas.client.validation.Assertion;

import com.hikvision.sso.client.keepalive.service.IKeepAliveHandler;
import com.hikvision.sso.client.keepalive.service.impl.DefaultKeepAliveHandler;

/**
 * Calls the keep-alive handler for each signed-in request (nothing in 002 calls it).
 */
public class KeepAliveFilter implements Filter {

    /**
     * One handler per filter instance, shared by every request the container sends through this
     * filter.
     */
    private final IKeepAliveHandler keepAliveHandler = new DefaultKeepAliveHandler();

    public void init(final FilterConfig filterConfig) {
    }

    public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain)
            throws IOException, ServletException {
        // getSession(false) does not create a session for anonymous requests, so those requests
        // skip the refresh.
        final HttpSession session = ((HttpServletRequest) request).getSession(false);
        final Assertion assertion = session == null ? null : (Assertion) session.getAttribute(AbstractCasFilter.CONST_CAS_ASSERTION);
        if (assertion != null) {
            keepAliveHandler.refreshTGTByRefreshTgtInterval(session, assertion);
        }
        chain.doFilter(request, response);
    }

    public void destroy() {
    }
}
