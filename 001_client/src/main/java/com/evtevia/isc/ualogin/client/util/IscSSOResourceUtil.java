/*
 * Builds the logged-in user's bean from the CAS assertion in the session. If the session yields
 * nothing, it uses a URL-encoded JSON string set as a request attribute. The assertion's principal
 * name is itself that encoded JSON, which transferIscUserBean decodes and maps field by field. A
 * stored assertion may come from another class loader, so Transloader unwraps it before it is
 * read. A separate helper compares a password with the bean's stored password through
 * Md5encyptUtil.
 */
package com.evtevia.isc.ualogin.client.util;

import com.googlecode.transloader.ObjectWrapper;
import com.googlecode.transloader.Transloader;
import com.evtevia.isc.ualogin.client.vo.IscSSOUserBean;
import com.evtevia.uap.kernel.web.session.AttributeWrapper;

import java.net.URLDecoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.jasig.cas.client.javafilter.validation.Assertion;
import org.jasig.cas.client.javafilter.validation.AssertionImpl;
import org.json.JSONObject;

public class IscSSOResourceUtil {
	
	/**
	 * 
	 *request中传入的user json 字符串（request属性，由服务端设置，不取客户端参数）
	 */
	private static final String USER_INFO_JSON_STR = "__u";
	/**
	 * HttpServletRequest中获取当前登录用户信息
	 * @param req
	 * @return
	 * @throws Exception
	 */
	public static IscSSOUserBean getIscUserBean(HttpServletRequest req)throws Exception{
		//首先查询session中
		HttpSession session = req.getSession(false);
		//查询session中是否保存登录用户信息
		IscSSOUserBean userbean = getIscUserBean(session);
		//判断userbean是否为空
		if(userbean==null){
			// Read from a request attribute, not a parameter. When neither the session nor the
			// attribute supplies data, an empty bean is returned, never null.
			String name = (String) req.getAttribute(USER_INFO_JSON_STR);
			//request属性中查询是否包含登录信息
			if(name==null){
				return new IscSSOUserBean();
			}
			userbean = transferIscUserBean(name);
		}
		return userbean;
	}
	/**
	 * 从session中获取当前登录用户信息
	 * @param session
	 * @return
	 * @throws Exception
	 */
	public static IscSSOUserBean getIscUserBean(HttpSession session)throws Exception{
		IscSSOUserBean userbean = null;
		if(session==null){
			return userbean;
		}
		
		// Returns null when there is no session or no assertion attribute, which lets the request
		// overload fall back to the attribute.
		Object object =  session.getAttribute("_const_cas_assertion_");
		if(object==null){
			return userbean;
		}
		if(object instanceof Assertion){
			// An Assertion visible to this class loader is used directly. Its name is URL-decoded
			// here and again inside transferIscUserBean.
			org.jasig.cas.client.javafilter.validation.Assertion assertion = (org.jasig.cas.client.javafilter.validation.Assertion) session.getAttribute("_const_cas_assertion_");
			if (assertion != null) {
			    String name = java.net.URLDecoder.decode(assertion.getPrincipal().getName(),"UTF-8");
			    userbean = transferIscUserBean(name); //获取当前登录用户
	        } else {
	            Object ub = session.getAttribute("_const_cas_ldap_user");
	            if (ub != null) {
	                userbean = (IscSSOUserBean) ub;
	            }
	        }
		}else{
			// Otherwise the object belongs to a different class loader. Transloader wraps it so
			// its class can be tested by name and cloned into this loader before casting.
			Transloader transloader = Transloader.DEFAULT;
	        ObjectWrapper objectWrapper = transloader.wrap(object);
	        AttributeWrapper att = null;
	        org.jasig.cas.client.javafilter.validation.Assertion assertion = null;
	        if(objectWrapper==null){
	        	return userbean;
	        }
	        // Two shapes are recognised: an AttributeWrapper holding the assertion, or a bare
	        // AssertionImpl. Any other type leaves the result null.
	        if (objectWrapper.isInstanceOf("com.evtevia.uap.kernel.web.session.AttributeWrapper")) {
	            att = (AttributeWrapper) objectWrapper.cloneWith(AttributeWrapper.class.getClassLoader());
	            assertion = (org.jasig.cas.client.javafilter.validation.Assertion) att.getObject();
	            if (assertion != null) {
	                String name = java.net.URLDecoder.decode(assertion.getPrincipal().getName(),"UTF-8");
	                userbean = transferIscUserBean(name); //获取当前登录用户 				
	            }
	        } else if (objectWrapper.isInstanceOf("org.jasig.cas.client.javafilter.validation.AssertionImpl")) {
	            assertion = (org.jasig.cas.client.javafilter.validation.AssertionImpl) objectWrapper.cloneWith(org.jasig.cas.client.javafilter.validation.AssertionImpl.class.getClassLoader());
	            if (assertion != null) {
	                String name = java.net.URLDecoder.decode(assertion.getPrincipal().getName(),"UTF-8");
	                userbean = transferIscUserBean(name); //获取当前登录用户 
	            }
	        }
		}
		return userbean;
	}
	/**
	 * json 转化
	 */
	public static IscSSOUserBean transferIscUserBean(String userinfo)throws Exception{
		
		// The input is URL-decoded again before parsing. For an already decoded name this is a
		// second decode, so, for example, a plus sign becomes a space.
		String decoded = java.net.URLDecoder.decode(userinfo, "UTF-8");
		JSONObject json = new JSONObject(decoded);
		IscSSOUserBean userbean = new IscSSOUserBean();

	    // optString gives an empty string for a missing key, so only present, non-empty fields are
	    // set; the rest keep the bean's defaults.
	    if(json.optString("scop")!=null&&!"".equals(json.optString("scop"))){
			userbean.setNetscop(json.getString("scop").toString());
		}
		if(json.optString("baseOrgId")!=null&&!"".equals(json.optString("baseOrgId"))){
			userbean.setBaseOrgId(json.getString("baseOrgId").toString());
		}

		if(json.optString("iscUserId")!=null&&!"".equals(json.optString("iscUserId"))){
			// iscUserId and iscUserSourceId are read with get().toString(), which accepts a value
			// of any JSON type.
			userbean.setIscUserId(json.get("iscUserId").toString());
		}
		if(json.optString("iscAdCode")!=null&&!"".equals(json.optString("iscAdCode"))){
			userbean.setIscAdCode(json.getString("iscAdCode").toString());
		}
		if(json.optString("iscUserSourceId")!=null&&!"".equals(json.optString("iscUserSourceId"))){
			userbean.setIscUserSourceId(json.get("iscUserSourceId").toString());
		}
		if(json.optString("passWord")!=null&&!"".equals(json.optString("passWord"))){
			userbean.setPassword(json.getString("passWord").toString());
		}
		if(json.optString("ip")!=null&&!"".equals(json.optString("ip"))){
			userbean.setIp(json.getString("ip").toString());
		}
		try{
			// A missing or non-numeric logintime falls back to the current time in milliseconds.
			userbean.setLoginTime(Long.valueOf(json.getString("logintime").toString()));
		}catch(Exception e){
			userbean.setLoginTime(System.currentTimeMillis());
		}
		
		return userbean;
	}
	/**
	 * 校验密码是否与用户信息中的密码一致
	 * @param userBean
	 * @param password
	 * @return
	 */
	public static  boolean UserAuthentication(IscSSOUserBean userBean, String password) throws Exception {
		
		// Delegates to Md5encyptUtil.validPassword with the given password first and the bean's
		// stored password second.
		return Md5encyptUtil.validPassword(password, userBean.getPassword());
	}
	
}
