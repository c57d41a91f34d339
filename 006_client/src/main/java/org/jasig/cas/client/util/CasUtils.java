/*
 * Picks a server address for each request by matching the client IP against prefixes, with one
 * list for application servers and one for SSO servers. A static initialiser reads both lists
 * once, as JSON held in a classpath properties file. chooseRealServer and chooseRealSsoServer then
 * test the request's IP against the stored prefixes in insertion order and fall back to the
 * default. The properties are loaded lazily and cached in a static field that both parsers share.
 */
package org.jasig.cas.client.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CasUtils {

	/**
	 * Stays null until a load succeeds, so a failed load is tried again on the next lookup.
	 */
	private static Properties prop = null;
	private static final Log log = LogFactory.getLog(CasUtils.class);
	private static String defaultServer;
	/**
	 * Maps each IP prefix to a server; the LinkedHashMap keeps the configured order, which decides
	 * which prefix wins when several match.
	 */
	private static Map<String,String> serverMaps = new LinkedHashMap<String,String>();
	
	private static String defaultSsoServer;
	private static final Map<String, String> ssoServerMaps = new LinkedHashMap<String, String>();
	
	static {
		
		// The SSO server config is parsed first. A parse failure of either config is rethrown
		// and fails class initialisation.
		parseSsoServerRedirectExtract();

		parseRedirectExtract();
	}

	public static Properties getProperties(String resourceName)
			throws IOException {
		Properties prop = new Properties();
		InputStream in = null;
		try {
			in = CasUtils.class.getResourceAsStream(resourceName);
			// If the resource is absent, in is null and Properties.load throws, which
			// getPropertyFromProperties catches.
			prop.load(in);
		} finally {
			if (in != null) {
				in.close();
			}
		}
		return prop;
	}

	public static String getPropertyFromProperties(String key,
			String defaultValue) {
		String value = defaultValue;
		try {
			if (prop == null) {
				prop = CasUtils.getProperties("/conf/cassso/cas-config.properties");
			}
			value = prop.getProperty(key, defaultValue);
		} catch (Exception e) {
			log.error("加载Properties文件异常", e);
		}
		return value;
	}
	
	
	public static String getDefaultServer() {
		return defaultServer;
	}

	public static void setDefaultServer(String defaultServer) {
		CasUtils.defaultServer = defaultServer;
	}

	
	public static String getDefaultSsoServer() {
		return defaultSsoServer;
	}
	
	public static void setDefaultSsoServer(String defaultSsoServer) {
		CasUtils.defaultSsoServer = defaultSsoServer;
	}
	
	private static void parseRedirectExtract(){
		// Expects JSON such as {"default":"...","others":[{"ip":"10.1.","server":"..."}]};
		// "default" is required, while a failure anywhere in "others" is tolerated.
		String redirectExtract = getPropertyFromProperties("cas.redirectExtract", null);
		CommonUtils.assertNotNull(redirectExtract, "cas.redirectExtract 不能为空");
		try{
			JSONObject json = JSONObject.fromObject(redirectExtract);
			defaultServer = json.getString("default");
			// Errors in "others" are only printed, so defaultServer stays set, along with any
			// entries added before the failing one.
			try{
				JSONArray array = json.getJSONArray("others");
				if(array != null && array.size() > 0){
					int length = array.size();
					for(int i = 0 ; i < length ; i++){
						JSONObject obj = array.getJSONObject(i);
						serverMaps.put(obj.getString("ip"),obj.getString("server"));
					}
				}
			}catch(Exception e){e.printStackTrace();}
		}catch(Exception e){throw new RuntimeException("解析参数[cas.redirectExtract]时发生异常！", e);}
	}
	
	private static void parseSsoServerRedirectExtract() {
		String casServerExtract = 
			getPropertyFromProperties("cas.casServerExtract", null);
		CommonUtils.assertNotNull(casServerExtract, 
				"cas.casServerExtract 不能为空");
		try {
			JSONObject json = JSONObject.fromObject(casServerExtract);
			defaultSsoServer = json.getString("default");
			// Any failure here is swallowed silently; entries added before it remain and
			// defaultSsoServer is kept.
			try {
				JSONArray array = json.getJSONArray("others");
				for(int i = 0; i < array.size(); i++) {
					JSONObject j = array.getJSONObject(i);
					String key = j.getString("ip");
					String server = j.getString("server");
					ssoServerMaps.put(key, server);
				}
			} catch(Exception e) {}
		} catch(Exception e) {
			throw new RuntimeException("解析参数[cas.casServerLoginUrl]时发生异常！");
		}
	}
	
	public static String chooseRealServer(HttpServletRequest request) {
		String clientIp = getIpAddr(request);
		String remoteIp = request.getRemoteAddr();
		// The IP from getIpAddr is replaced whenever getRemoteAddr is non-empty, so the forwarding
		// headers count only when the socket address is empty.
		if(!StringUtils.isEmpty(remoteIp)) clientIp = remoteIp;
		log.info("chooseRealServer1、+++++++++++++真正获取 的ip地址为：" + clientIp);
		String server = defaultServer;
		for(String key : serverMaps.keySet()){
			log.info("++++++++++++key的值:" + key + ";clientIp的值：" + clientIp);
			if(clientIp.startsWith(key)){
				server = serverMaps.get(key);
				break;
			}
		}
		log.info("chooseRealServer3、++++++++++++应用的地址为：" + server);
		return server;
	}
	
	public static String chooseRealSsoServer(HttpServletRequest request) {
		String clientIp = getIpAddr(request);
		String remoteIp = request.getRemoteAddr();
		if(!StringUtils.isEmpty(remoteIp)) clientIp = remoteIp;
		log.info("chooseRealSsoServer1、==================获取到单点登录的ip地址为：" + clientIp);
		String server = defaultSsoServer;
		for(String key : ssoServerMaps.keySet()) {
			if(clientIp.startsWith(key)) {
				server = ssoServerMaps.get(key);
				log.info("chooseRealSsoServer2、==================配置的IP前缀为：" + key + "；" + "解析的客户端IP为：" + clientIp);
				// Returns on the first match, so the closing log line is written only when the
				// default is used.
				return server;
			}
		}
		log.info("chooseRealSsoServer3、==================单点登录访问的地址为：" + server);
		return server;
	}
	
	
	/**
	 * Tries x-forwarded-for, then Proxy-Client-IP, then WL-Proxy-Client-IP, moving on when a
	 * header is missing, empty or "unknown" in any case; the socket address comes last. A
	 * forwarded header is returned whole, so it may hold a comma-separated list.
	 */
	public static String getIpAddr(HttpServletRequest request) {  
        String ip = request.getHeader("x-forwarded-for");  
        if(ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)) {  
            ip = request.getHeader("Proxy-Client-IP");  
        }  
        if(ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)) {  
            ip = request.getHeader("WL-Proxy-Client-IP");  
        }
        if(ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)) {  
            ip = request.getRemoteAddr();  
        } 
        log.info("===========获取到的客户端ip地址为：" + ip);
        return ip;  
    }
	
}
