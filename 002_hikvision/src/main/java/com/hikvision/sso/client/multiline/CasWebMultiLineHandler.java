/*
 * Resolves, for a requesting host, the base URL of the authentication web service by asking a
 * service directory over HTTP, and caches the answer per host. getAndRefreshCasWebUrl is the entry
 * point: it serves the cached URL or calls getCasWebUrl, which fetches the service's address list
 * and context path and builds a default URL. It then fetches the network-domain configs and,
 * through getSelfServiceNodeCode and getDomianId, swaps in the address of the domain that the
 * request's host and port belong to. All settings are static fields shared by every caller and
 * filled through the setters, so the directory ip, port, protocol and context, the component id
 * and the service type must be set before the first lookup. The context path found during a lookup
 * is written back into the shared casWebContext and used by every URL built afterwards.
 */
package com.hikvision.sso.client.multiline;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.hikvision.common.errorcode.ISSOClientErrorCode;
import com.hikvision.sso.client.config.util.ConfigUtils;
import com.hikvision.sso.client.config.util.HttpClientSSLUtils;
import com.hikvision.sso.client.config.util.InstallationConfigUtils;
import com.hikvision.sso.client.config.util.ReadConfigUtils;
import com.hikvision.sso.client.multiline.entity.CasWebUrlEntity;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import log.HikLog;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 获取CasWeb信息类
 */
public class CasWebMultiLineHandler {

    /**
     * Fallback refresh interval in milliseconds (300000 ms, five minutes), used whenever cacheTime
     * is not a parsable number.
     */
    private static final int DEFAULT_CACHE_TIME = 300000;
    private static Logger logger = LoggerFactory.getLogger(CasWebMultiLineHandler.class);
    // 令牌过期错误码
    private static final String INVALID_TOKEN_CODE = "0x00215002";

    // 认证服务名称
    private static String casWebServiceType;

    // 认证服务部署path
    private static String casWebContext;

    // 认证服务组件标识
    private static String casWebComponentId;

    // 服务目录ip，格式是v1,v2。根据，分割，取第一个调用
    private static String serviceDirectoryIp;

    // 服务目录端口
    private static String serviceDirectoryPort;

    // 服务目录协议
    private static String serviceDirectoryProtocol;

    // 服务目录路径
    private static String serviceDirectoryContext;

    // casWebUrl缓存更新时间（毫秒）
    private static String cacheTime = DEFAULT_CACHE_TIME + "";

    // 当前cas sdk所在的段标识
    private static String selfSegmentId;

    // 当前cas sdk所在的段协议
    private static String selfSegmentProtocol;
    
    /**
     * Per-host cache of resolved URLs, keyed by serverNameAndPort plus the suffix "casWebUrl" (for
     * example "hostA:8080casWebUrl"); this class only reads and replaces entries, it never removes
     * them.
     */
    private static Map<String, CasWebUrlEntity> casWebUrlCacheMap = new ConcurrentHashMap<String, CasWebUrlEntity>();

    /**
     * 获取cas登录地址时是否需要跳转到home
     */
    private static String redirectToHome = null;

