/*
 * Maps each client failure to a fixed code string and an English message, and builds the matching
 * BicRuntimeException from them. The constants are grouped by the area they report: service
 * addressing and service node lookups, missing or unreadable items in cas-client.properties,
 * config.properties and installation.properties, and failures while handling requests. The config
 * loaders pass these constants to their strict getProperty overloads, which log the code and
 * message and then throw the exception built here.
 */
package com.hikvision.common.errorcode;

public enum ISSOClientErrorCode {
    /**
     * Failures of the service addressing and service node queries; their messages tie them to
     * resolving casServerLoginUrl.
     */
    CALL_SERVICE_ADDR_INTERFACE_FALIED("0x00212101", "call the service addressing interface failed,"),
    SERVICE_ADDR_INTERFACE_RESULT_NULL("0x00212102", "service addressing interface results are empty,get casServerLoginUrl failed."),
    CALL_QUERY_SERVICE_NODE_INTERFACE_FALIED("0x00212103", "call the query service node interface is failed," +
            "the default value of casServerLoginUrl is the result of service addressing interface."),
    QUERY_SERVICE_NODE_INTERFACE_RESULT_NULL("0x00212104", "the query service node interface result is null."),

    /**
     * General missing-item and bad-value errors for the three properties files; constants for
     * single missing keys follow further down.
     */
    CAS_CLIENT_LACK_OF_ITEMS("0x00232105", "cas-client.properties lack of necessary configuration items."),
    CONF_LACK_OF_ITEMS("0x00232106", "config.properties lack of necessary configuration items."),
    VALUE_NOT_SUFFORT("0x00232107", "the value of the cas.frameworkType does not support,default is web."),
    CACHE_TIME_INVALID("0x00232108", "the value of the cas.server.login.url.cache.time is valid."),
    INSTALL_LACK_OF_ITEMS("0x00232109", "installation.properties lack of necessary configuration items [@componentPath]"),
    /**
     * Text in braces and items starting with @ stay literal in the message, because neither
     * generateBicException overload fills them in.
     */
    SEGMENT_INDEX_NOT_INIT("0x0023210a", "segmentIndex in installation.properties {segmentId}.@index not init"),
    SERVICE_NODE_CODE_NOT_INIT("0x0023210b", "serviceNodeCode in config.properties {segmentId}.{@index}.@indexCode not init"),
    CONFIG_PROPERTIE_NOT_FIND("0x0023210c", "component config.properties is not find."),
    INSTALLATION_PROPERTIE_NOT_FIND("0x0023210d", "component file /conf/installation.properties is not find."),

    /**
     * Each of these names its one missing key in brackets, so the thrown message identifies the
     * key even though the key is not appended.
     */
    CAS_CLIENT_LACK_OF_ITEMS_CAS_SERVICE_TYPE("0x0023210e", "cas-client.properties lack of necessary configuration items [cas.web.service.type] "),
    CAS_CLIENT_LACK_OF_ITEMS_CAS_SERVER_LOGIN("0x0023210f", "cas-client.properties lack of necessary configuration items [cas.web.loginUrl.suffix]."),

    /**
     * ConfigUtils uses the first two only for logging when its classpath resource is absent or
     * unreadable, and does not throw them.
     */
    CAS_CLIENT_PROPERTIES_REQUIRE("0x00232110", "cas-client.properties not find please set to classpath"),
    CAS_CLIENT_PROPERTIES_ERROR("0x00232111", "cas-client.properties is not correct"),
    /**
     * InstallationConfigUtils.getProperty logs this when a key is still blank after a reload, and
     * then returns the blank value instead of throwing.
     */
    CONF_INSTALLATION_PROPERTIES_PARAM_IS_EMPTY("0x00232112", "conf/installation.properties param is empty"),

    /**cas-client.properties必填缺失**/
    //"cas.web.componentId"
    CAS_CLIENT_LACK_OF_ITEMS_COMPONENT("0x00232113", "cas-client.properties lack of necessary configuration items [cas.web.componentId] "),
    //"cas.server.login.url.cache.time"
    CAS_CLIENT_LACK_OF_ITEMS_CACHE_TIME("0x00232114", "cas-client.properties lack of necessary configuration items [cas.server.login.url.cache.time] "),
    //"component.segment.id"
    CAS_CLIENT_LACK_OF_ITEMS_SEGMENT_ID("0x00232115", "cas-client.properties lack of necessary configuration items [component.segment.id] "),
    //"component.segment.protocol"
    CAS_CLIENT_LACK_OF_ITEMS_SEGMENT_PROTOCOL("0x00232116", "cas-client.properties lack of necessary configuration items [component.segment.protocol] "),

