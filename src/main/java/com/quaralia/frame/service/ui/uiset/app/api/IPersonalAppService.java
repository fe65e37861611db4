/*
 * Saves or removes an app on a user's desktop, per theme.
 */
package com.quaralia.frame.service.ui.uiset.app.api;

/**
 * 个人 Web 桌面上的应用
 */
public interface IPersonalAppService
{
    void updatePersonalApp(String appGuid, String pageIndex, String showIndex, String showInToolbar, String theme,
            String userGuid);

    void removePersonalApp(String appGuid, String userGuid, String theme);
}
