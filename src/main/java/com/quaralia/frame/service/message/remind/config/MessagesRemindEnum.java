/*
 * Holds the fixed channel and type codes as enum constants whose getValue returns the constant's
 * name, so ChannelID.mobile gives "mobile".
 */
package com.quaralia.frame.service.message.remind.config;

/**
 * 程序依赖的固定渠道标识与消息类型标识
 */
public class MessagesRemindEnum
{
    public enum ChannelID
    {
        mobile, gateway;

        public String getValue()
        {
            return name();
        }
    }

    public enum TypeID
    {
        waithandle, systemupdate;

        public String getValue()
        {
            return name();
        }
    }
}
