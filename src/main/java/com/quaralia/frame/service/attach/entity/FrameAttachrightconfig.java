/*
 * Maps one row of frame_attachrightconfig: a download rule keyed by rowguid whose verifyto holds a
 * JSON object that the rule service compares, as parsed key-value pairs, with the JSON of a
 * request.
 */
package com.quaralia.frame.service.attach.entity;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

/**
 * 附件下载权限规则
 */
@Entity(table = "frame_attachrightconfig", id = {"rowguid"})
public class FrameAttachrightconfig extends BaseEntity
{
    private static final long serialVersionUID = 1L;

    public String getRowguid()
    {
        return getStr("rowguid");
    }

    public void setRowguid(String rowguid)
    {
        set("rowguid", rowguid);
    }

    public String getVerifyto()
    {
        return getStr("verifyto");
    }

    public void setVerifyto(String verifyto)
    {
        set("verifyto", verifyto);
    }
}
