/*
 * Static client for an organization service that holds no state apart from constant operation
 * names. Each public method posts to a resource URL that ServiceUtil.constructResourceUrl builds
 * from ORGANIZATION_CONTEXT and one operation-name constant. The call goes through
 * ClientUtils.postResource with the access token and, for four methods, a parameter map. Each
 * result then passes through validateResult, which turns recognized token-error and
 * unsubscribed-API responses into checked exceptions. Most methods return the result's string
 * form, or "" when it is null, while getUserImage and getUserSignImage return the object as
 * received.
 */
package com.quaralia.sso.client.soa;

import com.quaralia.sso.client.Constants;
import com.quaralia.sso.client.exception.PaasNoRightException;
import com.quaralia.sso.client.exception.PaasSystemException;
import com.quaralia.sso.client.exception.PaasTokenInvalidException;
import com.quaralia.sso.client.util.ClientUtils;
import com.quaralia.sso.client.util.ServiceUtil;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 组织服务类
 */
public class OrganUtil {

    /**
     * Context segment passed as the first argument to constructResourceUrl by every method here.
     */
    public final static String ORGANIZATION_CONTEXT = "organization";

    /**
     * Each operation-name constant below is used by exactly one method of this class, paired with
     * ORGANIZATION_CONTEXT.
     */
    public final static String GET_ALL_OU = "getAllOu";

    public final static String GET_ALL_USER = "getAllUser";

    public final static String GET_ALL_ROLETYPE = "getAllRoleType";

    public final static String GET_ALL_ROLE = "getAllRole";

    public final static String GET_ALL_USERROLE = "getAllUserRole";

    public final static String GET_ALL_SECONDOU = "getAllSecondOu";

    /**
     * The constant name differs from its value; "getAppSyncFlag" is what goes into the URL.
     */
    public final static String GET_SYNC_FLAG = "getAppSyncFlag";

    public final static String GET_ALL_INCREMENT = "getAllIncrement";

    public final static String GET_ALL_INCREMENT_NOTUPDATE = "getAllIncrementNotUpdate";

    public final static String UPDATE_INCREMENT_SNAPSHOT = "updateIncrementSnapShot";

    public final static String UPDATE_FRAME_USER = "updateFrameUser";

    public final static String GET_USER_IMAGE = "getUserImage";

    public final static String DELETE_USER_IMAGE = "deleteUserImage";

    public final static String UPLOAD_USER_IMAGE = "uploadUserImage";

    public final static String UPLOAD_USER_SIGNIMAGE = "uploadUserSignImage";

    public final static String DELETE_USER_SIGNIMAGE = "deleteUserSignImage";

    public final static String GET_USER_SIGNIMAGE = "getUserSignImage";

    public final static String GET_MODULE_HASRIGHT = "getModuleHasRight";

    public final static String GET_APP = "getApp";

    public final static String UPDATE_USER_PASSWORD = "updateUserPassWord";

    public final static String GET_USER_ROLES = "getUserRoles";

    public static String getAllOu(String accessToken)
            throws PaasTokenInvalidException, PaasNoRightException, PaasSystemException {
        // Calls with no parameter map; the same shape is repeated by each no-argument operation
        // below.
        Object result = ClientUtils.postResource(accessToken,
                ServiceUtil.constructResourceUrl(ORGANIZATION_CONTEXT, GET_ALL_OU));
        // Validation runs before the null check, so a recognized error response throws here
        // instead of being returned as text.
        validateResult(result);
        // A null result skips validation and becomes "", so callers cannot tell an empty reply
        // from a null one.
        return result == null ? "" : result.toString();
    }

    public static String getAllUser(String accessToken)
            throws PaasTokenInvalidException, PaasNoRightException, PaasSystemException {
        Object result = ClientUtils.postResource(accessToken,
                ServiceUtil.constructResourceUrl(ORGANIZATION_CONTEXT, GET_ALL_USER));
        validateResult(result);
        return result == null ? "" : result.toString();
    }

    public static String getAllRoleType(String accessToken)
            throws PaasTokenInvalidException, PaasNoRightException, PaasSystemException {
        Object result = ClientUtils.postResource(accessToken,
                ServiceUtil.constructResourceUrl(ORGANIZATION_CONTEXT, GET_ALL_ROLETYPE));
        validateResult(result);
        return result == null ? "" : result.toString();
    }

    public static String getAllRole(String accessToken)
            throws PaasTokenInvalidException, PaasNoRightException, PaasSystemException {
        Object result = ClientUtils.postResource(accessToken,
                ServiceUtil.constructResourceUrl(ORGANIZATION_CONTEXT, GET_ALL_ROLE));
        validateResult(result);
        return result == null ? "" : result.toString();
    }

