package com.evtevia.isc.ualogin.client.servlet;

import com.evtevia.isc.ualogin.client.util.CacheData;
import com.evtevia.isc.ualogin.client.util.IscSSOResourceUtil;
import com.evtevia.isc.ualogin.client.vo.IscSSOUserBean;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * 该servlet将登录用户的session保存在互斥map中，同一用户再次登录时
 * 注销原有的session，单点退出时也可据此将session注销
 */
public class IscLoginServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	/**
	 * Initialization of the servlet. <br>
	 * 
	 * @throws ServletException
	 *             if an error occure
	 */
	public void init() throws ServletException {
	}

	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		doPost(request,response);
	}
	
	/**
	 * The doPost method of the servlet. <br>
	 * 
	 * @param request
	 *            the request send by the client to the server
	 * @param response
	 *            the response send by the server to the client
	 * @throws ServletException
	 *             if an error occurred
	 * @throws IOException
	 *             if an error occurred
	 */
	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		
		// 检测是否有互斥锁
		String iscUserSourceId = null;
		HttpSession session = request.getSession();
		if (session.getAttribute("isnew") != null) {
			// 首次登陆页面时，获取ISC传过来的用户信息
			try {
				IscSSOUserBean userbean = IscSSOResourceUtil
						.getIscUserBean(request);
				iscUserSourceId = userbean.getIscUserSourceId();
				// 根据获取的用户信息判断该用户是否已登录过
				if (CacheData.USER_SESSIONS.get(iscUserSourceId) != null) {
					HttpSession sess = CacheData.USER_SESSIONS
							.get(iscUserSourceId);
					CacheData.USER_SESSIONS.put(iscUserSourceId, request.getSession());
					// 已登录过，去掉isnew标记，并将原有的session做销毁处理
					session.removeAttribute("isnew");
					if (sess != null)
						sess.invalidate();
				} else {
					// 该用户未登录过，将该用户登录信息存放在互斥map中
					CacheData.USER_SESSIONS.put(iscUserSourceId, request.getSession());
					session.removeAttribute("isnew");
				}
			} catch (Exception e) {
				// 获取用户信息失败时，仍将session存入map中
				CacheData.USER_SESSIONS.put(iscUserSourceId, request.getSession());
				session.removeAttribute("isnew");
			}
		}
	}
}