    /**
     * 获取和刷新casWeb地址
     */
    public static String getAndRefreshCasWebUrl(String serverNameAndPort,String protocol) {
        long startTime = System.currentTimeMillis();
        String casWebUrl;
        // The same key string serves as the map key and, once interned, as the lock, so callers
        // asking for the same host share one monitor while different hosts resolve in parallel.
        String casWebUrlCacheKey = serverNameAndPort + "casWebUrl";
        // The lock is held across the remote calls, so only one thread per host fetches at a time;
        // the others wait and then read the entry it stored.
        synchronized (casWebUrlCacheKey.intern()) {
            CasWebUrlEntity casWebUrlValueEntity = casWebUrlCacheMap.get(casWebUrlCacheKey);
    
            if (logger.isDebugEnabled()) {
                logger.debug(HikLog.toLog(HikLog.message("get casWebUrlValue from memory cache", "casWebUrlKey", "casWebUrlValueEntity")), casWebUrlCacheKey,
                        casWebUrlValueEntity);
            }
    
            // First lookup for this host: there is no cached value to fall back on, so any
            // exception from the fetch propagates to the caller.
            if (null == casWebUrlValueEntity) {
                if (logger.isInfoEnabled()) {
                    logger.info(HikLog.toLog(HikLog.message("casWebUrlValueEntity is blank so refresh.", "casWebUrlKey")), casWebUrlCacheKey);
                }
                casWebUrl = getCasWebUrlAndSetToCacheMap(serverNameAndPort, protocol, casWebUrlCacheKey);
            } else {
                long now = System.currentTimeMillis();
                // Age check: with cacheTime "300000" and an entry refreshed at t=1,000,000 ms, a
                // call at t=1,300,001 gives 300,001 > 300,000 and triggers a refresh, while a call
                // at t=1,300,000 still uses the cache.
                if (now - casWebUrlValueEntity.getLastRefreshTime() > NumberUtils.toLong(cacheTime, DEFAULT_CACHE_TIME)) {
                    // The timestamp is bumped before the fetch, so if the fetch fails the stale
                    // URL is kept and the next retry waits a full interval instead of hitting the
                    // directory on every call.
                    casWebUrlValueEntity.setLastRefreshTime(System.currentTimeMillis());
                    try {
                        if (logger.isDebugEnabled()) {
                            logger.debug(HikLog.toLog(HikLog.message("try to refresh casWebUrl")));
                        }
                        casWebUrl = getCasWebUrlAndSetToCacheMap(serverNameAndPort, protocol, casWebUrlCacheKey);
                    } catch (Exception e) {
                        if (logger.isInfoEnabled()) {
                            logger.info(HikLog.toLog(HikLog.message("casWebUrlValueEntity is blank so refresh.", "casWebUrlKey")), casWebUrlCacheKey);
                        }
                        // Refresh failed: keep serving the previously cached URL rather than
                        // failing the request.
                        casWebUrl = casWebUrlValueEntity.getCasWebUrl();
                    }
                } else {
                    // Entry still fresh: no remote call is made.
                    casWebUrl = casWebUrlValueEntity.getCasWebUrl();
                }
            }
        }
        
        long endTime = System.currentTimeMillis();
        if (logger.isDebugEnabled()) {
            logger.debug(HikLog.toLog(HikLog.message("getAndRefreshCasWebUrl cost", "time(ms):")), endTime - startTime);
        }
        return casWebUrl;
    }

    /**
     * 获取CasWebUrl，并记录到缓存中
     * @param serverNameAndPort
     * @param protocol
     * @param casWebUrlCacheKey
     * @return casWebUrl
     */
    private static String getCasWebUrlAndSetToCacheMap(String serverNameAndPort, String protocol, String casWebUrlCacheKey) {
        // Any exception from the lookup leaves the cache untouched and reaches the caller.
        String casWebUrl = getCasWebUrl(serverNameAndPort, protocol);
        
        try {
            if (logger.isDebugEnabled()) {
                logger.debug(HikLog.toLog(HikLog.message("save casWebUrl to Memory Cache", "refresh time", "casWebUrlKey", "casWebUrl")), cacheTime,
                        casWebUrlCacheKey, casWebUrl);
            }
            // A new entity replaces the old one, so a successful fetch resets both the URL and the
            // refresh time.
            CasWebUrlEntity casWebUrlEntity = new CasWebUrlEntity();
            casWebUrlEntity.setCasWebUrl(casWebUrl);
            casWebUrlEntity.setLastRefreshTime(System.currentTimeMillis());
            casWebUrlCacheMap.put(casWebUrlCacheKey, casWebUrlEntity);
            
            return casWebUrl;
        } catch (NumberFormatException e) {
            logger.warn(HikLog.toLog(ISSOClientErrorCode.CACHE_TIME_INVALID.getErrorCode(),
                    HikLog.message(ISSOClientErrorCode.CACHE_TIME_INVALID.getMessage(), "cacheTime")), cacheTime);
            throw ISSOClientErrorCode.CACHE_TIME_INVALID.generateBicException();
        }
    }

