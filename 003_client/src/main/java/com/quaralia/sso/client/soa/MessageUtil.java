/*
 * Builds JSON request bodies for a remote message service and posts them over HTTP, returning the
 * raw response text unparsed. Each public method fills a map of named fields and serializes it
 * with JsonUtil. It then posts the map with an Authorization header to a URL made of the REST
 * prefix, an operation name and the token as the access_token query parameter. In most methods,
 * string fields that StringUtil finds blank are replaced with "". The prefix is built lazily on
 * first use from ContextUtils.getMessageUrl() and kept in an instance field, so each instance
 * resolves it once. No status or error check is made here; callers get whatever
 * HttpClientUtil.postBody returns.
 */
package com.quaralia.sso.client.soa;

import com.quaralia.sso.client.util.ContextUtils;
import com.quaralia.sso.client.util.HttpClientUtil;
import com.quaralia.sso.client.util.JsonUtil;
import com.quaralia.sso.client.util.StringUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * 消息工具类
 */
public class MessageUtil {

    /**
     * restPrefix
     */
    private String restPrefix;

    /**
     * 发送消息
     *
     * @param accessToken
     *            token
     * @param title
     *            标题
     * @param targetUserID
     *            接收用户id
     * @param fromUserID
     *            来源用户id
     * @param typeID
     *            栏目typeID
     * @param linkUrl
     *            链接
     * @param isTiming
     *            是否定时
     * @param subContent
     *            内容
     * @param urgencyLevel
     *            消息级别
     * @param sendTime
     *            发送时间
     * @param clientIdentifier-clientIdentifier6
     *            客户端标识
     * @param appKey
     *            应用名
     * @param channelMap
     *            渠道选择
     * @return 服务返回结果，空参数以""传递
     */
    public String sendMessage(String accessToken, String title, String targetUserID, String fromUserID, String typeID,
            String linkUrl, String isTiming, String subContent, String urgencyLevel, Date sendTime,
            String clientIdentifier, String clientIdentifier2, String clientIdentifier3, String clientIdentifier4,
            String clientIdentifier5, String clientIdentifier6, String appKey, Map<String, String> channelMap) {
        // A HashMap fixes no key order, so the JSON field order is whatever JsonUtil produces from
        // it.
        Map<String, Object> param = new HashMap<String, Object>();
        // Each string field goes in as given or, when StringUtil finds it blank, as "", so every
        // key is present with a string value; a null title, for example, is sent as "title":"".
        param.put("title", StringUtil.isNotBlank(title) ? title : "");
        param.put("targetUserID", StringUtil.isNotBlank(targetUserID) ? targetUserID : "");
        param.put("fromUserID", StringUtil.isNotBlank(fromUserID) ? fromUserID : "");
        param.put("typeID", StringUtil.isNotBlank(typeID) ? typeID : "");
        param.put("linkUrl", StringUtil.isNotBlank(linkUrl) ? linkUrl : "");
        param.put("isTiming", StringUtil.isNotBlank(isTiming) ? isTiming : "");
        param.put("subContent", StringUtil.isNotBlank(subContent) ? subContent : "");
        param.put("urgencyLevel", StringUtil.isNotBlank(urgencyLevel) ? urgencyLevel : "");
        // sendTime is put as the Date object itself, null included, so its JSON form and any null
        // handling are left to JsonUtil.objectToJson.
        param.put("sendTime", sendTime);
        param.put("clientIdentifier", StringUtil.isNotBlank(clientIdentifier) ? clientIdentifier : "");
        param.put("clientIdentifier2", StringUtil.isNotBlank(clientIdentifier2) ? clientIdentifier2 : "");
        param.put("clientIdentifier3", StringUtil.isNotBlank(clientIdentifier3) ? clientIdentifier3 : "");
        param.put("clientIdentifier4", StringUtil.isNotBlank(clientIdentifier4) ? clientIdentifier4 : "");
        param.put("clientIdentifier5", StringUtil.isNotBlank(clientIdentifier5) ? clientIdentifier5 : "");
        param.put("clientIdentifier6", StringUtil.isNotBlank(clientIdentifier6) ? clientIdentifier6 : "");
        // appKey gets the same blank-to-"" treatment in every method of this class that sends it.
        param.put("appKey", StringUtil.isNotBlank(appKey) ? appKey : "");
        // 渠道选择
        param.put("channelMap", channelMap);

        // The header map is built per call and holds only the Authorization entry.
        Map<String, String> headerMap = new HashMap<String, String>();
        // The token is sent twice, as a "Bearer " header value and again as the access_token query
        // parameter of the URL.
        headerMap.put("Authorization", "Bearer " + accessToken);
        // With a prefix of <base>/rest/message/ this posts to
        // <base>/rest/message/sendmessage?access_token=<token>; the token is appended as is,
        // without URL encoding.
        return HttpClientUtil.postBody(getRestPrefix() + "sendmessage?access_token=" + accessToken, headerMap,
                JsonUtil.objectToJson(param));
    }

