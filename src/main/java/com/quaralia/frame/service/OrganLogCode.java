/*
 * Singleton log-code provider for the organization subsystem. A nested holder class creates the
 * instance the first time getInstance is called.
 */
package com.quaralia.frame.service;

import com.quaralia.core.utils.log.AbstractLogCodeUtil;

/**
 * 组织架构子系统的日志代码
 */
public class OrganLogCode extends AbstractLogCodeUtil
{
    private static class ClassHolder
    {
        private static final OrganLogCode INSTANCE = new OrganLogCode();
    }

    public static OrganLogCode getInstance()
    {
        return ClassHolder.INSTANCE;
    }

    @Override
    public String getFlagName()
    {
        // Flag name that marks this subsystem's log entries.
        return "epoint-organ-log";
    }

    @Override
    public String getSubSystemType()
    {
        return "组织架构";
    }
}