    // 通过rest接口获取认证服务地址
    public static String getCasWebUrl(String serverNameAndPort, String protocol) {
        // 结果
        String casWebUrl = null;

        // 服务目录路径，这里不用服务目录名字，只用ip，所以取逗号分隔的数组的第一个ip
        String serviceDirectoryUrl = serviceDirectoryProtocol + "://"
                + serviceDirectoryIp.split(",")[0] + ":" + serviceDirectoryPort
                + serviceDirectoryContext;
        if (logger.isInfoEnabled()) {
            logger.info(HikLog.toLog(HikLog.message("gen serviceDirectoryUrl.", "serviceDirectoryUrl")), serviceDirectoryUrl);
        }
        // Splits the request host: "hostA:8080" gives ip hostA, httpPort 8080 and an empty
        // httpsPort, while a bare "hostA" gives httpPort 80 and httpsPort 443. The empty httpsPort
        // later tells getDomianId that the request carried an explicit port.
        String[] host = serverNameAndPort.split(":");
        // ip
        String ip = "";
        // 请求的端口
        String httpPort = "";

        /**
         * 请求未带端口时，https默认端口为443，http为80
         */
        String httpsPort = "";
        // 根据传来的httpUrl组装ip、port
        if (host.length > 1) {
            ip = host[0];
            httpPort = host[1];
        } else {
            ip = host[0];
            httpPort = "80";
            httpsPort = "443";
        }

        if (logger.isDebugEnabled()) {
            logger.debug(HikLog.toLog(HikLog.message("parse serverNameAndPort", "ip", "httpPort", "httpsPort")), ip, httpPort, httpsPort);
        }
        // casweb服务地址列表
        JSONArray serviceNodeList = null;
        // casweb域config
        JSONArray netdomainList = null;
        // 默认集群
        String caswebServiceNodeCode = null;
        /*
         * 第一步、向服务目录服务发送请求，获取casweb的地址
         */
        String findCasServiceURL = serviceDirectoryUrl + "/svrService/v1/service/"
                + casWebComponentId + "/" + casWebServiceType;

        String serviceInfos;
        JSONObject serviceJsonObject = null;
        // Step one asks the directory for the service registered under
        // casWebComponentId/casWebServiceType. Every failure inside this block, including an
        // unparsable body, is rethrown as a service-address call failure, because no default URL
        // exists yet to fall back on.
        try {
            if (logger.isInfoEnabled()) {
                logger.info(HikLog.toLog(HikLog.message("start to find login service", "findCasServiceURL")), findCasServiceURL);
            }
            // 发送GET请求获取casweb地址
            serviceInfos = HttpClientSSLUtils.doGetDefaultSecurity(findCasServiceURL);
            if (logger.isDebugEnabled()) {
                logger.debug(HikLog.toLog(HikLog.message("find login service result", "serviceInfos")), serviceInfos);
            }
            // 处理发送请求casweb地址返回的数据
            serviceJsonObject = JSONObject.parseObject(serviceInfos);
            
            // Without a data object the address list stays null and is rejected below, after the
            // token check.
            if (serviceJsonObject.getJSONObject("data") != null) {
                // 获取地址列表
                serviceNodeList = serviceJsonObject.getJSONObject("data")
                        .getJSONArray("address");
                // 初始化caswebServiceNodeCode
                caswebServiceNodeCode = serviceJsonObject.getJSONObject("data")
                        .getString("serviceNodeCode");
                
                // Only the first config whose key is "@context" is used. Its value must reach
                // casWebContext before getDefaultCasServerLoginUrl runs, so that the default URL
                // already carries the new path.
                JSONArray configsJsonArray = serviceJsonObject.getJSONObject("data").getJSONArray("configs");                
                if (logger.isDebugEnabled()) {
                    logger.debug(HikLog.toLog(HikLog.message("get configs success", "configsJsonArray")), configsJsonArray);
                }
                
                for (int i = 0; i < configsJsonArray.size(); i++) {
                	JSONObject jsonConfig = configsJsonArray.getJSONObject(i);
                	
                	String key = jsonConfig.getString("key");
                	if(!"@context".equals(key)) {
                		continue;
                	}
                	
                	// Stored in the static field, so it also changes URLs built later for other
                	// hosts.
                	casWebContext = jsonConfig.getString("value");
                	if (logger.isInfoEnabled()) {
                        logger.info(HikLog.toLog(HikLog.message("get @context success", "casWebContext")), casWebContext);
                    }
                	
                	break;
                }

                if (logger.isInfoEnabled()) {
                    logger.info(HikLog.toLog(HikLog.message("get caswebServiceNodeCode", "caswebServiceNodeCode")), caswebServiceNodeCode);
                }
            }
        } catch (Exception e) {
            logger.error(
                    HikLog.toLog(ISSOClientErrorCode.CALL_SERVICE_ADDR_INTERFACE_FALIED.getErrorCode(),
                            HikLog.message(ISSOClientErrorCode.CALL_SERVICE_ADDR_INTERFACE_FALIED.getMessage(),
                                    "serviceDirectoryUrl")),
                    findCasServiceURL);
            throw ISSOClientErrorCode.CALL_SERVICE_ADDR_INTERFACE_FALIED.generateBicException(e.getMessage());
        }

        // Runs before the empty-list test so that an expired token is reported as such rather than
        // as an empty address list.
        if (INVALID_TOKEN_CODE.equals(serviceJsonObject.getString("code"))) {
            logger.warn(
                    HikLog.toLog(ISSOClientErrorCode.INVALID_TOKEN.getErrorCode(), ISSOClientErrorCode.INVALID_TOKEN.getMessage()));
            throw ISSOClientErrorCode.INVALID_TOKEN.generateBicException();
        }

        // A missing or empty address list is fatal, because getDefaultCasServerLoginUrl needs at
        // least one entry.
        if (isEmpty(serviceNodeList)) {
            logger.error(HikLog.toLog(
                    ISSOClientErrorCode.SERVICE_ADDR_INTERFACE_RESULT_NULL.getErrorCode(),
                    HikLog.message(ISSOClientErrorCode.SERVICE_ADDR_INTERFACE_RESULT_NULL.getMessage(),
                            "serviceDirectoryUrl")),
                        findCasServiceURL);
            throw ISSOClientErrorCode.SERVICE_ADDR_INTERFACE_RESULT_NULL.generateBicException();
        }

        /*
         * 先由服务地址列表生成默认地址；再查询网域config，若当前请求所在网域下
         * 有caswebServiceNodeCode对应的地址，则替换为该地址，否则保持默认地址
         */
        // 获取默认地址
        casWebUrl = getDefaultCasServerLoginUrl(serviceNodeList);

        /* **第二步获取网区对应的config并查询ip所在的网区的指定config** */

        // 拼接config服务地址，用于查询服务配置
        String serviceNodesNetDomains = serviceDirectoryUrl + "/svrService/v1/serviceNodes/netdomains";

        // 发送GET请求获取服务地址配置列表
        try {
            if (logger.isDebugEnabled()) {
                logger.debug(HikLog.toLog(HikLog.message("call to find serviceNode DomainConfig.", "url")), serviceNodesNetDomains);
            }
            // Step two fetches the network-domain configuration; from here on failures are not
            // fatal, since a default URL already exists.
            String netdomainsConfig = HttpClientSSLUtils.doGetDefaultSecurity(serviceNodesNetDomains);
            if (logger.isDebugEnabled()) {
                logger.debug(HikLog.toLog(HikLog.message("find netdomains config result", "netdomains config")), netdomainsConfig);
            }
            JSONObject jsonObject = JSONObject.parseObject(netdomainsConfig);
            
            // A missing data object leaves netdomainList null; getDomianId then finds no domain
            // and the default URL is kept.
            if (jsonObject.getJSONObject("data") != null) {
                // 设置config结果集合
                if ("0".equals(jsonObject.getJSONObject("data").getString("total"))) {
                    // 没有网域配置，返回默认地址
                    logger.info(
                            HikLog.toLog(ISSOClientErrorCode.QUERY_SERVICE_NODE_INTERFACE_RESULT_NULL.getErrorCode(),
                                    HikLog.message(ISSOClientErrorCode.QUERY_SERVICE_NODE_INTERFACE_RESULT_NULL.getMessage(),
                                            "casServerLoginUrl")),
                                casWebUrl);
                    // A total of "0" means no domain configs exist, so the default URL is final.
                    return casWebUrl;
                } else {
                    // 网段config配置列表
                    netdomainList = jsonObject.getJSONObject("data").getJSONArray("list");
                }
            }
        } catch (Exception e) {
            logger.error(
                    HikLog.toLog(ISSOClientErrorCode.CALL_QUERY_SERVICE_NODE_INTERFACE_FALIED.getErrorCode(),
                            HikLog.message(ISSOClientErrorCode.CALL_QUERY_SERVICE_NODE_INTERFACE_FALIED.getMessage() + e.getMessage(),
                                    "serviceDirectoryUrl")),
                        serviceNodesNetDomains);
            // Any error while fetching or parsing the domain configs returns the default URL
            // instead of throwing.
            return casWebUrl;
        }
        // Can throw when the segment index is not configured; this method does not catch that, so
        // it reaches the caller.
        String selfServiceNodeCode = getSelfServiceNodeCode();
        String domainId = getDomianId(ip, httpPort, httpsPort, netdomainList, selfServiceNodeCode, protocol);
        
        // 循环遍历config查询
        casWebUrl = getCasWebUrl(caswebServiceNodeCode, casWebUrl, serviceNodeList, netdomainList, domainId);
        // Also logged when no domain matched and the default URL came back unchanged.
        logger.info(HikLog.toLog(HikLog.message("get casWebUrl success.", "casWebUrl")), casWebUrl);
        return casWebUrl;
    }
    