    /**
     * 根据用户，模块标识、更新方式更新消息
     * 
     * @param accessToken
     * @param targetUserID
     *            用户Guid
     * @param typeID
     *            栏目openID
     * @param clientIdentifier
     *            客户端标识
     * @param clientIdentifier2
     *            客户端标识2
     * @param clientIdentifier3
     *            客户端标识3
     * @param clientIdentifier4
     *            客户端标识4
     * @param clientIdentifier5
     *            客户端标识5
     * @param clientIdentifier6
     *            客户端标识6
     * @param isNoNeedRemind
     *            是否提醒
     * @param appKey
     *            应用名
     * @param updateType
     *            更新方式
     * @return
     */
    public String updateMessage(String accessToken, String targetUserID, String typeID, String clientIdentifier,
            String clientIdentifier2, String clientIdentifier3, String clientIdentifier4, String clientIdentifier5,
            String clientIdentifier6, String isNoNeedRemind, String appKey, String updateType) {
        // Unlike sendMessage, only appKey is normalized; every other field is put exactly as
        // passed, so a null argument reaches JsonUtil as a null map value.
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("targetUserID", targetUserID);
        param.put("typeID", typeID);
        param.put("clientIdentifier", clientIdentifier);
        param.put("clientIdentifier2", clientIdentifier2);
        param.put("clientIdentifier3", clientIdentifier3);
        param.put("clientIdentifier4", clientIdentifier4);
        param.put("clientIdentifier5", clientIdentifier5);
        param.put("clientIdentifier6", clientIdentifier6);
        param.put("isNoNeedRemind", isNoNeedRemind);
        param.put("appKey", StringUtil.isNotBlank(appKey) ? appKey : "");
        // updateType is taken as a String here and sent unchanged, while updatePortalMessage takes
        // an Integer and converts it to text.
        param.put("updateType", updateType);
        Map<String, String> headerMap = new HashMap<String, String>();
        headerMap.put("Authorization", "Bearer " + accessToken);
        // The operation segment is "updatemessage", all lower case, appended to the same cached
        // prefix.
        return HttpClientUtil.postBody(getRestPrefix() + "updatemessage?access_token=" + accessToken, headerMap,
                JsonUtil.objectToJson(param));

    }

    /**
     * 更新消息推送用户信息
     * 
     * @param accessToken
     *            token
     * @param userID
     *            userID
     * @param userName
     *            userName
     * @param channelID
     *            channelID
     * @param userChannelData
     *            userChannelData
     * @return string
     */
    public String updateUser(String accessToken, String userID, String userName, String channelID,
            String userChannelData) {
        // All four fields are put unchanged, with no blank-to-"" replacement, so nulls pass
        // through to the JSON serializer.
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("userID", userID);
        param.put("userName", userName);
        param.put("channelID", channelID);
        param.put("userChannelData", userChannelData);
        Map<String, String> headerMap = new HashMap<String, String>();
        // Here the header value is the bare token, without the "Bearer " prefix that the message
        // methods add.
        headerMap.put("Authorization", accessToken);
        return HttpClientUtil.postBody(getRestPrefix() + "updateuser?access_token=" + accessToken, headerMap,
                JsonUtil.objectToJson(param));
    }

    /**
     * 批量更新消息推送用户信息
     * 
     * @param accessToken
     *            token
     * @param userJson
     *            用户信息json
     * @return string
     */
    public String updateUsers(String accessToken, String userJson) {
        // userJson is posted as the request body exactly as given, with no map or JsonUtil step in
        // between, so the caller supplies the final JSON text.
        Map<String, String> headerMap = new HashMap<String, String>();
        // Same bare-token header as updateUser.
        headerMap.put("Authorization", accessToken);
        return HttpClientUtil.postBody(getRestPrefix() + "updateusers?access_token=" + accessToken, headerMap,
                userJson);
    }

