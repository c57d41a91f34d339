/*
 * Runs the example web app from src/main/webapp in an embedded Jetty on port 8101, with the ISC
 * SSO server started in the same process, and drives it through a small cookie-keeping Browser.
 * Tests cover the emergency switch at /iscAuthSettings, directory sign-in while SSO is off,
 * redirects to the ISC login, single sign-out, session policy, cookie flags and referer checks.
 * The switch is shared by all tests, so each test that turns SSO off turns it back on in finally.
 * The static webapp lets tests reach server sessions directly.
 */
package examples.isc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.servlet.FilterMapping;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.evtevia.isc.ualogin.client.ldap.LdapAuthentication;
import com.evtevia.isc.ualogin.client.ldap.LdapConfig;
import com.evtevia.isc.ualogin.client.listener.IscUapSingleSignOutHttpSessionListener;
import com.evtevia.isc.ualogin.client.util.CacheData;
import com.evtevia.isc.ualogin.client.util.ISCAuthRouteSettings;
import com.evtevia.isc.ualogin.client.util.IscSSOResourceUtil;
import com.evtevia.isc.ualogin.client.vo.IscSSOUserBean;
import com.novell.ldap.LDAPConnection;

import stubs.servers.IscSsoServer;

/** The example web app on its real web.xml, in Jetty on 8101, with the ISC stand-in in-process. */
public class IscExampleTest {

	private static final String APP = "http://localhost:8101";
	private static final String SSO_LOGIN = "http://127.0.0.1:9001/isc/login";
	/**
	 * The emergency login form fields; callers append the password.
	 */
	private static final String LDAP_FORM = "isc_auth_emergency_req=iscauth&isc_auth_emergency_loginname=wangwu&isc_auth_emergency_password=";
	/**
	 * Counts FailingServlet calls across tests, so tests compare values before and after rather
	 * than absolute counts.
	 */
	private static final AtomicInteger failingCalls = new AtomicInteger();
	private static Server jetty;
	private static WebAppContext webapp;

	@BeforeClass
	public static void start() throws Exception {
		IscSsoServer.start();
		jetty = new Server(new InetSocketAddress("127.0.0.1", 8101));
		webapp = new WebAppContext("src/main/webapp", "/");
		// Added before start, so the servlet exists from the first request.
		webapp.addServlet(new ServletHolder(new FailingServlet()), "/failing");
		jetty.setHandler(webapp);
		jetty.start();
		// Mapped after start, this puts the emergencyAuth filter named in the app's configuration
		// in front of /failing as well.
		FilterMapping emergency = new FilterMapping();
		emergency.setFilterName("emergencyAuth");
		emergency.setPathSpec("/failing");
		webapp.getServletHandler().addFilterMapping(emergency);
	}

	@AfterClass
	public static void stop() throws Exception {
		jetty.stop();
	}

	@Test
	public void emergencySwitchTurnsSsoOffAndOnForTheAdminOnly() throws Exception {
		Browser b = new Browser();
		assertTrue(b.open("GET", APP + "/iscAuthSettings", null).contains("name=\"iscAuthPower\""));
		// A wrong admin password is refused with an error message, and SSO stays on.
		assertTrue(b.open("POST", APP + "/iscAuthSettings", "iscAuthPower=off&iscAuthUser=admin&iscAuthPassword=bad").contains("管理用户名或密码错误"));
		// without a configured user no built-in account may switch
		assertFalse(ISCAuthRouteSettings.buildInstance("", "").checkIdentity("iscsso", "iscsso"));
		// With SSO on, the user page leads to the ISC sign-in page.
		assertTrue(b.open("GET", APP + "/user", null).contains("ISC统一认证"));
		try {
			assertTrue(power("off").contains("操作成功"));
			// With SSO off, the same page offers the emergency login form instead.
			assertTrue(b.open("GET", APP + "/user", null).contains("isc_auth_emergency_loginname"));
		} finally {
			// Switching back in finally keeps later tests on SSO even if an assertion fails.
			assertTrue(power("on").contains("操作成功"));
		}
	}

