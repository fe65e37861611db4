/*
 * Contract for per-user settings kept as one row per user and setting name, with lookup, explicit
 * insert, update-or-insert and listing of all of one user's settings.
 */
package com.quaralia.frame.service.metadata.systemparameters.api;

import com.quaralia.frame.service.metadata.systemparameters.entity.FrameUserConfig;

import java.util.List;

/**
 * 用户个人设置，每个用户每个参数名一行
 */
public interface IUserConfigService
{
    String getConfigValue(String userGuid, String configName);

    /**
     * Returns the whole row, while getConfigValue returns only its value.
     */
    FrameUserConfig getConfigValueDetail(String userGuid, String configName);

    void insertUserConfig(String userConfigGuid, String belongUserGuid, String configName, String configValue);

    /**
     * 没有该设置时新增
     */
    void updateUserConfig(String belongUserGuid, String configName, String configValue);

    List<FrameUserConfig> getAllConfig(String userGuid);
}
