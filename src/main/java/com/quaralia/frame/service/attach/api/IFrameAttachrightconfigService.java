package com.quaralia.frame.service.attach.api;

import com.quaralia.frame.service.attach.entity.FrameAttachrightconfig;

/**
 * 附件下载权限规则
 */
public interface IFrameAttachrightconfigService
{
    /**
     * verifyto 与给出的 JSON 内容相同（按解析后的键值比较）的规则，没有时为 null（即允许下载）
     */
    FrameAttachrightconfig getFrameAttachrightconfigByVerifyto(String verifytoJson);
}
