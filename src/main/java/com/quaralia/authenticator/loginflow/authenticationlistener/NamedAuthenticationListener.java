/*
 * Base for login-flow listeners: subclasses react to successful logins, failed logins and logout.
 * The helper looks up a listener registered under a flow name and, when one exists, lets it handle
 * success in place of the caller's default handling.
 */
package com.quaralia.authenticator.loginflow.authenticationlistener;

import com.quaralia.authenticator.factory.ContextBeanFactory;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.subject.PrincipalCollection;

/**
 * 登录流程的成功、失败和登出回调
 */
public abstract class NamedAuthenticationListener
{
    public abstract void onSuccessLogin(AuthenticationToken token, AuthenticationInfo info);

    public abstract void onFailureLogin(AuthenticationToken token, AuthenticationException ae);

    public abstract void logout(PrincipalCollection principals);

    /**
     * 执行登记在 flowName 下的自定义成功监听；true 表示已处理，跳过默认处理
     */
    protected boolean doCustomAuthenticationListener(AuthenticationToken token, AuthenticationInfo info,
            String flowName)
    {
        NamedAuthenticationListener custom = ContextBeanFactory.getInstance().getCustomAuthenticationListener(flowName);
        if (custom == null) {
            return false;
        }
        // The registered listener does the whole success handling; an exception it throws
        // propagates to the caller, and true is not returned then.
        custom.onSuccessLogin(token, info);
        return true;
    }
}