    /**
     * 获取消息服务rest地址前缀
     *
     * @return
     */
    private String getRestPrefix() {

        // The prefix is computed only while the field is blank. Once set, it is reused by every
        // later call on this instance, so a change to the message URL after first use is not
        // picked up by this instance.
        if (StringUtil.isBlank(restPrefix)) {

            // The base URL is joined with "/rest/"; for a base of <base> this gives <base>/rest/,
            // ending in "/".
            String messageRemindRestUri = ContextUtils.getMessageUrl() + "/" + "rest/";

            // Only a non-blank value is stored; a blank one leaves restPrefix unchanged, so the
            // next call tries again.
            if (StringUtil.isNotBlank(messageRemindRestUri)) {
                // Because the value built above ends in "/", this branch adds "message/" directly,
                // giving <base>/rest/message/.
                if (messageRemindRestUri.endsWith("/")) {
                    restPrefix = messageRemindRestUri + "message/";
                } else {
                    restPrefix = messageRemindRestUri + "/message/";
                }
            }
        }
        // Every public method concatenates its operation name directly after this value, relying
        // on its trailing "/".
        return restPrefix;
    }

    /**
     * 获取配置项信息
     *
     * @param fileName
     *            文件名
     * @param configname
     *            配置项名称
     * @return 配置项
     */
    private static String getConfigValue(String fileName, String configname) {
        // Returns the trimmed value of configname from the resource bundle named fileName, or null
        // when the key is absent.
        String result = null;
        try {
            // ResourceBundle.getBundle throws MissingResourceException when no such bundle exists;
            // the catch below turns that, and any other exception, into a null result.
            ResourceBundle resBundle = ResourceBundle.getBundle(fileName);
            if (resBundle.containsKey(configname)) {
                result = resBundle.getString(configname);
                // Only non-blank values are trimmed; a blank value is returned as read.
                if (StringUtil.isNotBlank(result)) {
                    result = result.trim();
                }
            }
        } catch (Exception e) {
        }
        // null means not found or failed, with no distinction between the two.
        return result;
    }

    /**
     * 获取配置项信息
     *
     * @param configname
     *            配置项
     * @return 配置信息
     */
    private static String getConfigValue(String configname) {
        // Reads the key from the bundle named "epointframe", through the two-argument form above.
        return getConfigValue("epointframe", configname);
    }

    /**
     * 查询token查询消息列表
     *
     * @param scope
     *            查询个人消息或组织部门 ，为空查个人、
     * @param fromDate
     *            查询开始时间
     * @param toDate
     *            查询结束时间
     * @param userID
     *            用户id
     * @param typeID
     *            栏目typeID
     * @param urgencyLevel
     *            消息级别
     * @param keyword
     *            搜索词进行模糊匹配
     * @param status
     *            消息状态
     * @param clientIdentifier-clientIdentifier6
     *            查询标识
     * @param isNoNeedRemind
     *            是否需要提醒
     * @param appKey
     *            应用名
     * @param first
     * @param pageSize
     * @return
     */
    public String paginatorPortalMessage(String accessToken, String scope, Date fromDate, Date toDate, String userID,
            String typeID, String urgencyLevel, String keyword, String status, String clientIdentifier,
            String clientIdentifier2, String clientIdentifier3, String clientIdentifier4, String clientIdentifier5,
            String clientIdentifier6, String isNoNeedRemind, String appKey, int first, int pageSize) {
        // Uses the same blank-to-"" rule as sendMessage for strings, while fromDate and toDate go
        // in as Date objects and may be null.
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("scope", StringUtil.isNotBlank(scope) ? scope : "");
        param.put("fromDate", fromDate);
        param.put("toDate", toDate);
        param.put("userID", StringUtil.isNotBlank(userID) ? userID : "");
        param.put("typeID", StringUtil.isNotBlank(typeID) ? typeID : "");
        param.put("urgencyLevel", StringUtil.isNotBlank(urgencyLevel) ? urgencyLevel : "");
        param.put("keyword", StringUtil.isNotBlank(keyword) ? keyword : "");
        param.put("status", StringUtil.isNotBlank(status) ? status : "");
        param.put("clientIdentifier", StringUtil.isNotBlank(clientIdentifier) ? clientIdentifier : "");
        param.put("clientIdentifier2", StringUtil.isNotBlank(clientIdentifier2) ? clientIdentifier2 : "");
        param.put("clientIdentifier3", StringUtil.isNotBlank(clientIdentifier3) ? clientIdentifier3 : "");
        param.put("clientIdentifier4", StringUtil.isNotBlank(clientIdentifier4) ? clientIdentifier4 : "");
        param.put("clientIdentifier5", StringUtil.isNotBlank(clientIdentifier5) ? clientIdentifier5 : "");
        param.put("clientIdentifier6", StringUtil.isNotBlank(clientIdentifier6) ? clientIdentifier6 : "");
        // isNoNeedRemind is normalized here, whereas updateMessage sends it unchanged.
        param.put("isNoNeedRemind", StringUtil.isNotBlank(isNoNeedRemind) ? isNoNeedRemind : "");
        param.put("appKey", StringUtil.isNotBlank(appKey) ? appKey : "");
        // first and pageSize are sent as decimal strings, not JSON numbers; first 20 and pageSize
        // 10, for example, become "20" and "10".
        param.put("first", first + "");
        param.put("pageSize", pageSize + "");
        Map<String, String> headerMap = new HashMap<String, String>();
        // Bearer header as in sendMessage.
        headerMap.put("Authorization", "Bearer " + accessToken);
        // Operation names from here on are camel case, such as "paginatorPortalMessage", and are
        // appended verbatim to the prefix.
        return HttpClientUtil.postBody(
                getRestPrefix() + "paginatorPortalMessage?access_token=" + accessToken, headerMap,
                JsonUtil.objectToJson(param));
    }

