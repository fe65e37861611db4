/*
 * Holds int constants for message status and for the remind flag, matching the Integer status and
 * isnoneedremind columns of MessagesMessage.
 */
package com.quaralia.frame.service.message.remind.config;

/**
 * Messages_Message 的状态值：0 待阅，1 已阅，9 已归档
 */
public class MessagesRemindKeyNames
{
    public static final int MESSAGES_STATUS_TOREAD = 0;

    public static final int MESSAGES_STATUS_READED = 1;

    public static final int MESSAGES_STATUS_ARCHIVED = 9;

    /** IsNoNeedRemind = 0：需要提醒 */
    public static final int MESSAGES_NEED_REMIND = 0;
}
