/*
 * Supplies the flag name and subsystem label for metadata log codes through one shared instance,
 * which the JVM creates when getInstance first loads ClassHolder.
 */
package com.quaralia.frame.service.metadata;

import com.quaralia.core.utils.log.AbstractLogCodeUtil;

/**
 * 元数据（个人设置、意见、签名）日志编码
 */
public class MetaDataLogCode extends AbstractLogCodeUtil
{
    private static class ClassHolder
    {
        private static final MetaDataLogCode INSTANCE = new MetaDataLogCode();
    }

    public static MetaDataLogCode getInstance()
    {
        return ClassHolder.INSTANCE;
    }

    @Override
    public String getFlagName()
    {
        return "epoint-metadata-log";
    }

    @Override
    public String getSubSystemType()
    {
        return "元数据管理";
    }
}