	@Test
	public void withSsoOffTheEmergencyDirectorySignsIn() throws Exception {
		power("off");
		try {
			Browser b = new Browser();
			assertTrue(b.open("GET", APP + "/user", null).contains("isc_auth_emergency_password"));
			assertTrue(b.open("POST", APP + "/user", LDAP_FORM + "bad").contains("认证失败"));
			// A correct directory password shows the emergency user's table with that user's id.
			String page = b.open("POST", APP + "/user", LDAP_FORM + "wangwu-pass");
			assertTrue(page, page.contains("应急登录用户") && page.contains("<td>iscUserId</td><td>U20001</td>"));
			// an identity in the __u parameter is not taken for the signed-in ISC user
			String json = "{\"scop\":\"inner\",\"baseOrgId\":\"O9\",\"iscUserId\":\"U9\",\"iscAdCode\":\"AD9\",\"iscUserSourceId\":\"zhaoliu\",\"passWord\":\"00\",\"ip\":\"10.0.0.9\"}";
			// The JSON is URL-encoded so its quotes and braces reach the app intact.
			page = b.open("GET", APP + "/user?__u=" + URLEncoder.encode(json, "UTF-8"), null);
			assertTrue(page, page.contains("<td>iscUserId</td><td>U20001</td>") && !page.contains("zhaoliu"));
		} finally {
			power("on");
		}
	}

	@Test
	public void withSsoOffARequestGoesStraightOn() throws Exception {
		Browser b = new Browser();
		// Redirects are not followed, so the status and Location of the first answer can be
		// checked.
		b.follow = false;
		b.open("GET", APP + "/iscLogin", null);
		assertTrue(b.location, b.status == 302 && b.location.startsWith(SSO_LOGIN));
		power("off");
		try {
			assertEquals("", b.open("GET", APP + "/iscLogin", null)); // listed in etxuri.properties
			assertEquals(200, b.status);
			// a parameter naming it or a path passing through it does not except another page
			assertTrue(b.open("GET", APP + "/user?next=/iscLogin", null).contains("isc_auth_emergency_password"));
			// The dot segments are sent as written, and the test expects the request to be treated
			// as /user.
			assertTrue(b.open("GET", APP + "/iscLogin/../user", null).contains("isc_auth_emergency_password"));
		} finally {
			power("on");
		}
	}

	@Test
	public void thePageShowsTheIscUserSignedIn() throws Exception {
		Browser b = new Browser();
		// signIn returns the page reached after the ISC form, which must show the ISC user's id
		// and area code.
		String page = signIn(b, "/user", "zhangsan", "123456");
		assertTrue(page, page.contains("<td>iscUserId</td><td>U10001</td>") && page.contains("<td>iscAdCode</td><td>AD3201</td>"));
		// the password the ISC server sends is the salted MD5 of the user's
		IscSSOUserBean user = IscSSOResourceUtil.getIscUserBean(session(b));
		// The right password matches the stored value, and a shorter one does not.
		assertTrue(IscSSOResourceUtil.UserAuthentication(user, "123456"));
		assertFalse(IscSSOResourceUtil.UserAuthentication(user, "12345"));
		// fields the user JSON lacks stay empty
		assertEquals("zhaoliu", IscSSOResourceUtil.transferIscUserBean("{\"iscUserSourceId\":\"zhaoliu\"}").getIscUserSourceId());
	}

	@Test
	public void aSecondSignInOfTheUserEndsTheFirstSession() throws Exception {
		Browser first = new Browser();
		Browser second = new Browser();
		assertTrue(signIn(first, "/user", "lisi", "654321").contains("U10002"));
		// The second sign-in goes to /iscLogin, which answers with an empty body.
		assertEquals("", signIn(second, "/iscLogin", "lisi", "654321"));
		first.follow = false;
		first.open("GET", APP + "/user", null);
		// Without its session, the first browser is sent back to the ISC login.
		assertTrue(first.location, first.status == 302 && first.location.startsWith(SSO_LOGIN));
	}

	@Test
	public void singleSignOutEndsTheSessionAndPostsToTheIscLogout() throws Exception {
		Browser b = new Browser();
		signIn(b, "/user", "zhangsan", "123456");
		// A plain cookie is set before logout so the test can check that logout clears it.
		b.cookies.put("localhost|theme", "dark");
		assertTrue(b.open("GET", APP + "/logout", null).contains(
				"action='http://127.0.0.1:9001/isc/logout?service=http://localhost:8101/user&username=zhangsan' method='post'"));
		// Logout removes the user's entry from CacheData.USER_SESSIONS, keyed by login.
		assertFalse(CacheData.USER_SESSIONS.containsKey("zhangsan"));
		assertFalse(b.cookies.toString(), b.cookies.containsKey("localhost|theme"));
		signIn(b, "/user", "zhangsan", "123456");
		assertTrue(CacheData.USER_SESSIONS.containsKey("zhangsan"));
		b.cookies.put("localhost|theme", "dark");
		// signout behaves like logout but names its own path as the return service.
		assertTrue(b.open("GET", APP + "/signout", null).contains(
				"action='http://127.0.0.1:9001/isc/logout?service=http://localhost:8101/signout&username=zhangsan' method='post'"));
		assertFalse(CacheData.USER_SESSIONS.containsKey("zhangsan"));
		assertFalse(b.cookies.toString(), b.cookies.containsKey("localhost|theme"));
		// signed out already: the form is still there
		assertTrue(new Browser().open("GET", APP + "/logout", null).contains("name='logoutForm'"));
		b.follow = false;
		b.open("GET", APP + "/user", null);
		// Without a session, the user page redirects to the ISC login again.
		assertTrue(b.location, b.status == 302 && b.location.startsWith(SSO_LOGIN));
	}