    /**
     * 查询消息个数
     *
     * @param scope
     *            查询个人消息或组织部门 ，为空查个人、
     * @param fromDate
     *            查询开始时间
     * @param toDate
     *            查询结束时间
     * @param userID
     *            用户id
     * @param typeID
     *            栏目typeID
     * @param urgencyLevel
     *            消息级别
     * @param keyword
     *            搜索词进行模糊匹配
     * @param status
     *            消息状态
     * @param clientIdentifier-clientIdentifier6
     *            查询标识
     * @param isNoNeedRemind
     *            是否需要提醒
     * @param appKey
     *            应用名
     * @return
     */
    public String countPortalMessage(String accessToken, String scope, Date fromDate, Date toDate, String userID,
            String typeID, String urgencyLevel, String keyword, String status, String clientIdentifier,
            String clientIdentifier2, String clientIdentifier3, String clientIdentifier4, String clientIdentifier5,
            String clientIdentifier6, String isNoNeedRemind, String appKey) {
        // Builds the same filter fields, in the same way, as paginatorPortalMessage but without
        // first and pageSize, so a count and a page query built from the same arguments send
        // identical filters.
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("scope", StringUtil.isNotBlank(scope) ? scope : "");
        param.put("fromDate", fromDate);
        param.put("toDate", toDate);
        param.put("userID", StringUtil.isNotBlank(userID) ? userID : "");
        param.put("typeID", StringUtil.isNotBlank(typeID) ? typeID : "");
        param.put("urgencyLevel", StringUtil.isNotBlank(urgencyLevel) ? urgencyLevel : "");
        param.put("keyword", StringUtil.isNotBlank(keyword) ? keyword : "");
        param.put("status", StringUtil.isNotBlank(status) ? status : "");
        param.put("clientIdentifier", StringUtil.isNotBlank(clientIdentifier) ? clientIdentifier : "");
        param.put("clientIdentifier2", StringUtil.isNotBlank(clientIdentifier2) ? clientIdentifier2 : "");
        param.put("clientIdentifier3", StringUtil.isNotBlank(clientIdentifier3) ? clientIdentifier3 : "");
        param.put("clientIdentifier4", StringUtil.isNotBlank(clientIdentifier4) ? clientIdentifier4 : "");
        param.put("clientIdentifier5", StringUtil.isNotBlank(clientIdentifier5) ? clientIdentifier5 : "");
        param.put("clientIdentifier6", StringUtil.isNotBlank(clientIdentifier6) ? clientIdentifier6 : "");
        param.put("isNoNeedRemind", StringUtil.isNotBlank(isNoNeedRemind) ? isNoNeedRemind : "");
        param.put("appKey", StringUtil.isNotBlank(appKey) ? appKey : "");
        Map<String, String> headerMap = new HashMap<String, String>();
        headerMap.put("Authorization", "Bearer " + accessToken);
        // Posts to the "countPortalMessage" operation with the same header and token parameter.
        return HttpClientUtil.postBody(getRestPrefix() + "countPortalMessage?access_token=" + accessToken,
                headerMap, JsonUtil.objectToJson(param));
    }

