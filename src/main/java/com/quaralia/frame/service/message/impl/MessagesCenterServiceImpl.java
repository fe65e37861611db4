/*
 * Queries to-do center items and moves them between messages_center (pending) and
 * messages_center_histroy (handled or deleted). The list and count methods share buildWhere, which
 * picks the table from handleType and widens the owner filter with the leaders and items of the
 * delegations in toMe. Every value is appended to params in placeholder order. Handling or
 * deleting an item copies its row to history and removes the original; restoring reverses that
 * only for items that were never handled. Column names and sort clauses from callers are checked
 * before they enter SQL, and text that fails raises IllegalArgumentException.
 */
package com.quaralia.frame.service.message.impl;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.DbKit;
import com.quaralia.frame.service.message.api.IMessagesCenterService;
import com.quaralia.frame.service.message.commission.entity.FrameCommissionHandle;
import com.quaralia.frame.service.message.commission.entity.FrameCommissionSet;
import com.quaralia.frame.service.message.entity.MessagesCenter;
import com.quaralia.frame.service.message.entity.MessagesCenterHistroy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * 待办中心服务
 */
@Service
public class MessagesCenterServiceImpl implements IMessagesCenterService
{

    /**
     * Only these operators may follow a column in an extendAttr key. The operator is lower-cased
     * before the check, so LIKE is accepted.
     */
    private static final List<String> OPERATORS = List.of("=", "<>", "!=", ">", "<", ">=", "<=", "like");

    private CommonDao dao()
    {
        return CommonDao.getInstance();
    }

    /** handleType 决定表与条件，结果追加到 sql/params */
    private boolean isHistory(String handleType)
    {
        // 已办 and 回收站 read the history table; every other handleType, null included, reads pending
        // items.
        return "已办".equals(handleType) || "回收站".equals(handleType);
    }

    /**
     * Builds the from-and-where text shared by the count and page queries, appending to params one
     * value per ? in the order the clauses are written. Callers pass an empty list and bind it
     * exactly as filled.
     */
    private String buildWhere(String userGuid, Date dateFrom, Date dateTo, String title, String handleType,
            String clientIdentifier, String ouGuid, List<FrameCommissionSet> toMe, List<String> fromNames,
            Map<String, Object> extendAttr, List<Object> params)
    {
        StringBuilder sql = new StringBuilder(" from ")
                .append(isHistory(handleType) ? "messages_center_histroy" : "messages_center").append(" where 1 = 1");
        if ("已办".equals(handleType)) {
            // The 已办 list keeps rows that are not deleted (null counts as 0) and have a done date.
            // This leaves out rows that deleteMessage moved with no done date.
            sql.append(" and coalesce(isdeleted, 0) = 0 and donedate is not null");
        }
        else if ("回收站".equals(handleType)) {
            // The recycle bin shows both handled and unhandled rows that are marked deleted.
            sql.append(" and isdeleted = 1");
        }
        else if (isNotBlank(handleType)) {
            sql.append(" and messagetype = ?");
            params.add(handleType);
        }
        // 本人的待办，加上委托给我的人的待办
        List<String> owners = new ArrayList<>();
        List<Object> ownerParams = new ArrayList<>();
        // A blank userGuid adds no own-item clause. If no delegation clause is added either, no
        // owner filter applies at all.
        if (isNotBlank(userGuid)) {
            owners.add(isNotBlank(ouGuid) ? "(userguid = ? and ouguid = ?)" : "userguid = ?");
            ownerParams.add(userGuid);
            if (isNotBlank(ouGuid)) {
                ownerParams.add(ouGuid);
            }
        }
        // Delegated items are never added to the 回收站 list.
        if (toMe != null && !"回收站".equals(handleType)) {
            Date now = new Date();
            for (FrameCommissionSet set : toMe) {
                // The 已办 list reads the done-list flag and every other list reads the pending
                // flag; only 1 passes.
                Integer show = "已办".equals(handleType) ? set.getCanShowInWaitHandleDone() : set.getCanShowInWaitHandle();
                if (show == null || show != 1) {
                    continue;
                }
                Integer type = set.getCommissionType();
                // A time delegation is skipped when now is outside its dates, e.g. one starting
                // tomorrow; an open end never excludes it.
                if (type != null && type == 20) {
                    if ((set.getCommissionFromDate() != null && now.before(set.getCommissionFromDate()))
                            || (set.getCommissionToDate() != null && now.after(set.getCommissionToDate()))) {
                        continue;
                    }
                    if (isNotBlank(set.getLeaderOuGuid())) {
                        owners.add("(userguid = ? and ouguid = ?)");
                        ownerParams.add(set.getLeadUserGuid());
                        ownerParams.add(set.getLeaderOuGuid());
                    }
                    else {
                        owners.add("userguid = ?");
                        ownerParams.add(set.getLeadUserGuid());
                    }
                }
                else if (type != null && type == 30) {
                    // An item delegation adds just its linked items, with no date check.
                    owners.add("messageitemguid in (select messageitemsguid from frame_commissionhandle where commissionguid = ?)");
                    ownerParams.add(set.getCommissionGuid());
                }
            }
        }
        // The owner clauses are joined with or inside one pair of parentheses so they do not mix
        // with the and conditions. E.g. own items plus one item delegation give (userguid = ? or
        // messageitemguid in (...)).
        if (!owners.isEmpty()) {
            sql.append(" and (").append(String.join(" or ", owners)).append(")");
            // ownerParams is held back until here, after the handleType value, so the values stay
            // in step with the text.
            params.addAll(ownerParams);
        }
        if (dateFrom != null) {
            sql.append(" and generatedate >= ?");
            params.add(dateFrom);
        }
        if (dateTo != null) {
            sql.append(" and generatedate < ?");
            // The upper bound is exclusive against endOf(dateTo).
            params.add(endOf(dateTo));
        }
        if (isNotBlank(title)) {
            sql.append(" and title like ?");
            params.add("%" + title + "%");
        }
        if (isNotBlank(clientIdentifier)) {
            sql.append(" and clientidentifier = ?");
            params.add(clientIdentifier);
        }
        if (fromNames != null && !fromNames.isEmpty()) {
            // One ? per name, e.g. three names give in (?, ?, ?).
            sql.append(" and fromdispname in (").append(String.join(", ", java.util.Collections.nCopies(fromNames.size(), "?")))
                    .append(")");
            params.addAll(fromNames);
        }
        if (extendAttr != null) {
            for (Map.Entry<String, Object> e : extendAttr.entrySet()) {
                // The key takes the form column or column:operator, e.g. status:>= gives and
                // status >= ?; without an operator, = is used.
                String[] parts = e.getKey().split(":");
                String op = parts.length > 1 ? parts[1].trim().toLowerCase() : "=";
                // The column and operator go into the SQL text, so anything that fails
                // DbKit.isColumnName or OPERATORS is rejected before it is appended.
                if (!DbKit.isColumnName(parts[0].trim()) || !OPERATORS.contains(op)) {
                    throw new IllegalArgumentException("extendAttr: " + e.getKey());
                }
                sql.append(" and ").append(parts[0].trim()).append(" ").append(op).append(" ?");
                // The value itself is always bound as a parameter.
                params.add(e.getValue());
            }
        }
        return sql.toString();
    }

