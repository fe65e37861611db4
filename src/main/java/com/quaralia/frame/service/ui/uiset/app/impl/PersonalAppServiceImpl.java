/*
 * Keeps one webos_personalapp row per app, user and theme. save updates the existing row and
 * inserts one with a random UUID rowguid only when the update matched nothing; removal overwrites
 * pageindex with UNINSTALLED instead of deleting. save and UNINSTALLED are package-visible so
 * WebOSServiceImpl writes and filters rows the same way.
 */
package com.quaralia.frame.service.ui.uiset.app.impl;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.frame.service.ui.uiset.app.api.IPersonalAppService;

import java.util.UUID;

import org.springframework.stereotype.Service;

/**
 * 个人 Web 桌面应用（WebOS_PersonalApp）；卸载的应用保留一行，PageIndex 为 -1
 */
@Service
public class PersonalAppServiceImpl implements IPersonalAppService
{
    /**
     * Stored in pageindex; WebOSServiceImpl's personal listing excludes such rows, while its sync
     * still counts them as present and so does not add the app again.
     */
    static final String UNINSTALLED = "-1";

    @Override
    public void updatePersonalApp(String appGuid, String pageIndex, String showIndex, String showInToolbar, String theme,
            String userGuid)
    {
        save(appGuid, pageIndex, showIndex, showInToolbar, theme, userGuid);
    }

    static void save(String appGuid, String pageIndex, String showIndex, String showInToolbar, String theme,
            String userGuid)
    {
        CommonDao dao = CommonDao.getInstance();
        int n = dao.execute("update webos_personalapp set pageindex = ?, showindex = ?, showintoolbar = ?"
                + " where appguid = ? and userguid = ? and theme = ?", pageIndex, showIndex, showInToolbar, appGuid,
                userGuid, theme);
        // n is the affected-row count; zero means this app, user and theme has no row yet.
        if (n == 0) {
            dao.execute("insert into webos_personalapp (rowguid, appguid, userguid, theme, pageindex, showindex,"
                    + " showintoolbar) values (?, ?, ?, ?, ?, ?, ?)", UUID.randomUUID().toString(), appGuid, userGuid,
                    theme, pageIndex, showIndex, showInToolbar);
        }
    }

    @Override
    public void removePersonalApp(String appGuid, String userGuid, String theme)
    {
        // Also resets showintoolbar to '0'; only an update is issued, so an app without a row
        // stays without one.
        CommonDao.getInstance().execute("update webos_personalapp set pageindex = ?, showintoolbar = '0'"
                + " where appguid = ? and userguid = ? and theme = ?", UNINSTALLED, appGuid, userGuid, theme);
    }
}
