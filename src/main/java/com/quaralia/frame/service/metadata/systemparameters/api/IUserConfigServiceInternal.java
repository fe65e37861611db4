package com.quaralia.frame.service.metadata.systemparameters.api;

/**
 * 用户个人设置（内部）
 */
public interface IUserConfigServiceInternal extends IUserConfigService
{
}
