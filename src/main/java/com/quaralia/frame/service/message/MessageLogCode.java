/*
 * Supplies the flag name and subsystem label that the log-code base class asks for, as one shared
 * instance.
 */
package com.quaralia.frame.service.message;

import com.quaralia.core.utils.log.AbstractLogCodeUtil;

/**
 * 消息中心的日志编码（系统日志的子系统名称）
 */
public class MessageLogCode extends AbstractLogCodeUtil
{
    /**
     * Created once, on the first getInstance call, through class initialization.
     */
    private static class ClassHolder
    {
        private final static MessageLogCode INSTANCE = new MessageLogCode();
    }

    public static MessageLogCode getInstance()
    {
        return ClassHolder.INSTANCE;
    }

    @Override
    public String getFlagName()
    {
        return "MessageLog";
    }

    @Override
    public String getSubSystemType()
    {
        return "消息中心";
    }
}
