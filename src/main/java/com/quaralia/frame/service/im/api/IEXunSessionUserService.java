/*
 * Declares a lookup of a session's member rows and a way to leave a group; both return member
 * rows.
 */
package com.quaralia.frame.service.im.api;

import com.quaralia.frame.service.im.entity.EXunSessionUser;

import java.util.List;

/**
 * 即时通讯会话成员
 */
public interface IEXunSessionUserService
{
    List<EXunSessionUser> getUserBySessionID(String sessionid);

    /**
     * 退出群聊，返回剩下的成员
     */
    List<EXunSessionUser> quitGroup(String sessionid, String userGuid, String displayName);
}
