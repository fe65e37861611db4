/*
 * Writes one frame_login_log row per login attempt and answers whether a user had a successful
 * login within the last N days. FrameLoginSecurityManagerImpl.checkLoginFrequency counts the same
 * table, so each attempt recorded here, failed or not, counts toward the per-minute limit there.
 */
package com.quaralia.sso.frame.mgt;

import com.quaralia.authenticator.datamgt.ILogManager;
import com.quaralia.core.dao.CommonDao;
import com.quaralia.frame.service.sso.loginlog.entity.FrameLoginLog;

import java.sql.Timestamp;
import java.util.Date;
import java.util.UUID;

/**
 * 平台的登录访问日志，写入 frame_login_log
 */
public class FrameLogManagerImpl implements ILogManager
{
    @Override
    public void recordLoginAccessLog(String loginId, String displayName, String clientIp, String message, Date time,
            boolean success, String channel)
    {
        FrameLoginLog log = new FrameLoginLog();
        // A random UUID gives each attempt its own key, so repeated attempts by the same user do
        // not share one.
        log.set("rowguid", UUID.randomUUID().toString());
        log.set("loginid", loginId);
        log.set("clientip", clientIp);
        // Messages longer than 500 characters are cut to their first 500; null and shorter
        // messages are stored as given.
        log.set("message", message == null || message.length() <= 500 ? message : message.substring(0, 500));
        // A null time stamps the attempt with the current time.
        log.set("logintime", new Timestamp((time == null ? new Date() : time).getTime()));
        log.set("success", success ? 1 : 0);
        log.set("channel", channel);
        CommonDao.getInstance().insert(log);
    }

    @Override
    public boolean isExistLoginData(String loginId, int days)
    {
        // The 24L makes the product long, so large day counts do not overflow int; days = 7
        // reaches back 604,800,000 ms from now. Only successful rows count, and channel is not
        // part of the filter.
        Timestamp since = new Timestamp(System.currentTimeMillis() - days * 24L * 3600L * 1000L);
        return CommonDao.getInstance().queryInt(
                "select count(*) from frame_login_log where loginid = ? and success = 1 and logintime >= ?", loginId,
                since) > 0;
    }
}
