/*
 * Stores the administrator's default desktop position of an app per theme in webos_appposition,
 * the rows WebOSServiceImpl reads for default layouts and for seeding a user's desktop.
 */
package com.quaralia.frame.service.ui.uiset.app.impl;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.frame.service.ui.uiset.app.api.IAppmanageAppinfoService;

import org.springframework.stereotype.Service;

/**
 * 应用在 Web 桌面上的默认位置（WebOS_AppPosition）
 */
@Service
public class AppmanageAppinfoServiceImpl implements IAppmanageAppinfoService
{
    @Override
    public void updateAppPosition(String appGuid, String pageIndex, String showIndex, String showInToolbar, String theme)
    {
        // The merge keyed on appguid and theme updates the existing row for that pair or adds one,
        // so repeated saves leave a single row; values are bound in column order, theme second.
        CommonDao.getInstance().execute("merge into webos_appposition (appguid, theme, pageindex, showindex, showintoolbar)"
                + " key (appguid, theme) values (?, ?, ?, ?, ?)", appGuid, theme, pageIndex, showIndex, showInToolbar);
    }
}
