/*
 * Entity for one Frame_Account_Relation row, keyed by rowguid, linking a main account to a related
 * account through their two user guids.
 */
package com.quaralia.frame.service.organ.user.entity;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

/**
 * 多账号关联：userGuid 为主账号，relativeUserGuid 为关联账号
 */
@Entity(table = "Frame_Account_Relation", id = {"rowguid"})
public class FrameAccountRelation extends BaseEntity
{
    private static final long serialVersionUID = 1L;

    public String getUserGuid()
    {
        return getStr("userguid");
    }

    public String getRelativeUserGuid()
    {
        return getStr("relativeuserguid");
    }
}
