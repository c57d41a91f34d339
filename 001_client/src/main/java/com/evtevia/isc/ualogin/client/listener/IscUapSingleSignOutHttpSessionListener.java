/*
 * Applies a server-issued session timeout to new sessions and reports ended sessions to the SSO
 * server, like the other single sign-out listener. It differs in taking both the app id
 * (ISC_APPID) and the server URL (ISC_SSO_URL) only from
 * WEB-INF/configuration/platformconfig.properties. loadIscConfigProperties runs before each server
 * call and rereads the file whenever either value is empty, so a missing key means a reread on
 * every session event. Requests are POSTs to the server's loadSessionPolicy, timeout and
 * sendSafetyWarning endpoints. Configuration errors are printed rather than thrown, so session
 * events carry on.
 */
package com.evtevia.isc.ualogin.client.listener;

import com.evtevia.isc.ualogin.client.util.IscSSOResourceUtil;
import com.evtevia.isc.ualogin.client.vo.IscSSOUserBean;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;

import org.apache.commons.lang.StringUtils;
import org.jasig.cas.client.javafilter.session.SingleSignOutHttpSessionListener;
import org.json.JSONObject;

public class IscUapSingleSignOutHttpSessionListener extends SingleSignOutHttpSessionListener {
	/**
	 * appid，与ucas->casserver交互使用
	 */
	private String appId;
	/**
	 * 统一登录地址，与ucas->casserver交互使用
	 */
	private String ssoServerUrl;
	/**
	 * session超时时间设置，单位：秒
	 */
	private int sessionTimeout = -1;
	
	/**
	 * Static and replaced by each load, so all instances see the most recently read file.
	 */
	private static  Properties properties=null; 
	private static String file_separator = File.separator;
	private final static String properties_path = file_separator+"WEB-INF"+file_separator+"configuration"+file_separator+"platformconfig.properties"; 

	
	public void sessionCreated(HttpSessionEvent event) {
		// Configuration must be loaded before getTimeout, which needs both appId and ssoServerUrl;
		// a result of -1 leaves the container's timeout in place.
		loadIscConfigProperties(event.getSession());
		int timeout = this.getTimeout();
		if(timeout > -1){
			event.getSession().setMaxInactiveInterval(timeout);
		}
	}

	public void sessionDestroyed(HttpSessionEvent event) {
		HttpSession session = event.getSession();
		String destoryType = (String) session.getAttribute("destoryType");
		// Sessions marked "casServer" in destoryType skip both the parent's handling and the
		// server notification.
		if(!"casServer".equals(destoryType)){
			super.sessionDestroyed(event);
		}else {
			return;
		}
		try{
			loadIscConfigProperties(event.getSession());
			IscSSOUserBean user = IscSSOResourceUtil.getIscUserBean(event.getSession());
			// Only users with an id trigger the timeout call, and any failure is printed so
			// destruction completes.
			if(user != null && user.getIscUserId() != null){
				this.destroyUser(user.getIscUserId());
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private int getTimeout(){
		try{
			// If ISC_APPID could not be loaded, no request is made and the last stored timeout, -1
			// until one was loaded, is returned.
			if(appId != null){
				String json = this.postRequest(ssoServerUrl + "/loadSessionPolicy?appid=" + appId);
				JSONObject policy = new JSONObject(json);
				// Example: a response of {"sessionTimeout":600} stores and returns 600 seconds;
				// any failure, such as a missing key, returns -1 while the field keeps its last
				// value.
				this.sessionTimeout = policy.getInt("sessionTimeout");
			}
		}catch(Exception e){
			return -1;
		}
		return this.sessionTimeout;
	}
	
	/**
	 * 清除用户登录凭证
	 * @param userId
	 * @throws Exception
	 */
	private void destroyUser(String userId)throws Exception{
		// The user id goes into the query string of the server's timeout endpoint.
		String addr = ssoServerUrl + "/timeout?userId=" + userId;
		this.postRequest(addr);
	}
	
	public void sendSafetyWarning(HttpSession session,String loginName,String IP) throws Exception{
		loadIscConfigProperties(session);
		// Errors propagate to the caller here, unlike on the session-end path.
		String addr = ssoServerUrl + "/sendSafetyWarning?loginName=" + loginName + "&IP=" +IP;
		this.postRequest(addr);						
	}
	
	private String postRequest(String url) throws Exception{
		HttpURLConnection httpConnection = null;
		URL addr = new URL(url);
		httpConnection = (HttpURLConnection) addr.openConnection();
		httpConnection.setRequestMethod("POST");
		// Parameters travel in the query string and no body is written; the connect timeout is 90
		// seconds.
		httpConnection.setConnectTimeout(90000);
		
		httpConnection.setDoOutput(true);
		httpConnection.setDoInput(true);
		httpConnection.setUseCaches(false);
		
		// Static setting that affects every HttpURLConnection in the JVM.
		HttpURLConnection.setFollowRedirects(true);
		httpConnection.setRequestProperty("Content-Type", "application/x-www.form-urlencoded");
		
		httpConnection.connect();
		
		int statusCode = httpConnection.getResponseCode();
		// For status 400 and above, getInputStream throws before the status check, so that check
		// only sees other non-200 codes.
		InputStream httpIn = httpConnection.getInputStream();
		String respText = this.readResponseBody(httpIn);
		httpIn.close();
		
		if(statusCode != HttpURLConnection.HTTP_OK){
			httpConnection.disconnect();
			throw new Exception("请求注销用户ticket错误,code:" + statusCode + ",messgae:" + respText);
		}
		
		httpConnection.disconnect();
		return respText;
	}
	
	private String readResponseBody(InputStream istream)throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int num = 0;
        while((num = istream.read(buf)) != -1) {
        	bout.write(buf, 0, num);
        }
        // Decodes with the platform default charset.
        return new String(bout.toByteArray());
    }
	
	private void loadIscConfigProperties(HttpSession session) {
		// Reloads only while either value is empty; once both are set, later calls skip the file.
		if(StringUtils.isEmpty(appId) || StringUtils.isEmpty(ssoServerUrl)) {
			try {
				properties = new Properties();
				String path = session.getServletContext().getRealPath("/");
				path += properties_path;
				InputStream in =new BufferedInputStream (new FileInputStream(path));
				properties.load(in);	
				
				// A missing ISC_APPID throws before ISC_SSO_URL is read, so the URL keeps its
				// previous value; the catch prints the error and the method returns normally.
				appId = properties.getProperty("ISC_APPID");
				if(StringUtils.isEmpty(appId)) {
					System.out.println("******************platformconfig.properties没有配置ISC_APPID属性*****************************");	
					throw new Exception("******************platformconfig.properties没有配置ISC_APPID属性*****************************");	
				}
				ssoServerUrl = properties.getProperty("ISC_SSO_URL");				
				if (StringUtils.isEmpty(ssoServerUrl)){
					System.out.println("******************platformconfig.properties没有配置ISC_SSO_URL属性*****************************");
					throw new Exception("******************platformconfig.properties没有配置ISC_SSO_URL属性*****************************");
				}		
			}catch(Exception e) {
				e.printStackTrace();			
			}
		}
	}
}
