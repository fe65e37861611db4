/*
 * Checks mobile-channel credentials against the account map the realm loaded. It rejects disabled
 * accounts, then asks the login security manager about the failure-count and frequency locks, lets
 * a custom matcher under "mobilepasswordtokenhandler" decide, and only then compares passwords.
 * Every rejection is an AuthenticationException, and the two lock messages are the texts
 * MobileAuthenticationListener compares against. Passwords are compared by timestamp for loadType
 * 55; otherwise by extraction when MOBILE_PASSWORD_IRREVERSIBLE is "1", with UserEncodeUtil.matchs
 * as the fallback.
 */
package com.quaralia.basic.shiro.login.mobile;

import com.quaralia.authenticator.asutils.SSOConfigEnvironment;
import com.quaralia.authenticator.datamgt.ILoginSecurityManager;
import com.quaralia.authenticator.factory.ContextBeanFactory;
import com.quaralia.authenticator.identity.AuthenticationMapInfo;
import com.quaralia.authenticator.identity.Identity;
import com.quaralia.authenticator.loginflow.credentialsmatcher.NamedCredentialsMatcher;
import com.quaralia.core.utils.security.DataEncryptionUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.frame.service.organ.util.UserEncodeUtil;

import java.util.Map;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;

/**
 * 密码比较的类
 */
public class MobileCredentialsMatcher extends NamedCredentialsMatcher
{
    protected ILoginSecurityManager securityManger = ContextBeanFactory.getInstance().getLoginSecurityManager();

    /**
     * Must stay identical to the literal in MobileAuthenticationListener; if the two differ,
     * frequency-locked attempts are counted as failures there.
     */
    public static final String LOGIN_FREQUENCY_MESSAGE = "您登录过于频繁，您的账号已暂时被锁定，请稍后再试！";

    public MobileCredentialsMatcher() {
        super();
    }

    @Override
    public boolean doCredentialsMatch(AuthenticationToken token, AuthenticationInfo info) {
        AuthenticationMapInfo actualInfo = (AuthenticationMapInfo) info;
        Map<String, Object> user = (Map<String, Object>) actualInfo.get("frameuser");
        // An isenabled value of 0 means disabled, and this check comes before the lock checks; a
        // non-numeric value throws NumberFormatException from Integer.valueOf.
        if ((user != null) && (user.get("isenabled") != null)
                && (Integer.valueOf(user.get("isenabled").toString()) == 0)) {
            throw new AuthenticationException("系统不能完成您的登录请求，您的账号已被禁用！");
        }

        Identity identity = (Identity) token;
        String formPassword = identity.getCredentials().toString();
        // 返回false表示登录失败次数已达到系统策略设定的次数，账号已被锁定
        if (!securityManger.beforeCheckLoginFailed(identity.getPrincipal().toString(), "mobile")) {
            throw new AuthenticationException("您连续登录失败过多，您的账号已暂时被锁定，请稍后再试！");
        }
        // Frequency is checked only after the failure-count check has passed.
        if (!securityManger.checkLoginFrequency(identity.getPrincipal().toString(), "mobile")) {
            throw new AuthenticationException(LOGIN_FREQUENCY_MESSAGE);
        }
        // A missing or blank primary principal means no account was found, which leads to the
        // generic mismatch message in the else branch.
        if ((info.getPrincipals() != null) && (!info.getPrincipals().isEmpty())
                && (!StringUtil.isBlank(info.getPrincipals().getPrimaryPrincipal()))) {
            if (doCustomCredentialsMatcher(identity, info, "mobilepasswordtokenhandler")) {
                return true;
            }
  
            String password = info.getCredentials().toString();
            AuthenticationException exception = null;
            boolean ok = false;
            boolean ok2 = false;
            boolean ok3 = false;
            // loadType为55时按时间戳校验用户，不比较密码
            if ("55".equals(identity.getExtvalue().get("loadType"))) {
                // ok is set to true unconditionally after this call, so a rejection here can come
                // only from an exception the check throws.
                checkUserByTimestamp(identity.getPrincipal().toString(), formPassword);
                ok = true;
            }
            else {
                String isMobileIrreversible = SSOConfigEnvironment
                        .getSSOConfigPropertiesPrior(SSOConfigEnvironment.MOBILE_PASSWORD_IRREVERSIBLE);
                if ("1".equals(isMobileIrreversible)) {
                    // The stored value is decoded and compared to the submitted password as plain
                    // text; a form password "abc" matches only if the extraction yields "abc".
                    ok2 = DataEncryptionUtil.getInstance().extractEncodedPassword(password).equals(formPassword);
                    if (ok2) {
                        ok = true;
                    }
                }
                if (!ok) {
                    // Reached when the flag is not "1" or the extracted comparison failed.
                    ok3 = new UserEncodeUtil().matchs(formPassword, password, identity.getPrincipal().toString());
                    if (ok3) {
                        ok = true;
                    }
                }
            }
            // Neither comparison matched, so the login fails with the user-name/password mismatch
            // message.
            if (!ok) {
                exception = new AuthenticationException("系统不能完成您的登录请求，请检查您的用户名和密码是否匹配！");
            }

            if (exception != null) {
                throw exception;
            }

            return true;
        }
        else {

            throw new AuthenticationException("系统不能完成您的登录请求，请检查您的用户名和密码是否匹配！");
        }
    }
}
