/*
 * Defines the contract every delivery channel implements: one send call per message and receiver,
 * answered with one of three status codes.
 */
package com.quaralia.frame.service.message.remind.channel;

import com.quaralia.frame.service.message.remind.entity.MessagesChannel;
import com.quaralia.frame.service.message.remind.entity.MessagesMessage;

/**
 * 渠道实现类（ChannelImpClass，标注 @RemindChanneImpl，需公共无参构造）
 */
public interface IRemindChannel
{
    /**
     * The codes are plain ints, so an implementation has to return exactly one of these three
     * values.
     */
    int STATUS_FAILED = 0;

    int STATUS_OK = 1;

    int STATUS_NOT_SUPPORTED = 2;

    /**
     * @param receiver
     *            用户在该渠道上的地址（UserChannelData），可能为空
     * @param content
     *            按规则模板填好的提醒文字
     * @return STATUS_OK、STATUS_FAILED 或 STATUS_NOT_SUPPORTED；抛异常视为失败
     */
    int send(MessagesChannel channel, MessagesMessage message, String receiver, String content) throws Exception;
}