    /**
     * 查询当前服务节点编码
     * @return 当前服务节点编码，未配置时返回null
     */
    protected static String getSelfServiceNodeCode() {
        // 先尝试从component及component.segment获取，如果没有则从安装配置中获取
        String comServiceNodeCode = getSelfServiceNodeCodeByCom();
        // Resolution order: first the directory lookup keyed by component.id; the local config
        // properties are consulted only when that yields a blank value.
        if (StringUtils.isNotBlank(comServiceNodeCode)) {
            return comServiceNodeCode;
        }
        
        // 查询componmentIndexKey
        String componmentIndexKey = selfSegmentId + ".@index";
        if (logger.isInfoEnabled()) {
            logger.info(HikLog.toLog(HikLog.message("get componmentIndexKey", "componmentIndexKey")), componmentIndexKey);
        }
        // The index key is selfSegmentId plus ".@index", for example "seg.@index".
        String segmentIndex = InstallationConfigUtils.getProperty(componmentIndexKey);
        if (logger.isInfoEnabled()) {
            logger.info(HikLog.toLog(HikLog.message("get segmentIndex", "componmentIndexKey", "segmentIndex")), componmentIndexKey,
                    segmentIndex);
        }
        
        // A blank index is treated as a setup error and throws, unlike a blank code further down.
        if (StringUtils.isBlank(segmentIndex)) {
            logger.warn(HikLog.toLog(ISSOClientErrorCode.SEGMENT_INDEX_NOT_INIT.getErrorCode(),
                    HikLog.message(ISSOClientErrorCode.SEGMENT_INDEX_NOT_INIT.getMessage(), "key")), componmentIndexKey);
            throw ISSOClientErrorCode.SEGMENT_INDEX_NOT_INIT.generateBicException();
        }
        
        // 构造serviceNodeCodeKey
        String serviceNodeCodeKey = selfSegmentId + "." + segmentIndex + ".@indexCode";
        // 获取的自身服务编码
        String selfServiceNodeCode = ReadConfigUtils.getProperty(serviceNodeCodeKey);
        // With selfSegmentId "seg" and index "0" the code was read from key "seg.0.@indexCode".
        if (logger.isInfoEnabled()) {
            logger.info(HikLog.toLog(HikLog.message("get selfServiceNodeCode", "serviceNodeCodeKey", "selfServiceNodeCode")),
                    serviceNodeCodeKey, selfServiceNodeCode);
        }
        
        // A blank code is not an error: null makes getDomianId return null, so the default URL is
        // kept.
        if (StringUtils.isBlank(selfServiceNodeCode)) {
            if (logger.isInfoEnabled()) {
                logger.info(HikLog.toLog("getSelfServiceNodeCode selfServiceNodeCode is empty"));
            }
            return null;
        }
        return selfServiceNodeCode;
    }
    
