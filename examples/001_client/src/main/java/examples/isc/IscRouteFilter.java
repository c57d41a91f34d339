/*
 * Example: runs one of the ISC client's CAS filters (init-param filterClass, the other init-params
 * are its own) only while ISC SSO is on; while it is switched off (emergency mode),
 * ISCAuthRouter.isRouteToLocal sends the request straight down the chain.
 */
package examples.isc;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import com.evtevia.isc.ualogin.client.util.ISCAuthRouter;

public class IscRouteFilter implements Filter {

	private Filter target;

	public void init(FilterConfig config) throws ServletException {
		try {
			target = (Filter) Class.forName(config.getInitParameter("filterClass")).newInstance();
		} catch (Exception e) {
			throw new ServletException(e);
		}
		target.init(config);
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		if (!ISCAuthRouter.getRouter().isRouteToLocal(request, response, chain)) {
			target.doFilter(request, response, chain);
		}
	}

	public void destroy() {
		target.destroy();
	}
}