    /**
     * 根据id查询消息
     *
     * @param messageGuid
     *            消息id
     * @return
     */
    public String getPortalMessageByGuid(String accessToken, String messageGuid) {
        // The body has only messageGuid, sent as "" when blank.
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("messageGuid", StringUtil.isNotBlank(messageGuid) ? messageGuid : "");
        Map<String, String> headerMap = new HashMap<String, String>();
        headerMap.put("Authorization", "Bearer " + accessToken);
        // Posts to the "getPortalMessageByGuid" operation.
        return HttpClientUtil.postBody(getRestPrefix() + "getPortalMessageByGuid?access_token=" + accessToken,
                headerMap, JsonUtil.objectToJson(param));
    }

    /**
     * 更新消息状态
     *
     * @param messageGuid
     *            消息id
     * @param typeID
     *            栏目编号
     * @param userID
     *            用户id
     * @param clientIdentifier-clientIdentifier6
     *            查询标识
     * @param isNoNeedRemind
     *            是否需要提醒
     * @param appKey
     *            应用名
     * @param updateType
     *            更新类型
     * @return
     */
    public String updatePortalMessage(String accessToken, String messageGuid, String typeID, String userID,
            String clientIdentifier, String clientIdentifier2, String clientIdentifier3, String clientIdentifier4,
            String clientIdentifier5, String clientIdentifier6, String isNoNeedRemind, String appKey,
            Integer updateType) {
        // Uses the same blank-to-"" rule for every string field.
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("messageGuid", StringUtil.isNotBlank(messageGuid) ? messageGuid : "");
        param.put("userID", StringUtil.isNotBlank(userID) ? userID : "");
        param.put("typeID", StringUtil.isNotBlank(typeID) ? typeID : "");
        param.put("clientIdentifier", StringUtil.isNotBlank(clientIdentifier) ? clientIdentifier : "");
        param.put("clientIdentifier2", StringUtil.isNotBlank(clientIdentifier2) ? clientIdentifier2 : "");
        param.put("clientIdentifier3", StringUtil.isNotBlank(clientIdentifier3) ? clientIdentifier3 : "");
        param.put("clientIdentifier4", StringUtil.isNotBlank(clientIdentifier4) ? clientIdentifier4 : "");
        param.put("clientIdentifier5", StringUtil.isNotBlank(clientIdentifier5) ? clientIdentifier5 : "");
        param.put("clientIdentifier6", StringUtil.isNotBlank(clientIdentifier6) ? clientIdentifier6 : "");
        param.put("isNoNeedRemind", StringUtil.isNotBlank(isNoNeedRemind) ? isNoNeedRemind : "");
        param.put("appKey", StringUtil.isNotBlank(appKey) ? appKey : "");
        // A null updateType is sent as "" and any other value as its decimal text, so 2 becomes
        // "2".
        param.put("updateType", updateType != null ? updateType + "" : "");

        Map<String, String> headerMap = new HashMap<String, String>();
        // Bearer header as in the other portal message calls.
        headerMap.put("Authorization", "Bearer " + accessToken);
        return HttpClientUtil.postBody(getRestPrefix() + "updatePortalMessage?access_token=" + accessToken,
                headerMap, JsonUtil.objectToJson(param));
    }

    /**
     * 门户消息列表获取模块栏目
     * 
     * @param userID
     * @param appKey
     * @return
     */
    public String listPortalMessagesTypesUsed(String accessToken, String userID, String appKey) {
        // Only userID and appKey are sent, each "" when blank.
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("userID", StringUtil.isNotBlank(userID) ? userID : "");
        param.put("appKey", StringUtil.isNotBlank(appKey) ? appKey : "");
        Map<String, String> headerMap = new HashMap<String, String>();
        headerMap.put("Authorization", "Bearer " + accessToken);
        // Posts to the "listPortalMessagesTypesUsed" operation and returns the response text as
        // is.
        return HttpClientUtil
                .postBody(getRestPrefix() + "listPortalMessagesTypesUsed?access_token=" + accessToken, headerMap,
                        JsonUtil.objectToJson(param));

    }
}
