/*
 * Entity for one Frame_User_SecondOU row, keyed by the pair of userguid and ouguid. It carries the
 * phone number and title the user has in that part-time department.
 */
package com.quaralia.frame.service.organ.user.entity;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

/**
 * 用户的兼职部门及在该部门的电话、职务
 */
@Entity(table = "Frame_User_SecondOU", id = {"userguid", "ouguid"})
public class FrameUserSecondOU extends BaseEntity
{
    private static final long serialVersionUID = 1L;

    public String getOuGuid()
    {
        return getStr("ouguid");
    }

    public String getTel()
    {
        return getStr("tel");
    }

    public String getTitle()
    {
        return getStr("title");
    }
}