	@Test
	public void sessionsFollowTheIscPolicyAndReportTheirEnd() throws Exception {
		Browser b = new Browser();
		// The 1200-second timeout comes from the ISC session policy.
		assertTrue(signIn(b, "/user", "lisi", "654321").contains("会话超时: 1200 秒"));
		int policies = IscSsoServer.policyRequests();
		new Browser().open("GET", APP + "/iscAuthSettings", null); // a new session: one request per listener
		assertEquals(2, IscSsoServer.policyRequests() - policies);
		// Called directly on the browser's server session; the ISC server records the login and IP
		// it receives.
		new IscUapSingleSignOutHttpSessionListener().sendSafetyWarning(session(b), "lisi", "10.1.2.3");
		assertTrue(IscSsoServer.warnings().contains("lisi 10.1.2.3"));
		b.open("GET", APP + "/logout", null); // the form is not posted: only /timeout ends the ISC sign-in
		b.follow = false;
		// The ISC login shows its form again, so ending the local session ended the ISC sign-in as
		// well.
		assertTrue(b.open("GET", SSO_LOGIN + "?service=" + URLEncoder.encode(APP + "/user", "UTF-8"), null).contains("<form"));
	}

	@Test
	public void aForeignRefererIsStoppedAndCookiesComeBackSecure() throws Exception {
		Browser b = new Browser();
		// A referer from another host makes the settings page fail with status 500.
		b.referer = "http://attacker.invalid/page";
		b.open("GET", APP + "/iscAuthSettings", null);
		assertEquals(500, b.status);
		// The ISC server's address is accepted as a referer.
		b.referer = "http://127.0.0.1:9001/isc/login";
		b.cookies.put("localhost|theme", "dark");
		assertTrue(b.open("GET", APP + "/iscAuthSettings", null).contains("iscAuthPower"));
		// The plain cookie sent by the browser comes back with the Secure flag.
		assertTrue(b.setCookies.toString(), b.setCookies.toString().matches(".*theme=dark;.*Secure.*"));
	}

	@Test
	public void theSessionCookieComesBackSecureAndHttpOnly() throws Exception {
		Browser b = new Browser();
		b.cookies.put("localhost|JSESSIONID", "abc");
		b.open("GET", APP + "/iscAuthSettings", null);
		// The session cookie from the request comes back with secure and HttpOnly, in exactly this
		// spelling.
		assertTrue(b.setCookies.toString(), b.setCookies.contains("JSESSIONID=abc;secure;HttpOnly;"));
	}

	@Test
	public void anApplicationErrorRunsOnceAndComesBackAsAnError() throws Exception {
		Browser b = new Browser();
		int calls = failingCalls.get();
		b.open("GET", APP + "/failing", null);
		assertEquals(500, b.status);
		// Exactly one more call shows the failing request ran once and was not retried.
		assertEquals(calls + 1, failingCalls.get());
		power("off");
		try {
			String page = b.open("POST", APP + "/failing", LDAP_FORM + "wangwu-pass"); // after a good emergency login
			assertEquals(page, 500, b.status);
			// The error comes back, not the emergency form again.
			assertFalse(page, page.contains("isc_auth_emergency_password"));
		} finally {
			power("on");
		}
	}

	@Test
	public void theDirectoryLoginWorksOnASetterBuiltConfigAndClosesItsConnection() throws Exception {
		LdapConfig config = new LdapConfig();
		config.setHost("127.0.0.1");
		config.setPort(IscSsoServer.LDAP_PORT);
		config.setBaseDN("ou=people,o=isc");
		config.setAdminUser("cn=admin,o=isc");
		config.setAdminPassword("admin-secret");
		LdapAuthentication auth = new LdapAuthentication(config);
		assertEquals("U20001", auth.authenticateUser("wangwu", "wangwu-pass").getIscUserId());
		// an unknown login leaves no directory connection open
		assertNull(auth.authenticateUser("nobody", "wangwu-pass"));
		// The private connection field is read by reflection to show it was closed after the
		// failed lookup.
		assertFalse(adminConnection(auth).isConnected());
		assertFalse(auth.authenticate("nobody", "wangwu-pass"));
		assertFalse(adminConnection(auth).isConnected());
	}

