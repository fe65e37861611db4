package com.quaralia.frame.service.sso.loginlog.api;

import com.quaralia.database.peisistence.crud.impl.model.PageData;
import com.quaralia.frame.service.sso.loginlog.entity.FrameLoginLog;

import java.util.Date;

/**
 * 登录日志查询
 */
public interface ILoginLogService
{
    /**
     * 分页查询登录日志；条件为空时不过滤
     *
     * @param loginId
     *            登录名
     * @param clientIp
     *            客户端IP
     * @param success
     *            "1" 成功，"0" 失败
     * @param beginTime
     *            登录时间起
     * @param endTime
     *            登录时间止
     * @param channel
     *            "pc" 或 "mobile"
     */
    PageData<FrameLoginLog> findLoginLog(String loginId, String clientIp, String success, Date beginTime,
            Date endTime, String channel, int first, int pageSize, String sortField, String sortOrder);
}
