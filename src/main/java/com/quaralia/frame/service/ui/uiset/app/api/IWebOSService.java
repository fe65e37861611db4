/*
 * Contract of the web desktop: syncing a user's apps and elements, JSON lists of admin and
 * personal layouts split between desktop and top bar, installing an app or element, and fixed
 * layout sizes.
 */
package com.quaralia.frame.service.ui.uiset.app.api;

/**
 * "imac" Web 桌面：应用为有权限且有地址的模块，元素为门户元素
 */
public interface IWebOSService
{
    /** 把用户可见的应用同步到个人桌面，去掉已无权限的 */
    void syncAppAndElement(String userGuid, String userRoles, String ouGuid, String p4, String theme);

    /** 管理员设置：桌面上的应用（不含顶部边栏） */
    String getAppInfoOfJson(String theme);

    String getUserAppInfoOfJson(String userGuid, String theme);

    /** 管理员设置：顶部边栏的应用 */
    String getToolbarAppInfoOfJson(String theme);

    String getUserToolbarAppInfoOfJson(String userGuid, String theme);

    /**
     * Returns the installed app as a JSON object string.
     */
    String installApp(String appGuid, String pageIndex, String showIndex, String showInToolbar, String theme,
            String userGuid);

    /**
     * JSON array of the user's placed elements for the theme.
     */
    String getUserEleInfoOfJson(String userGuid, String theme);

    String installEle(String eleGuid, String pageIndex, String left, String top, String width, String height,
            String userGuid, String theme);

    /**
     * Layout sizes, fixed in the implementation.
     */
    int getImacRows();

    int getImacMaxDockAppNum();

    int getDefaultImacShowIndex();
}
