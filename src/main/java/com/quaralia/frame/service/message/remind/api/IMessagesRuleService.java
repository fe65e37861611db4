/*
 * Declares lookups and maintenance for MessagesRule rows, each tying a type guid to a channel guid
 * with an enable flag and a message template. A rule can be fetched by its pair or by rowguid,
 * listed for one type, or paged by type and enable flag.
 */
package com.quaralia.frame.service.message.remind.api;

import com.quaralia.database.peisistence.crud.impl.model.PageData;
import com.quaralia.frame.service.message.remind.entity.MessagesRule;

import java.util.List;

/**
 * 消息规则，每个（类型，渠道）一行；IsEnable 0 禁用，1 默认启用，2 有条件启用
 */
public interface IMessagesRuleService
{
    MessagesRule getRuleByTypeAndChannel(String typeGuid, String channelGuid);

    List<String> listChannelGuidByTypeGuidEnabled(String typeGuid, boolean onlyEnabled);

    /** 该类型的全部规则 */
    List<MessagesRule> listEnabledRuls(String typeGuid);

    PageData<MessagesRule> paginatorAllRules(String typeGuid, String isEnable, int first, int pageSize,
            String sortField, String sortOrder);

    MessagesRule getRuleByGuid(String rowGuid);

    void insertRule(MessagesRule rule);

    void updateRule(MessagesRule rule);

    void deleteRuleByGuid(String rowGuid);
}
