/*
 * Carries a user service's answer to Shiro: the login name as the only principal, under the flow
 * name as realm; the stored password as credentials; and any extra entries in the map itself. The
 * no-argument form leaves principals and credentials null.
 */
package com.quaralia.authenticator.identity;

import java.util.HashMap;

import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.SimplePrincipalCollection;

/**
 * 用户服务的应答：登录名、库中密码、流程名（作Realm名），以及附加项（如 frameuser）
 */
public class AuthenticationMapInfo extends HashMap<String, Object> implements AuthenticationInfo
{
    private static final long serialVersionUID = 1L;

    private PrincipalCollection principals;

    private Object credentials;

    /**
     * 用户不存在时的空应答
     */
    public AuthenticationMapInfo()
    {
    }

    public AuthenticationMapInfo(String loginId, String storedPassword, String flowName)
    {
        // The flow name becomes the realm name, which LoginListenerDispatcher uses at logout to
        // pick flow listeners.
        this.principals = new SimplePrincipalCollection(loginId, flowName);
        this.credentials = storedPassword;
    }

    @Override
    public PrincipalCollection getPrincipals()
    {
        return principals;
    }

    @Override
    public Object getCredentials()
    {
        return credentials;
    }

    @Override
    public String toString()
    {
        return "AuthenticationMapInfo[principals=" + principals + "]";
    }

    /**
     * Identity equality replaces HashMap's content equality, so two infos with the same entries
     * stay distinct, and the hash does not change as entries are added.
     */
    @Override
    public boolean equals(Object o)
    {
        return this == o;
    }

    @Override
    public int hashCode()
    {
        return System.identityHashCode(this);
    }
}
