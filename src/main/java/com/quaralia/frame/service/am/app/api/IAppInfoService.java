/*
 * Lookups of registered applications by row id or by app key, maps from app key to each URL
 * column, and a listing joined with app categories.
 */
package com.quaralia.frame.service.am.app.api;

import com.quaralia.frame.service.am.app.entity.AppInfo;
import com.quaralia.frame.service.am.app.entity.ViewAppInfoClass;

import java.util.List;
import java.util.Map;

/**
 * 注册应用
 */
public interface IAppInfoService
{
    AppInfo getAppInfoByGuid(String appGuid);

    /**
     * Looks up by the app key column, not by the row id.
     */
    AppInfo getAppByKey(String appKey);

    /**
     * appkey → 回调地址
     */
    Map<String, String> getAllAppCallBackUrl();

    /**
     * appkey → 根地址
     */
    Map<String, String> getAllAppRootUrl();

    /**
     * appkey → 外网（配置）地址
     */
    Map<String, String> getAllAppConfigUrl();

    /**
     * appkey → 实际地址
     */
    Map<String, String> getAllAppRealUrl();

    List<ViewAppInfoClass> listAppInfoWithClass();
}
