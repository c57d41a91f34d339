/*
 * Serves the single sign-on session report. getActiveSsoSessions turns each ticket that
 * SsoSessionPredicate accepts into an ordered map. The GET handlers total those maps or show them,
 * and the POST handlers pass ticket ids to destroyTicketGrantingTicket and report each failure in
 * the JSON. The two nested classes are hand-written enum-like constant sets: one names the keys of
 * a session map, the other the session types a request can ask for.
 */
package org.jasig.cas.web.report;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

import com.google.common.collect.Collections2;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.reflect.Factory;
import org.jasig.cas.CentralAuthenticationService;
import org.jasig.cas.authentication.Authentication;
import org.jasig.cas.ticket.Ticket;
import org.jasig.cas.ticket.TicketGrantingTicket;
import org.jasig.cas.ticket.registry.TicketRegistry;
import org.jasig.inspektr.aspect.TraceLogAspect;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

/**
 * Reports the single sign-on sessions (unexpired ticket-granting tickets of the ticket registry)
 * as JSON and ends them through the CentralAuthenticationService. Every public method runs
 * through inspektr's trace aspect: join point statics, closures and the static
 * ..._aroundBodyN bodies that the closures call.
 * The JSON is written here and kept to ASCII (other characters escaped), so the string converter's
 * ISO-8859-1 cannot spoil it.
 */
@Controller
@RequestMapping("/statistics/ssosessions")
public class SingleSignOnSessionsReportController {

	/**
	 * View name for showSsoSessions. STATUS and TICKET_GRANTING_TICKET are field names of the
	 * destroy responses, not keys of the session maps.
	 */
	private static final String VIEW_SSO_SESSIONS = "ssoSessionsView";
	private static final String STATUS = "status";
	private static final String TICKET_GRANTING_TICKET = "ticketGrantingTicket";

	/**
	 * Static parts for the four public methods, in declaration order, set by ajc$preClinit; each
	 * call pairs one of them with its arguments in a fresh JoinPoint.
	 */
	private static JoinPoint.StaticPart ajc$tjp_0;
	private static JoinPoint.StaticPart ajc$tjp_1;
	private static JoinPoint.StaticPart ajc$tjp_2;
	private static JoinPoint.StaticPart ajc$tjp_3;

	static {
		// Static initializers run in textual order, so the static parts are set before any public
		// method can be called.
		ajc$preClinit();
	}

	/**
	 * Both dependencies come in through the constructor and are never reassigned.
	 */
	private final CentralAuthenticationService centralAuthenticationService;
	private final TicketRegistry ticketRegistry;

	public SingleSignOnSessionsReportController(final CentralAuthenticationService centralAuthenticationService,
			final TicketRegistry ticketRegistry) {
		this.centralAuthenticationService = centralAuthenticationService;
		this.ticketRegistry = ticketRegistry;
	}

	/** Keys of one session in the report. */
	static final class SsoSessionAttributeKeys {
		private static JoinPoint.StaticPart ajc$tjp_0;
		private static JoinPoint.StaticPart ajc$tjp_1;
		private static JoinPoint.StaticPart ajc$tjp_2;

		static {
			// Placed before the constants, so the static parts for toString, values and valueOf
			// are set before the constants are created.
			ajc$preClinit();
		}

		/**
		 * Constants appear in the order values() returns them. The first argument is the name that
		 * name() and valueOf use; the second is the map key that toString returns.
		 */
		static final SsoSessionAttributeKeys AUTHENTICATED_PRINCIPAL = new SsoSessionAttributeKeys("AUTHENTICATED_PRINCIPAL", "authenticated_principal");
		static final SsoSessionAttributeKeys PRINCIPAL_ATTRIBUTES = new SsoSessionAttributeKeys("PRINCIPAL_ATTRIBUTES", "principal_attributes");
		static final SsoSessionAttributeKeys AUTHENTICATION_DATE = new SsoSessionAttributeKeys("AUTHENTICATION_DATE", "authentication_date");
		static final SsoSessionAttributeKeys AUTHENTICATION_DATE_FORMATTED = new SsoSessionAttributeKeys("AUTHENTICATION_DATE_FORMATTED", "authentication_date_formatted");
		static final SsoSessionAttributeKeys TICKET_GRANTING_TICKET = new SsoSessionAttributeKeys("TICKET_GRANTING_TICKET", "ticket_granting_ticket");
		static final SsoSessionAttributeKeys AUTHENTICATION_ATTRIBUTES = new SsoSessionAttributeKeys("AUTHENTICATION_ATTRIBUTES", "authentication_attributes");
		static final SsoSessionAttributeKeys PROXIED_BY = new SsoSessionAttributeKeys("PROXIED_BY", "proxied_by");
		static final SsoSessionAttributeKeys IS_PROXIED = new SsoSessionAttributeKeys("IS_PROXIED", "is_proxied");
		static final SsoSessionAttributeKeys NUMBER_OF_USES = new SsoSessionAttributeKeys("NUMBER_OF_USES", "number_of_uses");

