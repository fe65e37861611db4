/*
 * Entity mapped to Frame_OU and keyed by ouguid; getters and setters read and write named columns
 * of the underlying record, and parentouguid links each row to its parent to form the tree.
 */
package com.quaralia.frame.service.organ.ou.entity;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

/**
 * 部门；ouguid 等于 baseouguid 的是系统机构
 */
@Entity(table = "Frame_OU", id = {"ouguid"})
public class FrameOu extends BaseEntity
{
    private static final long serialVersionUID = 1L;

    public String getOuguid()
    {
        return getStr("ouguid");
    }

    public String getOuname()
    {
        return getStr("ouname");
    }

    public void setOuname(String value)
    {
        set("ouname", value);
    }

    public String getOushortName()
    {
        return getStr("oushortname");
    }

    public String getOucode()
    {
        return getStr("oucode");
    }

    public void setOucode(String value)
    {
        set("oucode", value);
    }

    public String getOuCodeFull()
    {
        return getStr("oucodefull");
    }

    public String getParentOuguid()
    {
        return getStr("parentouguid");
    }

    // A row whose baseouguid equals its own ouguid is what the count filter drops as a system
    // organisation.
    public String getBaseOuguid()
    {
        return getStr("baseouguid");
    }

    // Sibling order key; the department service sorts it in descending order.
    public Integer getOrderNumber()
    {
        return getInt("ordernumber");
    }

    public Integer getOuLevel()
    {
        return getInt("oulevel");
    }
}
