/*
 * Turns one send request into one messages_message row per receiver and hands each row to
 * MessagesDispatcher together with the message type. The type is looked up by typeid first, and
 * receivers come from splitting targetUserGuid. Each row is inserted before dispatch, so a failed
 * dispatch still leaves the stored message, which the catch then passes to
 * MessagesDispatcher.queue.
 */
package com.quaralia.frame.service.message.remind.impl;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.frame.service.message.remind.api.IMessagesRemindService;
import com.quaralia.frame.service.message.remind.config.MessagesRemindKeyNames;
import com.quaralia.frame.service.message.remind.entity.MessagesMessage;
import com.quaralia.frame.service.message.remind.entity.MessagesType;

import java.util.Date;
import java.util.UUID;

import org.springframework.stereotype.Service;

/**
 * 发送提醒：每个接收人一条 Messages_Message，再按规则分发到渠道
 */
@Service
public class MessagesRemindServiceImpl implements IMessagesRemindService
{
    @Override
    public void sendMessage(String title, String targetUserGuid, String fromUserGuid, String fromUserName,
            String typeID, String linkUrl, String urgencyLevel, String content, String p9, String p10,
            String clientIdentifier, String p12, String p13, String p14, String p15, String p16, String appKey,
            String p18)
    {
        CommonDao dao = CommonDao.getInstance();
        MessagesType type = dao.find("select * from messages_type where typeid = ?", MessagesType.class, typeID);
        // An unknown typeid or a blank target list ends the call silently, with nothing stored.
        if (type == null || MessagesDispatcher.isBlank(targetUserGuid)) {
            return;
        }
        // Splits on semicolons and commas: "u1; u2,,u3" gives "u1", " u2", "" and "u3"; the empty
        // piece is skipped and the others are trimmed below.
        for (String receiver : targetUserGuid.split("[;,]")) {
            if (receiver.isBlank()) {
                continue;
            }
            MessagesMessage message = new MessagesMessage();
            message.setMessageGuid(UUID.randomUUID().toString());
            message.setTypeGuid(type.getRowGuid());
            message.setTitle(title);
            message.setMessageContent(content);
            message.setLinkUrl(linkUrl);
            message.setAPPKey(appKey);
            message.setTargetUserID(receiver.trim());
            // Looks up the display name in messages_user by userid, ignoring rows whose username
            // is null.
            message.setTargetUserName(dao.queryString(
                    "select username from messages_user where userid = ? and username is not null", receiver.trim()));
            message.setFromUserID(fromUserGuid);
            message.setFromUserName(fromUserName);
            message.setSendTime(new Date());
            message.setStatus(MessagesRemindKeyNames.MESSAGES_STATUS_TOREAD);
            // A blank urgency becomes 0; a non-numeric value throws NumberFormatException here,
            // before the insert. The value is the same for every receiver, so it fails on the
            // first one and nothing is stored.
            message.setUrgencyLevel(MessagesDispatcher.isBlank(urgencyLevel) ? 0 : Integer.valueOf(urgencyLevel.trim()));
            message.setIsNoNeedRemind(MessagesRemindKeyNames.MESSAGES_NEED_REMIND);
            message.setClientIdentifier(clientIdentifier);
            dao.insert(message);
            // Only RuntimeException is caught, so a dispatch failure for one receiver does not
            // stop the loop for the rest.
            try {
                MessagesDispatcher.dispatch(message, type);
            }
            catch (RuntimeException e) {
                // 分发出错：整条消息留在待发送队列里
                MessagesDispatcher.queue(message, null, null, null, null);
            }
        }
    }
}
