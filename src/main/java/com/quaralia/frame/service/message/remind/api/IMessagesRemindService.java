package com.quaralia.frame.service.message.remind.api;

/**
 * 发送提醒：每个接收人一条消息，按规则分发到渠道，每次尝试记日志，失败进入待重发队列
 */
public interface IMessagesRemindService
{
    /**
     * @param targetUserGuid
     *            接收人 guid，多个以 ";" 或 "," 分隔
     * @param urgencyLevel
     *            0 普通，1 紧急，2 重要
     */
    void sendMessage(String title, String targetUserGuid, String fromUserGuid, String fromUserName, String typeID,
            String linkUrl, String urgencyLevel, String content, String p9, String p10, String clientIdentifier,
            String p12, String p13, String p14, String p15, String p16, String appKey, String p18);
}
