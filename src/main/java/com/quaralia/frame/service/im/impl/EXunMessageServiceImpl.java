/*
 * Reads and updates instant messages stored one row per recipient. Each reading query shares the
 * VISIBLE clause and the ORDER clause. The paged list and the count both build their WHERE text
 * and argument list through filter, so they apply identical criteria.
 */
package com.quaralia.frame.service.im.impl;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.frame.service.im.api.IEXunMessageService;
import com.quaralia.frame.service.im.entity.EXunMessage;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * 即时通讯消息服务。一次发送给每个接收人存一行：接收人看发给自己的行，
 * 发送人看每次发送的第一行（同一发送人、同一发送时间中 messageguid 最小的）。
 */
@Service
public class EXunMessageServiceImpl implements IEXunMessageService
{
    /**
     * Binds three parameters in order: sessionid, the user as recipient, then the user as sender.
     * For example, if three rows from one sender share a sendtime and have guids a, b and c, the
     * sender sees only a.
     */
    private static final String VISIBLE = " from exun_message m where m.sessionid = ? and (m.touserguid = ?"
            + " or (m.fromuserguid = ? and not exists (select 1 from exun_message o where o.sessionid = m.sessionid"
            + " and o.fromuserguid = m.fromuserguid and o.sendtime = m.sendtime and o.messageguid < m.messageguid)))";

    /**
     * messageguid breaks ties between rows that share a sendtime, so the order, and with it each
     * page, stays stable.
     */
    private static final String ORDER = " order by m.sendtime desc, m.messageguid desc";

    @Override
    public void ignoreMessage(String sessionid, String userGuid)
    {
        // Only rows still unread get the current time, so a message read earlier keeps its first
        // readtime.
        CommonDao.getInstance().execute("update exun_message set readtime = ? where sessionid = ? and touserguid = ?"
                + " and readtime is null", new Date(), sessionid, userGuid);
    }

    @Override
    public List<EXunMessage> getTouserguid(String sessionid)
    {
        // Takes one row for each distinct touserguid, the one with the smallest messageguid, so
        // each recipient appears once however many messages they received.
        return CommonDao.getInstance().findList("select * from exun_message where messageguid in"
                + " (select min(messageguid) from exun_message where sessionid = ? group by touserguid)",
                EXunMessage.class, sessionid);
    }

    @Override
    public List<EXunMessage> getMessageBySessionid(String sessionid, String userGuid)
    {
        return CommonDao.getInstance().findList("select m.*" + VISIBLE + ORDER, EXunMessage.class, sessionid,
                userGuid, userGuid);
    }

    @Override
    public List<EXunMessage> getMessageBySessionid(String sessionid, String userGuid, Date dateFrom, Date dateTo,
            String fromUserDisplayName, String toUserDisplayName, String content, int first, int pageSize,
            String requestRootUrl)
    {
        // filter appends to args in the same order as the placeholders it adds to the text.
        List<Object> args = new ArrayList<>();
        String where = filter(sessionid, userGuid, dateFrom, dateTo, fromUserDisplayName, toUserDisplayName, content,
                args);
        return CommonDao.getInstance().findPageList("select m.*" + where + ORDER, EXunMessage.class, first, pageSize,
                null, null, args.toArray());
    }

    @Override
    public int getMessageCountBySessionid(String sessionid, String userGuid, Date dateFrom, Date dateTo,
            String fromUserDisplayName, String toUserDisplayName, String content)
    {
        List<Object> args = new ArrayList<>();
        String where = filter(sessionid, userGuid, dateFrom, dateTo, fromUserDisplayName, toUserDisplayName, content,
                args);
        return CommonDao.getInstance().queryInt("select count(*)" + where, args.toArray());
    }

    @Override
    public void deleteMessageByGuid(String messageGuid)
    {
        CommonDao.getInstance().deleteByKey(EXunMessage.class, messageGuid);
    }

    private static String filter(String sessionid, String userGuid, Date dateFrom, Date dateTo,
            String fromUserDisplayName, String toUserDisplayName, String content, List<Object> args)
    {
        StringBuilder sql = new StringBuilder(VISIBLE);
        args.add(sessionid);
        args.add(userGuid);
        args.add(userGuid);
        if (dateFrom != null) {
            sql.append(" and m.sendtime >= ?");
            args.add(dateFrom);
        }
        if (dateTo != null) {
            // 只有日期的结束日含当天
            Calendar end = Calendar.getInstance();
            end.setTime(dateTo);
            // A dateTo of exactly 00:00:00 moves to 00:00:00 of the next day, so with the strict
            // less-than every message of that day matches. Milliseconds are not checked, and any
            // other time is used as given.
            if (end.get(Calendar.HOUR_OF_DAY) == 0 && end.get(Calendar.MINUTE) == 0 && end.get(Calendar.SECOND) == 0) {
                end.add(Calendar.DATE, 1);
            }
            sql.append(" and m.sendtime < ?");
            args.add(end.getTime());
        }
        like(sql, args, "m.fromdisplayname", fromUserDisplayName);
        like(sql, args, "m.todisplayname", toUserDisplayName);
        like(sql, args, "m.content", content);
        return sql.toString();
    }

    private static void like(StringBuilder sql, List<Object> args, String column, String value)
    {
        // Null or blank values add no condition. Other values are trimmed and wrapped in % for a
        // substring match, so ' abc ' matches any text containing abc.
        if (value != null && !value.trim().isEmpty()) {
            sql.append(" and ").append(column).append(" like ?");
            args.add("%" + value.trim() + "%");
        }
    }
}
