/*
 * Serves the message centre's stored messages, types and per-user channel settings over
 * messages_message and related tables. The paged queries and the counts share one filter builder,
 * where, so a page and its count always use the same conditions and parameter order. The settings
 * methods read and write messages_personalrule, where each row switches off one channel of one
 * type for one user. getMessageSetting combines these rows with the enabled rules into JSON, and
 * the two save methods rewrite them from JSON sent by the client.
 */
package com.quaralia.frame.service.message.remind.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.DbKit;
import com.quaralia.frame.service.message.remind.api.IMessagesMessageService;
import com.quaralia.frame.service.message.remind.config.MessagesRemindKeyNames;
import com.quaralia.frame.service.message.remind.entity.MessagesChannel;
import com.quaralia.frame.service.message.remind.entity.MessagesMessage;
import com.quaralia.frame.service.message.remind.entity.MessagesType;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.stereotype.Service;

/**
 * 消息中心的消息服务
 */
@Service
public class MessagesMessageServiceImpl implements IMessagesMessageService
{

    /**
     * The same column list is used on both sides of the history insert-select, so source and
     * target columns line up by position.
     */
    private static final String COLUMNS = "messageguid, typeguid, title, messagecontent, linkurl, appkey, targetuserid,"
            + " targetusername, fromuserid, fromusername, sendtime, status, urgencylevel, isnoneedremind, clientidentifier";

    private CommonDao dao()
    {
        return CommonDao.getInstance();
    }

    private static boolean isBlank(String s)
    {
        return s == null || s.isBlank();
    }

    /**
     * This returns the text from "from" onwards. It appends each bound value to the caller's
     * params list in placeholder order, so callers must add nothing to params before calling it.
     */
    private String where(String scope, Date from, Date to, String targetUserGuid, String typeGuid, String urgencyLevel,
            String keyWord, String status, String isNoNeedRemind, List<Object> params)
    {
        StringBuilder sql = new StringBuilder(" from messages_message where 1 = 1");
        if (from != null) {
            sql.append(" and sendtime >= ?");
            params.add(from);
        }
        if (to != null) {
            sql.append(" and sendtime <= ?");
            params.add(to);
        }
        if (!isBlank(targetUserGuid)) {
            sql.append(" and targetuserid = ?");
            params.add(targetUserGuid);
        }
        if (!isBlank(typeGuid)) {
            sql.append(" and typeguid = ?");
            params.add(typeGuid);
        }
        if (!isBlank(urgencyLevel)) {
            sql.append(" and urgencylevel = ?");
            // urgencyLevel must be an integer string. Integer.valueOf throws for anything else.
            params.add(Integer.valueOf(urgencyLevel.trim()));
        }
        if (!isBlank(keyWord)) {
            String like = "%" + keyWord.trim() + "%";
            // Keyword scope "0" matches title or sender name, and scope "2" matches sender name
            // only. Any other scope, including null, matches title only.
            if ("0".equals(scope)) {
                sql.append(" and (title like ? or fromusername like ?)");
                params.add(like);
                params.add(like);
            }
            else {
                sql.append("2".equals(scope) ? " and fromusername like ?" : " and title like ?");
                params.add(like);
            }
        }
        // A status of "notDelete" applies no status filter.
        if (!isBlank(status) && !"notDelete".equals(status)) {
            sql.append(" and status = ?");
            params.add(Integer.valueOf(status.trim()));
        }
        if (!isBlank(isNoNeedRemind)) {
            // coalesce makes rows with no isnoneedremind value count as 0.
            sql.append(" and coalesce(isnoneedremind, 0) = ?");
            params.add(Integer.valueOf(isNoNeedRemind.trim()));
        }
        return sql.toString();
    }

    /** 排序字段与方向可为以 ";" 分隔、一一对应的列表 */
    private static String orderBy(String sortField, String sortOrder)
    {
        if (isBlank(sortField)) {
            return " order by sendtime desc";
        }
        // Fields and directions pair up by position, and a missing direction means ascending. For
        // example, "sendtime;title" with "desc" gives " order by sendtime desc, title asc".
        String[] fields = sortField.split(";");
        String[] orders = isBlank(sortOrder) ? new String[0] : sortOrder.split(";");
        List<String> parts = new ArrayList<>();
        for (int i = 0; i < fields.length; i++) {
            String field = fields[i].trim();
            // Each field is joined into the SQL text rather than bound as a parameter. A name that
            // DbKit.isColumnName rejects throws IllegalArgumentException.
            if (!DbKit.isColumnName(field)) {
                throw new IllegalArgumentException("sort field: " + field);
            }
            boolean desc = i < orders.length && "desc".equalsIgnoreCase(orders[i].trim());
            parts.add(field + (desc ? " desc" : " asc"));
        }
        return " order by " + String.join(", ", parts);
    }

