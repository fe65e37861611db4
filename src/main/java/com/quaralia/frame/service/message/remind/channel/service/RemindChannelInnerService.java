/*
 * Delivers a reminder by inserting an OnlineMessageInfo row for the receiver with no readtime set.
 * The popup queries in OnlineMessageInfoServiceImpl therefore count it as unread.
 */
package com.quaralia.frame.service.message.remind.channel.service;

import com.quaralia.core.annotation.scan.RemindChanneImpl;
import com.quaralia.core.dao.CommonDao;
import com.quaralia.frame.service.message.entity.OnlineMessageInfo;
import com.quaralia.frame.service.message.remind.channel.IRemindChannel;
import com.quaralia.frame.service.message.remind.entity.MessagesChannel;
import com.quaralia.frame.service.message.remind.entity.MessagesMessage;

import java.util.Date;
import java.util.UUID;

/**
 * 系统内部渠道：提醒写入接收人的系统弹出提醒（Messages_OnlineMessageInfo）
 */
@RemindChanneImpl
public class RemindChannelInnerService implements IRemindChannel
{
    @Override
    public int send(MessagesChannel channel, MessagesMessage message, String receiver, String content)
    {
        OnlineMessageInfo info = new OnlineMessageInfo();
        // Each call gets a fresh random UUID as its guid, so sending the same message twice
        // inserts two rows.
        info.setMessageGuid(UUID.randomUUID().toString());
        // The message's target user value becomes the popup row's user guid, which is the column
        // the popup queries filter on.
        info.setUserGuid(message.getTargetUserID());
        info.setContent(content);
        info.setSendTime(new Date());
        CommonDao.getInstance().insert(info);
        // Returns STATUS_OK once the insert returns. If the insert throws, the exception leaves
        // send, and the interface treats that as a failure.
        return STATUS_OK;
    }
}