    /** 只有日期的截止日包含当天 */
    private static Date endOf(Date dateTo)
    {
        Calendar c = Calendar.getInstance();
        c.setTime(dateTo);
        // A value at exactly midnight is taken as a whole day, so the bound moves to the next
        // midnight and items up to 23:59:59 that day are included. Milliseconds are not checked.
        if (c.get(Calendar.HOUR_OF_DAY) == 0 && c.get(Calendar.MINUTE) == 0 && c.get(Calendar.SECOND) == 0) {
            c.add(Calendar.DAY_OF_MONTH, 1);
            return c.getTime();
        }
        // A dateTo that carries a time stays inclusive by one second, e.g. 14:30:00 lets
        // 14:30:00.500 through.
        return new Date(dateTo.getTime() + 1000);
    }

    /**
     * Validates a sort clause and returns it trimmed, with one leading space, or empty text when
     * it is blank. A leading order by is stripped only for the check. Each comma-separated item
     * must be a column or table.column, with an optional asc or desc.
     */
    private static String orderBy(String orderBy)
    {
        if (!isNotBlank(orderBy)) {
            return "";
        }
        String clause = orderBy.trim();
        String body = clause.replaceFirst("(?i)^order\\s+by\\s+", "");
        for (String item : body.split(",", -1)) {
            String[] parts = item.trim().split("\\s+");
            // Any other shape fails, such as a function call, extra words, or the empty item left
            // by a trailing comma.
            if (parts.length > 2 || !parts[0].matches("\\w+(\\.\\w+)?") || (parts.length == 2
                    && !"asc".equalsIgnoreCase(parts[1]) && !"desc".equalsIgnoreCase(parts[1]))) {
                throw new IllegalArgumentException("orderBy: " + orderBy);
            }
        }
        return " " + clause;
    }