    /**
     * 查询当前实例对应的服务地址
     * @return 当前实例对应的ServiceNodeCode
     */
    protected static String getSelfServiceNodeCodeByCom() {
        // Returns "" when component.id is blank, and the directory's serviceNodeCode, possibly
        // null, when the lookup answers with data. On any request or parse failure, which is only
        // logged, it returns ""; the caller treats every blank result alike.
        String caswebServiceNodeCode = "";
        
        // 先获取component.id
        String comId = ConfigUtils.getProperty("component.id");
        if (StringUtils.isBlank(comId)) {
            return caswebServiceNodeCode;
        }
        
        // 再获取component.segment.id
        String segId = ConfigUtils.getProperty("component.segment.id");
        
        // 服务目录路径，这里不用服务目录名字，只用ip，所以取逗号分隔的数组的第一个ip
        String serviceDirectoryUrl = serviceDirectoryProtocol + "://"
                + serviceDirectoryIp.split(",")[0] + ":" + serviceDirectoryPort
                + serviceDirectoryContext;
        
        // 服务地址
        String findCasServiceURL = serviceDirectoryUrl + "/svrService/v1/service/" + comId + "/" + segId;
        
        // Same directory endpoint shape as step one of getCasWebUrl, but keyed by component.id and
        // component.segment.id.
        String serviceInfos;
        JSONObject serviceJsonObject = null;
        try {
            // 发送GET请求获取服务地址
            serviceInfos = HttpClientSSLUtils.doGetDefaultSecurity(findCasServiceURL);
            // 处理返回的数据
            serviceJsonObject = JSONObject.parseObject(serviceInfos);
            if (serviceJsonObject.getJSONObject("data") != null) {
                caswebServiceNodeCode = serviceJsonObject.getJSONObject("data").getString("serviceNodeCode");
            }
        } catch (Exception e) {
            logger.error(
                    HikLog.toLog(ISSOClientErrorCode.CALL_SERVICE_ADDR_INTERFACE_FALIED.getErrorCode(),
                            HikLog.message(ISSOClientErrorCode.CALL_SERVICE_ADDR_INTERFACE_FALIED.getMessage(),
                                    "serviceDirectoryUrl")),
                        findCasServiceURL);
        }
        
        return caswebServiceNodeCode;
    }
    
