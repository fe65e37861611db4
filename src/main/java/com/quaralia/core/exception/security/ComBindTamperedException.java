/*
 * Unchecked exception holding only the given message, with no extra fields.
 */
package com.quaralia.core.exception.security;

/**
 * 提交组件的 bind 不在页面声明的绑定中
 */
public class ComBindTamperedException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public ComBindTamperedException(String message)
    {
        super(message);
    }
}
