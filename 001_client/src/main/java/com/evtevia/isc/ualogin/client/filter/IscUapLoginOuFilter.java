/*
 * Handles sign-out for a logged-in ISC user when the request URL contains "signout". It removes
 * the user's entry from CacheData.USER_SESSIONS and writes a page that auto-posts to the
 * ISC_LOGINOUT address with the request URL and user id. It then expires the request's cookies and
 * invalidates the session. Other requests continue down the chain. ISC_LOGINOUT comes from
 * WEB-INF/configuration/platformconfig.properties, read in init and read again at each sign-out
 * while it is still empty.
 */
package com.evtevia.isc.ualogin.client.filter;

import com.evtevia.isc.ualogin.client.util.CacheData;
import com.evtevia.isc.ualogin.client.util.IscSSOResourceUtil;
import com.evtevia.isc.ualogin.client.vo.IscSSOUserBean;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Properties;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IscUapLoginOuFilter implements Filter {

	private Properties properties = null;
	private String ssoServerOut;
	protected final Log logger = LogFactory.getLog(getClass());
	private static final String properties_path = File.separator+"WEB-INF"+File.separator+"configuration"+File.separator+"platformconfig.properties";
	public void init(FilterConfig filterConfig) throws ServletException {
		InputStream in = null;
		FileInputStream fileInput = null;
		try {
			properties = new Properties();
			String path = filterConfig.getServletContext().getRealPath("/")+properties_path;
			fileInput = new FileInputStream(path);
			in = new BufferedInputStream(fileInput);
			properties.load(in);
			// Load failures are only logged; ssoServerOut then stays null, and doFilter tries the
			// load again at sign-out.
			ssoServerOut = properties.getProperty("ISC_LOGINOUT");
		} catch (Exception e) {
			logger.info("******************platformconfig.properties配置ISC_LOGINOUT*****************************");
		}finally{
			closeStream(in, fileInput);
		}

	}

	/**
	 * Closes each stream in its own try, so a failure on the first still lets the second close.
	 */
	public void closeStream(InputStream in, FileInputStream fileInput) {
		if(null!=fileInput){
			try {
				fileInput.close();
			} catch (IOException e) {
				logger.info("******************FileInputStream关闭失败"+e.getMessage());
			}
		}
		if(null!=in){
			try {
				in.close();
			} catch (IOException e) {
				logger.info("******************InputStream关闭失败"+e.getMessage());
			}
		}
	}

	public void destroy() {

	}

	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain filterChain) throws IOException, ServletException {
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		String requestUrl = httpRequest.getRequestURL().toString();
		// getSession() creates a session when none exists, so the getSession(false) call at
		// sign-out finds one.
		HttpSession session = httpRequest.getSession();
		IscSSOUserBean user = new IscSSOUserBean();
		boolean chained = false;
		try {
			user = IscSSOResourceUtil.getIscUserBean(httpRequest);
			// Substring test on the full URL, so any path or query containing "signout" triggers
			// logout.
			if(user!= null && requestUrl.contains("signout")) {  
				InputStream in = null;
				FileInputStream fileInput = null;
				if(StringUtils.isEmpty(ssoServerOut)){
					try {
						properties = new Properties();
						String path = session.getServletContext().getRealPath("/")+properties_path;
						fileInput = new FileInputStream(path);
						in = new BufferedInputStream(fileInput);
						properties.load(in);
						ssoServerOut = properties.getProperty("ISC_LOGINOUT");
					} catch (Exception e) {
						logger.info("******************platformconfig.properties配置ISC_LOGINOUT*****************************");
					} finally {
						closeStream(in, fileInput);
					}
				}
				
				// Drops the entry that IscUapSingleSignOuFilter registered, so this user's next
				// login registers afresh instead of invalidating this session.
				CacheData.USER_SESSIONS.remove(user.getIscUserSourceId());
				PrintWriter iscWriter = response.getWriter();
				iscWriter.println("<html><head><script type='text/javascript'>"
						+ "function logout(){document.logoutForm.submit();}"
						+ "</script></head>");
				// The chain is not called on sign-out, so this page is the whole response.
				iscWriter.println("<body onload='logout();'><form name='logoutForm' action='"
						+ ssoServerOut
						+ "?service="
						+ escapeAttribute(requestUrl)
						+ "&username="+escapeAttribute(user.getIscUserSourceId())+"' method='post'></form></body>");
				iscWriter.println("</html>");
				if(httpRequest.getCookies() != null && httpRequest.getCookies().length> 0){
					for (int i = 0; i < httpRequest.getCookies().length; i++) {
						Cookie cookie = httpRequest.getCookies()[i];
						cookie.setMaxAge(0);
						((HttpServletResponse) response).addCookie(cookie);
					}
				}
				httpRequest.getSession(false).invalidate();
			}else {
				chained = true;
				filterChain.doFilter(request, response);
			}
		} catch (Exception e) {
			// 过滤链本身抛出的异常不再重走过滤链
			if (chained) {
				throw new ServletException(e);
			}
			// A failure before the chain ran, such as in the user lookup or while writing the
			// page, falls back to passing the request on.
			filterChain.doFilter(request, response);
		}
	}

	/** 转义写入单引号HTML属性中的值 */
	private static String escapeAttribute(Object value) {
		// Example: "a'b<c" becomes "a&#39;b&lt;c"; escapeHtml leaves the apostrophe alone, which
		// is why the extra replace is needed.
		return StringEscapeUtils.escapeHtml(String.valueOf(value)).replace("'", "&#39;");
	}

}