		private final String name;
		private final String attributeKey;

		private SsoSessionAttributeKeys(final String name, final String attributeKey) {
			this.name = name;
			this.attributeKey = attributeKey;
		}

		public String name() {
			return this.name;
		}

		/**
		 * Returns the lowercase key, e.g. is_proxied for IS_PROXIED; every session map key is
		 * written as key.toString(), and each of those calls goes through trace.
		 */
		public String toString() {
			final JoinPoint point = Factory.makeJP(ajc$tjp_0, this, this);
			return (String) trace(new SsoSessionAttributeKeysToStringClosure(new Object[] {this, point}));
		}

		public static SsoSessionAttributeKeys[] values() {
			final JoinPoint point = Factory.makeJP(ajc$tjp_1, null, null);
			return (SsoSessionAttributeKeys[]) trace(new SsoSessionAttributeKeysValuesClosure(new Object[] {point}));
		}

		public static SsoSessionAttributeKeys valueOf(final String name) {
			final JoinPoint point = Factory.makeJP(ajc$tjp_2, null, null, name);
			return (SsoSessionAttributeKeys) trace(new SsoSessionAttributeKeysValueOfClosure(new Object[] {name, point}));
		}

		static final String toString_aroundBody0(final SsoSessionAttributeKeys ajc$this, final JoinPoint point) {
			return ajc$this.attributeKey;
		}

		/**
		 * Builds a new array on each call, so a caller that changes it cannot change the set of
		 * constants.
		 */
		static final SsoSessionAttributeKeys[] values_aroundBody2(final JoinPoint point) {
			return new SsoSessionAttributeKeys[] {AUTHENTICATED_PRINCIPAL, PRINCIPAL_ATTRIBUTES, AUTHENTICATION_DATE,
					AUTHENTICATION_DATE_FORMATTED, TICKET_GRANTING_TICKET, AUTHENTICATION_ATTRIBUTES, PROXIED_BY, IS_PROXIED,
					NUMBER_OF_USES};
		}

		static final SsoSessionAttributeKeys valueOf_aroundBody4(final String name, final JoinPoint point) {
			// Matches on the constant name, not the key: valueOf("IS_PROXIED") finds IS_PROXIED,
			// but valueOf("is_proxied") throws. values_aroundBody2 is called directly, so the
			// lookup adds no traced call of its own.
			for (final SsoSessionAttributeKeys key : values_aroundBody2(point)) {
				if (key.name.equals(name)) {
					return key;
				}
			}
			// Same message form as Enum.valueOf. A null name matches nothing and also ends here.
			throw new IllegalArgumentException("No enum constant " + SsoSessionAttributeKeys.class.getName() + "." + name);
		}

