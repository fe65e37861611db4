/*
 * Maps one frame_service row, keyed by serviceguid; servicename is not the key, so
 * listServiceByName returns a list, and servicetag holds the semicolon-separated pairs that
 * getTagMap parses.
 */
package com.quaralia.frame.service.ui.frameservcie.entity;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

/**
 * 服务（action）权限登记
 */
@Entity(table = "frame_service", id = {"serviceguid"})
public class FrameService extends BaseEntity
{
    private static final long serialVersionUID = 1L;

    public String getServiceGuid()
    {
        return getStr("serviceguid");
    }

    public void setServiceGuid(String serviceGuid)
    {
        set("serviceguid", serviceGuid);
    }

    public String getServiceName()
    {
        return getStr("servicename");
    }

    public void setServiceName(String serviceName)
    {
        set("servicename", serviceName);
    }

    public String getServiceTag()
    {
        return getStr("servicetag");
    }

    public void setServiceTag(String serviceTag)
    {
        set("servicetag", serviceTag);
    }

    // moduleguid is a plain string; nothing in these classes joins it to app_module.
    public String getModuleGuid()
    {
        return getStr("moduleguid");
    }

    public void setModuleGuid(String moduleGuid)
    {
        set("moduleguid", moduleGuid);
    }
}
