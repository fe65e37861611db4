/*
 * Maps frame_config rows, keyed by configguid, to a name, value and description. It also carries
 * two in-memory flags, userConfig and fileConfig. Because both flags are transient Java fields
 * outside the BaseEntity column map, they are never written to the table and are lost on
 * serialization.
 */
package com.quaralia.frame.service.metadata.systemparameters.entity;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

/**
 * 系统参数
 */
@Entity(table = "frame_config", id = {"configguid"})
public class FrameConfig extends BaseEntity
{
    private static final long serialVersionUID = 1L;

    /**
     * 内存标记（不是列）：用户值优先、取自配置文件
     */
    private transient boolean userConfig;

    // Set only through the five-argument constructor; neither flag has a setter.
    private transient boolean fileConfig;

    public FrameConfig()
    {
    }

    // Leaves fileConfig false.
    public FrameConfig(String configName, String configValue, String description, boolean userConfig)
    {
        this(configName, configValue, description, userConfig, false);
    }

    // Writes name, value and description as columns but leaves configguid unset, so an instance
    // built here has no key unless setConfigGuid is called.
    public FrameConfig(String configName, String configValue, String description, boolean userConfig,
            boolean fileConfig)
    {
        setConfigName(configName);
        setConfigValue(configValue);
        setDescription(description);
        this.userConfig = userConfig;
        this.fileConfig = fileConfig;
    }

    public boolean getUserConfig()
    {
        return userConfig;
    }

    public boolean getFileConfig()
    {
        return fileConfig;
    }

    public String getConfigGuid()
    {
        return getStr("configguid");
    }

    public void setConfigGuid(String configGuid)
    {
        set("configguid", configGuid);
    }

    public String getConfigName()
    {
        return getStr("configname");
    }

    public void setConfigName(String configName)
    {
        set("configname", configName);
    }

    public String getConfigValue()
    {
        return getStr("configvalue");
    }

    public void setConfigValue(String configValue)
    {
        set("configvalue", configValue);
    }

    public String getDescription()
    {
        return getStr("description");
    }

    public void setDescription(String description)
    {
        set("description", description);
    }
}
