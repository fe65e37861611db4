package com.quaralia.frame.service.metadata.security.operationratelimit.api;

import com.quaralia.frame.service.metadata.security.operationratelimit.entity.FrameOperateRatelimitConfig;

/**
 * 操作频率限制规则
 */
public interface IFrameOperationRatelimitConfigService
{
    /**
     * 页面（actionName/method 或请求地址）的规则；userGuid 为 null 时取对所有用户的规则（目标用户为空），没有时为 null
     */
    FrameOperateRatelimitConfig getByUserGuidAndPageUrl(String userGuid, String pageUrl);
}
