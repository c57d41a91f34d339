/*
 * Loads one classpath properties resource at construction and answers key lookups from it. If the
 * resource is not found, the set stays empty and every getValue call returns null.
 */
package com.evtevia.isc.ualogin.client.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 读取类路径下的properties文件
 */
public class JProperties {

	private Properties prop = new Properties();

	public JProperties(String path) {
		InputStream is = JProperties.class.getClassLoader().getResourceAsStream(path);
		if (is == null) {
			return;
		}
		try {
			prop.load(is);
		} catch (IOException e) {
		} finally {
			try {
				is.close();
			} catch (IOException e) {
			}
		}
	}

	public String getValue(String key) {
		return prop.getProperty(key);
	}
}
