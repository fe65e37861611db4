/*
 * Unchecked exception with only a message, so callers need not declare it.
 */
package com.quaralia.core.exception.paramcheck;

/**
 * 请求参数未通过输入（XSS、格式）校验
 */
public class ParamCheckException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public ParamCheckException(String message)
    {
        super(message);
    }
}
