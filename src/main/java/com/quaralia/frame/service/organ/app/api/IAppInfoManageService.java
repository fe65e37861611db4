/*
 * Declares the organisation settings for apps: which users an app is set up for, which apps a user
 * is set up for, an app's role links, and the sync flag kept per app key.
 */
package com.quaralia.frame.service.organ.app.api;

import com.quaralia.frame.service.organ.app.entity.AppRoleRelation;

import java.util.List;

/**
 * 应用的组织架构设置
 */
public interface IAppInfoManageService
{
    /**
     * 应用配置的用户 guid；openAll 时为全部用户
     */
    List<String> getUserGuidListFromUserSetting(String appGuid, boolean openAll);

    /**
     * Returns the app guids configured for this user.
     */
    List<String> listAppByUserGuid(String userGuid);

    /**
     * Matches all three arguments at once.
     */
    List<AppRoleRelation> listRoleRelation(String appGuid, String relationType, String relationGuid);

    /**
     * 记下新的同步标记，客户端应用据此重新拉取组织架构
     */
    void updateAppSyncFlag(String appKey, String syncFlag);
}
