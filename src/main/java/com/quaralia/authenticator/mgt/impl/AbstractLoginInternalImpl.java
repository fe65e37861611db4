/*
 * Base for login module plugins, offering a check of an identity's load type against allowed
 * values.
 */
package com.quaralia.authenticator.mgt.impl;

import com.quaralia.authenticator.identity.Identity;
import com.quaralia.authenticator.mgt.LoginInternalInterface;

/**
 * 登录模块基类
 */
public abstract class AbstractLoginInternalImpl implements LoginInternalInterface
{
    /**
     * 登录方式是否为其中之一（空的登录方式按 "0"）
     */
    public static boolean assertLoadType(Identity identity, String... loadTypes)
    {
        // Null and empty load types count as "0", so assertLoadType(id, "0") is true for an
        // identity with no load type; an empty list of allowed values always gives false.
        String loadType = identity.getLoadType() == null || identity.getLoadType().isEmpty() ? "0"
                : identity.getLoadType();
        for (String type : loadTypes) {
            if (loadType.equals(type)) {
                return true;
            }
        }
        return false;
    }
}
