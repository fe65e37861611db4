/*
 * Maps frame_userconfig rows, keyed by userconfigguid; each row holds the value of one named
 * setting for the user identified by belonguserguid.
 */
package com.quaralia.frame.service.metadata.systemparameters.entity;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

/**
 * 用户个人设置
 */
@Entity(table = "frame_userconfig", id = {"userconfigguid"})
public class FrameUserConfig extends BaseEntity
{
    private static final long serialVersionUID = 1L;

    public String getUserConfigGuid()
    {
        return getStr("userconfigguid");
    }

    public void setUserConfigGuid(String userConfigGuid)
    {
        set("userconfigguid", userConfigGuid);
    }

    // The user service queries and updates rows by this column together with configname.
    public String getBelongUserGuid()
    {
        return getStr("belonguserguid");
    }

    public void setBelongUserGuid(String belongUserGuid)
    {
        set("belonguserguid", belongUserGuid);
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
}
