package com.quaralia.frame.service.metadata.systemparameters.api;

/**
 * 系统参数（内部）
 */
public interface IConfigServiceInternal extends IConfigService
{
}
