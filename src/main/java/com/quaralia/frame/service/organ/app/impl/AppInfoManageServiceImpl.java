/*
 * Implements the app organisation settings with plain SQL through the shared CommonDao instance.
 * Each lookup fetches the instance and runs one statement; the sync-flag write updates first and
 * inserts only when the update touched no row.
 */
package com.quaralia.frame.service.organ.app.impl;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.frame.service.organ.app.api.IAppInfoManageService;
import com.quaralia.frame.service.organ.app.entity.AppRoleRelation;

import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * 应用的组织架构设置，基于 Frame_App_UserSetting、Frame_App_RoleRelation、Frame_App_SyncFlag
 */
@Service
public class AppInfoManageServiceImpl implements IAppInfoManageService
{
    @Override
    public List<String> getUserGuidListFromUserSetting(String appGuid, boolean openAll)
    {
        // openAll ignores appGuid and returns every user guid in frame_user, with no filter by
        // app.
        if (openAll) {
            return CommonDao.getInstance().findList("select userguid from frame_user", String.class);
        }
        return CommonDao.getInstance().findList("select userguid from frame_app_usersetting where appguid = ?",
                String.class, appGuid);
    }

    @Override
    public List<String> listAppByUserGuid(String userGuid)
    {
        return CommonDao.getInstance().findList("select appguid from frame_app_usersetting where userguid = ?",
                String.class, userGuid);
    }

    @Override
    public List<AppRoleRelation> listRoleRelation(String appGuid, String relationType, String relationGuid)
    {
        // All three filters are equality matches, so under SQL comparison a null argument matches
        // no row.
        return CommonDao.getInstance().findList("select * from frame_app_rolerelation where appguid = ?"
                + " and relationtype = ? and relationguid = ?", AppRoleRelation.class, appGuid, relationType,
                relationGuid);
    }

    @Override
    public void updateAppSyncFlag(String appKey, String syncFlag)
    {
        CommonDao dao = CommonDao.getInstance();
        // The update count decides the branch: 0 rows changed means no flag row exists yet for
        // this key, so one is inserted with the same values.
        if (dao.execute("update frame_app_syncflag set syncflag = ?, updatetime = ? where appkey = ?", syncFlag,
                new Date(), appKey) == 0) {
            dao.execute("insert into frame_app_syncflag (appkey, syncflag, updatetime) values (?, ?, ?)", appKey,
                    syncFlag, new Date());
        }
    }
}
