/*
 * Tests whether a login module's reply names a page to go to.
 */
package com.quaralia.authenticator.loginflow.common;

/**
 * 判断登录模块的应答
 */
public abstract class BaseConnectorReturnValue
{
    /**
     * 应答是否为要跳转的页面（非空）
     */
    public boolean isMultiplePossibilties(String value)
    {
        // A null reply and a reply of only whitespace both count as no page.
        return value != null && !value.trim().isEmpty();
    }
}