    private List<MessagesMessage> page(String where, List<Object> params, int first, int pageSize, String sortField,
            String sortOrder)
    {
        // The ORDER BY is already part of the SQL here, so findPageList gets null for its own sort
        // arguments.
        return dao().findPageList("select *" + where + orderBy(sortField, sortOrder), MessagesMessage.class, first,
                pageSize, null, null, params.toArray());
    }

    @Override
    public List<MessagesMessage> paginatorMessage(String scope, Date sendTimeFrom, Date sendTimeTo,
            String targetUserGuid, String typeGuid, String urgencyLevel, String keyWord, String status, String p9,
            String p10, String p11, String p12, String p13, String p14, String p15, String p16, String p17, int first,
            int pageSize, String sortField, String sortOrder)
    {
        List<Object> params = new ArrayList<>();
        String where = where(scope, sendTimeFrom, sendTimeTo, targetUserGuid, typeGuid, urgencyLevel, keyWord, status,
                null, params);
        return page(where, params, first, pageSize, sortField, sortOrder);
    }

    @Override
    public List<MessagesMessage> paginatorMessage(String scope, Date sendTimeFrom, Date sendTimeTo, String p4,
            String p5, String targetUserGuid, String typeGuid, String urgencyLevel, String keyWord, String status,
            String p11, String p12, String p13, String p14, String p15, String p16, String isNoNeedRemind, String p18,
            String p19, int first, int pageSize, String sortField, String sortOrder)
    {
        List<Object> params = new ArrayList<>();
        // This overload also forwards isNoNeedRemind, which the other paginatorMessage passes as
        // null.
        String where = where(scope, sendTimeFrom, sendTimeTo, targetUserGuid, typeGuid, urgencyLevel, keyWord, status,
                isNoNeedRemind, params);
        return page(where, params, first, pageSize, sortField, sortOrder);
    }

    @Override
    public int countMessage(String scope, Date sendTimeFrom, Date sendTimeTo, String targetUserGuid, String typeGuid,
            String urgencyLevel, String keyWord, String status, String p9, String p10, String p11, String p12,
            String p13, String p14, String p15, String p16, String p17)
    {
        List<Object> params = new ArrayList<>();
        String where = where(scope, sendTimeFrom, sendTimeTo, targetUserGuid, typeGuid, urgencyLevel, keyWord, status,
                null, params);
        // Because it is built by the same where call, the count matches the rows that
        // paginatorMessage would page through with the same filters.
        return dao().queryInt("select count(*)" + where, params.toArray());
    }

    @Override
    public int countMessage(String scope, Date sendTimeFrom, Date sendTimeTo, String p4, String p5,
            String targetUserGuid, String typeGuid, String urgencyLevel, String keyWord, String status, String p11,
            String p12, String p13, String p14, String p15, String p16, String p17, String p18, String p19, String p20)
    {
        List<Object> params = new ArrayList<>();
        // p17 sits in the same position as isNoNeedRemind in the longer paginatorMessage and feeds
        // the same filter.
        String where = where(scope, sendTimeFrom, sendTimeTo, targetUserGuid, typeGuid, urgencyLevel, keyWord, status,
                p17, params);
        return dao().queryInt("select count(*)" + where, params.toArray());
    }

    @Override
    public void updateMessage(String messageGuid, String typeGuid, String targetUserGuid, String p4, String p5,
            String clientIdentifier, String p7, String p8, String p9, String p10, String p11, int status)
    {
        StringBuilder cond = new StringBuilder();
        List<Object> params = new ArrayList<>();
        // status is bound first because its placeholder comes before the WHERE placeholders.
        params.add(status);
        String[][] filters = {{"messageguid", messageGuid}, {"typeguid", typeGuid}, {"targetuserid", targetUserGuid},
                {"clientidentifier", clientIdentifier}};
        for (String[] f : filters) {
            if (!isBlank(f[1])) {
                // For example, with only messageGuid and targetUserGuid set, this builds " where
                // messageguid = ? and targetuserid = ?" with parameters [status, messageGuid,
                // targetUserGuid].
                cond.append(cond.length() == 0 ? " where " : " and ").append(f[0]).append(" = ?");
                params.add(f[1]);
            }
        }
        // 没有任何条件时不改动
        if (cond.length() > 0) {
            dao().execute("update messages_message set status = ?" + cond, params.toArray());
        }
    }

