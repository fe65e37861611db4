/*
 * Declares the application-module operations that AppModuleServiceImpl implements: a permission
 * test over an organisational unit, a user and a role list, a fetch by module key, and an icon
 * path builder.
 */
package com.quaralia.frame.service.ui.app.api;

import com.quaralia.frame.service.ui.app.entity.AppModule;

import java.util.Date;
import java.util.List;

/**
 * 应用模块（umplatform 主题）
 */
public interface IAppModuleService
{
    boolean checkModuleHasRight(String ouGuid, String userGuid, List<String> roleGuids, String appModuleGuid);

    AppModule getAppModuleByGuid(String moduleGuid);

    String getAppModuleIconPath(String moduleGuid, String iconContentType, boolean flag, Date iconUpdateTime);
}
