/*
 * Loads the logout URL and server name once, when the class is first loaded. They come from
 * iscSingleSignOut_config.properties on the classpath and are kept in public static fields.
 */
package com.evtevia.isc.ualogin.client.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 
 * 用户注销相关配置信息
 * 
 */
public class IscSingleSignOutUtil {
	/**
	 * Stays an empty string if the file is missing or unreadable, or lacks a non-empty value.
	 */
	public static String serverLogoutUrl = "";//用户注销的url
	public static String serverName = "";//用户注销的域名
	static Properties prop = new Properties();   //把properties文件中的内容填充到properties对象  
	static{
		//类加载时读取配置文件
		readPropsStream();
	}
	/**
	 * 读取用户注销配置信息，配置文件采用流的方式获取 
	 */
	private static void readPropsStream(){
		InputStream is = null;
	    try {  
	        String path = "iscSingleSignOut_config.properties";
	            is = IscSingleSignOutUtil.class.getClassLoader().getResourceAsStream(path);  
	    	// If the plain name is not found, the same name with a leading slash is tried.
	    	if(is==null){
	    		is = IscSingleSignOutUtil.class.getClassLoader().getResourceAsStream("/"+path);  
	    	}
	        // A null stream makes load throw. Every exception is swallowed, which leaves the
	        // defaults in place.
	        prop.load(is);  
	        String url = prop.getProperty("serverLogoutUrl");
	        String name = prop.getProperty("serverName");
	        if(url != null && !"".equals(url)){
	        	serverLogoutUrl = url;
	        }
	        if(name != null && !"".equals(name)){
	        	serverName = name;
	        }
	        
	    } catch (Exception e) {  
	    } finally{
	    	if(is != null){
		    	try {
					is.close(); 
				} catch (IOException e) {
				}
	    	}
	    }  
	}
}
