/*
 * Finds the rate-limit rule for a page key, either for one user or for all users, through
 * CommonDao.
 */
package com.quaralia.frame.service.metadata.security.operationratelimit.impl;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.frame.service.metadata.security.operationratelimit.api.IFrameOperationRatelimitConfigService;
import com.quaralia.frame.service.metadata.security.operationratelimit.entity.FrameOperateRatelimitConfig;

import org.springframework.stereotype.Service;

/**
 * 操作频率限制规则服务
 */
@Service
public class FrameOperationRatelimitConfigServiceImpl implements IFrameOperationRatelimitConfigService
{
    @Override
    public FrameOperateRatelimitConfig getByUserGuidAndPageUrl(String userGuid, String pageUrl)
    {
        // A null userGuid selects the all-user rule, where targetuserguid is null or empty. An
        // empty-string userGuid takes the other branch instead.
        if (userGuid == null) {
            return CommonDao.getInstance().find(
                    "select * from frame_operateratelimitconfig where pageurl = ? and coalesce(targetuserguid, '') = ''",
                    FrameOperateRatelimitConfig.class, pageUrl);
        }
        // Returns only the user's own rule, with no fallback to the all-user rule. A caller that
        // wants that rule calls again with null.
        return CommonDao.getInstance().find(
                "select * from frame_operateratelimitconfig where pageurl = ? and targetuserguid = ?",
                FrameOperateRatelimitConfig.class, pageUrl, userGuid);
    }
}