		private static void ajc$preClinit() {
			final String type = "org.jasig.cas.web.report.SingleSignOnSessionsReportController$SsoSessionAttributeKeys";
			final Factory factory = new Factory("SingleSignOnSessionsReportController.java", SsoSessionAttributeKeys.class);
			// The modifier strings are java.lang.reflect.Modifier bits: 1 is public and 9 is
			// public static. The array return type is written in descriptor form, [L...;.
			ajc$tjp_0 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "toString", type, "", "", "", "java.lang.String"), 99);
			ajc$tjp_1 = factory.makeSJP("method-execution", factory.makeMethodSig("9", "values", type, "", "", "", "[L" + type + ";"), 104);
			ajc$tjp_2 = factory.makeSJP("method-execution", factory.makeMethodSig("9", "valueOf", type, "java.lang.String", "name", "", type), 109);
		}
	}

	/** Which sessions a report or a destroy covers: all, proxy-granting tickets only, or the users' own. */
	static final class SsoSessionReportOptions {
		private static JoinPoint.StaticPart ajc$tjp_0;
		private static JoinPoint.StaticPart ajc$tjp_1;
		private static JoinPoint.StaticPart ajc$tjp_2;
		private static JoinPoint.StaticPart ajc$tjp_3;

		static {
			ajc$preClinit();
		}

		/**
		 * The request's type parameter must equal the first argument; the second is a lowercase
		 * label returned by getType.
		 */
		static final SsoSessionReportOptions ALL = new SsoSessionReportOptions("ALL", "all");
		static final SsoSessionReportOptions PROXIED = new SsoSessionReportOptions("PROXIED", "proxied");
		static final SsoSessionReportOptions DIRECT = new SsoSessionReportOptions("DIRECT", "direct");

		private final String name;
		private final String type;

		private SsoSessionReportOptions(final String name, final String type) {
			this.name = name;
			this.type = type;
		}

		public String name() {
			return this.name;
		}

		public String getType() {
			final JoinPoint point = Factory.makeJP(ajc$tjp_0, this, this);
			return (String) trace(new SsoSessionReportOptionsGetTypeClosure(new Object[] {this, point}));
		}

		/**
		 * Unlike SsoSessionAttributeKeys, toString here returns the constant name, e.g. ALL, not
		 * the lowercase type.
		 */
		public String toString() {
			final JoinPoint point = Factory.makeJP(ajc$tjp_1, this, this);
			return (String) trace(new SsoSessionReportOptionsToStringClosure(new Object[] {this, point}));
		}

		public static SsoSessionReportOptions[] values() {
			final JoinPoint point = Factory.makeJP(ajc$tjp_2, null, null);
			return (SsoSessionReportOptions[]) trace(new SsoSessionReportOptionsValuesClosure(new Object[] {point}));
		}

		public static SsoSessionReportOptions valueOf(final String name) {
			final JoinPoint point = Factory.makeJP(ajc$tjp_3, null, null, name);
			return (SsoSessionReportOptions) trace(new SsoSessionReportOptionsValueOfClosure(new Object[] {name, point}));
		}

		static final String getType_aroundBody0(final SsoSessionReportOptions ajc$this, final JoinPoint point) {
			return ajc$this.type;
		}

		static final String toString_aroundBody2(final SsoSessionReportOptions ajc$this, final JoinPoint point) {
			return ajc$this.name;
		}

		static final SsoSessionReportOptions[] values_aroundBody4(final JoinPoint point) {
			return new SsoSessionReportOptions[] {ALL, PROXIED, DIRECT};
		}

		/**
		 * Request parameters reach this lookup. type=ALL, PROXIED or DIRECT selects a constant,
		 * while type=all or any other text throws IllegalArgumentException out of the handler.
		 */
		static final SsoSessionReportOptions valueOf_aroundBody6(final String name, final JoinPoint point) {
			for (final SsoSessionReportOptions option : values_aroundBody4(point)) {
				if (option.name.equals(name)) {
					return option;
				}
			}
			throw new IllegalArgumentException("No enum constant " + SsoSessionReportOptions.class.getName() + "." + name);
		}

		private static void ajc$preClinit() {
			final String type = "org.jasig.cas.web.report.SingleSignOnSessionsReportController$SsoSessionReportOptions";
			final Factory factory = new Factory("SingleSignOnSessionsReportController.java", SsoSessionReportOptions.class);
			ajc$tjp_0 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getType", type, "", "", "", "java.lang.String"), 169);
			ajc$tjp_1 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "toString", type, "", "", "", "java.lang.String"), 174);
			ajc$tjp_2 = factory.makeSJP("method-execution", factory.makeMethodSig("9", "values", type, "", "", "", "[L" + type + ";"), 179);
			ajc$tjp_3 = factory.makeSJP("method-execution", factory.makeMethodSig("9", "valueOf", type, "java.lang.String", "name", "", type), 184);
		}
	}

	/**
	 * Sessions of one type (ALL, PROXIED, DIRECT) as JSON: activeSsoSessions and totals.
	 */
	@RequestMapping(value = "/getSsoSessions", method = RequestMethod.GET)
	@ResponseBody
	public String getSsoSessions(@RequestParam(value = "type", defaultValue = "ALL") final String type) {
		// The join point carries type as its argument; the closure's array passes this, type and
		// the join point on to getSsoSessions_aroundBody0.
		final JoinPoint point = Factory.makeJP(ajc$tjp_0, this, this, type);
		return (String) trace(new GetSsoSessionsClosure(new Object[] {this, type, point}));
	}

	/**
	 * Ends one single sign-on session by its ticket-granting ticket id.
	 */
	@RequestMapping(value = "/destroySsoSession", method = RequestMethod.POST)
	@ResponseBody
	public String destroySsoSession(@RequestParam(value = "ticketGrantingTicket") final String ticketGrantingTicket) {
		final JoinPoint point = Factory.makeJP(ajc$tjp_1, this, this, ticketGrantingTicket);
		return (String) trace(new DestroySsoSessionClosure(new Object[] {this, ticketGrantingTicket, point}));
	}

	/**
	 * Ends every single sign-on session of one type.
	 */
	@RequestMapping(value = "/destroySsoSessions", method = RequestMethod.POST)
	@ResponseBody
	public String destroySsoSessions(@RequestParam(value = "type", defaultValue = "ALL") final String type) {
		final JoinPoint point = Factory.makeJP(ajc$tjp_2, this, this, type);
		return (String) trace(new DestroySsoSessionsClosure(new Object[] {this, type, point}));
	}

	/**
	 * The report page, with all active sessions in the model as activeSsoSessions.
	 */
	@RequestMapping(method = RequestMethod.GET)
	public ModelAndView showSsoSessions() {
		final JoinPoint point = Factory.makeJP(ajc$tjp_3, this, this);
		return (ModelAndView) trace(new ShowSsoSessionsClosure(new Object[] {this, point}));
	}

	static final String getSsoSessions_aroundBody0(final SingleSignOnSessionsReportController ajc$this, final String type, final JoinPoint point) {
		// An unknown type throws here, before any ticket is read.
		final Collection<Map<String, Object>> activeSsoSessions = ajc$this.getActiveSsoSessions(SsoSessionReportOptions.valueOf(type));
		long totalTicketGrantingTickets = 0;
		long totalProxyGrantingTickets = 0;
		long totalUsageCount = 0;
		// Holds principal ids, so totalPrincipals counts distinct users: three sessions, two of
		// them by the same user, give 2 principals. A proxied session counts toward the root user,
		// whose id is stored as the authenticated principal.
		final Set<Object> principals = new HashSet<Object>();
		for (final Map<String, Object> sso : activeSsoSessions) {
			// Each session adds to exactly one of the two totals, according to its is_proxied
			// flag; with type=DIRECT the proxy total stays 0.
			if (Boolean.TRUE.equals(sso.get(SsoSessionAttributeKeys.IS_PROXIED.toString()))) {
				totalProxyGrantingTickets++;
			} else {
				totalTicketGrantingTickets++;
			}
			// number_of_uses holds the boxed int from getCountOfUses, so the cast holds. Uses of
			// 2, 0 and 5 add up to a totalUsageCount of 7.
			totalUsageCount += ((Integer) sso.get(SsoSessionAttributeKeys.NUMBER_OF_USES.toString())).intValue();
			principals.add(sso.get(SsoSessionAttributeKeys.AUTHENTICATED_PRINCIPAL.toString()));
		}
		// LinkedHashMap keeps the JSON fields in insertion order: activeSsoSessions first, then
		// the four totals.
		final Map<String, Object> sessionsMap = new LinkedHashMap<String, Object>();
		sessionsMap.put("activeSsoSessions", activeSsoSessions);
		sessionsMap.put("totalTicketGrantingTickets", totalTicketGrantingTickets);
		sessionsMap.put("totalProxyGrantingTickets", totalProxyGrantingTickets);
		sessionsMap.put("totalUsageCount", totalUsageCount);
		sessionsMap.put("totalPrincipals", principals.size());
		return toJson(sessionsMap);
	}

	static final String destroySsoSession_aroundBody2(final SingleSignOnSessionsReportController ajc$this, final String ticketGrantingTicket, final JoinPoint point) {
		final Map<String, Object> sessionsMap = new LinkedHashMap<String, Object>();
		// Any exception from the destroy, checked or not, becomes status 500 with its message
		// instead of propagating. The id is echoed back either way, e.g.
		// {"status":200,"ticketGrantingTicket":"TGT-1"}.
		try {
			ajc$this.centralAuthenticationService.destroyTicketGrantingTicket(ticketGrantingTicket);
			sessionsMap.put(STATUS, HttpServletResponse.SC_OK);
		} catch (final Exception e) {
			sessionsMap.put(STATUS, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			sessionsMap.put("message", e.getMessage());
		}
		sessionsMap.put(TICKET_GRANTING_TICKET, ticketGrantingTicket);
		return toJson(sessionsMap);
	}

	static final String destroySsoSessions_aroundBody4(final SingleSignOnSessionsReportController ajc$this, final String type, final JoinPoint point) {
		final Map<String, Object> failedTickets = new LinkedHashMap<String, Object>();
		// The sessions are gathered into a new list before the first destroy, so ending tickets
		// inside the loop does not change what is iterated.
		for (final Map<String, Object> sso : ajc$this.getActiveSsoSessions(SsoSessionReportOptions.valueOf(type))) {
			final String ticketGrantingTicket = (String) sso.get(SsoSessionAttributeKeys.TICKET_GRANTING_TICKET.toString());
			try {
				ajc$this.centralAuthenticationService.destroyTicketGrantingTicket(ticketGrantingTicket);
			} catch (final Exception e) {
				// One failure does not stop the loop; each failed id is kept together with its
				// exception message.
				failedTickets.put(ticketGrantingTicket, e.getMessage());
			}
		}
		final Map<String, Object> sessionsMap = new LinkedHashMap<String, Object>();
		// Status is 200 only when nothing failed, which includes the case of no matching sessions;
		// otherwise it is 500, plus the failed ids and their messages.
		if (failedTickets.isEmpty()) {
			sessionsMap.put(STATUS, HttpServletResponse.SC_OK);
		} else {
			sessionsMap.put(STATUS, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			sessionsMap.put("failedTicketGrantingTickets", failedTickets);
		}
		return toJson(sessionsMap);
	}

	static final ModelAndView showSsoSessions_aroundBody6(final SingleSignOnSessionsReportController ajc$this, final JoinPoint point) {
		// The page always lists every session type, with no type filter.
		return new ModelAndView(VIEW_SSO_SESSIONS, "activeSsoSessions", ajc$this.getActiveSsoSessions(SsoSessionReportOptions.ALL));
	}

	/**
	 * Unexpired ticket-granting tickets of the registry, one map a session. A proxy-granting
	 * ticket (not root) is a proxied session: its principal is the user's at the root of the
	 * chain, proxied_by the proxy's.
	 */
	private Collection<Map<String, Object>> getActiveSsoSessions(final SsoSessionReportOptions option) {
		final List<Map<String, Object>> activeSessions = new ArrayList<Map<String, Object>>();
		// A SimpleDateFormat keeps mutable state, so one is made per call; it formats in the
		// server's default time zone.
		final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Collections2.filter returns a live filtered view of the registry's tickets, which this
		// loop reads once.
		for (final Ticket ticket : Collections2.filter(this.ticketRegistry.getTickets(), new SsoSessionPredicate(this))) {
			// The cast relies on SsoSessionPredicate letting only ticket-granting tickets through.
			final TicketGrantingTicket tgt = (TicketGrantingTicket) ticket;
			final boolean proxied = !tgt.isRoot();
			// ALL keeps every ticket. DIRECT drops the proxy-granting (non-root) tickets, and
			// PROXIED drops the root ones.
			if (option == SsoSessionReportOptions.DIRECT && proxied || option == SsoSessionReportOptions.PROXIED && !proxied) {
				continue;
			}
			final List<Authentication> chain = tgt.getChainedAuthentications();
			// The last entry of the chain is reported as the session's authentication. Principal,
			// attributes and date therefore come from it, not from the ticket's own
			// authentication.
			final Authentication authentication = chain.get(chain.size() - 1);
			final Map<String, Object> sso = new LinkedHashMap<String, Object>();
			sso.put(SsoSessionAttributeKeys.AUTHENTICATED_PRINCIPAL.toString(), authentication.getPrincipal().getId());
			sso.put(SsoSessionAttributeKeys.PRINCIPAL_ATTRIBUTES.toString(), authentication.getPrincipal().getAttributes());
			// The date is stored twice: as milliseconds since the epoch, and below as yyyy-MM-dd
			// HH:mm:ss text.
			sso.put(SsoSessionAttributeKeys.AUTHENTICATION_DATE.toString(), authentication.getAuthenticatedDate().getTime());
			sso.put(SsoSessionAttributeKeys.AUTHENTICATION_DATE_FORMATTED.toString(), dateFormat.format(authentication.getAuthenticatedDate()));
			sso.put(SsoSessionAttributeKeys.NUMBER_OF_USES.toString(), tgt.getCountOfUses());
			sso.put(SsoSessionAttributeKeys.TICKET_GRANTING_TICKET.toString(), tgt.getId());
			sso.put(SsoSessionAttributeKeys.AUTHENTICATION_ATTRIBUTES.toString(), authentication.getAttributes());
			sso.put(SsoSessionAttributeKeys.IS_PROXIED.toString(), proxied);
			// proxied_by appears only on proxied sessions and holds the principal of the ticket's
			// own authentication.
			if (proxied) {
				sso.put(SsoSessionAttributeKeys.PROXIED_BY.toString(), tgt.getAuthentication().getPrincipal().getId());
			}
			activeSessions.add(sso);
		}
		return activeSessions;
	}

	private static Object trace(final AroundClosure closure) {
		try {
			// Unchecked exceptions and errors pass through unchanged. Any other Throwable is
			// wrapped in IllegalStateException, since none of the public methods declares checked
			// exceptions.
			return TraceLogAspect.aspectOf().traceMethod(closure.linkClosureAndJoinPoint(69648));
		} catch (final RuntimeException e) {
			throw e;
		} catch (final Error e) {
			throw e;
		} catch (final Throwable e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Writes the report by hand through appendJson; e.g. a map holding only status 200 gives
	 * {"status":200}.
	 */
	private static String toJson(final Object value) {
		final StringBuilder out = new StringBuilder();
		appendJson(out, value);
		return out.toString();
	}

	/** Maps, collections, arrays, numbers, booleans, null; anything else as its string. */
	private static void appendJson(final StringBuilder out, final Object value) {
		if (value == null) {
			out.append("null");
		} else if (value instanceof Number || value instanceof Boolean) {
			out.append(value);
		} else if (value instanceof Map) {
			out.append('{');
			String separator = "";
			// A key of any type becomes a JSON string; a null key becomes the string "null".
			for (final Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				out.append(separator);
				appendString(out, String.valueOf(entry.getKey()));
				out.append(':');
				appendJson(out, entry.getValue());
				separator = ",";
			}
			out.append('}');
		} else if (value instanceof Collection || value instanceof Object[]) {
			out.append('[');
			String separator = "";
			for (final Object item : value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value)) {
				out.append(separator);
				appendJson(out, item);
				separator = ",";
			}
			out.append(']');
		} else {
			// Anything else, such as a Date or an attribute value of another type, is written as
			// its quoted toString.
			appendString(out, value.toString());
		}
	}

	private static void appendString(final StringBuilder out, final String s) {
		out.append('"');
		for (final char c : s.toCharArray()) {
			// Only quote and backslash get a backslash escape; no other short escapes are used.
			if (c == '"' || c == '\\') {
				out.append('\\').append(c);
			} else if (c < 0x20 || c > 0x7e) {
				out.append(String.format("\\u%04x", (int) c));
			} else {
				out.append(c);
			}
		}
		out.append('"');
	}

	private static void ajc$preClinit() {
		final String type = "org.jasig.cas.web.report.SingleSignOnSessionsReportController";
		final Factory factory = new Factory("SingleSignOnSessionsReportController.java", SingleSignOnSessionsReportController.class);
		ajc$tjp_0 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getSsoSessions", type, "java.lang.String", "type", "", "java.lang.String"), 225);
		ajc$tjp_1 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "destroySsoSession", type, "java.lang.String", "ticketGrantingTicket", "", "java.lang.String"), 235);
		ajc$tjp_2 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "destroySsoSessions", type, "java.lang.String", "type", "", "java.lang.String"), 245);
		ajc$tjp_3 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "showSsoSessions", type, "", "", "", "org.springframework.web.servlet.ModelAndView"), 254);
	}
}
