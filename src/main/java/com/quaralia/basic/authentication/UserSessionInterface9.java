package com.quaralia.basic.authentication;

import java.io.Serializable;

/**
 * 重新获取用户身份
 */
public interface UserSessionInterface9 extends Serializable 
{
    /**
     * 重新获取用户身份
     */
    void refreshSession();

    /**
     * 清空用户身份
     */
    void clearSession();
}
