/*
 * Entity for one Frame_User_PwdModifyLog row, filled through setters before insertion. The reuse
 * check orders these rows by updatetime, so that value decides which entries count as recent.
 */
package com.quaralia.frame.service.organ.user.entity;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

import java.util.Date;

/**
 * 修改密码历史：lastPwd 为新密码的编码
 */
@Entity(table = "Frame_User_PwdModifyLog", id = {"rowguid"})
public class UserPasswordModifyLog extends BaseEntity
{
    private static final long serialVersionUID = 1L;

    public void setRowGuid(String value)
    {
        set("rowguid", value);
    }

    public void setUserGuid(String value)
    {
        set("userguid", value);
    }

    public void setLastPwd(String value)
    {
        set("lastpwd", value);
    }

    public void setUpdateTime(Date value)
    {
        set("updatetime", value);
    }
}
