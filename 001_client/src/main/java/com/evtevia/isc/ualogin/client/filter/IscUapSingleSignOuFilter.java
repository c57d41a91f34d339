/*
 * Keeps one registered session per user. When a request's session carries an isnew attribute and
 * an ISC user bean is found, that session is stored in CacheData.USER_SESSIONS under the user's
 * source id, and any session stored there before is invalidated. isnew is then removed, so each
 * session registers once. The request continues down the chain afterwards.
 */
package com.evtevia.isc.ualogin.client.filter;

import com.evtevia.isc.ualogin.client.util.CacheData;
import com.evtevia.isc.ualogin.client.util.IscSSOResourceUtil;
import com.evtevia.isc.ualogin.client.vo.IscSSOUserBean;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class IscUapSingleSignOuFilter implements Filter {

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {

	}

	@Override
	public void destroy() {
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain filterChain) throws IOException, ServletException {

		String iscUserSourceId = null; 
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		HttpSession session = httpRequest.getSession(); 
		IscSSOUserBean user = null;
		try {   
			user = IscSSOResourceUtil.getIscUserBean(httpRequest);
			if(user != null && session.getAttribute("isnew") != null) {
				iscUserSourceId =  user.getIscUserSourceId();
				if(CacheData.USER_SESSIONS.get(iscUserSourceId) != null){  
					HttpSession sess =  CacheData.USER_SESSIONS.get(iscUserSourceId); 
					// The new session takes over the mapping before the old one is invalidated.
					CacheData.USER_SESSIONS.put(iscUserSourceId,session);
					session.removeAttribute("isnew"); 
					if(sess != null) {
						sess.invalidate();  
					} 
				}else{
					CacheData.USER_SESSIONS.put(iscUserSourceId,session);
					session.removeAttribute("isnew"); 
				} 
			}
		}catch(Exception e) {
			// On failure the current session is still registered if the id was already read, and
			// isnew is cleared either way.
			if(iscUserSourceId != null) {
				CacheData.USER_SESSIONS.put(iscUserSourceId,session);
			}
			session.removeAttribute("isnew"); 
		}
		filterChain.doFilter(request, response);
	}

}
