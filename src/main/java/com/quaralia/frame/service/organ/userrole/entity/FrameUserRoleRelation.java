/*
 * Maps a Frame_UserRoleRelation row, whose key is the pair of user and role ids, and reads the
 * user id column from the generic BaseEntity store.
 */
package com.quaralia.frame.service.organ.userrole.entity;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

/**
 * 用户与角色的关联
 */
@Entity(table = "Frame_UserRoleRelation", id = {"userguid", "roleguid"})
public class FrameUserRoleRelation extends BaseEntity
{
    private static final long serialVersionUID = 1L;

    public String getUserGuid()
    {
        return getStr("userguid");
    }
}
