/*
 * Unchecked exception that carries only the message passed in by the caller.
 */
package com.quaralia.core.exception.security;

/**
 * 手机号或 IP 处于操作频率限制中
 */
public class RestrictedObjException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public RestrictedObjException(String message)
    {
        super(message);
    }
}
