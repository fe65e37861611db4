/*
 * Unchecked exception that keeps the caller's text unchanged as its message.
 */
package com.quaralia.core.exception.security;

/**
 * 操作过于频繁；message 为返回给前台的 JSON（HTTP 429）
 */
public class TooManyRequestsException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public TooManyRequestsException(String message)
    {
        super(message);
    }
}
