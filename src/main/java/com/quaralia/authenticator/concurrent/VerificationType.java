/*
 * Names who verifies logins; configuration maps anything but LOCAL to OAUTH.
 */
package com.quaralia.authenticator.concurrent;

/**
 * 登录认证方：本应用（LOCAL）或OAuth2单点服务端（OAUTH）
 */
public enum VerificationType
{
    LOCAL, OAUTH
}