    /**
     * 从服务配置列表中获取认证服务url
     * @param caswebServiceNodeCode
     * @param casWebUrl
     * @param serviceNodeList
     * @param netdomainList
     * @param domainId
     * @return casWebUrl
     */
    private static String getCasWebUrl(String caswebServiceNodeCode, String casWebUrl,
            JSONArray serviceNodeList, JSONArray netdomainList,
            String domainId) {
        // Overrides the default only when a domainId was found. Within netdomain entries whose
        // serviceNodeCode equals the auth service's node code, the first address carrying that
        // domainId becomes the URL. Unlike getDomianId, an empty entry here is skipped rather than
        // ending the scan.
        if (StringUtils.isNotBlank(domainId)) {
            if (logger.isDebugEnabled()) {
                logger.debug(HikLog.toLog(HikLog.message("getCasServerLoginUrl 4 domainId", "domainId")), domainId);
            }
                // 缩小范围，找到caswebServiceNode对应的config
            for (int j = 0; j < netdomainList.size(); j++) {
                JSONObject netdomain = netdomainList.getJSONObject(j);
                if (!isEmpty(netdomain)) {
                    if (caswebServiceNodeCode
                            .equals(netdomain.getString("serviceNodeCode"))) {
                        // 获取信息的地址列表
                        JSONArray addressList = netdomain
                                .getJSONArray("address");
                        if (logger.isInfoEnabled()) {
                            logger.info(HikLog.toLog(HikLog.message("casweb domainConfig.", "caswebServiceNodeCode", "netdomain")),
                                caswebServiceNodeCode,
                                    netdomain);
                        }
                        
                        for (int i = 0; i < addressList.size(); i++) {
                            JSONObject address = addressList.getJSONObject(i);
                            if (domainId.equals(address.getString("domainId"))) {

                                // 拼接casweb地址，附加caswebcontext
                                String context = StringUtils.isBlank(casWebContext) ? "/" : casWebContext;
                                casWebUrl = address.getString("netprotocol") + "://"
                                        + address.getString("ip") + ":"
                                        + address.getString("port") + context;
                                logger.info(HikLog.toLog(HikLog.message("get casWebUrl success.", "casWebUrl")), casWebUrl);
                                return casWebUrl;
                            }
                        }
                    }
                } else {
                    if (logger.isInfoEnabled()) {
                        logger.info(HikLog.toLog(HikLog.message("getCasWebUrl netdomainList is empty so set to default serverNode url.")));
                    }
                }
            }
        } else {
            if (logger.isInfoEnabled()) {
                logger.info(HikLog.toLog(HikLog.message("getCasWebUrl not have domainid so set to default serverNode url.")));
            }
        }
        // No matching node or address: the default URL passed in is returned unchanged.
        return casWebUrl;
    }

    /**
     * 获取默认的CasServer登录地址
     * 
     * @param serviceNodeList
     * @return String 默认CasServer登录地址
     */
    private static String getDefaultCasServerLoginUrl(JSONArray serviceNodeList) {
        // 第一步，获取默认caswebUrl，获取webport或webports的地址
        for (int i = 0; i < serviceNodeList.size(); i++) {
            // Prefers the first node whose key is "webPort" or "webPorts", otherwise the first
            // node; the caller has already rejected an empty list, so index 0 exists.
            JSONObject serviceNode = serviceNodeList.getJSONObject(i);
            String portKey = serviceNode.getString("key");
            if (logger.isDebugEnabled()) {
                logger.debug(HikLog.toLog(HikLog.message("getDefaultCasServerLoginUrl", "portKey")), portKey);
            }
            if ("webPort".equals(portKey) || "webPorts".equals(portKey)) {
                if (logger.isDebugEnabled()) {
                    logger.debug(HikLog.toLog(HikLog.message("getDefaultCasServerLoginUrl equals", "portKey")), portKey);
                }
                return genCaswebUrl(serviceNode);
            }
        }

        // 如果没有port或ports，默认取第一条
        JSONObject serviceNode = serviceNodeList.getJSONObject(0);
        String genCaswebUrl = genCaswebUrl(serviceNode);
        if (logger.isInfoEnabled()) {
            logger.info(HikLog.toLog(HikLog.message("webPort or webPorts is not find set to first serviceNode", "genCaswebUrl")), genCaswebUrl);
        }
        return genCaswebUrl;
    }
    