    /**config.properties必填缺失**/
    //"@bic.serviceDirectory.ip"
    CONFIG_LACK_OF_ITEMS_SERVICE_DIRECTORY_ID("0x00232117", "config.properties lack of necessary configuration items [@bic.serviceDirectory.ip] "),
    //"@bic.serviceDirectory.port"
    CONFIG_LACK_OF_ITEMS_SERVICE_DIRECTORY_PORT("0x00232118", "config.properties lack of necessary configuration items [@bic.serviceDirectory.port] "),
    //"@bic.serviceDirectory.protocol"
    CONFIG_LACK_OF_ITEMS_SERVICE_DIRECTORY_PROTOCOL("0x00232119", "config.properties lack of necessary configuration items [@bic.serviceDirectory.protocol] "),
    //"@bic.serviceDirectory.context"
    CONFIG_LACK_OF_ITEMS_SERVICE_DIRECTORY_CONTEXT("0x0023211a", "config.properties lack of necessary configuration items [@bic.serviceDirectory.context] "),
    //"cas.frameworkType"
    CAS_CLIENT_LACK_OF_ITEMS_FRAMEWORKTYPE("0x0023211b", "cas-client.properties lack of necessary configuration items [cas.frameworkType] "),
    //"@bic.cas.ip"
    CONFIG_LACK_OF_ITEMS_CAS_IP("0x0023211c", "config.properties lack of necessary configuration items [@bic.cas.ip] "),
    //"@bic.cas.port"
    CONFIG_LACK_OF_ITEMS_CAS_PORT("0x0023211d", "config.properties lack of necessary configuration items [@bic.cas.port] "),
    //"@bic.cas.protocol"
    CONFIG_LACK_OF_ITEMS_CAS_PROTOCOL("0x0023211e", "config.properties lack of necessary configuration items [@bic.cas.protocol] "),
    //"@bic.cas.context"
    CONFIG_LACK_OF_ITEMS_CAS_CONTEXT("0x0023211f", "config.properties lack of necessary configuration items [@bic.cas.context] "),
    //"@bic.centerCas.ip"
    CONFIG_LACK_OF_ITEMS_CENTER_CAS_IP("0x00232120", "config.properties lack of necessary configuration items [@bic.centerCas.ip] "),
    //"@bic.centerCas.port"
    CONFIG_LACK_OF_ITEMS_CENTER_CAS_PORT("0x00232121", "config.properties lack of necessary configuration items [@bic.centerCas.port] "),
    //"@bic.centerCas.protocol"
    CONFIG_LACK_OF_ITEMS_CENTER_CAS_PROTOCOL("0x00232122", "config.properties lack of necessary configuration items [@bic.centerCas.protocol] "),
    //"@bic.centerCas.context"
    CONFIG_LACK_OF_ITEMS_CENTER_CAS_CONTEXT("0x00232123", "config.properties lack of necessary configuration items [@bic.centerCas.context] "),


    /**
     * Request-time failures, unlike the configuration errors above.
     */
    INVALID_TOKEN("0x00232124", "request forbidden,the token is invalid."),
    REDIRECT_FAILD_AFTER_TICKET_VALIDATE_SUC("0x00232125", "sendRedirect faild after ticket validate suc."),

    BIC_III_LOADER_ERROR("0x00232126", "Authentication Initlize failure!!!"),
    BIC_III_GEN_TOKEN_ERROR("0x00232127", "generateToken error!!!");

    /**
     * Set once in the constructor and never changed, so every use of a constant yields the same
     * code and message.
     */
    private String errorCode;
    private String message;

    ISSOClientErrorCode(String errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Only builds the exception, so the caller must throw it; the constructor takes the message
     * first and the code second.
     */
    public BicRuntimeException generateBicException() {
        return new BicRuntimeException(message, errorCode);
    }

    /**
     * Joins the base message and the extra text with one space, e.g. CAS_CLIENT_PROPERTIES_ERROR
     * with "x" gives "cas-client.properties is not correct x"; string concatenation turns a null
     * argument into the text "null".
     */
    public BicRuntimeException generateBicException(String messageAppend) {
        return new BicRuntimeException(message + " " + messageAppend, errorCode);
    }
}