    @Override
    public void updateMessage(String messageGuid, String typeGuid, String targetUserGuid, String p4, String p5,
            String p6, String p7, String p8, String p9, String p10, String p11, int status, String p13)
    {
        // This overload forwards only the message, type and target filters and the status, so
        // clientidentifier is not applied here.
        updateMessage(messageGuid, typeGuid, targetUserGuid, null, null, null, null, null, null, null, null, status);
    }

    @Override
    public void deleteMessageByGuid(String messageGuid)
    {
        dao().deleteByKey(MessagesMessage.class, messageGuid);
    }

    @Override
    public void deleteMessageByGuid(String messageGuid, String targetUserGuid)
    {
        // A row is removed only when both the message guid and the target user match.
        dao().execute("delete from messages_message where messageguid = ? and targetuserid = ?", messageGuid,
                targetUserGuid);
    }

    @Override
    public void delMessageByType(String typeGuid, String userGuid)
    {
        // A blank type deletes every message of the user.
        if (isBlank(typeGuid)) {
            dao().execute("delete from messages_message where targetuserid = ?", userGuid);
        }
        else {
            dao().execute("delete from messages_message where targetuserid = ? and typeguid = ?", userGuid, typeGuid);
        }
    }

    @Override
    public MessagesType getMessagesTypeByTypeID(String typeID)
    {
        return dao().find("select * from messages_type where typeid = ?", MessagesType.class, typeID);
    }

    @Override
    public MessagesType getMessagesTypeByTypeGuid(String typeGuid)
    {
        return dao().find(MessagesType.class, typeGuid);
    }

    @Override
    public List<MessagesType> listMessagesTypesUsed(String userGuid, String p2, String p3)
    {
        // A blank user returns every type that has at least one message of any user.
        if (isBlank(userGuid)) {
            return dao().findList("select * from messages_type where rowguid in (select typeguid from messages_message)"
                    + " order by ordernumber", MessagesType.class);
        }
        return dao().findList("select * from messages_type where rowguid in"
                + " (select typeguid from messages_message where targetuserid = ?) order by ordernumber",
                MessagesType.class, userGuid);
    }

    @Override
    public Map<String, Integer> countMessageEachType(String userGuid, String p2, String p3, String p4)
    {
        return countMessageEachTypeFromDB(userGuid, p2, p3, p4);
    }

    @Override
    public Map<String, Integer> countMessageEachTypeFromDB(String userGuid, String p2, String p3, String p4)
    {
        Map<String, Integer> result = new LinkedHashMap<>();
        // Only messages with the to-read status are counted, so types with none are absent from
        // the map instead of mapped to 0.
        for (Record r : dao().findList("select typeguid, count(*) cnt from messages_message where targetuserid = ?"
                + " and status = ? group by typeguid", Record.class, userGuid, MessagesRemindKeyNames.MESSAGES_STATUS_TOREAD)) {
            result.put(r.getStr("typeguid"), r.getInt("cnt"));
        }
        return result;
    }

    @Override
    public void moveAllReadedToHistory()
    {
        // The order matters. Old history copies of the read messages are removed first so the
        // insert cannot duplicate them, and the final delete removes only read messages that now
        // exist in history.
        dao().execute("delete from messages_message_history where messageguid in"
                + " (select messageguid from messages_message where status = ?)", MessagesRemindKeyNames.MESSAGES_STATUS_READED);
        dao().execute("insert into messages_message_history (" + COLUMNS + ") select " + COLUMNS
                + " from messages_message where status = ?", MessagesRemindKeyNames.MESSAGES_STATUS_READED);
        dao().execute("delete from messages_message where status = ? and messageguid in"
                + " (select messageguid from messages_message_history)", MessagesRemindKeyNames.MESSAGES_STATUS_READED);
    }

