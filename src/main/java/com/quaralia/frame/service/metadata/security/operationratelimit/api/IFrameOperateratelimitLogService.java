/*
 * Contract with a single write: store one FrameOperateratelimitLog record.
 */
package com.quaralia.frame.service.metadata.security.operationratelimit.api;

import com.quaralia.frame.service.metadata.security.operationratelimit.entity.FrameOperateratelimitLog;

/**
 * 操作频率限制锁定日志
 */
public interface IFrameOperateratelimitLogService
{
    void insert(FrameOperateratelimitLog record);
}
