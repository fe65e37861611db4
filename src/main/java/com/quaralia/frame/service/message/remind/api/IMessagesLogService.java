/*
 * Declares paging, per-message listing and deletion of send-log rows. Each MessagesLog row points
 * back to its message through messagesmessageguid, which is both the first paging filter and the
 * key of the list call.
 */
package com.quaralia.frame.service.message.remind.api;

import com.quaralia.database.peisistence.crud.impl.model.PageData;
import com.quaralia.frame.service.message.remind.entity.MessagesLog;

import java.util.List;

/**
 * 消息发送日志
 */
public interface IMessagesLogService
{
    /** 时间为 "yyyy-MM-dd HH:mm:ss" 文本；status 为 "0"/"1"/"2" 或空 */
    PageData<MessagesLog> paginatorAllLog(String messagesMessageGuid, String beginTime, String endTime,
            String fromUserName, String targetUserName, String typeGuid, String channelGuid, String status, int first,
            int pageSize, String sortField, String sortOrder);

    List<MessagesLog> listLogByMessagesMessageGuid(String messagesMessageGuid, String sendTime);

    void deleteLogByGuid(String rowGuid);
}
