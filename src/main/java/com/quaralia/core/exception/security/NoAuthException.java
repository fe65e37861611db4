/*
 * Unchecked exception with a plain message and no extra fields or codes.
 */
package com.quaralia.core.exception.security;

/**
 * 没有访问权限（doHandler 拒绝或模块权限不足）
 */
public class NoAuthException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public NoAuthException(String message)
    {
        super(message);
    }
}
