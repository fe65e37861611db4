/*
 * Stores an app's default desktop position per theme.
 */
package com.quaralia.frame.service.ui.uiset.app.api;

/**
 * 应用在 Web 桌面上的默认位置（管理员设置）
 */
public interface IAppmanageAppinfoService
{
    void updateAppPosition(String appGuid, String pageIndex, String showIndex, String showInToolbar, String theme);
}
