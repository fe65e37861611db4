/*
 * Spring service storing per-user settings in frame_userconfig. Reads go through
 * getConfigValueDetail. updateUserConfig updates in place first and, when no row was changed,
 * inserts through insertUserConfig with a random UUID as the key.
 */
package com.quaralia.frame.service.metadata.systemparameters.impl;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.frame.service.metadata.systemparameters.api.IUserConfigServiceInternal;
import com.quaralia.frame.service.metadata.systemparameters.entity.FrameUserConfig;

import java.util.List;
import java.util.UUID;

import org.springframework.stereotype.Service;

/**
 * 用户个人设置服务
 */
@Service
public class UserConfigServiceImpl implements IUserConfigServiceInternal
{
    @Override
    public String getConfigValue(String userGuid, String configName)
    {
        FrameUserConfig config = getConfigValueDetail(userGuid, configName);
        // A missing row gives null, not an empty string.
        return config == null ? null : config.getConfigValue();
    }

    @Override
    public FrameUserConfig getConfigValueDetail(String userGuid, String configName)
    {
        // Uses find, so at most one row per user and setting name is expected.
        return CommonDao.getInstance().find(
                "select * from frame_userconfig where belonguserguid = ? and configname = ?", FrameUserConfig.class,
                userGuid, configName);
    }

    @Override
    public void insertUserConfig(String userConfigGuid, String belongUserGuid, String configName, String configValue)
    {
        FrameUserConfig config = new FrameUserConfig();
        config.setUserConfigGuid(userConfigGuid);
        config.setBelongUserGuid(belongUserGuid);
        config.setConfigName(configName);
        config.setConfigValue(configValue);
        // The row key comes from the caller; updateUserConfig passes a random UUID.
        CommonDao.getInstance().insert(config);
    }

    @Override
    public void updateUserConfig(String belongUserGuid, String configName, String configValue)
    {
        // The affected-row count tells whether a row for this user and setting name already
        // existed.
        int n = CommonDao.getInstance().execute(
                "update frame_userconfig set configvalue = ? where belonguserguid = ? and configname = ?",
                configValue, belongUserGuid, configName);
        // Zero rows updated means no setting yet. Example: the first save of a setting for a user
        // updates nothing and inserts one new row; later saves update that row.
        if (n == 0) {
            insertUserConfig(UUID.randomUUID().toString(), belongUserGuid, configName, configValue);
        }
    }

    @Override
    public List<FrameUserConfig> getAllConfig(String userGuid)
    {
        // All settings of one user, with no ORDER BY clause.
        return CommonDao.getInstance().findList("select * from frame_userconfig where belonguserguid = ?",
                FrameUserConfig.class, userGuid);
    }
}
