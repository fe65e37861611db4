/*
 * Declares the per-user pop-up reminder operations: counting and paging either the unread
 * reminders or all of them, deleting them, and stamping a read time on one reminder.
 */
package com.quaralia.frame.service.message.api;

import com.quaralia.frame.service.message.entity.OnlineMessageInfo;

import java.util.Date;
import java.util.List;

/**
 * 用户的系统弹出提醒；ReadTime 为空即未读
 */
public interface IOnlineMessageInfoService
{
    int getNoReadMessageCount(String userGuid);

    List<OnlineMessageInfo> paginatorMessageNoRead(String userGuid, int first, int pageSize);

    int getMessageCount(String userGuid);

    List<OnlineMessageInfo> paginatorMessage(String userGuid, int first, int pageSize);

    /**
     * Acts on a user's unread reminders, while deleteMessage below removes one reminder by its own
     * guid.
     */
    void deleteNoReadMessage(String userGuid);

    void deleteMessage(String messageGuid);

    void updateMessageReadTime(String messageGuid, Date readTime);
}
