/*
 * Records each login attempt with its outcome and channel, and answers whether a user logged in
 * successfully within recent days.
 */
package com.quaralia.authenticator.datamgt;

import java.util.Date;

/**
 * 登录访问日志
 */
public interface ILogManager
{
    void recordLoginAccessLog(String loginId, String displayName, String clientIp, String message, Date time,
            boolean success, String channel);

    /**
     * 最近 days 天内是否有该用户的成功登录记录
     */
    boolean isExistLoginData(String loginId, int days);
}
