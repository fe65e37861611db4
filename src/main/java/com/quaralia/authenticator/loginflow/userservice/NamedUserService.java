/*
 * Base for account lookup by login identity, with a helper that hands the lookup to a user service
 * registered under a flow name.
 */
package com.quaralia.authenticator.loginflow.userservice;

import com.quaralia.authenticator.factory.ContextBeanFactory;
import com.quaralia.authenticator.identity.Identity;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;

/**
 * 按登录身份查找账号；未找到时应答空的 AuthenticationMapInfo，不应答null
 */
public abstract class NamedUserService
{
    public abstract AuthenticationInfo getAuthenticatingInfo(Identity identity) throws AuthenticationException;

    /**
     * 执行登记在 flowName 下的自定义用户服务；没有或其不应答时为null
     */
    protected AuthenticationInfo doCustomUserService(Identity identity, String flowName)
    {
        NamedUserService custom = ContextBeanFactory.getInstance().getCustomUserService(flowName);
        // Null covers both no registered service and a registered one returning null; an
        // AuthenticationException it throws propagates unchanged.
        return custom == null ? null : custom.getAuthenticatingInfo(identity);
    }
}
