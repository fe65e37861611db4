/*
 * Write-only record for one lock entry in frame_operateratelimitlog, keyed by rowguid. It has
 * setters only, so it is filled in and passed to the log service insert.
 */
package com.quaralia.frame.service.metadata.security.operationratelimit.entity;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

import java.util.Date;

/**
 * 操作频率限制锁定日志
 */
@Entity(table = "frame_operateratelimitlog", id = {"rowguid"})
public class FrameOperateratelimitLog extends BaseEntity
{
    private static final long serialVersionUID = 1L;

    public void setRowguid(String rowguid)
    {
        set("rowguid", rowguid);
    }

    public void setLockurl(String lockurl)
    {
        set("lockurl", lockurl);
    }

    public void setLocktype(String locktype)
    {
        set("locktype", locktype);
    }

    public void setLockvalue(String lockvalue)
    {
        set("lockvalue", lockvalue);
    }

    // locktime and clearlocktime are stored as the Date objects given.
    public void setLocktime(Date locktime)
    {
        set("locktime", locktime);
    }

    public void setClearlocktime(Date clearlocktime)
    {
        set("clearlocktime", clearlocktime);
    }
}
