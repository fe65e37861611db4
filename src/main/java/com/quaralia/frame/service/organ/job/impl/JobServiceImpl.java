/*
 * Looks up jobs in Frame_Job, each query ordered by order number descending and then by name. The
 * holder search narrows rows with LIKE and then keeps exact matches in memory. The department
 * search can recurse over the subtree that the injected department service supplies.
 */
package com.quaralia.frame.service.organ.job.impl;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.frame.service.organ.job.api.IJobServiceInternal;
import com.quaralia.frame.service.organ.job.entity.FrameJob;
import com.quaralia.frame.service.organ.ou.api.IOuService;
import com.quaralia.frame.service.organ.ou.entity.FrameOu;

import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 岗位服务，基于 Frame_Job
 */
@Service
public class JobServiceImpl implements IJobServiceInternal
{
    private static final String ORDER = " order by ordernumber desc, jobname";

    @Autowired
    private IOuService ouService;

    @Override
    public FrameJob getDetail(String jobGuid)
    {
        // A blank guid returns null without a query.
        return StringUtil.isBlank(jobGuid) ? null : CommonDao.getInstance().find(FrameJob.class, jobGuid);
    }

    @Override
    public List<FrameJob> listJobByBelongUserGuid(String userGuid)
    {
        List<FrameJob> list = CommonDao.getInstance()
                .findList("select * from frame_job where belonguserguid like ?" + ORDER, FrameJob.class,
                        "%" + userGuid + "%");
        // LIKE '%u%' also hits guids that only contain u as a substring, e.g. searching "ab"
        // matches "xab;c"; splitting on ";" keeps only exact entries.
        list.removeIf(job -> !Arrays.asList(job.getBelongUserGuid().split(";")).contains(userGuid));
        return list;
    }

    @Override
    public List<FrameJob> listJobByOu(String ouGuid, boolean total)
    {
        List<FrameJob> list = CommonDao.getInstance()
                .findList("select * from frame_job where ouguid = ?" + ORDER, FrameJob.class, ouGuid);
        if (total) {
            // Level 2 yields the whole subtree in preorder, so each descendant is queried with
            // false to avoid fetching deeper jobs twice; their jobs are appended after this
            // department's own, so the combined list is not one global sort.
            for (FrameOu ou : ouService.listDependOuByParentGuid(ouGuid, null, 2)) {
                list.addAll(listJobByOu(ou.getOuguid(), false));
            }
        }
        return list;
    }
}
