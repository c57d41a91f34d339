/*
 * Carries the outcome of one check-token call: HTTP status, OAuth error code and description, and,
 * on success, the login id, identity and client id. ResponseInfoBuilder fills a single instance
 * from an Oltu resource response by parsing its JSON body twice, once for the success fields and
 * once for the error fields. AuthorizingFilter reads the status and error to choose a branch and
 * sends the error pair to the client through buildJsonErrorResponse.
 */
package com.quaralia.sso.client.validation;

import com.quaralia.sso.client.util.StringUtil;
import com.alibaba.fastjson.JSONObject;
import org.apache.oltu.oauth2.client.response.OAuthResourceResponse;

public class OAuthCheckTokenInfo {

    /**
     * Set to "POST" by ResponseInfoBuilder.init; it is not consulted by the filters shown.
     */
    private String method;
    /**
     * HTTP status of the check-token response. AuthorizingFilter treats 200 with a blank error as
     * acceptance.
     */
    private int status;
    private String error;
    private String errorDescription;
    private String loginid;
    private String identity;
    private String clientid;
    /**
     * True only when the success body contained a clientid key, or when it is set explicitly
     * through the builder.
     */
    private boolean isServiceCall;

    /**
     * Builds the JSON by string concatenation, so a null field appears as the text null inside
     * quotes. For example, error expired_token with description Token expired gives
     * {"error":"expired_token","errorDescription":"Token expired"}.
     */
    public String buildJsonErrorResponse() {
        StringBuilder result = new StringBuilder("");
        result.append("{")
                .append("\"error\":").append("\"").append(this.getError()).append("\",")
                .append("\"errorDescription\":").append("\"").append(this.getErrorDescription()).append("\"")
                .append("}");
        return result.toString();
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    public void setErrorDescription(String errorDescription) {
        this.errorDescription = errorDescription;
    }

    public String getLoginid() {
        return loginid;
    }

    public void setLoginid(String loginid) {
        this.loginid = loginid;
    }

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    public String getClientid() {
        return clientid;
    }

    public void setClientid(String clientid) {
        this.clientid = clientid;
    }

    public boolean isServiceCall() {
        return isServiceCall;
    }

    public void setServiceCall(boolean isServiceCall) {
        this.isServiceCall = isServiceCall;
    }

    /**
     * Fluent builder that wraps one OAuthCheckTokenInfo. Each setter changes that same instance,
     * and build returns it rather than a copy, so changes made after build still show through.
     */
    public static class ResponseInfoBuilder {

        private OAuthCheckTokenInfo responseInfo = new OAuthCheckTokenInfo();

        /**
         * Static entry point, so a chain can start with responseInfo().init(...).
         */
        public static ResponseInfoBuilder responseInfo() {
            return new ResponseInfoBuilder();
        }

        /**
         * Status comes from the HTTP response code, and both parsers read the same body. The
         * success keys and error keys do not overlap, so calling one before the other does not
         * change the result.
         */
        public ResponseInfoBuilder init(OAuthResourceResponse response) {
            this.responseInfo.setMethod("POST");
            this.responseInfo.setStatus(response.getResponseCode());
            this.setSuccessInfo(response.getBody());
            this.setErrorInfo(response.getBody());
            return this;
        }

        public OAuthCheckTokenInfo build() {
            return this.responseInfo;
        }

        public ResponseInfoBuilder setMethod(String method) {
            this.responseInfo.setMethod(method);
            return this;
        }

        public ResponseInfoBuilder setStatus(int status) {
            this.responseInfo.setStatus(status);
            return this;
        }

        /**
         * A blank body leaves the error fields untouched. A body that is not a JSON object makes
         * fastjson throw, and the exception reaches the caller of init.
         */
        public ResponseInfoBuilder setErrorInfo(String message) {
            if (StringUtil.isNotBlank(message)) {
                JSONObject obj = JSONObject.parseObject(message);
                // Keys are copied only when present, so a missing error_description leaves any
                // earlier value in place.
                if (obj.containsKey("error")) {
                    this.responseInfo.setError(obj.getString("error"));
                }

                if (obj.containsKey("error_description")) {
                    this.responseInfo.setErrorDescription(obj.getString("error_description"));
                }
            }
            return this;
        }

        /**
         * The presence of clientid alone marks the result as a service call, even if its value is
         * null.
         */
        public ResponseInfoBuilder setSuccessInfo(String message) {
            if (StringUtil.isNotBlank(message)) {
                JSONObject obj = JSONObject.parseObject(message);
                if (obj.containsKey("clientid")) {
                    this.responseInfo.setClientid(obj.getString("clientid"));
                    this.responseInfo.setServiceCall(true);
                }
                if (obj.containsKey("loginid")) {
                    this.responseInfo.setLoginid(obj.getString("loginid"));
                }
                if (obj.containsKey("identity")) {
                    this.responseInfo.setIdentity(obj.getString("identity"));
                }
            }
            return this;
        }

        public ResponseInfoBuilder setError(String error) {
            this.responseInfo.setError(error);
            return this;
        }

        public ResponseInfoBuilder setErrorDescription(String errorDescription) {
            this.responseInfo.setErrorDescription(errorDescription);
            return this;
        }

        public ResponseInfoBuilder setLoginid(String loginid) {
            this.responseInfo.setLoginid(loginid);
            return this;
        }

        public ResponseInfoBuilder setIdentity(String identity) {
            this.responseInfo.setIdentity(identity);
            return this;
        }

        public ResponseInfoBuilder setClientid(String clientid) {
            this.responseInfo.setClientid(clientid);
            return this;
        }

        public ResponseInfoBuilder setServiceCall(boolean isServiceCall) {
            this.responseInfo.setServiceCall(isServiceCall);
            return this;
        }

    }

}