    @Override
    public int getTotalCount(String userGuid, Date dateFrom, Date dateTo, String title, String handleType,
            String clientIdentifier, int flag, String ouGuid, List<FrameCommissionSet> toMe,
            List<FrameCommissionSet> toOthers, List<String> fromNames, Map<String, Object> extendAttr)
    {
        List<Object> params = new ArrayList<>();
        String where = buildWhere(userGuid, dateFrom, dateTo, title, handleType, clientIdentifier, ouGuid, toMe,
                fromNames, extendAttr, params);
        // Uses the same filter text as the paged queryForList, so totals and pages agree.
        return dao().queryInt("select count(*)" + where, params.toArray());
    }

    @Override
    public int getTotalCount(String userGuid, Date dateFrom, Date dateTo, String title, String handleType,
            String clientIdentifier, int flag, String ouGuid, List<FrameCommissionSet> toMe,
            List<FrameCommissionSet> toOthers)
    {
        // The shorter overloads pass null for fromNames and extendAttr, which adds no clauses.
        return getTotalCount(userGuid, dateFrom, dateTo, title, handleType, clientIdentifier, flag, ouGuid, toMe,
                toOthers, null, null);
    }

    @Override
    public int getTotalCount(String userGuid, List<FrameCommissionHandle> handles)
    {
        List<Object> params = new ArrayList<>();
        String where = handleWhere(userGuid, handles, params);
        return where == null ? 0 : dao().queryInt("select count(*)" + where, params.toArray());
    }

