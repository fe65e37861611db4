/*
 * Keeps a user's private settings in step between the user config service and the session cache,
 * and decides whether a setting counts as enabled. Inserts and updates write through the service
 * first and then mirror the value into the session map, and an update falls back to an insert when
 * no row exists. The enable check compares an expected value with the session value, then the
 * system config, then a default.
 */
package com.quaralia.basic.util;

import com.quaralia.basic.authentication.UserSession;
import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.frame.service.metadata.systemparameters.api.IConfigService;
import com.quaralia.frame.service.metadata.systemparameters.api.IUserConfigService;
import com.quaralia.frame.service.metadata.systemparameters.entity.FrameUserConfig;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 用户私有配置类
 */
public class FrameUserConfigUtil {
	/**
	 * 用户Session
	 */
	private UserSession userSession = UserSession.getInstance();
	/**
	 * 用户配置服务
	 */
	@Autowired
	private IUserConfigService userConfigService = (IUserConfigService) ContainerFactory.getContainInfo()
			.getComponent(IUserConfigService.class);
	/**
	 * 系统配置服务
	 */
	@Autowired
	private IConfigService configService = (IConfigService) ContainerFactory.getContainInfo()
			.getComponent(IConfigService.class);

	/**
	 * 插入用户私有配置
	 * 
	 * @param UserConfigGuid
	 * @param BelongUserGuid
	 * @param ConfigName
	 * @param ConfigValue
	 * @param ConfigGuid
	 */
	public void insertFrameUserConfig(String UserConfigGuid, String BelongUserGuid, String ConfigName,
			String ConfigValue, String ConfigGuid) {
		// The service write happens first, then the session map is updated so later reads through
		// the session see the new value.
		userConfigService.insertUserConfig(UserConfigGuid, BelongUserGuid, ConfigName, ConfigValue);
		userSession.getFrameUserConfigMsg().put(ConfigName, ConfigValue);
	}

	/**
	 * 更新用户私有配置
	 * 
	 * @param BelongUserGuid
	 * @param ConfigName
	 * @param ConfigValue
	 * @param ConfigGuid
	 */
	public void updateFrameUserConfig(String BelongUserGuid, String ConfigName, String ConfigValue, String ConfigGuid) {
		// An existing row is updated; otherwise a row is inserted under a new random guid.
		FrameUserConfig userConfig = userConfigService.getConfigValueDetail(BelongUserGuid, ConfigName);
		if (userConfig != null) {
			userConfigService.updateUserConfig(BelongUserGuid, ConfigName, ConfigValue);
			userSession.getFrameUserConfigMsg().remove(ConfigName);
			userSession.getFrameUserConfigMsg().put(ConfigName, ConfigValue);
		} else {
			insertFrameUserConfig(UUID.randomUUID().toString(), BelongUserGuid, ConfigName, ConfigValue, ConfigGuid);
		}
	}

	/**
	 * 判断是否可用
	 * 
	 * @param configName
	 * @param configValue
	 * @param defaultEnable
	 * @param hasUserConfig
	 * @return
	 */
	public boolean checkIsEnable(String configName, String configValue, boolean defaultEnable, boolean hasUserConfig) {
		// Without the user check, true means the system value equals the expected one or is blank
		// with the default on. With the user check, a session value decides alone when present.
		// For example, checkIsEnable("x") with session "1" is true whatever the system value is,
		// while no session value and a system value of "0" gives false.
		String frameConfig = configService.getFrameConfigValue(configName);
		if (hasUserConfig == false) {
			// 判断框架中配置的值
			if ((StringUtil.isBlank(frameConfig) && defaultEnable)
					|| (frameConfig != null && frameConfig.equals(configValue))) {
				return true;
			}
		} else {
			// 判断session的值
			String userConfig = userSession.getFrameUserConfigValue(configName);
			if ((userConfig == null && StringUtil.isBlank(frameConfig) && defaultEnable)
					|| (userConfig == null && frameConfig != null && frameConfig.equals(configValue))
					|| (userConfig != null && userConfig.equals(configValue))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 判断用户私有配置是否可用
	 * 
	 * @param configName
	 * @return
	 */
	public boolean checkIsEnable(String configName) {
		// Uses "1" as the expected value, enables the setting by default and consults the session
		// value first.
		return checkIsEnable(configName, "1", true, true);
	}
}
