/*
 * Shiro authentication failure that carries only a message; like any AuthenticationException, it
 * is caught by the login filter's login step and handed to onLoginFailure.
 */
package com.quaralia.authenticator.exception;

import org.apache.shiro.authc.AuthenticationException;

/**
 * Cookie中的令牌不能再用，需要重新到授权端点获取
 */
public class NeedToRetrieveTokenException extends AuthenticationException
{
    private static final long serialVersionUID = 1L;

    public NeedToRetrieveTokenException(String message)
    {
        super(message);
    }
}