    private String handleWhere(String userGuid, List<FrameCommissionHandle> handles, List<Object> params)
    {
        // null tells callers there is nothing to query; they return 0 or an empty list without
        // touching the database.
        if (handles == null || handles.isEmpty()) {
            return null;
        }
        StringBuilder sql = new StringBuilder(" from messages_center where messageitemguid in (");
        for (int i = 0; i < handles.size(); i++) {
            sql.append(i == 0 ? "?" : ", ?");
            // Reads the raw messageitemsguid column of each handle row.
            params.add(handles.get(i).getStr("messageitemsguid"));
        }
        sql.append(")");
        if (isNotBlank(userGuid)) {
            sql.append(" and userguid = ?");
            params.add(userGuid);
        }
        return sql.toString();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Record> List<T> queryForList(String userGuid, Date dateFrom, Date dateTo, String title,
            String handleType, String clientIdentifier, String orderBy, int flag, String ouGuid,
            List<FrameCommissionSet> toMe, List<FrameCommissionSet> toOthers, int first, int pageSize,
            List<String> fromNames, Map<String, Object> extendAttr)
    {
        List<Object> params = new ArrayList<>();
        String where = buildWhere(userGuid, dateFrom, dateTo, title, handleType, clientIdentifier, ouGuid, toMe,
                fromNames, extendAttr, params);
        // The row type follows the table chosen in buildWhere, so history columns such as donedate
        // are mapped.
        Class<? extends Record> cls = isHistory(handleType) ? MessagesCenterHistroy.class : MessagesCenter.class;
        // Sorting comes only from the checked orderBy text, which is why the DAO's own sort
        // arguments are null.
        return (List<T>) dao().findPageList("select *" + where + orderBy(orderBy), cls, first, pageSize, null, null,
                params.toArray());
    }

    @Override
    public <T extends Record> List<T> queryForList(String userGuid, Date dateFrom, Date dateTo, String title,
            String handleType, String clientIdentifier, String orderBy, int flag, String ouGuid,
            List<FrameCommissionSet> toMe, List<FrameCommissionSet> toOthers, int first, int pageSize)
    {
        return queryForList(userGuid, dateFrom, dateTo, title, handleType, clientIdentifier, orderBy, flag, ouGuid,
                toMe, toOthers, first, pageSize, null, null);
    }

    @Override
    public List<MessagesCenter> queryForList(String userGuid, String orderBy, List<FrameCommissionHandle> handles,
            int first, int pageSize)
    {
        List<Object> params = new ArrayList<>();
        String where = handleWhere(userGuid, handles, params);
        if (where == null) {
            return new ArrayList<>();
        }
        return dao().findPageList("select *" + where + orderBy(orderBy), MessagesCenter.class, first, pageSize, null,
                null, params.toArray());
    }

    @Override
    public MessagesCenter getDetail(String messageItemGuid, String userGuid)
    {
        // With a userGuid, the item must also belong to that user or null is returned; without
        // one, the lookup is by key alone.
        if (isNotBlank(userGuid)) {
            return dao().find("select * from messages_center where messageitemguid = ? and userguid = ?",
                    MessagesCenter.class, messageItemGuid, userGuid);
        }
        return dao().find(MessagesCenter.class, messageItemGuid);
    }

    /** 把待办移到历史表 */
    private void moveToHistory(String messageItemGuid, String userGuid, Date doneDate, String operatorGuid,
            String operatorForDisplayGuid, int isDeleted)
    {
        // Uses getDetail's owner check, so a userGuid that does not match leaves the item
        // untouched.
        MessagesCenter center = getDetail(messageItemGuid, userGuid);
        if (center == null) {
            return;
        }
        MessagesCenterHistroy history = new MessagesCenterHistroy();
        // putAll copies every pending column, the key included, into the history row.
        history.putAll(center);
        history.setDoneDate(doneDate);
        history.setOperatorGuid(operatorGuid);
        history.setOperatorForDisplayGuid(operatorForDisplayGuid);
        history.setIsDeleted(isDeleted);
        // Removing any history row with the same key first keeps the insert from hitting an
        // existing key.
        dao().deleteByKey(MessagesCenterHistroy.class, messageItemGuid);
        dao().insert(history);
        dao().delete(center);
    }

    @Override
    public void deleteMessage(String messageItemGuid, String userGuid)
    {
        // The item goes to history with no done date and isdeleted set to 1, so it appears only in
        // the 回收站 list.
        moveToHistory(messageItemGuid, userGuid, null, null, null, 1);
    }

    @Override
    public void updateMessageType(String messageItemGuid, String messageType, String userGuid)
    {
        List<Object> params = new ArrayList<>(Arrays.asList(messageType, messageItemGuid));
        // userCond appends its value after the two values already in params, matching the
        // placeholder order.
        dao().execute("update messages_center set messagetype = ? where messageitemguid = ?" + userCond(userGuid, params),
                params.toArray());
    }

    /**
     * Adds the owner condition and its value together, so it must be called after all earlier
     * values are in params.
     */
    private static String userCond(String userGuid, List<Object> params)
    {
        if (isNotBlank(userGuid)) {
            params.add(userGuid);
            return " and userguid = ?";
        }
        return "";
    }

    @Override
    public void updateMessageDeleted(String messageItemGuid, int isDeleted, String userGuid)
    {
        List<Object> params = new ArrayList<>(Arrays.asList(isDeleted, messageItemGuid));
        // Acts on the history table only, e.g. 1 sends a handled item to the recycle bin and 0
        // brings it back to the 已办 list.
        dao().execute("update messages_center_histroy set isdeleted = ? where messageitemguid = ?"
                + userCond(userGuid, params), params.toArray());
    }

    @Override
    public void restoreHandledMessage(String messageItemGuid, String userGuid)
    {
        List<Object> params = new ArrayList<>(Arrays.asList(messageItemGuid));
        MessagesCenterHistroy history = dao().find("select * from messages_center_histroy where messageitemguid = ?"
                + userCond(userGuid, params), MessagesCenterHistroy.class, params.toArray());
        if (history == null) {
            return;
        }
        if (history.getDoneDate() != null) {
            // 已办后删除的，只恢复到已办
            updateMessageDeleted(messageItemGuid, 0, userGuid);
            return;
        }
        MessagesCenter center = new MessagesCenter();
        center.putAll(history);
        // Same order as moveToHistory: clear any pending row with this key, insert the copy, then
        // drop the history row.
        dao().deleteByKey(MessagesCenter.class, messageItemGuid);
        dao().insert(center);
        dao().delete(history);
    }

    @Override
    public void deleteMessageForEver(String messageItemGuid, String userGuid)
    {
        List<Object> params = new ArrayList<>(Arrays.asList(messageItemGuid));
        // The condition and its one user value are built once and reused, since both deletes have
        // the same placeholders.
        String cond = userCond(userGuid, params);
        dao().execute("delete from messages_center_histroy where messageitemguid = ?" + cond, params.toArray());
        dao().execute("delete from messages_center where messageitemguid = ?" + cond, params.toArray());
    }

    @Override
    public void updateMessageHandled(String messageItemGuid, Date doneDate, String userGuid, String operatorGuid,
            String operatorForDisplayGuid)
    {
        // A null doneDate becomes now, because a done date is what places the row in the 已办 list.
        moveToHistory(messageItemGuid, userGuid, doneDate == null ? new Date() : doneDate, operatorGuid,
                operatorForDisplayGuid, 0);
    }

    @Override
    public List<MessagesCenter> selectMessagesCenter(String commissionGuid)
    {
        // Lists the pending items linked to one delegation, newest first; handled items in history
        // are left out.
        return dao().findList("select * from messages_center where messageitemguid in "
                + "(select messageitemsguid from frame_commissionhandle where commissionguid = ?) order by generatedate desc",
                MessagesCenter.class, commissionGuid);
    }

    private static boolean isNotBlank(String s)
    {
        return s != null && !s.isBlank();
    }
}