    /** 类型已启用规则的渠道 */
    private List<MessagesChannel> enabledChannels(String typeGuid)
    {
        // This uses the same enabled rule as the dispatcher: isenable 1 or 2, ordered by channel
        // ordernumber.
        return dao().findList("select c.* from messages_channel c join messages_rule r on r.channelguid = c.rowguid"
                + " where r.typeguid = ? and r.isenable in (1, 2) order by c.ordernumber", MessagesChannel.class, typeGuid);
    }

    @Override
    public String getMessageSetting(String userGuid)
    {
        List<String> off = new ArrayList<>();
        for (Record r : dao().findList("select typeguid, channelguid from messages_personalrule where userid = ?",
                Record.class, userGuid)) {
            // Each switched-off pair is stored as "typeguid|channelguid" for the containment test
            // below.
            off.add(r.getStr("typeguid") + "|" + r.getStr("channelguid"));
        }
        JSONArray types = new JSONArray();
        for (MessagesType type : dao().findList("select * from messages_type order by ordernumber", MessagesType.class)) {
            JSONArray channels = new JSONArray();
            boolean anyOn = false;
            for (MessagesChannel channel : enabledChannels(type.getRowGuid())) {
                // A channel is on unless a personal rule switches it off. A type reports enabled
                // when at least one of its channels is on, so a type with no enabled channels
                // reports false.
                boolean on = !off.contains(type.getRowGuid() + "|" + channel.getRowGuid());
                anyOn |= on;
                JSONObject c = new JSONObject(new LinkedHashMap<>());
                c.put("channelguid", channel.getRowGuid());
                c.put("channelname", channel.getChannelName());
                c.put("enabled", on);
                channels.add(c);
            }
            JSONObject t = new JSONObject(new LinkedHashMap<>());
            t.put("typeguid", type.getRowGuid());
            t.put("typename", type.getTypeName());
            t.put("enabled", anyOn);
            t.put("channels", channels);
            types.add(t);
        }
        // The result has the shape {"types":[{typeguid, typename, enabled, channels:[{channelguid,
        // channelname, enabled}]}]}.
        JSONObject result = new JSONObject();
        result.put("types", types);
        return result.toJSONString();
    }

    private static JSONArray items(String data)
    {
        // A JSON array is used as it is, a single object is wrapped in a one-element array, and
        // any other value gives an empty array.
        Object parsed = JSON.parse(data);
        if (parsed instanceof JSONArray) {
            return (JSONArray) parsed;
        }
        JSONArray one = new JSONArray();
        if (parsed instanceof JSONObject) {
            one.add(parsed);
        }
        return one;
    }

    private void switchOff(String userGuid, String typeGuid, String channelGuid)
    {
        // The row's presence is itself the off switch, so no enabled flag is stored.
        dao().execute("insert into messages_personalrule (rowguid, userid, typeguid, channelguid) values (?, ?, ?, ?)",
                UUID.randomUUID().toString(), userGuid, typeGuid, channelGuid);
    }

    @Override
    public void saveMessageDetailData(String data, String userGuid)
    {
        for (Object o : items(data)) {
            JSONObject item = (JSONObject) o;
            String typeGuid = item.getString("typeguid");
            String channelGuid = item.getString("channelguid");
            // The existing rule for this type and channel is deleted first, so saving an item
            // twice leaves at most one row. Turning a channel on only needs this delete.
            dao().execute("delete from messages_personalrule where userid = ? and typeguid = ? and channelguid = ?",
                    userGuid, typeGuid, channelGuid);
            // getBooleanValue treats a missing "enabled" as false, so such an item switches the
            // channel off.
            if (!item.getBooleanValue("enabled")) {
                switchOff(userGuid, typeGuid, channelGuid);
            }
        }
    }

    @Override
    public void saveMessageMasterData(String data, String userGuid)
    {
        for (Object o : items(data)) {
            JSONObject item = (JSONObject) o;
            String typeGuid = item.getString("typeguid");
            // This clears every personal rule of the user for the type, which turns all its
            // channels back on before any are switched off again.
            dao().execute("delete from messages_personalrule where userid = ? and typeguid = ?", userGuid, typeGuid);
            if (!item.getBooleanValue("enabled")) {
                // Turning a type off inserts one rule for each channel enabled at this moment.
                // Channels enabled for the type afterwards are not covered.
                for (MessagesChannel channel : enabledChannels(typeGuid)) {
                    switchOff(userGuid, typeGuid, channel.getRowGuid());
                }
            }
        }
    }
}
