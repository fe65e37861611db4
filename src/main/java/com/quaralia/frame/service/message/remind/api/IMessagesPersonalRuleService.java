/*
 * Declares the three operations on a user's opt-out rows: filtered listing, removal by user, and
 * adding one row.
 */
package com.quaralia.frame.service.message.remind.api;

import com.quaralia.frame.service.message.remind.entity.MessagesPersonalRule;

import java.util.List;

/**
 * 个人规则：一行表示用户关闭了某类型在某渠道的提醒
 */
public interface IMessagesPersonalRuleService
{
    List<MessagesPersonalRule> listMessagesPersonalRule(String userGuid, String typeGuid, String channelGuid);

    void deleteByUserGuid(String userGuid);

    void insert(MessagesPersonalRule rule);
}
