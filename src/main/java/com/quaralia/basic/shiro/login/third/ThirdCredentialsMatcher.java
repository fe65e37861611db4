/*
 * Decides whether third-party login credentials match by first consulting a custom matcher hook
 * registered under "thirdlogin". Both branches return true, so the hook's answer only decides
 * which return statement runs.
 */
package com.quaralia.basic.shiro.login.third;

import com.quaralia.authenticator.identity.Identity;
import com.quaralia.basic.shiro.login.FrameCredentialsMatcher;

import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;

/**
 * 自定义第三方方登陆验证规则
 *
 */
public class ThirdCredentialsMatcher extends FrameCredentialsMatcher
{
    @Override
    public boolean doCredentialsMatch(AuthenticationToken token, AuthenticationInfo info)
    {
        Identity identity = (Identity) token;
        boolean ignoreDefaultValidation = false;
        // 自定义的密码验证
        ignoreDefaultValidation = doCustomCredentialsMatcher(identity, info, "thirdlogin");
        if (ignoreDefaultValidation)
        {
            return ignoreDefaultValidation;
        }
     // 默认验证通过
        return true;
    }

}
