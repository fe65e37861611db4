/*
 * Entity for one Frame_UserInfo_Audit row, keyed by rowguid. Apart from mobile, its fields are
 * read and written by column name in the form-conversion service.
 */
package com.quaralia.frame.service.organ.user.entity;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

/**
 * “修改个人信息”页面的表单对象（可编辑的用户及扩展信息字段）
 */
@Entity(table = "Frame_UserInfo_Audit", id = {"rowguid"})
public class FrameUserinfoAudit extends BaseEntity
{
    private static final long serialVersionUID = 1L;

    public String getMobile()
    {
        return getStr("mobile");
    }
}
