/*
 * Answers module calls by delegating permission checks and icon paths to FrameRightUtil and
 * loading modules through the shared CommonDao instance.
 */
package com.quaralia.frame.service.ui.app.impl;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.frame.service.ui.app.api.IAppModuleService;
import com.quaralia.frame.service.ui.app.entity.AppModule;
import com.quaralia.frame.service.ui.impl.FrameRightUtil;

import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * 应用模块服务；没有授权的应用模块对所有人开放
 */
@Service
public class AppModuleServiceImpl implements IAppModuleService
{
    @Override
    public boolean checkModuleHasRight(String ouGuid, String userGuid, List<String> roleGuids, String appModuleGuid)
    {
        // Passes null in the slot where ServiceServiceImpl passes baseOuGuid.
        return FrameRightUtil.isOpenOrGranted(appModuleGuid, userGuid, ouGuid, null, roleGuids);
    }

    @Override
    public AppModule getAppModuleByGuid(String moduleGuid)
    {
        return CommonDao.getInstance().find(AppModule.class, moduleGuid);
    }

    @Override
    public String getAppModuleIconPath(String moduleGuid, String iconContentType, boolean flag, Date iconUpdateTime)
    {
        // Names the table, key column and image column so the shared helper can build the path for
        // an app_module icon.
        return FrameRightUtil.imagePath("app_module", "moduleguid", "iconimage", moduleGuid, iconContentType, flag,
                iconUpdateTime);
    }
}
