/*
 * Declares the single sign-on operations: password and code logins, turning codes or an existing
 * token into a fresh token, token checks, profile and authorised-application lookups, permissions
 * and role codes, logout, and password reset or change. Every method returns its result inside a
 * ServiceResp wrapper typed by an output value object or list, except getSSOTokenByVerifycode,
 * whose wrapper is raw. The interface keeps no state and fixes no call order. Callers obtain a
 * token from one call and pass it to the token-string lookups further down.
 */
package org.jasig.cas.adaptors.thebastshopsso.service;

import com.thebeastshop.common.ServiceResp;

import java.util.List;

import org.jasig.cas.adaptors.thebastshopsso.vo.SSOApplicationInput;
import org.jasig.cas.adaptors.thebastshopsso.vo.SSOApplicationOutput;
import org.jasig.cas.adaptors.thebastshopsso.vo.SSOCodeInput;
import org.jasig.cas.adaptors.thebastshopsso.vo.SSOCodeOutput;
import org.jasig.cas.adaptors.thebastshopsso.vo.SSOLoginCodeInput;
import org.jasig.cas.adaptors.thebastshopsso.vo.SSOLoginCodeOutput;
import org.jasig.cas.adaptors.thebastshopsso.vo.SSOLoginInput;
import org.jasig.cas.adaptors.thebastshopsso.vo.SSOLoginOutput;
import org.jasig.cas.adaptors.thebastshopsso.vo.SSOLoginTokenInput;
import org.jasig.cas.adaptors.thebastshopsso.vo.SSOLoginTokenOutput;
import org.jasig.cas.adaptors.thebastshopsso.vo.SSOLogoutInput;
import org.jasig.cas.adaptors.thebastshopsso.vo.SSOLogoutOutput;
import org.jasig.cas.adaptors.thebastshopsso.vo.SSOModifyPasswordInput;
import org.jasig.cas.adaptors.thebastshopsso.vo.SSOModifyPasswordOutput;
import org.jasig.cas.adaptors.thebastshopsso.vo.SSOProfileInput;
import org.jasig.cas.adaptors.thebastshopsso.vo.SSOProfileOutput;
import org.jasig.cas.adaptors.thebastshopsso.vo.SSOResetPasswordInput;
import org.jasig.cas.adaptors.thebastshopsso.vo.SSOResetPasswordOutput;
import org.jasig.cas.adaptors.thebastshopsso.vo.SSOSendEmailInput;
import org.jasig.cas.adaptors.thebastshopsso.vo.SSOSendEmailOutput;
import org.jasig.cas.adaptors.thebastshopsso.vo.SSOTokenAuthenticationInput;
import org.jasig.cas.adaptors.thebastshopsso.vo.SSOTokenAuthenticationOutput;
import org.jasig.cas.adaptors.thebastshopsso.vo.SSOTokenInput;
import org.jasig.cas.adaptors.thebastshopsso.vo.SSOTokenOutput;
import org.jasig.cas.adaptors.thebastshopsso.vo.SSOUserPermissionInput;
import org.jasig.cas.adaptors.thebastshopsso.vo.SSOUserPermissionOutput;

public interface SSOService {

    /**
     * sso登录
     *
     * @param input
     * @return
     */
    ServiceResp<SSOLoginOutput> login(SSOLoginInput input);

    /**
     * sso获取code
     *
     * @param input
     * @return
     */
    ServiceResp<SSOCodeOutput> getCode(SSOCodeInput input);

    /**
     * sso登陆获取code
     *
     * @param input
     * @return
     */
    ServiceResp<SSOLoginCodeOutput> loginGetCode(SSOLoginCodeInput input);

    /**
     * Answers with only a token and its lifetime in seconds, unlike login, whose SSOLoginOutput
     * also carries hasLogged, sid, mobile and a flag for a mobile verify code.
     */
    ServiceResp<SSOLoginTokenOutput> loginGetToken(SSOLoginTokenInput input);


    /**
     * Answers with SSOTokenOutput (token, lifetime in seconds, hasLogged, deviceId), the same
     * shape returned by getTokenBySSOToken, the Wx code lookups and validMobileVerifyCode.
     */
    ServiceResp<SSOTokenOutput> getTokenByCode(SSOTokenInput input);


    /**
     * Both arguments are bare Strings rather than an input object, so nothing in the signature
     * stops appId and code from being passed in the wrong order.
     */
    ServiceResp<SSOTokenOutput> getTokenByWxCode(String appId, String code);


    /**
     * Three String parameters in a row (appId, appCode, code) cannot be told apart by the
     * compiler, so callers must keep this exact order.
     */
    ServiceResp<SSOTokenOutput> getTokenByWxAppCodeAndWxCode(String appId, String appCode, String code);


    /**
     * Unlike the two Wx code methods above, this one answers with SSOProfileOutput, the type
     * getProfile also returns, rather than a token.
     */
    ServiceResp<SSOProfileOutput> getUserInfoByWxCodeLocal(String appId, String code);


    /**
     * 根据sso token 换取最新的token
     *
     * @param input
     * @return
     */
    ServiceResp<SSOTokenOutput> getTokenBySSOToken(SSOTokenInput input);


    /**
     * sso token 验证
     *
     * @param input
     * @return
     */
    ServiceResp<SSOTokenAuthenticationOutput> tokenAuthentication(SSOTokenAuthenticationInput input);

    /**
     * 从sso获取用户基本信息
     *
     * @param input
     * @return
     */
    ServiceResp<SSOProfileOutput> getProfile(SSOProfileInput input);

    ServiceResp<SSOLogoutOutput> logout(SSOLogoutInput input);

    /**
     * 从sso获取已经授权的应用信息
     *
     * @param input
     * @return
     */
    ServiceResp<SSOApplicationOutput> getApplicationList(SSOApplicationInput input);

    /**
     * 重置用户密码
     *
     * @param input
     * @return
     */
    ServiceResp<SSOResetPasswordOutput> resetPassword(SSOResetPasswordInput input);

    /**
     * Kept separate from resetPassword, with its own input and output types, so changes to one
     * password flow do not alter the other's signature.
     */
    ServiceResp<SSOModifyPasswordOutput> modifyPassword(SSOModifyPasswordInput input);

    /**
     * SSOSendEmailOutput declares no fields of its own, so the ServiceResp around it is where
     * callers look for the outcome.
     */
    ServiceResp<SSOSendEmailOutput> sendMail(SSOSendEmailInput input);

    /**
     * Returns one SSOUserPermissionOutput built from an input object, whereas the next method
     * returns a list of the same type from a raw token string.
     */
    ServiceResp<SSOUserPermissionOutput> getUserPermissions(SSOUserPermissionInput input);

    /**
     * Takes the token string directly, the same argument getUserRoleCodes accepts, so one token
     * serves both permission menus and role codes.
     */
    ServiceResp<List<SSOUserPermissionOutput>> getUserPermissionMenus(String token);

    ServiceResp<List<String>> getUserRoleCodes(String token);

    /**
     * 根据手机号及验证码获取SSOToken
     *
     * @param mobile
     * @param type
     * @return
     */
    ServiceResp getSSOTokenByVerifycode(String mobile, Integer type);

    /**
     * 校验短信验证码
     *
     * @param mobile
     * @param verifyCode
     * @return
     */
    ServiceResp<SSOTokenOutput> validMobileVerifyCode(String mobile, String verifyCode, Integer loginSource);
}
