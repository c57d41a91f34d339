/*
 * Holds one process-wide, thread-safe map from string keys to HTTP sessions, shared as a public
 * static field.
 */
package com.evtevia.isc.ualogin.client.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;

public class CacheData {
	/*
	 * 用户session的存储空间
	 */
	public static Map<String, HttpSession> USER_SESSIONS = new ConcurrentHashMap<String, HttpSession>();
}
