/*
 * Keeps a history of password changes for each user. Callers can reject reuse of recent passwords,
 * record a change, and show when the last change happened.
 */
package com.quaralia.frame.service.organ.user.api;

import com.quaralia.frame.service.organ.user.entity.UserPasswordModifyLog;

/**
 * 修改密码历史
 */
public interface IUserPasswordModifyLogService
{
    /**
     * 新密码是否与最近 times 次修改的密码之一相同
     */
    boolean checkPassword(String userGuid, String newPassword, int times);

    void insertUserPasswordModifyLog(UserPasswordModifyLog log);

    /**
     * 最近一次修改时间（yyyy-MM-dd HH:mm:ss），无则空串
     */
    String lastChangePasswordTime(String userGuid);
}
