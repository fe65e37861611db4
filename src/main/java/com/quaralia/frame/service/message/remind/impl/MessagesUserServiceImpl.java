/*
 * Stores per-user channel addresses in messages_user and resolves which channels a user gets for a
 * message type. CRUD and the paged search go straight to CommonDao. The duplicate check works on
 * the userid and channelid pair while excluding the row being edited. getFinalChannelMap looks up
 * the type by typeid and hands the channel choice to MessagesDispatcher.choose, reading its
 * channels map.
 */
package com.quaralia.frame.service.message.remind.impl;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.database.peisistence.crud.impl.model.PageData;
import com.quaralia.frame.service.message.remind.api.IMessagesUserService;
import com.quaralia.frame.service.message.remind.entity.MessagesType;
import com.quaralia.frame.service.message.remind.entity.MessagesUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.stereotype.Service;

/**
 * 用户渠道地址服务
 */
@Service
public class MessagesUserServiceImpl implements IMessagesUserService
{
    private CommonDao dao()
    {
        return CommonDao.getInstance();
    }

    @Override
    public MessagesUser getMessagesUser(String userGuid, String channelID)
    {
        // Looks up the address row of one user on one channel.
        return dao().find("select * from messages_user where userid = ? and channelid = ?", MessagesUser.class,
                userGuid, channelID);
    }

    @Override
    public MessagesUser getUserByUserGuid(String rowGuid)
    {
        return dao().find(MessagesUser.class, rowGuid);
    }

    @Override
    public PageData<MessagesUser> paginatorAllMessagesUser(String userID, String userName, int first, int pageSize,
            String sortField, String sortOrder)
    {
        StringBuilder sql = new StringBuilder("select * from messages_user where 1 = 1");
        List<Object> params = new ArrayList<>();
        // userID must match exactly after trimming, while userName is a trimmed substring match,
        // e.g. "li" becomes "%li%".
        if (userID != null && !userID.isBlank()) {
            sql.append(" and userid = ?");
            params.add(userID.trim());
        }
        if (userName != null && !userName.isBlank()) {
            sql.append(" and username like ?");
            params.add("%" + userName.trim() + "%");
        }
        // Without a sort field, rows come newest first by adddatetime, and sortOrder is ignored.
        boolean sorted = sortField != null && !sortField.isBlank();
        return dao().findPage(sql.toString(), MessagesUser.class, first, pageSize, sorted ? sortField : "adddatetime",
                sorted ? sortOrder : "desc", params.toArray());
    }

    @Override
    public boolean isExistUserIDForThatChannel(String userID, String channelID, String excludeRowGuid)
    {
        // Lets callers keep one row per user and channel: the row being edited is excluded by key,
        // and for a new row null becomes an empty string.
        return dao().queryInt("select count(*) from messages_user where userid = ? and channelid = ? and rowguid <> ?",
                userID, channelID, excludeRowGuid == null ? "" : excludeRowGuid) > 0;
    }

    @Override
    public void insertUser(MessagesUser user)
    {
        if (user.getRowGuid() == null || user.getRowGuid().isBlank()) {
            user.setRowGuid(UUID.randomUUID().toString());
        }
        dao().insert(user);
    }

    @Override
    public void updateUser(MessagesUser user)
    {
        dao().update(user);
    }

    @Override
    public void deleteUserByGuid(String rowGuid)
    {
        dao().deleteByKey(MessagesUser.class, rowGuid);
    }

    @Override
    public Map<String, String> getFinalChannelMap(String user, String typeID, String p3)
    {
        MessagesType type = dao().find("select * from messages_type where typeid = ?", MessagesType.class, typeID);
        // An unknown typeid returns null rather than an empty map.
        if (type == null) {
            return null;
        }
        Map<String, String> channels = MessagesDispatcher.choose(user, type).channels;
        // An empty choice also returns null, so callers see null both for an unknown type and for
        // no channels.
        return channels.isEmpty() ? null : channels;
    }
}
