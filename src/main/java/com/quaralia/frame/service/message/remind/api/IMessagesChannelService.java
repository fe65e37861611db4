/*
 * Declares lookups, paging, uniqueness checks and create, update and delete for message channels,
 * and the same kind of maintenance for push certificate records. A channel can be fetched by
 * rowguid or by its channelid text, and a certificate by rowguid or by the app guid it belongs to.
 * Both isExist methods take, besides the ID or name, a rowguid to leave out of the check.
 */
package com.quaralia.frame.service.message.remind.api;

import com.quaralia.database.peisistence.crud.impl.model.PageData;
import com.quaralia.frame.service.message.remind.entity.MessagesChannel;
import com.quaralia.frame.service.message.remind.entity.MessagesIOSCertification;

import java.util.List;

/**
 * 消息渠道与移动端推送证书
 */
public interface IMessagesChannelService
{
    MessagesChannel getChanneByChannelGuid(String rowGuid);

    MessagesChannel getChannelByGuid(String rowGuid);

    MessagesChannel getChanneByChannelID(String channelID);

    PageData<MessagesChannel> paginatorAllChannel(String channelID, String channelName, int first, int pageSize,
            String sortField, String sortOrder);

    List<MessagesChannel> listAllChannel();

    boolean isExistChannelID(String channelID, String excludeRowGuid);

    boolean isExistChannelName(String channelName, String excludeRowGuid);

    void insertChannel(MessagesChannel channel);

    void update(MessagesChannel channel);

    void deleteChannelByGuid(String rowGuid);

    void uploadIOSCertification(MessagesIOSCertification cer);

    void updateIOSCertification(MessagesIOSCertification cer);

    void deleteIOSCertification(String rowGuid);

    MessagesIOSCertification getCerByGuid(String rowGuid);

    List<MessagesIOSCertification> listCerOfApp(String appGuid);

    List<MessagesIOSCertification> listAllIOSCertification();

    int countAllIOSCer();
}
