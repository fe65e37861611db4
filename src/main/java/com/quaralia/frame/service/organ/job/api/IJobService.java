/*
 * Declares read-only job lookups by guid, by holding user and by department.
 */
package com.quaralia.frame.service.organ.job.api;

import com.quaralia.frame.service.organ.job.entity.FrameJob;

import java.util.List;

/**
 * 岗位查询服务
 */
public interface IJobService
{
    FrameJob getDetail(String jobGuid);

    /**
     * Jobs whose semicolon-separated holder list contains this user guid as a whole entry.
     */
    List<FrameJob> listJobByBelongUserGuid(String userGuid);

    /**
     * total 为 true 时含所有下级部门的岗位
     */
    List<FrameJob> listJobByOu(String ouGuid, boolean total);
}
