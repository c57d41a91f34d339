/*
 * Loads the deployed application's WEB-INF/web.xml once, at class initialization, and copies each
 * context-param name and value into the static params map. The IContextParamsHandler getters read
 * their settings from that map. A second static block runs after the first, because static
 * initializers run in source order, and derives FORCE_HTTPS_CER_AUTH from the map. Every instance
 * reads the same shared map.
 */
package com.quaralia.sso.client.util;

import com.quaralia.sso.client.xml.ReadXML;
import com.quaralia.sso.client.xml.XMLNode;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>Title: ConfigUtil.java</p>
 * 
 */
public class ConfigUtil
        implements
            IContextParamsHandler {
    // 系统的参数
    public static Map<String, String> params = new HashMap<>();
    static {
        String path = ClassPathUtil.getDeployWarPath();
        try {
            // The deploy path is URL-decoded only when it holds a percent escape, e.g. "%20"
            // becomes a space, so the file path resolves.
            if (path.indexOf("%") != -1) {
                path = URLDecoder.decode(path, "UTF-8");
            }
            ReadXML read = new ReadXML(path + "WEB-INF/web.xml");
            List<XMLNode> nodes = read.getXMLNodeListByTag("context-param");
            String key = "";
            String value = "";
            if (nodes != null && nodes.size() > 0) {
                for (int i = 0; i < nodes.size(); i++) {
                    XMLNode node = nodes.get(i);
                    List<XMLNode> subNodes = node.getChildren();
                    if (subNodes != null && subNodes.size() > 0) {
                        for (int k = 0; k < subNodes.size(); k++) {
                            XMLNode subNode = subNodes.get(k);
                            if ("param-name".equalsIgnoreCase(subNode.getTagName())) {
                                key = subNode.getTextValue();
                            }
                            if ("param-value".equalsIgnoreCase(subNode.getTagName())) {
                                value = subNode.getTextValue();
                            }
                        }
                        // One entry is stored per context-param that has children, with tag names
                        // matched case-insensitively; a repeated param-name overwrites the earlier
                        // value.
                        params.put(key, value);
                    }
                }
            }
        }
        catch (Exception e) {
            // Any failure, such as a missing or unreadable web.xml, is only written to stderr;
            // params keeps whatever was loaded, and the getters return null for absent keys.
            System.err.println("Epoint-IPaas-SKD >>> 无法通过web.xml获取初始化信息！");
        }
    }

    @Override
    public String getClientId() {
        // Keys are case-sensitive and must match the param-name exactly, e.g. "clientID".
        return params.get("clientID");
    }

    @Override
    public String getClientSecret() {
        return params.get("clientSecret");
    }

    @Override
    public String getTokenUrl() {
        return params.get("tokenUrl");
    }

    /**
     * 强制使用https证书校验
     */
    public static Boolean FORCE_HTTPS_CER_AUTH;
    static {
        String force_https_cer_authStr = params.get("force_https_cer_auth");
        // Only the exact value "1" enables it; "true", "0", or a missing or blank value all give
        // false.
        FORCE_HTTPS_CER_AUTH = StringUtil.isNotBlank(force_https_cer_authStr) ? "1".equals(force_https_cer_authStr) : false;
    }

    @Override
    public String getOrganUrl() {
        return params.get("organUrl");
    }

    @Override
    public String getMessageUrl() {
        return params.get("messageUrl");
    }

    @Override
    public String getAttachUrl() {
        return params.get("attachUrl");
    }
}
