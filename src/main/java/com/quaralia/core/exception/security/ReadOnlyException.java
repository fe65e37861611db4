/*
 * Unchecked exception whose message is built from the field label alone, set in a fixed template.
 */
package com.quaralia.core.exception.security;

/**
 * 只读表单项被修改后提交
 */
public class ReadOnlyException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public ReadOnlyException(String fieldLabel)
    {
        super("只读项【" + fieldLabel + "】不允许修改");
    }
}