    /**
     * 生成casweb登录的url
     * @param serviceNode
     * @return casWebUrl
     */
    private static String genCaswebUrl(JSONObject serviceNode) {
        // 拼接casweb地址，附加caswebcontext
        String context = StringUtils.isBlank(casWebContext) ? "/" : casWebContext;
        String portalUrl = serviceNode.getString("netprotocol") + "://"
                + serviceNode.getString("ip") + ":"
                + serviceNode.getString("port") + context;

        return portalUrl;
    }

    /**
     * 获取域id
     * 
     * @param ip
     * @param httpPort
     * @param httpsPort
     * @param netdomainList
     * @param selfServiceNodeCode
     * @param protocol
     * @return 域id，selfServiceNodeCode为空时返回null
     */
    private static String getDomianId(String ip, String httpPort, String httpsPort,
            JSONArray netdomainList, String selfServiceNodeCode, String protocol) {
        // Finds which network domain the request host belongs to by matching it against this
        // instance's own node addresses. Returns null when the own node code is blank and "" when
        // nothing matches; both leave the default URL in place.
        if (logger.isDebugEnabled()) {
            logger.debug(HikLog.toLog(HikLog.message("getDomianId", "ip", "httpPort", "httpsPort", "netdomainList", "selfServiceNodeCode")), ip,
                    httpPort, httpsPort, netdomainList, selfServiceNodeCode);
        }
        if (StringUtils.isBlank(selfServiceNodeCode)) {
            if (logger.isInfoEnabled()) {
                logger.info(HikLog.toLog(HikLog.message("selfServiceNodeCode is null,set domainId to null ")));
            }
            return null;
        }

        // 遍历网域，获取domainID
        String domainId = "";
        // 是否找到域
        boolean flag = false;
        // 遍历服务目录获取网域id，遇到空网域则停止
        for (int j = 0; netdomainList != null && j < netdomainList.size(); j++) {
            // flag stops the outer scan once an inner loop has matched, so the first match wins.
            if (flag)
                break;
            JSONObject netDomain = netdomainList.getJSONObject(j);
            if (!isEmpty(netDomain)) {
                String serviceNodeCode = netDomain.getString("serviceNodeCode");
                if (logger.isDebugEnabled()) {
                    logger.debug(HikLog.toLog(HikLog.message("getDomianId serviceNodeCode", "serviceNodeCode")), serviceNodeCode);
                }
                if (selfServiceNodeCode.equals(serviceNodeCode)) {

                    if (logger.isDebugEnabled()) {
                        logger.debug(HikLog.toLog(HikLog.message("getDomianId serviceNodeTarget find suc")), selfServiceNodeCode);
                    }

                    // 看地址列表里面有没有这个域里的ip
                    JSONArray addressList = netDomain.getJSONArray("address");
                    // 看列表里面是否有这个域的ip端口
                    for (int i = 0; i < addressList.size(); i++) {
                        JSONObject address = addressList.getJSONObject(i);
                        // ip
                        String addressIP = address.getString("ip");
                        // 端口
                        String addressPort = address.getString("port");

                        
                        // An empty httpsPort means the request named its port, so the address must
                        // match that exact ip and port.
                        if ("".equals(httpsPort)) {
                            if (logger.isDebugEnabled()) {
                                logger.debug(HikLog.toLog(HikLog.message("getDomianId 4 request host have port", "addressIP", "addressPort")), addressIP,
                                        addressPort);
                            }
                            if (addressIP.equals(ip) && addressPort.equals(httpPort)) {
                                domainId = address.getString("domainId");
                                if (logger.isInfoEnabled()) {
                                    logger.info(HikLog.toLog(HikLog.message("getDomianId", "domainId")), domainId);
                                }
                                flag = true;
                                break;
                            }
                        } else if (!(StringUtils.equalsIgnoreCase(protocol, "http") || StringUtils.equalsIgnoreCase(protocol, "http://"))) {
                            // https
                            if (addressIP.equals(ip) && addressPort.equals(httpsPort)) {
                                domainId = address.getString("domainId");
                                if (logger.isInfoEnabled()) {
                                    logger.info(HikLog.toLog(HikLog.message("getDomianId 4 request host not have port https", "domainId")),
                                            domainId);
                                }
                                flag = true;
                                break;
                            }
                        } else {
                            if (logger.isDebugEnabled()) {
                                logger.debug(HikLog.toLog(HikLog.message("getDomianId 4 request host not have port", "selfSegmentProtocol")),
                                        selfSegmentProtocol);
                            }
                            // Request without a port over plain http: the address must listen on
                            // 80.
                            if (addressIP.equals(ip) && addressPort.equals(httpPort)) {
                                domainId = address.getString("domainId");
                                if (logger.isInfoEnabled()) {
                                    logger.info(HikLog.toLog(HikLog.message("getDomianId 4 request host not have port http", "domainId")),
                                            domainId);
                                }
                                flag = true;
                                break;
                            }
                        }

                    }
                }
            } else {
                // An empty domain entry ends the whole scan, so entries after it are never
                // examined.
                break;
            }
        }
        return domainId;
    }

