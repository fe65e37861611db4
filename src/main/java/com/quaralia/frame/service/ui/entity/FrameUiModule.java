/*
 * Maps one frame_ui_module row, keyed by rowguid, that links an interface (uiguid) to a top-level
 * module by modulecode rather than by a module guid.
 */
package com.quaralia.frame.service.ui.entity;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

/**
 * 界面可用的顶层模块
 */
@Entity(table = "frame_ui_module", id = {"rowguid"})
public class FrameUiModule extends BaseEntity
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

    public String getUiGuid()
    {
        return getStr("uiguid");
    }

    public void setUiGuid(String uiGuid)
    {
        set("uiguid", uiGuid);
    }

    public String getModuleCode()
    {
        return getStr("modulecode");
    }

    public void setModuleCode(String moduleCode)
    {
        set("modulecode", moduleCode);
    }
}
