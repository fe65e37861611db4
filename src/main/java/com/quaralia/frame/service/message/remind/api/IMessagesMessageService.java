/*
 * Declares the message centre's queries and changes over MessagesMessage rows, with one row for
 * each receiver. Paging and counting each have two overloads that take the same filters in
 * different positions. In the longer forms two ignored parameters come right after the send-time
 * range, which moves targetUserGuid from fourth to sixth place. The interface also covers type
 * lookups, per-type counts, moving read messages to history, and a user's reminder settings.
 */
package com.quaralia.frame.service.message.remind.api;

import com.quaralia.frame.service.message.remind.entity.MessagesMessage;
import com.quaralia.frame.service.message.remind.entity.MessagesType;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 消息中心的消息（Messages_Message）。pN 为调用方只传空值的参数，忽略。
 * scope：关键字查找范围，"0" 标题或发送人，"2" 发送人，其他为标题；
 * status："0" 待阅，"1" 已阅，"9" 归档，"notDelete" 全部，空为不过滤
 */
public interface IMessagesMessageService
{
    /**
     * The seventeen filter arguments line up one to one with the shorter countMessage, followed by
     * first, pageSize and the sort field and order.
     */
    List<MessagesMessage> paginatorMessage(String scope, Date sendTimeFrom, Date sendTimeTo, String targetUserGuid,
            String typeGuid, String urgencyLevel, String keyWord, String status, String p9, String p10, String p11,
            String p12, String p13, String p14, String p15, String p16, String p17, int first, int pageSize,
            String sortField, String sortOrder);

    /**
     * Here targetUserGuid is the sixth argument and isNoNeedRemind the seventeenth, where 0
     * (MessagesRemindKeyNames.MESSAGES_NEED_REMIND) marks a message that needs a reminder.
     */
    List<MessagesMessage> paginatorMessage(String scope, Date sendTimeFrom, Date sendTimeTo, String p4, String p5,
            String targetUserGuid, String typeGuid, String urgencyLevel, String keyWord, String status, String p11,
            String p12, String p13, String p14, String p15, String p16, String isNoNeedRemind, String p18, String p19,
            int first, int pageSize, String sortField, String sortOrder);

    int countMessage(String scope, Date sendTimeFrom, Date sendTimeTo, String targetUserGuid, String typeGuid,
            String urgencyLevel, String keyWord, String status, String p9, String p10, String p11, String p12,
            String p13, String p14, String p15, String p16, String p17);

    /**
     * Twenty filter arguments with the same leading layout as the longer paginatorMessage, except
     * that p17 sits where that method takes isNoNeedRemind.
     */
    int countMessage(String scope, Date sendTimeFrom, Date sendTimeTo, String p4, String p5, String targetUserGuid,
            String typeGuid, String urgencyLevel, String keyWord, String status, String p11, String p12, String p13,
            String p14, String p15, String p16, String p17, String p18, String p19, String p20);

    /** 把符合非空条件的消息置为 status */
    void updateMessage(String messageGuid, String typeGuid, String targetUserGuid, String p4, String p5,
            String clientIdentifier, String p7, String p8, String p9, String p10, String p11, int status);

    /**
     * Unlike the twelve-argument form, status is followed by p13, and p6 takes the place of
     * clientIdentifier.
     */
    void updateMessage(String messageGuid, String typeGuid, String targetUserGuid, String p4, String p5, String p6,
            String p7, String p8, String p9, String p10, String p11, int status, String p13);

    void deleteMessageByGuid(String messageGuid);

    /** 只删除发给该用户的消息 */
    void deleteMessageByGuid(String messageGuid, String targetUserGuid);

    /** typeGuid 为空删除该用户全部消息 */
    void delMessageByType(String typeGuid, String userGuid);

    MessagesType getMessagesTypeByTypeID(String typeID);

    MessagesType getMessagesTypeByTypeGuid(String typeGuid);

    /** 有消息的类型；userGuid 为空为全部用户 */
    List<MessagesType> listMessagesTypesUsed(String userGuid, String p2, String p3);

    /** 类型 rowguid -> 未读数 */
    Map<String, Integer> countMessageEachType(String userGuid, String p2, String p3, String p4);

    /**
     * Takes the same arguments and returns the same type-to-count map shape as
     * countMessageEachType.
     */
    Map<String, Integer> countMessageEachTypeFromDB(String userGuid, String p2, String p3, String p4);

    /** 已阅消息移到历史表 */
    void moveAllReadedToHistory();

    /** 个人提醒设置：各类型在各渠道是否接收 */
    String getMessageSetting(String userGuid);

    /** [{"typeguid","channelguid","enabled"}]：按单元格开关 */
    void saveMessageDetailData(String data, String userGuid);

    /** [{"typeguid","enabled"}]：整个类型开关 */
    void saveMessageMasterData(String data, String userGuid);
}
