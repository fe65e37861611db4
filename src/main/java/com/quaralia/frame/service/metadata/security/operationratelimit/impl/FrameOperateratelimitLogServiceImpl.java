/*
 * Persists rate-limit lock records through CommonDao.
 */
package com.quaralia.frame.service.metadata.security.operationratelimit.impl;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.frame.service.metadata.security.operationratelimit.api.IFrameOperateratelimitLogService;
import com.quaralia.frame.service.metadata.security.operationratelimit.entity.FrameOperateratelimitLog;

import org.springframework.stereotype.Service;

/**
 * 操作频率限制锁定日志服务
 */
@Service
public class FrameOperateratelimitLogServiceImpl implements IFrameOperateratelimitLogService
{
    @Override
    public void insert(FrameOperateratelimitLog record)
    {
        // Inserts the record as the caller built it; no fields are defaulted here.
        CommonDao.getInstance().insert(record);
    }
}
