/*
 * Extends the CAS single sign-out session listener so that it also talks to an SSO server over
 * HTTP POST. When a session is created, it resolves the app id from the "appid" context init
 * parameter. It resolves the server URL from the "ssoServerUrl" init parameter or else from
 * ISC_SSO_URL in WEB-INF/configuration/platformconfig.properties. It then asks the server's
 * loadSessionPolicy endpoint for a timeout in seconds and applies it. When a session ends, unless
 * it was marked as ended by the CAS server, it runs the parent's handling and then calls the
 * server's timeout endpoint with the user's id. appId and ssoServerUrl are cached per instance
 * after the first lookup, and the parsed file is held in a static field.
 */
package com.evtevia.isc.ualogin.client.listener;

import com.evtevia.isc.ualogin.client.util.IscSSOResourceUtil;
import com.evtevia.isc.ualogin.client.vo.IscSSOUserBean;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;

import org.jasig.cas.client.javafilter.session.SingleSignOutHttpSessionListener;
import org.json.JSONObject;

public class IscSingleSignOutHttpSessionListener extends SingleSignOutHttpSessionListener {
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
	 * Static, so one parsed file is shared by all listener instances; it is created on first need.
	 */
	private static  Properties properties=null; 
	private static String file_separator = File.separator;
	private final static String properties_path = file_separator+"WEB-INF"+file_separator+"configuration"+file_separator+"platformconfig.properties"; 
	
	public void sessionCreated(HttpSessionEvent event) {
		// Read only while still null; without the appid init parameter no session policy is ever
		// requested.
		if(appId == null){
			appId = event.getSession().getServletContext().getInitParameter("appid");
		}		
		checkUrlLoaded(event.getSession());
		// -1 means no policy, and the container default stays.
		int timeout = this.getTimeout();
		if(timeout > -1){
			event.getSession().setMaxInactiveInterval(timeout);
		}
	}

	public void sessionDestroyed(HttpSessionEvent event) {
		HttpSession session = event.getSession();
		// Sessions marked "casServer" in destoryType skip both the parent's sign-out handling and
		// the server notification.
		String destoryType = (String) session.getAttribute("destoryType");
		if(!"casServer".equals(destoryType)){
			super.sessionDestroyed(event);
		}else {
			return;
		}
		try{
			checkUrlLoaded(session);
			IscSSOUserBean user = IscSSOResourceUtil.getIscUserBean(event.getSession());
			// Only users with an id trigger the timeout call; any failure is printed so session
			// destruction goes on.
			if(user != null && user.getIscUserId() != null){
				this.destroyUser(user.getIscUserId());
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private void checkUrlLoaded(HttpSession session){		
		// The lookup order is the cached field, then the ssoServerUrl init parameter, then
		// ISC_SSO_URL from the properties file; file errors are ignored and leave the URL null.
		if(ssoServerUrl == null){
			ssoServerUrl = session.getServletContext().getInitParameter("ssoServerUrl");
		}
		
		if(ssoServerUrl == null){				
			try {
				if(properties==null){					
					properties = new Properties();
					String path = session.getServletContext().getRealPath("/");
					path += properties_path;
					InputStream in = new BufferedInputStream (new FileInputStream(path));
					properties.load(in);	
					this.ssoServerUrl = properties.getProperty("ISC_SSO_URL");
				}else {					
					this.ssoServerUrl = properties.getProperty("ISC_SSO_URL");
				}
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			} 
		}
	}
	
	private int getTimeout(){
		try{
			if(appId != null){
				// Example: a response of {"sessionTimeout":1800} sets 1800 seconds, which
				// sessionCreated applies as 30 minutes of allowed inactivity. Any failure, such as
				// no connection or a missing key, returns -1 while the field keeps its last value.
				String json = this.postRequest(ssoServerUrl + "/loadSessionPolicy?appid=" + appId);
				JSONObject policy = new JSONObject(json);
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
		String addr = ssoServerUrl + "/timeout?userId=" + userId;
		this.postRequest(addr);
	}
	
	public void sendSafetyWarning(HttpSession session,String loginName,String IP) throws Exception{
		// Unlike the session-end path, errors here propagate to the caller.
		checkUrlLoaded(session);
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
		
		// This is a static setting and applies to every HttpURLConnection in the JVM, not just
		// this one.
		HttpURLConnection.setFollowRedirects(true);
		httpConnection.setRequestProperty("Content-Type", "application/x-www.form-urlencoded");
		
		httpConnection.connect();
		
		int statusCode = httpConnection.getResponseCode();
		// For status 400 and above, getInputStream throws an IOException before the check below is
		// reached, so that check catches only other non-200 codes.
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
        // Reads until end of stream and decodes the bytes with the platform default charset.
        return new String(bout.toByteArray());
    }
}
