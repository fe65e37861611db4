/*
 * Maps a frame_qrcode row keyed by rowguid, with typed accessors for code, token, status and scan
 * time over the generic BaseEntity column store.
 */
package com.quaralia.frame.service.qrcode.entity;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

import java.util.Date;

/**
 * 扫码登录记录（0 已扫描，1 手机确认，2 已登录）
 */
@Entity(table = "frame_qrcode", id = {"rowguid"})
public class QrCode extends BaseEntity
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

    public String getCode()
    {
        return getStr("code");
    }

    public void setCode(String code)
    {
        set("code", code);
    }

    public String getToken()
    {
        return getStr("token");
    }

    public void setToken(String token)
    {
        set("token", token);
    }

    // Holds 0, 1 or 2 as the class comment lists.
    public Integer getStatus()
    {
        return getInt("status");
    }

    public void setStatus(Integer status)
    {
        set("status", status);
    }

    // The service's queries sort on scan time, newest first, so the same code can have many rows
    // and the most recent one is picked.
    public Date getScanTime()
    {
        return getDate("scantime");
    }

    public void setScanTime(Date scanTime)
    {
        set("scantime", scanTime);
    }
}
