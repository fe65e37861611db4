/*
 * Names the two ways a token check can be carried out.
 */
package com.quaralia.authenticator.handler.checktoken;

/**
 * 令牌校验方式：DTO（平台页面调用，“777”登录）或 SERVER（服务端校验）
 */
public enum CheckTokenType
{
    DTO, SERVER
}