	private static LDAPConnection adminConnection(LdapAuthentication auth) throws Exception {
		// The name must match the field as declared, or getDeclaredField throws
		// NoSuchFieldException.
		Field field = LdapAuthentication.class.getDeclaredField("ladpConnection");
		field.setAccessible(true);
		return (LDAPConnection) field.get(auth);
	}

	private static String power(String power) throws IOException {
		// Posts the switch form with the admin account and returns the result page.
		return new Browser().open("POST", APP + "/iscAuthSettings", "iscAuthPower=" + power + "&iscAuthUser=admin&iscAuthPassword=admin123");
	}

	/** Opens the path, signs in at the ISC stand-in's form and returns where that leads. */
	private static String signIn(Browser b, String path, String login, String password) throws IOException {
		// Redirects end on the ISC login form, and b.url then holds that form's URL, where the
		// credentials are posted.
		b.open("GET", APP + path, null);
		return b.open("POST", b.url, "username=" + login + "&password=" + password);
	}

	private static HttpSession session(Browser b) {
		SessionHandler sessions = webapp.getSessionHandler();
		// Turns the browser's JSESSIONID cookie into a session id and fetches the matching live
		// session from Jetty.
		return sessions.getSession(sessions.getSessionIdManager().getId(b.cookies.get("localhost|JSESSIONID")));
	}

	/** An application page that fails; counts its calls. */
	public static class FailingServlet extends HttpServlet {
		private static final long serialVersionUID = 1L;

		/**
		 * Overriding service makes every HTTP method fail; the counter is incremented before the
		 * throw.
		 */
		protected void service(HttpServletRequest req, HttpServletResponse resp) {
			failingCalls.incrementAndGet();
			throw new IllegalStateException("application error");
		}
	}

	/** Keeps cookies per host (Secure ones too, as browsers do on localhost) and follows redirects. */
	static class Browser {
		/**
		 * Keys have the form host|name, so cookies of different hosts stay apart.
		 */
		final Map<String, String> cookies = new HashMap<String, String>();
		/**
		 * When true, open follows each Location with a GET.
		 */
		boolean follow = true;
		String referer;
		String url;
		int status;
		String location;
		/**
		 * The raw Set-Cookie headers of the last response, or null if it had none.
		 */
		List<String> setCookies;

		String open(String method, String target, String form) throws IOException {
			url = target;
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			// Redirects are handled by hand so that each hop's cookies are stored.
			c.setInstanceFollowRedirects(false);
			c.setRequestMethod(method);
			String host = c.getURL().getHost();
			StringBuilder cookie = new StringBuilder();
			for (Map.Entry<String, String> e : cookies.entrySet()) {
				// Only cookies of the target host are sent, joined with "; "; path and flags are
				// ignored.
				if (e.getKey().startsWith(host + "|")) {
					cookie.append(cookie.length() == 0 ? "" : "; ").append(e.getKey().substring(host.length() + 1)).append('=').append(e.getValue());
				}
			}
			if (cookie.length() > 0) {
				c.setRequestProperty("Cookie", cookie.toString());
			}
			if (referer != null) {
				c.setRequestProperty("Referer", referer);
			}
			if (form != null) {
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
			}
			status = c.getResponseCode();
			location = c.getHeaderField("Location");
			setCookies = c.getHeaderFields().get("Set-Cookie");
			if (setCookies != null) {
				for (int i = setCookies.size() - 1; i >= 0; i--) { // HttpURLConnection lists them last first
					String set = setCookies.get(i);
					String[] nv = set.split(";")[0].split("=", 2);
					// A Max-Age=0 header deletes the cookie; otherwise the text after the first =
					// is stored, e.g. theme=dark; Secure stores localhost|theme as dark.
					if (set.contains("Max-Age=0")) {
						cookies.remove(host + "|" + nv[0].trim());
					} else {
						cookies.put(host + "|" + nv[0].trim(), nv[1]);
					}
				}
			}
			// Error statuses put their body in the error stream, which may be null, hence the null
			// check in the loop.
			InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// The loop stops when read returns -1 at end of stream.
			for (int n; in != null && (n = in.read(buf)) > 0;) {
				body.write(buf, 0, n);
			}
			if (follow && location != null) {
				// Location is resolved against the current URL so relative redirects work; the
				// redirect's own body is dropped.
				return open("GET", new URL(new URL(url), location).toString(), null);
			}
			return new String(body.toByteArray(), StandardCharsets.UTF_8);
		}
	}
}