    public static String getAllUserRole(String accessToken)
            throws PaasTokenInvalidException, PaasNoRightException, PaasSystemException {
        Object result = ClientUtils.postResource(accessToken,
                ServiceUtil.constructResourceUrl(ORGANIZATION_CONTEXT, GET_ALL_USERROLE));
        validateResult(result);
        return result == null ? "" : result.toString();
    }

    public static String getAllSecondOu(String accessToken)
            throws PaasTokenInvalidException, PaasNoRightException, PaasSystemException {
        Object result = ClientUtils.postResource(accessToken,
                ServiceUtil.constructResourceUrl(ORGANIZATION_CONTEXT, GET_ALL_SECONDOU));
        validateResult(result);
        return result == null ? "" : result.toString();
    }

    public static String getAppSyncFlag(String accessToken)
            throws PaasTokenInvalidException, PaasNoRightException, PaasSystemException {
        Object result = ClientUtils.postResource(accessToken,
                ServiceUtil.constructResourceUrl(ORGANIZATION_CONTEXT, GET_SYNC_FLAG));
        validateResult(result);
        return result == null ? "" : result.toString();
    }

    public static String getAllIncrement(String accessToken)
            throws PaasTokenInvalidException, PaasNoRightException, PaasSystemException {
        Object result = ClientUtils.postResource(accessToken,
                ServiceUtil.constructResourceUrl(ORGANIZATION_CONTEXT, GET_ALL_INCREMENT));
        validateResult(result);
        return result == null ? "" : result.toString();
    }

    public static String getAllIncrementNotUpdate(String accessToken)
            throws PaasTokenInvalidException, PaasNoRightException, PaasSystemException {
        Object result = ClientUtils.postResource(accessToken,
                ServiceUtil.constructResourceUrl(ORGANIZATION_CONTEXT, GET_ALL_INCREMENT_NOTUPDATE));
        validateResult(result);
        return result == null ? "" : result.toString();
    }

    public static String updateIncrementSnapShot(String accessToken)
            throws PaasTokenInvalidException, PaasNoRightException, PaasSystemException {
        Object result = ClientUtils.postResource(accessToken,
                ServiceUtil.constructResourceUrl(ORGANIZATION_CONTEXT, UPDATE_INCREMENT_SNAPSHOT));
        validateResult(result);
        return result == null ? "" : result.toString();
    }

    /**
     * Both strings go into the parameter map under their own names, unchanged, and are passed to
     * the three-argument postResource.
     */
    public static String updateFrameUser(String accessToken, String userJsonStr, String userExtendJsonStr)
            throws PaasTokenInvalidException, PaasNoRightException, PaasSystemException {
        Map<String, Object> params = new HashMap<>();
        params.put("userJsonStr", userJsonStr);
        params.put("userExtendJsonStr", userExtendJsonStr);
        Object result = ClientUtils.postResource(accessToken,
                ServiceUtil.constructResourceUrl(ORGANIZATION_CONTEXT, UPDATE_FRAME_USER), params);
        validateResult(result);
        return result == null ? "" : result.toString();
    }

    /**
     * Returns the result object itself, which may be null, without the toString conversion the
     * text methods apply.
     */
    public static Object getUserImage(String accessToken)
            throws PaasTokenInvalidException, PaasNoRightException, PaasSystemException {
        Object result = ClientUtils.postResource(accessToken,
                ServiceUtil.constructResourceUrl(ORGANIZATION_CONTEXT, GET_USER_IMAGE));
        validateResult(result);
        // Only string content is inspected by validateResult, through toString, before the object
        // is handed back.
        return result;
    }

    public static String deleteUserImage(String accessToken)
            throws PaasTokenInvalidException, PaasNoRightException, PaasSystemException {
        Object result = ClientUtils.postResource(accessToken,
                ServiceUtil.constructResourceUrl(ORGANIZATION_CONTEXT, DELETE_USER_IMAGE));
        validateResult(result);
        return result == null ? "" : result.toString();
    }

    public static String uploadUserImage(String accessToken)
            throws PaasTokenInvalidException, PaasNoRightException, PaasSystemException {
        Object result = ClientUtils.postResource(accessToken,
                ServiceUtil.constructResourceUrl(ORGANIZATION_CONTEXT, UPLOAD_USER_IMAGE));
        validateResult(result);
        return result == null ? "" : result.toString();
    }

