/*
 * Entity mapped to Frame_Job and keyed by jobguid; each getter reads one column by name from the
 * underlying record.
 */
package com.quaralia.frame.service.organ.job.entity;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

/**
 * 部门中的岗位；belongUserGuid 与 belongDisplayName 为一一对应的“;”分隔列表
 */
@Entity(table = "Frame_Job", id = {"jobguid"})
public class FrameJob extends BaseEntity
{
    private static final long serialVersionUID = 1L;

    public String getJobGuid()
    {
        return getStr("jobguid");
    }

    public String getJobName()
    {
        return getStr("jobname");
    }

    public String getOuGuid()
    {
        return getStr("ouguid");
    }

    public String getBaseOuGuid()
    {
        return getStr("baseouguid");
    }

    // The raw semicolon-joined guid list; the job service splits it on ";" to test membership.
    public String getBelongUserGuid()
    {
        return getStr("belonguserguid");
    }

    public String getBelongDisplayName()
    {
        return getStr("belongdisplayname");
    }
}
