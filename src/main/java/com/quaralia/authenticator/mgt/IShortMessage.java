/*
 * Plugin contract for an SMS gateway that sends password-reset codes with an expiry time and later
 * verifies them.
 */
package com.quaralia.authenticator.mgt;

import java.util.Date;

/**
 * 短信网关插件：发送验证码，并校验自己发出的验证码
 */
public interface IShortMessage
{
    void sendShortMessageForgetPwd(String mobile, String code, Date expiredTime);

    /**
     * 验证码正确时为空，否则为错误信息
     */
    String checkShortMessageForgetPwd(String mobile, String code);
}
