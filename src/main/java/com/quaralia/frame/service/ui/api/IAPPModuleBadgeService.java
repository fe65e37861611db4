/*
 * Declares a badge count for a desktop app module for one user.
 */
package com.quaralia.frame.service.ui.api;

/**
 * 桌面应用角标数（插件实现，按类名以无参构造实例化）
 */
public interface IAPPModuleBadgeService
{
    Integer getCount(String userGuid);
}
