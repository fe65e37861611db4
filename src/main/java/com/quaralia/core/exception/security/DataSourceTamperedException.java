/*
 * Unchecked exception that carries only its message and nothing more.
 */
package com.quaralia.core.exception.security;

/**
 * 下拉框提交的值不在其数据源中
 */
public class DataSourceTamperedException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public DataSourceTamperedException(String message)
    {
        super(message);
    }
}
