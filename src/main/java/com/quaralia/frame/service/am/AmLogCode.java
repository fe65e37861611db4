/*
 * Singleton log-code provider for application management, created lazily through a nested holder
 * class.
 */
package com.quaralia.frame.service.am;

import com.quaralia.core.utils.log.AbstractLogCodeUtil;

/**
 * 应用管理日志编码
 */
public class AmLogCode extends AbstractLogCodeUtil
{
    private static class ClassHolder
    {
        /**
         * The JVM creates this once, when getInstance first touches ClassHolder.
         */
        private static final AmLogCode INSTANCE = new AmLogCode();
    }

    public static AmLogCode getInstance()
    {
        return ClassHolder.INSTANCE;
    }

    @Override
    public String getFlagName()
    {
        return "epoint-am-log";
    }

    @Override
    public String getSubSystemType()
    {
        return "应用管理";
    }
}
