/*
 * Spring service for system parameters. It reads raw database values from frame_config, delegates
 * file-first resolution to ConfigUtil, and lists the parameters flagged for the front end.
 */
package com.quaralia.frame.service.metadata.systemparameters.impl;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.frame.service.metadata.systemparameters.api.IConfigServiceInternal;
import com.quaralia.frame.service.metadata.systemparameters.entity.FrameConfig;

import java.util.List;

import org.springframework.stereotype.Service;

/**
 * 系统参数服务
 */
@Service
public class ConfigServiceImpl implements IConfigServiceInternal
{
    @Override
    public String getFrameConfigValue(String configName)
    {
        // Reads configvalue for the row whose configname matches; unlike
        // getFrameConfigPropertiesPrior, it never consults the configuration file.
        return CommonDao.getInstance().queryString("select configvalue from frame_config where configname = ?",
                configName);
    }

    @Override
    public String getFrameConfigPropertiesPrior(String configName)
    {
        return ConfigUtil.getFrameConfigPropertiesPrior(configName);
    }

    @Override
    public List<FrameConfig> listJsConfig()
    {
        // Only rows with isjsconfig = 1, sorted by configname.
        return CommonDao.getInstance().findList(
                "select * from frame_config where isjsconfig = 1 order by configname", FrameConfig.class);
    }
}
