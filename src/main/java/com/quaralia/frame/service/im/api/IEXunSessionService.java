/*
 * Declares session-level operations: opening one-to-one sessions, creating and growing groups,
 * renaming, and sending a message to the other members. It also covers hiding a session from one
 * user's history and counting sessions that hold unread messages. Messages sent here are stored
 * one row per recipient, and the message service reads them back in that form.
 */
package com.quaralia.frame.service.im.api;

import com.quaralia.frame.service.im.entity.EXunMessage;
import com.quaralia.frame.service.im.entity.EXunSession;
import com.quaralia.frame.service.im.entity.EXunSessionUser;

import java.util.Date;
import java.util.List;

/**
 * 即时通讯会话
 */
public interface IEXunSessionService
{
    /**
     * 打开（或沿用）当前用户与 openUserGuid 的单聊会话，失败时为 null
     */
    EXunSession createSession(String openUserGuid, String displayName, String userGuid);

    /**
     * 用户未删除的会话
     */
    List<EXunSession> getHistorySessionList(String userGuid);

    /**
     * Looks the session up by its primary key, sessionid.
     */
    EXunSession getSessionByID(String sessionid);

    /**
     * 建群，memberIds 以 ; 分隔
     */
    EXunSession createGroup(String userGuid, String displayName, String memberIds, String groupName);

    /**
     * 加入成员，返回新加入成员的 JSON 数组文本（无则 "[]"）
     */
    String editGroup(String sessionid, String memberIds, String memberNames);

    /**
     * 改群名，返回要通知的成员
     */
    List<EXunSessionUser> renameGroup(String sessionid, String displayName, String newName);

    /**
     * 给会话中除发送人外的每个成员存一条消息，返回这些消息
     */
    List<EXunMessage> sendMessage(String sessionid, String fromUserGuid, String fromDisplayName, String content,
            String type, Date sendTime, String attachguid, Long filesize);

    /**
     * 从用户的会话记录中删除，返回影响行数
     */
    int delHistorySession(String userGuid, String sessionid);

    /**
     * 有发给用户的未读消息的会话数
     */
    int getUnReadSessionCount(String userGuid);
}
