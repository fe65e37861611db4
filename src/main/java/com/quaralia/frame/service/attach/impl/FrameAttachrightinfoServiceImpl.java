/*
 * Reads the grants of a download rule from frame_attachrightinfo, filtered by rule and allow type
 * and optionally by right type. The everyone check runs the same query with allow type "All" and
 * only asks whether any row came back.
 */
package com.quaralia.frame.service.attach.impl;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.frame.service.attach.api.IFrameAttachrightinfoService;
import com.quaralia.frame.service.attach.entity.FrameAttachrightinfo;

import java.util.List;

import org.springframework.stereotype.Service;

/**
 * 附件下载权限授权服务
 */
@Service
public class FrameAttachrightinfoServiceImpl implements IFrameAttachrightinfoService
{
    @Override
    public boolean checkFrameAttachRightConfigIsAllowToAll(String configGuid, String rightType)
    {
        return !getRightInfoListByFrameAttachConfigGuid(configGuid, rightType, "All").isEmpty();
    }

    @Override
    public List<FrameAttachrightinfo> getRightInfoListByFrameAttachConfigGuid(String configGuid, String rightType,
            String allowType)
    {
        // A null or empty right type drops the righttype filter, so grants of any right type
        // match; a whitespace-only value is still used as a filter.
        if (rightType == null || rightType.isEmpty()) {
            return CommonDao.getInstance().findList(
                    "select * from frame_attachrightinfo where configguid = ? and allowtype = ?",
                    FrameAttachrightinfo.class, configGuid, allowType);
        }
        return CommonDao.getInstance().findList(
                "select * from frame_attachrightinfo where configguid = ? and allowtype = ? and righttype = ?",
                FrameAttachrightinfo.class, configGuid, allowType, rightType);
    }
}
