/*
 * Maps one frame_exttabsconfig row, keyed by rowguid, describing an extension tab's name, URL,
 * icon, open mode and position.
 */
package com.quaralia.frame.service.ui.exttabsconfig.entity;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

/**
 * 扩展页签
 */
@Entity(table = "frame_exttabsconfig", id = {"rowguid"})
public class FrameExtTabsConfig extends BaseEntity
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

    // The SQL compares this column with the int given to listTabsConfigByType.
    public Integer getType()
    {
        return getInt("type");
    }

    public void setType(Integer type)
    {
        set("type", type);
    }

    public String getExtName()
    {
        return getStr("extname");
    }

    public void setExtName(String extName)
    {
        set("extname", extName);
    }

    public String getExtUrl()
    {
        return getStr("exturl");
    }

    public void setExtUrl(String extUrl)
    {
        set("exturl", extUrl);
    }

    public String getExtIcon()
    {
        return getStr("exticon");
    }

    public void setExtIcon(String extIcon)
    {
        set("exticon", extIcon);
    }

    // opentype is a free string; nothing in these classes checks its values.
    public String getOpenType()
    {
        return getStr("opentype");
    }

    public void setOpenType(String openType)
    {
        set("opentype", openType);
    }

    // Sort key for the list that ExtTabsConfigServiceImpl returns.
    public Integer getOrderNumber()
    {
        return getInt("ordernumber");
    }

    public void setOrderNumber(Integer orderNumber)
    {
        set("ordernumber", orderNumber);
    }
}
