/*
 * Maps one frame_ui row, keyed by rowguid, holding a home-page interface's page id, names, theme,
 * main portal key, and logo and preview image metadata.
 */
package com.quaralia.frame.service.ui.entity;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

import java.util.Date;

/**
 * 首页界面配置
 */
@Entity(table = "frame_ui", id = {"rowguid"})
public class FrameUi extends BaseEntity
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

    public String getPageId()
    {
        return getStr("pageid");
    }

    public void setPageId(String pageId)
    {
        set("pageid", pageId);
    }

    public String getUiName()
    {
        return getStr("uiname");
    }

    public void setUiName(String uiName)
    {
        set("uiname", uiName);
    }

    public String getTitle()
    {
        return getStr("title");
    }

    public void setTitle(String title)
    {
        set("title", title);
    }

    public String getThemeUrl()
    {
        return getStr("themeurl");
    }

    public void setThemeUrl(String themeUrl)
    {
        set("themeurl", themeUrl);
    }

    public String getThemeType()
    {
        return getStr("themetype");
    }

    public void setThemeType(String themeType)
    {
        set("themetype", themeType);
    }

    // The column is spelled mainprotalguid, and the accessor must use that exact name to match it.
    public String getMainProtalGuid()
    {
        return getStr("mainprotalguid");
    }

    public void setMainProtalGuid(String mainProtalGuid)
    {
        set("mainprotalguid", mainProtalGuid);
    }

    public String getLogoContentType()
    {
        return getStr("logocontenttype");
    }

    public void setLogoContentType(String logoContentType)
    {
        set("logocontenttype", logoContentType);
    }

    // The column is spelled logoimageudpatetime; only the logo's content type and timestamp are
    // mapped here, with no accessor for the logo bytes.
    public Date getLogoImageUdpateTime()
    {
        return getDate("logoimageudpatetime");
    }

    public void setLogoImageUdpateTime(Date logoImageUdpateTime)
    {
        set("logoimageudpatetime", logoImageUdpateTime);
    }

    // Unlike the other accessors, this reads the raw value and casts it to byte[], so a column
    // that comes back as another type fails with a ClassCastException.
    public byte[] getPreviewImage()
    {
        return (byte[]) get("previewimage");
    }

    public void setPreviewImage(byte[] previewImage)
    {
        set("previewimage", previewImage);
    }

    public String getPreviewContentType()
    {
        return getStr("previewcontenttype");
    }

    public void setPreviewContentType(String previewContentType)
    {
        set("previewcontenttype", previewContentType);
    }

    // previewupdatetime goes with previewcontenttype and previewimage to describe one stored
    // image.
    public Date getPreviewUpdateTime()
    {
        return getDate("previewupdatetime");
    }

    public void setPreviewUpdateTime(Date previewUpdateTime)
    {
        set("previewupdatetime", previewUpdateTime);
    }
}
