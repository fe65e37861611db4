/*
 * Declares the message operations for instant-messaging sessions. They mark a recipient's unread
 * messages read, list recipients, and read a user's visible messages either whole or filtered and
 * paged. They also count those messages and delete one stored row.
 */
package com.quaralia.frame.service.im.api;

import com.quaralia.frame.service.im.entity.EXunMessage;

import java.util.Date;
import java.util.List;

/**
 * 即时通讯消息
 */
public interface IEXunMessageService
{
    /**
     * 会话中发给用户的未读消息标为已读
     */
    void ignoreMessage(String sessionid, String userGuid);

    /**
     * 会话的各个接收人（每人一条消息）
     */
    List<EXunMessage> getTouserguid(String sessionid);

    /**
     * 用户在会话中可见的消息，新的在前
     */
    List<EXunMessage> getMessageBySessionid(String sessionid, String userGuid);

    /**
     * 同上，按条件分页；空条件不过滤
     */
    List<EXunMessage> getMessageBySessionid(String sessionid, String userGuid, Date dateFrom, Date dateTo,
            String fromUserDisplayName, String toUserDisplayName, String content, int first, int pageSize,
            String requestRootUrl);

    /**
     * Takes the same filters as the paged query, without order and paging, so a caller can pair
     * the two to build pages.
     */
    int getMessageCountBySessionid(String sessionid, String userGuid, Date dateFrom, Date dateTo,
            String fromUserDisplayName, String toUserDisplayName, String content);

    void deleteMessageByGuid(String messageGuid);
}
