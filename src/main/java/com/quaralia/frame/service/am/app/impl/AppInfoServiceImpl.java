/*
 * Spring service that answers application lookups through the CommonDao singleton. Single lookups
 * go by primary key or by an appkey query. Each of the four URL maps loads every app_info row and
 * maps its appkey to one column, so every call queries the whole table.
 */
package com.quaralia.frame.service.am.app.impl;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.frame.service.am.app.api.IAppInfoService;
import com.quaralia.frame.service.am.app.entity.AppInfo;
import com.quaralia.frame.service.am.app.entity.ViewAppInfoClass;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * 注册应用服务
 */
@Service
public class AppInfoServiceImpl implements IAppInfoService
{
    @Override
    public AppInfo getAppInfoByGuid(String appGuid)
    {
        return CommonDao.getInstance().find(AppInfo.class, appGuid);
    }

    @Override
    public AppInfo getAppByKey(String appKey)
    {
        return CommonDao.getInstance().find("select * from app_info where appkey = ?", AppInfo.class, appKey);
    }

    @Override
    public Map<String, String> getAllAppCallBackUrl()
    {
        return urlMap("appcallbackurl");
    }

    @Override
    public Map<String, String> getAllAppRootUrl()
    {
        return urlMap("approoturl");
    }

    @Override
    public Map<String, String> getAllAppConfigUrl()
    {
        return urlMap("appconfigurl");
    }

    @Override
    public Map<String, String> getAllAppRealUrl()
    {
        return urlMap("apprealurl");
    }

    @Override
    public List<ViewAppInfoClass> listAppInfoWithClass()
    {
        return CommonDao.getInstance().findList("select * from view_appinfo_class", ViewAppInfoClass.class);
    }

    /**
     * column must be an app_info column name; getStr reads it without a typed getter.
     */
    private Map<String, String> urlMap(String column)
    {
        Map<String, String> map = new HashMap<>();
        for (AppInfo app : CommonDao.getInstance().findList("select * from app_info", AppInfo.class)) {
            // HashMap accepts a null key or value. A repeated appkey keeps the last row read, so
            // two rows with key "oa" leave only the later row's URL.
            map.put(app.getAppkey(), app.getStr(column));
        }
        return map;
    }
}
