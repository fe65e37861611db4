/*
 * Unchecked exception that carries only the given message.
 */
package com.quaralia.core.exception.servlet;

/**
 * 请求的资源不存在（HTTP 404）
 */
public class ResourceNotFoundException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public ResourceNotFoundException(String message)
    {
        super(message);
    }
}
