/*
 * Read-only entity over the view view_appinfo_class, keyed by rowguid. It has getters only, for
 * the row id, category id and category name.
 */
package com.quaralia.frame.service.am.app.entity;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

/**
 * 应用及其分类（视图，只读）
 */
@Entity(table = "view_appinfo_class", id = {"rowguid"})
public class ViewAppInfoClass extends BaseEntity
{
    private static final long serialVersionUID = 1L;

    public String getRowGuid()
    {
        return getStr("rowguid");
    }

    public String getAppClassGuid()
    {
        return getStr("appclassguid");
    }

    public String getAppClassName()
    {
        return getStr("appclassname");
    }
}
