package com.quaralia.frame.service.attach.api;

import com.quaralia.frame.service.attach.entity.FrameAttachrightinfo;

import java.util.List;

/**
 * 附件下载权限规则下的授权；allowtype 为 Role / User / Ou，All 表示授权给所有人
 */
public interface IFrameAttachrightinfoService
{
    /**
     * 规则授权给所有人时为 true
     *
     * @param rightType 权限类型，为空时不过滤
     */
    boolean checkFrameAttachRightConfigIsAllowToAll(String configGuid, String rightType);

    /**
     * 规则下某一授权类型的授权
     */
    List<FrameAttachrightinfo> getRightInfoListByFrameAttachConfigGuid(String configGuid, String rightType,
            String allowType);
}
