/*
 * Declares the per-user application desktop operations for one interface, implemented by
 * AppPersonalModuleServiceImpl: seeding missing modules, listing installed or uninstalled ones,
 * and moving or toggling a row.
 */
package com.quaralia.frame.service.ui.app.api;

import com.quaralia.frame.service.ui.app.entity.AppPersonalModule;
import com.quaralia.frame.service.ui.app.entity.ViewAppMyModule;

import java.util.List;

/**
 * 个人应用桌面（App_PersonalModule）
 */
public interface IAppPersonalModuleService
{
    /** 把用户尚未拥有的应用模块放到该界面的第一屏桌面 */
    void initAllAppOfMyself(String uiGuid, String userGuid);

    /** uninstalled：0 已安装，1 未安装 */
    List<ViewAppMyModule> listAppOfMyself(String uiGuid, String userGuid, String userRoles, String ouGuid,
            int uninstalled, boolean flag);

    void updateAppPos(String deskGuid, List<String> sortedRowGuids);

    /**
     * Places the row just after prevRowGuid on deskGuid and shifts the owner's later rows on that
     * desk down by one; a null prevRowGuid puts it at position 0.
     */
    void moveToScreen(String rowGuid, String deskGuid, String prevRowGuid);

    AppPersonalModule getAppPersonalModule(String rowGuid);

    ViewAppMyModule getViewAppMyModule(String rowGuid);

    void updateAppStausOfMyself(String rowGuid, String deskGuid, Integer orderNumber, boolean uninstall);
}
