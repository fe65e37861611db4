/*
 * Reads one system parameter by name from the IConfigService component, which is looked up from
 * the container again on each call with no caching here.
 */
package com.quaralia.basic.bizlogic.sysconf.systemparameters.service;

import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.frame.service.metadata.systemparameters.api.IConfigService;

/**
 * 系统参数读取
 */
public class FrameConfigService9
{
    /**
     * 系统参数值，未设置时为 null
     */
    public String getFrameConfigValue(String configName)
    {
        return ContainerFactory.getContainInfo().getComponent(IConfigService.class).getFrameConfigValue(configName);
    }
}
