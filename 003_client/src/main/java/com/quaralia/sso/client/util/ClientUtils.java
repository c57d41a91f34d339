/*
 * Sends OAuth2 calls through one shared Apache Oltu client: token requests, protected-resource
 * requests and token checks. The resource overloads funnel inward. Those taking an
 * HttpServletRequest read the access token from the session via AssertionUtil.getAccessToken, and
 * those taking a String use it directly. Both kinds build an OAuthClientRequest with
 * OAuth2ParamsBuilder, and postResource(Object) or getResource(Object) hands it to queryResource
 * with the HTTP verb. queryResource translates Oltu exceptions into Paas exceptions and returns
 * the raw response body, whereas queryToken and checkToken let Oltu exceptions propagate.
 */
package com.quaralia.sso.client.util;

import com.quaralia.sso.client.Constants;
import com.quaralia.sso.client.exception.PaasNoRightException;
import com.quaralia.sso.client.exception.PaasSystemException;
import com.quaralia.sso.client.request.OAuth2ParamsBuilder;
import com.quaralia.sso.client.validation.OAuthCheckTokenInfo;
import org.apache.oltu.oauth2.client.OAuthClient;
import org.apache.oltu.oauth2.client.URLConnectionClient;
import org.apache.oltu.oauth2.client.request.OAuthClientRequest;
import org.apache.oltu.oauth2.client.response.OAuthAccessTokenResponse;
import org.apache.oltu.oauth2.client.response.OAuthResourceResponse;
import org.apache.oltu.oauth2.common.exception.OAuthProblemException;
import org.apache.oltu.oauth2.common.exception.OAuthSystemException;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * 提供OAuth2AuthorizationCodeClient相关操作的客户端工具类
 */
public class ClientUtils
{
    /**
     * Created once when the class loads and used by every method here, so all calls go through the
     * same URLConnectionClient-backed client.
     */
    private static OAuthClient oAuthClient = new OAuthClient(new URLConnectionClient());

    /**
     * 查询Token
     * @param clientRequest
     * @return
     * @throws OAuthSystemException
     * @throws OAuthProblemException
     */
    public static OAuthAccessTokenResponse queryToken(Object clientRequest)
            throws OAuthSystemException,
                OAuthProblemException {

            // The argument must be an OAuthClientRequest, otherwise the cast throws
            // ClassCastException; the token request always goes out as POST.
            return oAuthClient.accessToken((OAuthClientRequest) clientRequest, "POST");
    }

    /**
     * 注意，这种情况下返回的类型是String，而非OAuthAccessTokenResponse之类。
     * @return
     * @throws PaasSystemException
     * @throws PaasNoRightException
     */

    public static Object postResource(HttpServletRequest request, String targetUrl) throws PaasSystemException, PaasNoRightException {
        return postResource(request, targetUrl, null);
    }

    /**
     * 注意，这种情况下返回的类型是String，而非OAuthAccessTokenResponse之类。
     * @return
     * @throws PaasSystemException
     * @throws PaasNoRightException
     */

    public static Object postResource(HttpServletRequest request, String targetUrl, Map<String, Object> params) throws PaasSystemException, PaasNoRightException {
        // With no session or stored assertion this is an empty string; no error is raised here,
        // and the empty token is passed on to the builder.
        String accessToken = AssertionUtil.getAccessToken(request);
        // POST overloads build their request with buildGetResourceParams just like the GET ones;
        // the verb is fixed only later, in postResource(Object).
        return postResource(OAuth2ParamsBuilder.oauth2Params()
                                               .setToken(accessToken)
                                               .setTargetUrl(targetUrl)
                                               .setParameters(params)
                                               .buildGetResourceParams());
    }

    /**
     * 注意，这种情况下返回的类型是String，而非OAuthAccessTokenResponse之类。
     * @return
     * @throws PaasSystemException
     * @throws PaasNoRightException
     */

    public static Object postResource(String accessToken, String targetUrl) throws PaasSystemException, PaasNoRightException {
        return postResource(accessToken, targetUrl, null);
    }

    /**
     * 注意，这种情况下返回的类型是String，而非OAuthAccessTokenResponse之类。
     * @return
     * @throws PaasSystemException
     * @throws PaasNoRightException
     */

    public static Object postResource(String accessToken, String targetUrl, Map<String, Object> params) throws PaasSystemException, PaasNoRightException {
        // Same as the request-based form, but the caller supplies the token, so no session is
        // read.
        return postResource(OAuth2ParamsBuilder.oauth2Params().setToken(accessToken).setTargetUrl(targetUrl).setParameters(params).buildGetResourceParams());
    }

