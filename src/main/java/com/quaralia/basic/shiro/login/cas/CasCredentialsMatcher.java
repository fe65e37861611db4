/*
 * Accepts every CAS identity: the token is cast to Identity, passed to the custom "loginbycas"
 * matcher hook, and true is returned whatever that hook does.
 */
package com.quaralia.basic.shiro.login.cas;

import com.quaralia.authenticator.identity.Identity;
import com.quaralia.basic.shiro.login.FrameCredentialsMatcher;

import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;

public class CasCredentialsMatcher extends FrameCredentialsMatcher
{

    @Override
    public boolean doCredentialsMatch(AuthenticationToken token, AuthenticationInfo info)
    {
        Identity ct = (Identity) token;
        doCustomCredentialsMatcher(ct, info, "loginbycas");
        return true;
    }

}
