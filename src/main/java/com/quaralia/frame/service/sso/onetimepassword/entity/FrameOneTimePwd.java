/*
 * Maps a frame_onetimepwd row keyed by rowguid, giving the owning login name, the password text
 * and an optional expiry time. The service looks rows up by login name and password together, not
 * by rowguid.
 */
package com.quaralia.frame.service.sso.onetimepassword.entity;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

import java.util.Date;

/**
 * 发给用户的动态口令
 */
@Entity(table = "frame_onetimepwd", id = {"rowguid" })
public class FrameOneTimePwd extends BaseEntity
{
    private static final long serialVersionUID = 1L;

    public String getLoginId()
    {
        return getStr("loginid");
    }

    public String getOneTimePassword()
    {
        return getStr("onetimepassword");
    }

    /**
     * 失效时间，可为空
     */
    public Date getEffTime()
    {
        return getDate("efftime");
    }
}
