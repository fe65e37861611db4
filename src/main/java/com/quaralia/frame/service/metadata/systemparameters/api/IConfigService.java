package com.quaralia.frame.service.metadata.systemparameters.api;

import com.quaralia.frame.service.metadata.systemparameters.entity.FrameConfig;

import java.util.List;

/**
 * 系统参数（frame_config）
 */
public interface IConfigService
{
    /**
     * 数据库中的参数值，没有该参数时为 null
     */
    String getFrameConfigValue(String configName);

    /**
     * 配置文件优先，其次数据库；与 ConfigUtil.getFrameConfigPropertiesPrior 相同
     */
    String getFrameConfigPropertiesPrior(String configName);

    /**
     * 需要输出到前端的参数
     */
    List<FrameConfig> listJsConfig();
}
