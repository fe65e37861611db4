/*
 * Unchecked exception that pairs a defense code with two texts: one for the log and an optional
 * one for the user. The code must not be null whenever the display text is blank, because
 * getShowMessage then reads its name and code.
 */
package com.quaralia.core.exception.security;

import com.quaralia.core.exception.enums.SecurityDefenseCodeEnum;

/**
 * 安全防御拦截了请求；message 为日志文本，showMessage 为给用户看的提示
 */
public class SecurityInterceptException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    private final SecurityDefenseCodeEnum code;

    private final String showMessage;

    public SecurityInterceptException(SecurityDefenseCodeEnum code, String message)
    {
        this(code, message, null);
    }

    public SecurityInterceptException(SecurityDefenseCodeEnum code, String message, String showMessage)
    {
        super(message);
        this.code = code;
        this.showMessage = showMessage;
    }

    public SecurityDefenseCodeEnum getCode()
    {
        return code;
    }

    /**
     * 给用户的提示：未给出时为防御名称与编号
     */
    public String getShowMessage()
    {
        // A null or whitespace-only showMessage counts as missing.
        if (showMessage != null && !showMessage.trim().isEmpty()) {
            return showMessage;
        }
        return "您的访问存在安全问题，防御名称【" + code.getDefenseName() + "】，防御编号【" + code.getDefenseCode() + "】";
    }
}
