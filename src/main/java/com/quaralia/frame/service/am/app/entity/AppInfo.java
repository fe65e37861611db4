/*
 * Entity mapped to table app_info with primary key rowguid. Each getter and setter reads or writes
 * one column by its lower-case name through BaseEntity's getStr and set. AppInfoServiceImpl also
 * reads the URL columns by name string, so those names must match the ones used here.
 */
package com.quaralia.frame.service.am.app.entity;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

/**
 * 注册应用
 */
@Entity(table = "app_info", id = {"rowguid"})
public class AppInfo extends BaseEntity
{
    private static final long serialVersionUID = 1L;

    public String getRowGuid()
    {
        return getStr("rowguid");
    }

    public void setRowGuid(String rowGuid)
    {
        set("rowguid", rowGuid);
    }

    public String getAppname()
    {
        return getStr("appname");
    }

    public void setAppname(String appname)
    {
        set("appname", appname);
    }

    // AppInfoServiceImpl uses this value as the key of its URL maps; if two rows repeat a key, the
    // later row wins.
    public String getAppkey()
    {
        return getStr("appkey");
    }

    public void setAppkey(String appkey)
    {
        set("appkey", appkey);
    }

    // One of the four columns from which the service's URL maps are built.
    public String getApprooturl()
    {
        return getStr("approoturl");
    }

    public void setApprooturl(String approoturl)
    {
        set("approoturl", approoturl);
    }

    public String getAppconfigurl()
    {
        return getStr("appconfigurl");
    }

    public void setAppconfigurl(String appconfigurl)
    {
        set("appconfigurl", appconfigurl);
    }

    public String getApprealurl()
    {
        return getStr("apprealurl");
    }

    public void setApprealurl(String apprealurl)
    {
        set("apprealurl", apprealurl);
    }

    public String getAppcallbackurl()
    {
        return getStr("appcallbackurl");
    }

    public void setAppcallbackurl(String appcallbackurl)
    {
        set("appcallbackurl", appcallbackurl);
    }

    // Same column name that ViewAppInfoClass exposes through getAppClassGuid.
    public String getAppclassguid()
    {
        return getStr("appclassguid");
    }

    public void setAppclassguid(String appclassguid)
    {
        set("appclassguid", appclassguid);
    }
}
