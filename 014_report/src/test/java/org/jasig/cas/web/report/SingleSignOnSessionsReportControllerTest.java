package org.jasig.cas.web.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.jasig.cas.CentralAuthenticationServiceImpl;
import org.jasig.cas.authentication.AuthenticationManagerImpl;
import org.jasig.cas.authentication.ImmutableAuthentication;
import org.jasig.cas.authentication.handler.AuthenticationHandler;
import org.jasig.cas.authentication.handler.support.SimpleTestUsernamePasswordAuthenticationHandler;
import org.jasig.cas.authentication.principal.CredentialsToPrincipalResolver;
import org.jasig.cas.authentication.principal.SimplePrincipal;
import org.jasig.cas.authentication.principal.UsernamePasswordCredentials;
import org.jasig.cas.authentication.principal.UsernamePasswordCredentialsToPrincipalResolver;
import org.jasig.cas.ticket.TicketGrantingTicketImpl;
import org.jasig.cas.ticket.registry.DefaultTicketRegistry;
import org.jasig.cas.ticket.support.TimeoutExpirationPolicy;
import org.jasig.cas.util.DefaultUniqueTicketIdGenerator;
import org.junit.Test;
import org.springframework.context.support.StaticApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.annotation.AnnotationMethodHandlerAdapter;
import org.springframework.web.servlet.mvc.annotation.DefaultAnnotationHandlerMapping;

/** The report through Spring MVC's annotation mapping, on CAS's own service and registry. */
public class SingleSignOnSessionsReportControllerTest {

	private final DefaultTicketRegistry registry = new DefaultTicketRegistry();
	private final CentralAuthenticationServiceImpl cas = new CentralAuthenticationServiceImpl();
	private final DefaultAnnotationHandlerMapping mapping = new DefaultAnnotationHandlerMapping();
	private final AnnotationMethodHandlerAdapter adapter = new AnnotationMethodHandlerAdapter();

	@Test
	public void sessionsAreListedByTypeAndDestroyed() throws Exception {
		final AuthenticationManagerImpl manager = new AuthenticationManagerImpl();
		manager.setAuthenticationHandlers(Arrays.<AuthenticationHandler>asList(new SimpleTestUsernamePasswordAuthenticationHandler()));
		manager.setCredentialsToPrincipalResolvers(Arrays.<CredentialsToPrincipalResolver>asList(new UsernamePasswordCredentialsToPrincipalResolver()));
		final TimeoutExpirationPolicy policy = new TimeoutExpirationPolicy(60000);
		cas.setAuthenticationManager(manager);
		cas.setTicketRegistry(registry);
		cas.setTicketGrantingTicketUniqueTicketIdGenerator(new DefaultUniqueTicketIdGenerator());
		cas.setTicketGrantingTicketExpirationPolicy(policy);
		final String alice = cas.createTicketGrantingTicket(credentials("alice"));
		final String bob = cas.createTicketGrantingTicket(credentials("bob"));
		final String pgt = "TGT-PGT-1";
		registry.addTicket(new TicketGrantingTicketImpl(pgt, (TicketGrantingTicketImpl) registry.getTicket(alice),
				new ImmutableAuthentication(new SimplePrincipal("https://127.0.0.1:8443/proxy")), policy));

		final StaticApplicationContext context = new StaticApplicationContext();
		context.getBeanFactory().registerSingleton("ssoSessionsReportController", new SingleSignOnSessionsReportController(cas, registry));
		context.refresh();
		mapping.setAlwaysUseFullPath(true);
		mapping.setApplicationContext(context);
		adapter.setAlwaysUseFullPath(true);

		String json = call("GET", "/getSsoSessions", null, null);
		assertTrue(json, json.contains("\"authenticated_principal\":\"alice\"") && json.contains("\"authenticated_principal\":\"bob\""));
		assertTrue(json, json.contains("\"totalTicketGrantingTickets\":2,\"totalProxyGrantingTickets\":1,\"totalUsageCount\":0,\"totalPrincipals\":2"));
		assertTrue(json, json.contains("\"authentication_date_formatted\":\"20"));
		json = call("GET", "/getSsoSessions", "type", "PROXIED");
		assertTrue(json, json.contains("\"ticket_granting_ticket\":\"" + pgt + "\""));
		assertTrue(json, json.contains("\"proxied_by\":\"https://127.0.0.1:8443/proxy\"") && json.contains("\"authenticated_principal\":\"alice\""));
		assertFalse(json, json.contains(bob));
		json = call("GET", "/getSsoSessions", "type", "DIRECT");
		assertTrue(json, json.contains(alice) && json.contains(bob) && !json.contains(pgt));

		assertEquals("{\"status\":200,\"ticketGrantingTicket\":\"" + bob + "\"}", call("POST", "/destroySsoSession", "ticketGrantingTicket", bob));
		assertNull(registry.getTicket(bob));
		assertEquals("{\"status\":200}", call("POST", "/destroySsoSessions", "type", "PROXIED"));
		assertNull(registry.getTicket(pgt));
		assertNotNull(registry.getTicket(alice));

		final MockHttpServletRequest request = new MockHttpServletRequest("GET", "/cas/statistics/ssosessions");
		request.setContextPath("/cas");
		final ModelAndView page = adapter.handle(request, new MockHttpServletResponse(), mapping.getHandler(request).getHandler());
		assertEquals("ssoSessionsView", page.getViewName());
		final Collection<?> sessions = (Collection<?>) page.getModel().get("activeSsoSessions");
		assertEquals(1, sessions.size());
		assertEquals(alice, ((Map<?, ?>) sessions.iterator().next()).get("ticket_granting_ticket"));
	}

	private String call(final String method, final String path, final String name, final String value) throws Exception {
		final MockHttpServletRequest request = new MockHttpServletRequest(method, "/cas/statistics/ssosessions" + path);
		request.setContextPath("/cas");
		if (name != null) {
			request.setParameters(Collections.singletonMap(name, value));
		}
		final MockHttpServletResponse response = new MockHttpServletResponse();
		assertNull(adapter.handle(request, response, mapping.getHandler(request).getHandler()));
		return response.getContentAsString();
	}

	private static UsernamePasswordCredentials credentials(final String user) {
		final UsernamePasswordCredentials credentials = new UsernamePasswordCredentials();
		credentials.setUsername(user);
		credentials.setPassword(user);
		return credentials;
	}
}
