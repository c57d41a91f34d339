package org.jasig.cas.client.util;

import com.dianping.ops.remote.RemoteIpGetter;

import java.net.InetAddress;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility class for network utilities.
 * 
 * 
 */
public class NetworkUtils {

    private final static String[] BROWSERS = { "MSIE", "Firefox", "Chrome", "Safari", "Opera" };

    private final static Log LOG = LogFactory.getLog(NetworkUtils.class);

    /**
     * Gets IP of the localhost which application is running on.
     * 
     * <p>
     * Gets IP through java api. Returns empty string in condition of failure.
     * </p>
     */
    public static String getLocalHostIP() {
        try {
            final InetAddress addr = InetAddress.getLocalHost();
            final String ip = addr.getHostAddress();
            LOG.debug("Get the local host's IP as " + ip);
            return ip;
        } catch (final Exception ex) {
            LOG.info("Failed to get the local host's IP");
        }
        return "";
    }

    /**
     * Gets host name of the localhost which application is running on.
     * 
     * <p>
     * Gets host name through java api. Returns empty string in condition of failure.
     * </p>
     */
    public static String getLocalHostName() {
        try {
            final InetAddress addr = InetAddress.getLocalHost();
            final String hostName = addr.getHostName();
            LOG.debug("Get the local host's name as " + hostName);
            return hostName;
        } catch (final Exception ex) {
            LOG.info("Failed to get the local host's name");
        }
        return "";
    }
    
	public static String getRemoteIP(final HttpServletRequest request) {
		return RemoteIpGetter.getFirstGlobalAddr(request);
	}

	public static boolean isBrowserRequest(HttpServletRequest request) {
        final String userAgent = request.getHeader("User-Agent");
        if (userAgent == null) {
            return false;
        }

        for (final String browser : NetworkUtils.BROWSERS) {
            if (userAgent.toLowerCase().contains(browser.toLowerCase())) {
                return true;
            }
        }
        
        return false;
    }
	
}
