/*
 * Maps one app_module row, keyed by moduleguid, onto typed accessors that read and write named
 * columns through BaseEntity. AppModuleServiceImpl loads it by key, and
 * AppPersonalModuleServiceImpl selects its moduleguid column when seeding a user's desktop.
 */
package com.quaralia.frame.service.ui.app.entity;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

import java.util.Date;

/**
 * 应用模块
 */
@Entity(table = "app_module", id = {"moduleguid"})
public class AppModule extends BaseEntity
{
    private static final long serialVersionUID = 1L;

    public String getModuleGuid()
    {
        return getStr("moduleguid");
    }

    public void setModuleGuid(String moduleGuid)
    {
        set("moduleguid", moduleGuid);
    }

    public String getAppGuid()
    {
        return getStr("appguid");
    }

    public void setAppGuid(String appGuid)
    {
        set("appguid", appGuid);
    }

    public String getModuleName()
    {
        return getStr("modulename");
    }

    public void setModuleName(String moduleName)
    {
        set("modulename", moduleName);
    }

    public String getModuleUrl()
    {
        return getStr("moduleurl");
    }

    public void setModuleUrl(String moduleUrl)
    {
        set("moduleurl", moduleUrl);
    }

    // icon is a plain string column; the image bytes live in the iconimage column named by
    // getAppModuleIconPath, which has no accessor here.
    public String getIcon()
    {
        return getStr("icon");
    }

    public void setIcon(String icon)
    {
        set("icon", icon);
    }

    public String getIconContentType()
    {
        return getStr("iconcontenttype");
    }

    public void setIconContentType(String iconContentType)
    {
        set("iconcontenttype", iconContentType);
    }

    public Date getIconUpdateTime()
    {
        // Pairs with iconcontenttype; both match parameters of getAppModuleIconPath.
        return getDate("iconupdatetime");
    }

    public void setIconUpdateTime(Date iconUpdateTime)
    {
        set("iconupdatetime", iconUpdateTime);
    }

    public Integer getIsBlank()
    {
        return getInt("isblank");
    }

    public void setIsBlank(Integer isBlank)
    {
        set("isblank", isBlank);
    }

    public String getMessageCountUrl()
    {
        return getStr("messagecounturl");
    }

    public void setMessageCountUrl(String messageCountUrl)
    {
        set("messagecounturl", messageCountUrl);
    }
}
