/*
 * Lists, edits, deletes and resends rows of messages_waitsend through CommonDao. The paged list
 * can split rows by whether channelguid is set, by an inclusive waitsendtime range and by exact
 * retrycount. Resend loads the row by key and hands it to MessagesDispatcher.resend.
 */
package com.quaralia.frame.service.message.remind.impl;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.database.peisistence.crud.impl.model.PageData;
import com.quaralia.frame.service.message.remind.api.IMessagesWaitSendService;
import com.quaralia.frame.service.message.remind.entity.MessagesWaitSend;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * 待发送队列服务
 */
@Service
public class MessagesWaitSendServiceImpl implements IMessagesWaitSendService
{
    private CommonDao dao()
    {
        return CommonDao.getInstance();
    }

    @Override
    public PageData<MessagesWaitSend> paginatorAllMessagesWaitSend(String mode, Date beginTime, Date endTime,
            String retryCount, int first, int pageSize, String sortField, String sortOrder)
    {
        StringBuilder sql = new StringBuilder("select * from messages_waitsend where 1 = 1");
        List<Object> params = new ArrayList<>();
        // "isnull" keeps rows without a channel, whether null or empty, and "singleChannel" keeps
        // rows that have one; any other mode, null included, adds no channel condition. equals is
        // called on the literal, so a null mode does not throw.
        if ("isnull".equals(mode)) {
            sql.append(" and (channelguid is null or channelguid = '')");
        }
        else if ("singleChannel".equals(mode)) {
            sql.append(" and channelguid is not null and channelguid <> ''");
        }
        // Both bounds are inclusive, and either may be left null for an open range.
        if (beginTime != null) {
            sql.append(" and waitsendtime >= ?");
            params.add(beginTime);
        }
        if (endTime != null) {
            sql.append(" and waitsendtime <= ?");
            params.add(endTime);
        }
        if (retryCount != null && !retryCount.isBlank()) {
            sql.append(" and retrycount = ?");
            // A non-numeric retryCount throws NumberFormatException before the query runs.
            params.add(Integer.valueOf(retryCount.trim()));
        }
        boolean sorted = sortField != null && !sortField.isBlank();
        // The default order is waitsendtime ascending, oldest first.
        return dao().findPage(sql.toString(), MessagesWaitSend.class, first, pageSize, sorted ? sortField : "waitsendtime",
                sorted ? sortOrder : "asc", params.toArray());
    }

    @Override
    public MessagesWaitSend getMessagesWaitSendByGuid(String rowGuid)
    {
        return dao().find(MessagesWaitSend.class, rowGuid);
    }

    @Override
    public void updateMessage(MessagesWaitSend row)
    {
        dao().update(row);
    }

    @Override
    public void deleteMessageByGuid(String rowGuid)
    {
        dao().deleteByKey(MessagesWaitSend.class, rowGuid);
    }

    @Override
    public void resend(String rowGuid)
    {
        MessagesWaitSend row = getMessagesWaitSendByGuid(rowGuid);
        // A key with no row is ignored silently.
        if (row != null) {
            MessagesDispatcher.resend(row);
        }
    }
}
