/*
 * Example page: the signed-in ISC user (IscSSOResourceUtil.getIscUserBean: from the sign-in, else
 * from the __u request attribute), the emergency LDAP user while ISC SSO is off, and the session timeout.
 */
package examples.isc;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;

import com.evtevia.isc.ualogin.client.filter.AbstractLdapAuthFilter;
import com.evtevia.isc.ualogin.client.util.IscSSOResourceUtil;
import com.evtevia.isc.ualogin.client.vo.IscSSOUserBean;

/**
 * Renders an HTML page with up to two user tables and the session timeout in seconds. One table
 * shows the ISC user from IscSSOResourceUtil. The other shows the emergency-login user kept in the
 * session under AbstractLdapAuthFilter.CONST_CAS_LDAP_USER. The page ends with links to logout,
 * signout and the emergency switch.
 */
public class UserPageServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		IscSSOUserBean isc;
		try {
			isc = IscSSOResourceUtil.getIscUserBean(req);
		} catch (Exception e) {
			// Any failure while reading the user is wrapped in a ServletException, so the
			// container answers with an error page.
			throw new ServletException(e);
		}
		resp.setContentType("text/html;charset=UTF-8");
		PrintWriter out = resp.getWriter();
		out.println("<html><head><title>ISC 示例</title></head><body>");
		user(out, "ISC 用户", isc);
		// The cast requires the session attribute to be an IscSSOUserBean or null; null simply
		// skips that table.
		user(out, "应急登录用户", (IscSSOUserBean) req.getSession().getAttribute(AbstractLdapAuthFilter.CONST_CAS_LDAP_USER));
		out.println("<p>会话超时: " + req.getSession().getMaxInactiveInterval() + " 秒</p>");
		out.println("<p><a href='logout'>退出</a> | <a href='signout'>退出(signout)</a> | <a href='iscAuthSettings'>应急开关</a></p>");
		out.println("</body></html>");
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doGet(req, resp); // the emergency login form posts to the page it guards
	}

	private static void user(PrintWriter out, String title, IscSSOUserBean u) {
		// A missing user prints neither heading nor table, so only the users actually present
		// appear.
		if (u == null) {
			return;
		}
		// Row labels are fixed text; only the values come from the bean, and they are escaped when
		// printed.
		String[][] rows = { { "iscUserId", u.getIscUserId() }, { "iscUserSourceId", u.getIscUserSourceId() },
				{ "name", u.getName() }, { "baseOrgId", u.getBaseOrgId() }, { "baseOrgName", u.getBaseOrgName() },
				{ "iscAdCode", u.getIscAdCode() }, { "netscop", u.getNetscop() }, { "ip", u.getIp() },
				{ "loginTime", String.valueOf(u.getLoginTime()) } };
		out.println("<h3>" + title + "</h3><table>");
		for (String[] row : rows) {
			// Each value is HTML-escaped before output; escapeHtml gives null for a null value,
			// which println prints as null.
			out.println("<tr><td>" + row[0] + "</td><td>" + StringEscapeUtils.escapeHtml(row[1]) + "</td></tr>");
		}
		out.println("</table>");
	}
}
