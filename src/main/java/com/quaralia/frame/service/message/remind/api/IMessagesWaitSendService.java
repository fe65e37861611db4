/*
 * Declares paging, reading, editing, deleting and resending of queued sends. The mode text picks
 * which queue is paged, begin and end times bound the page, and the retry count filter is passed
 * as text.
 */
package com.quaralia.frame.service.message.remind.api;

import com.quaralia.database.peisistence.crud.impl.model.PageData;
import com.quaralia.frame.service.message.remind.entity.MessagesWaitSend;

import java.util.Date;

/**
 * 待发送队列：mode "isnull" 为尚未分发的消息，"singleChannel" 为某渠道待重发的消息
 */
public interface IMessagesWaitSendService
{
    PageData<MessagesWaitSend> paginatorAllMessagesWaitSend(String mode, Date beginTime, Date endTime,
            String retryCount, int first, int pageSize, String sortField, String sortOrder);

    MessagesWaitSend getMessagesWaitSendByGuid(String rowGuid);

    void updateMessage(MessagesWaitSend row);

    void deleteMessageByGuid(String rowGuid);

    /** 立即重发 */
    void resend(String rowGuid);
}