    public static String uploadUserSignImage(String accessToken)
            throws PaasTokenInvalidException, PaasNoRightException, PaasSystemException {
        Object result = ClientUtils.postResource(accessToken,
                ServiceUtil.constructResourceUrl(ORGANIZATION_CONTEXT, UPLOAD_USER_SIGNIMAGE));
        validateResult(result);
        return result == null ? "" : result.toString();
    }

    public static String deleteUserSignImage(String accessToken)
            throws PaasTokenInvalidException, PaasNoRightException, PaasSystemException {
        Object result = ClientUtils.postResource(accessToken,
                ServiceUtil.constructResourceUrl(ORGANIZATION_CONTEXT, DELETE_USER_SIGNIMAGE));
        validateResult(result);
        return result == null ? "" : result.toString();
    }

    /**
     * Same as getUserImage: the raw object is returned after validation and may be null.
     */
    public static Object getUserSignImage(String accessToken)
            throws PaasTokenInvalidException, PaasNoRightException, PaasSystemException {
        Object result = ClientUtils.postResource(accessToken,
                ServiceUtil.constructResourceUrl(ORGANIZATION_CONTEXT, GET_USER_SIGNIMAGE));
        validateResult(result);
        return result;
    }

    /**
     * parentModuleCode and level are sent as given, null included, under those exact keys.
     */
    public static String getModuleHasRight(String accessToken, String parentModuleCode, String level)
            throws PaasTokenInvalidException, PaasNoRightException, PaasSystemException {
        Map<String, Object> params = new HashMap<>();
        params.put("parentModuleCode", parentModuleCode);
        params.put("level", level);
        Object result = ClientUtils.postResource(accessToken,
                ServiceUtil.constructResourceUrl(ORGANIZATION_CONTEXT, GET_MODULE_HASRIGHT), params);
        validateResult(result);
        return result == null ? "" : result.toString();
    }

    public static String getApp(String accessToken)
            throws PaasTokenInvalidException, PaasNoRightException, PaasSystemException {
        Object result = ClientUtils.postResource(accessToken,
                ServiceUtil.constructResourceUrl(ORGANIZATION_CONTEXT, GET_APP));
        validateResult(result);
        return result == null ? "" : result.toString();
    }

    /**
     * The parameter key is "userGuid" with a capital G, while the argument is named userguid.
     */
    public static String getUserRoles(String accessToken, String userguid)
            throws PaasTokenInvalidException, PaasNoRightException, PaasSystemException {
        Map<String, Object> params = new HashMap<>();
        params.put("userGuid", userguid);
        Object result = ClientUtils.postResource(accessToken,
                ServiceUtil.constructResourceUrl(ORGANIZATION_CONTEXT, GET_USER_ROLES), params);
        validateResult(result);
        return result == null ? "" : result.toString();
    }

    /**
     * newPwd is put in the map as passed; this method applies no check, trimming or encoding to
     * it.
     */
    public static String updateUserPassWord(String accessToken, String newPwd)
            throws PaasTokenInvalidException, PaasNoRightException, PaasSystemException {
        Map<String, Object> params = new HashMap<>();
        params.put("newPwd", newPwd);
        Object result = ClientUtils.postResource(accessToken,
                ServiceUtil.constructResourceUrl(ORGANIZATION_CONTEXT, UPDATE_USER_PASSWORD), params);
        validateResult(result);
        return result == null ? "" : result.toString();
    }

    /**
     * 检测结果并根据必要情况抛出异常。
     * 
     * @param result
     *            需要检测的结果。
     */
    private static void validateResult(Object result) throws PaasTokenInvalidException, PaasNoRightException {
        // A null result passes without any check.
        if (result == null) {
            return;
        }
        // Both tests are substring searches on the raw text, needing "error" after index 0 and
        // either "errorDescription" or "error_description" as well. For
        // {"error":"invalid_token","error_description":"x"}, "error" is at index 2, so the check
        // passes and the text is parsed.
        if (result.toString().indexOf("error") > 0 && (result.toString().indexOf("errorDescription") > 0
                || result.toString().indexOf("error_description") > 0)) {
            // fastjson's parseObject throws its own JSONException if the text is not a JSON
            // object.
            JSONObject object = JSONObject.parseObject(result.toString());
            // "expired_token" and "invalid_token" both map to PaasTokenInvalidException with a
            // fixed message; the server's description is not carried over.
            if ("expired_token".equals(object.getString("error")) || "invalid_token".equals(object.getString("error"))) {
                throw new PaasTokenInvalidException(Constants.TOKEN_INVALID_EXCEPTION_MESSAGE);
            } else if ("unsubscribed_api".equals(object.getString("error"))) {
                throw new PaasNoRightException(Constants.NO_RIGHT_EXCEPTION_MESSAGE);
            }

        }

    }
}
