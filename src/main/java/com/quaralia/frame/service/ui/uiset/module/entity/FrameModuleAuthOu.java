/*
 * Maps one frame_module_authou row linking a module guid to a department guid; getModuleAuthOu
 * reads these rows for one module and base department pair, and the accessors pass values through
 * BaseEntity unchanged.
 */
package com.quaralia.frame.service.ui.uiset.module.entity;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

/**
 * 公共模块授权给的基础部门
 */
@Entity(table = "frame_module_authou", id = {"rowguid"})
public class FrameModuleAuthOu extends BaseEntity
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

    public String getModuleGuid()
    {
        return getStr("moduleguid");
    }

    public void setModuleGuid(String moduleGuid)
    {
        set("moduleguid", moduleGuid);
    }

    public String getOuGuid()
    {
        return getStr("ouguid");
    }

    public void setOuGuid(String ouGuid)
    {
        set("ouguid", ouGuid);
    }
}
