/*
 * Searches and deletes rows in messages_log. paginatorAllLog builds a parameterised WHERE clause
 * from whichever filters are non-blank, and parse turns the date strings into Dates.
 * listLogByMessagesMessageGuid uses the same parser to pick the logs of one dispatch by its
 * one-second send time.
 */
package com.quaralia.frame.service.message.remind.impl;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.database.peisistence.crud.impl.model.PageData;
import com.quaralia.frame.service.message.remind.api.IMessagesLogService;
import com.quaralia.frame.service.message.remind.entity.MessagesLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * 消息发送日志服务
 */
@Service
public class MessagesLogServiceImpl implements IMessagesLogService
{
    private CommonDao dao()
    {
        return CommonDao.getInstance();
    }

    /** "yyyy-MM-dd HH:mm:ss" 或 "yyyy-MM-dd"；空或无法解析为 null */
    static Date parse(String text)
    {
        if (text == null || text.isBlank()) {
            return null;
        }
        String t = text.trim();
        try {
            return new SimpleDateFormat(t.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(t);
        }
        catch (ParseException e) {
            return null;
        }
    }

    @Override
    public PageData<MessagesLog> paginatorAllLog(String messagesMessageGuid, String beginTime, String endTime,
            String fromUserName, String targetUserName, String typeGuid, String channelGuid, String status, int first,
            int pageSize, String sortField, String sortOrder)
    {
        StringBuilder sql = new StringBuilder("select * from messages_log where 1 = 1");
        List<Object> params = new ArrayList<>();
        // The add helper appends the condition only when the value is non-blank, so null and blank
        // filters are ignored.
        add(sql, params, " and messagesmessageguid = ?", messagesMessageGuid);
        Date begin = parse(beginTime);
        if (begin != null) {
            sql.append(" and sendtime >= ?");
            params.add(begin);
        }
        Date end = parse(endTime);
        if (end != null) {
            // A date-only end is moved to midnight of the next day and compared with a strict "<".
            // This way logs at 23:59:59 on the end day still match, and logs at 00:00 of the next
            // day do not.
            boolean dateOnly = endTime.trim().length() <= 10;
            if (dateOnly) {
                Calendar c = Calendar.getInstance();
                c.setTime(end);
                c.add(Calendar.DAY_OF_MONTH, 1);
                end = c.getTime();
            }
            // A full date-time end keeps its own second and is compared with an inclusive "<=".
            sql.append(dateOnly ? " and sendtime < ?" : " and sendtime <= ?");
            params.add(end);
        }
        if (fromUserName != null && !fromUserName.isBlank()) {
            add(sql, params, " and fromusername like ?", "%" + fromUserName.trim() + "%");
        }
        if (targetUserName != null && !targetUserName.isBlank()) {
            add(sql, params, " and targetusername like ?", "%" + targetUserName.trim() + "%");
        }
        add(sql, params, " and typeguid = ?", typeGuid);
        add(sql, params, " and channelguid = ?", channelGuid);
        if (status != null && !status.isBlank()) {
            sql.append(" and status = ?");
            // The status must be an integer string. Integer.valueOf throws NumberFormatException
            // for anything else.
            params.add(Integer.valueOf(status.trim()));
        }
        boolean sorted = sortField != null && !sortField.isBlank();
        // Without a sort field, the newest logs come first and sortOrder is ignored.
        return dao().findPage(sql.toString(), MessagesLog.class, first, pageSize, sorted ? sortField : "sendtime",
                sorted ? sortOrder : "desc", params.toArray());
    }

    /**
     * The condition and its value are appended together, which keeps placeholders and parameters
     * in the same order.
     */
    private static void add(StringBuilder sql, List<Object> params, String cond, String value)
    {
        if (value != null && !value.isBlank()) {
            sql.append(cond);
            params.add(value);
        }
    }

    @Override
    public List<MessagesLog> listLogByMessagesMessageGuid(String messagesMessageGuid, String sendTime)
    {
        // A blank or unparsable sendTime returns every log of the message.
        Date time = parse(sendTime);
        if (time == null) {
            return dao().findList("select * from messages_log where messagesmessageguid = ? order by sendtime",
                    MessagesLog.class, messagesMessageGuid);
        }
        // 同一次分发的日志（时间精确到秒）
        return dao().findList("select * from messages_log where messagesmessageguid = ? and sendtime >= ?"
                + " and sendtime < ? order by sendtime", MessagesLog.class, messagesMessageGuid, time,
                new Date(time.getTime() + 1000));
    }

    @Override
    public void deleteLogByGuid(String rowGuid)
    {
        dao().deleteByKey(MessagesLog.class, rowGuid);
    }
}