    /**
     * 抽取GET RESOURCE过程
     * @return
     * @throws PaasSystemException
     * @throws PaasNoRightException
     */

    public static Object getResource(HttpServletRequest request, String targetUrl) throws PaasSystemException, PaasNoRightException {
        return getResource(request, targetUrl, null);
    }

    /**
     * 注意，这种情况下返回的类型是String，而非OAuthAccessTokenResponse之类。
     * @return
     * @throws PaasSystemException
     * @throws PaasNoRightException
     */

    public static Object getResource(HttpServletRequest request, String targetUrl, Map<String, Object> params) throws PaasSystemException, PaasNoRightException {
        // Reads the token exactly as the POST variant does, giving an empty string when the
        // session holds no assertion.
        String accessToken = AssertionUtil.getAccessToken(request);
        return getResource(OAuth2ParamsBuilder.oauth2Params()
                                              .setToken(accessToken)
                                              .setTargetUrl(targetUrl)
                                              .setParameters(params)
                                              .buildGetResourceParams());
    }

    /**
     * 注意，这种情况下返回的类型是String，而非OAuthAccessTokenResponse之类。
     * @return
     * @throws PaasSystemException
     * @throws PaasNoRightException
     */

    public static Object getResource(String accessToken, String targetUrl) throws PaasSystemException, PaasNoRightException {
        return getResource(accessToken, targetUrl, null);
    }

    /**
     * 注意，这种情况下返回的类型是String，而非OAuthAccessTokenResponse之类。
     * @return
     * @throws PaasSystemException
     * @throws PaasNoRightException
     */

    public static Object getResource(String accessToken, String targetUrl, Map<String, Object> params) throws PaasSystemException, PaasNoRightException {
        return getResource(OAuth2ParamsBuilder.oauth2Params().setToken(accessToken).setTargetUrl(targetUrl).setParameters(params).buildGetResourceParams());
    }

    /**
     * 抽取POST RESOURCE过程
     * @param clientRequest
     * @return
     * @throws PaasSystemException
     * @throws PaasNoRightException
     */

    public static Object postResource(Object clientRequest) throws PaasSystemException, PaasNoRightException {
        // Casts to OAuthClientRequest and sends it as POST; any other argument type throws
        // ClassCastException.
        return queryResource((OAuthClientRequest) clientRequest, "POST");
    }

    /**
     * 抽取GET RESOURCE过程
     * @param clientRequest
     * @return
     * @throws PaasSystemException
     * @throws PaasNoRightException
     */

    public static Object getResource(Object clientRequest) throws PaasSystemException, PaasNoRightException {
        // Same path as postResource(Object), but with the GET verb.
        return queryResource((OAuthClientRequest) clientRequest, "GET");
    }

    /**
     * Only this method turns Oltu exceptions into PaasNoRightException or PaasSystemException, and
     * it returns the body exactly as received, with no parsing.
     */
    public static Object queryResource(OAuthClientRequest clientRequest, String method) throws PaasSystemException, PaasNoRightException {
        OAuthResourceResponse resourceResponse = null;
        try {
            resourceResponse = oAuthClient.resource(clientRequest, method, OAuthResourceResponse.class);
        }
        catch (OAuthSystemException e) {
            // 403视为无权限
            if (e.getMessage().contains("403")) {
                throw new PaasNoRightException(Constants.NO_RIGHT_EXCEPTION_MESSAGE);
            }
            throw new PaasSystemException(e);
        }
        catch (OAuthProblemException e) {
            // Protocol problems reported by Oltu are always wrapped as system errors, never mapped
            // to the no-right exception.
            throw new PaasSystemException(e);
        }
        return resourceResponse.getBody();
    }

    /**
     * 验证Token
     * @param clientRequest
     * @return
     */
    public static OAuthCheckTokenInfo checkToken(Object clientRequest)
            throws OAuthSystemException,
                OAuthProblemException {
        // Unlike queryResource, failures here propagate as raw Oltu exceptions; the check request
        // is sent as POST.
        OAuthResourceResponse resourceResponse = oAuthClient.resource((OAuthClientRequest) clientRequest, "POST",
                OAuthResourceResponse.class);
        // Turning the response into token information is left to OAuthCheckTokenInfo's builder.
        return OAuthCheckTokenInfo.ResponseInfoBuilder.responseInfo().init(resourceResponse).build();
    }
}