    /**
     * 判断集合是否为空
     * @param collection
     * @return boolean
     */
    private static boolean isEmpty(Collection<?> collection){
        // Called with fastjson JSONArray, which is a Collection; null counts as empty.
        return collection == null || collection.isEmpty();
    }
    
    /**
     * 判断Map是否为空
     * @param map
     * @return boolean
     */
    public static boolean isEmpty(Map<?, ?> map) {
        // JSONObject arguments resolve to this Map overload; an empty object counts as empty.
        return map == null || map.isEmpty();
    }

    public static String getCasWebServiceType() {
        return casWebServiceType;
    }

    /**
     * Second path segment of the step-one directory query, read on every lookup, so a change takes
     * effect at the next fetch.
     */
    public static void setCasWebServiceType(String casWebServiceType) {
        CasWebMultiLineHandler.casWebServiceType = casWebServiceType;
    }

    public static String getCasWebContext() {
        return casWebContext;
    }

    public static void setCasWebContext(String casWebContext) {
        CasWebMultiLineHandler.casWebContext = casWebContext;
    }

    public static String getCasWebComponentId() {
        return casWebComponentId;
    }

    /**
     * First path segment of the step-one directory query.
     */
    public static void setCasWebComponentId(String casWebComponentId) {
        CasWebMultiLineHandler.casWebComponentId = casWebComponentId;
    }

    public static String getServiceDirectoryIp() {
        return serviceDirectoryIp;
    }

    /**
     * Comma-separated list, of which both directory calls use only the first element.
     */
    public static void setServiceDirectoryIp(String serviceDirectoryIp) {
        CasWebMultiLineHandler.serviceDirectoryIp = serviceDirectoryIp;
    }

    public static String getServiceDirectoryPort() {
        return serviceDirectoryPort;
    }

    /**
     * Used between the ip and the context when building the directory base URL.
     */
    public static void setServiceDirectoryPort(String serviceDirectoryPort) {
        CasWebMultiLineHandler.serviceDirectoryPort = serviceDirectoryPort;
    }

    public static String getServiceDirectoryProtocol() {
        return serviceDirectoryProtocol;
    }

    public static void setServiceDirectoryProtocol(String serviceDirectoryProtocol) {
        CasWebMultiLineHandler.serviceDirectoryProtocol = serviceDirectoryProtocol;
    }

    public static String getServiceDirectoryContext() {
        return serviceDirectoryContext;
    }

    public static void setServiceDirectoryContext(String serviceDirectoryContext) {
        CasWebMultiLineHandler.serviceDirectoryContext = serviceDirectoryContext;
    }

    public static String getCacheTime() {
        return cacheTime;
    }

    /**
     * Read as milliseconds on every cache check; an unparsable value falls back to 300000.
     */
    public static void setCacheTime(String cacheTime) {
        CasWebMultiLineHandler.cacheTime = cacheTime;
    }

    public static String getSelfSegmentId() {
        return selfSegmentId;
    }

    /**
     * Prefix of the config keys selfSegmentId.@index and selfSegmentId.<index>.@indexCode, read
     * only when the component lookup gives no node code.
     */
    public static void setSelfSegmentId(String selfSegmentId) {
        CasWebMultiLineHandler.selfSegmentId = selfSegmentId;
    }

    public static String getRedirectToHome() {
        return redirectToHome;
    }

    /**
     * This class only stores and returns this value; no lookup here reads it.
     */
    public static void setRedirectToHome(String redirectToHome) {
        CasWebMultiLineHandler.redirectToHome = redirectToHome;
    }

}
