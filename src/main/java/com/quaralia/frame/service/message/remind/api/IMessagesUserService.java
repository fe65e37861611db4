/*
 * Declares storage of user addresses per channel and the choice of channels for one delivery. A
 * MessagesUser row ties a user and a channel ID to an address. getFinalChannelMap returns, keyed
 * by channel rowguid, the address each chosen channel gets, which is the kind of value
 * IRemindChannel.send takes as receiver.
 */
package com.quaralia.frame.service.message.remind.api;

import com.quaralia.database.peisistence.crud.impl.model.PageData;
import com.quaralia.frame.service.message.remind.entity.MessagesUser;

import java.util.Map;

/**
 * 用户在各渠道的地址（Messages_User）与发送渠道的选择
 */
public interface IMessagesUserService
{
    MessagesUser getMessagesUser(String userGuid, String channelID);

    /** 按 Messages_User 的 rowguid 取 */
    MessagesUser getUserByUserGuid(String rowGuid);

    PageData<MessagesUser> paginatorAllMessagesUser(String userID, String userName, int first, int pageSize,
            String sortField, String sortOrder);

    boolean isExistUserIDForThatChannel(String userID, String channelID, String excludeRowGuid);

    void insertUser(MessagesUser user);

    void updateUser(MessagesUser user);

    void deleteUserByGuid(String rowGuid);

    /**
     * 该类型消息发给该用户时使用的渠道：渠道 rowguid -> 用户在渠道上的地址。
     * user 为用户 guid（也接受显示名）；无渠道时为 null
     */
    Map<String, String> getFinalChannelMap(String user, String typeID, String p3);
}
