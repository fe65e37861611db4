/*
 * Queries and maintains messages_rule, the rows that link a message type to a channel. Each method
 * fetches CommonDao.getInstance() afresh through dao(), so the service holds no state of its own.
 * Lookups go by type plus channel, by type alone, or by row key. The paged list filters optionally
 * by type and isenable, and insertRule fills in a missing key and enable flag before storing.
 */
package com.quaralia.frame.service.message.remind.impl;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.database.peisistence.crud.impl.model.PageData;
import com.quaralia.frame.service.message.remind.api.IMessagesRuleService;
import com.quaralia.frame.service.message.remind.entity.MessagesRule;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.springframework.stereotype.Service;

/**
 * 消息规则服务
 */
@Service
public class MessagesRuleServiceImpl implements IMessagesRuleService
{
    private CommonDao dao()
    {
        return CommonDao.getInstance();
    }

    @Override
    public MessagesRule getRuleByTypeAndChannel(String typeGuid, String channelGuid)
    {
        // Both arguments are bound as equality parameters, so a null argument matches no row under
        // SQL comparison rules.
        return dao().find("select * from messages_rule where typeguid = ? and channelguid = ?", MessagesRule.class,
                typeGuid, channelGuid);
    }

    @Override
    public List<String> listChannelGuidByTypeGuidEnabled(String typeGuid, boolean onlyEnabled)
    {
        // With onlyEnabled true the query becomes "... where typeguid = ? and isenable in (1, 2)";
        // with false every channel of the type is listed, whatever its isenable value.
        return dao().findList("select channelguid from messages_rule where typeguid = ?"
                + (onlyEnabled ? " and isenable in (1, 2)" : ""), String.class, typeGuid);
    }

    @Override
    public List<MessagesRule> listEnabledRuls(String typeGuid)
    {
        // Returns all rules of the type, with no isenable condition and no order clause.
        return dao().findList("select * from messages_rule where typeguid = ?", MessagesRule.class, typeGuid);
    }

    @Override
    public PageData<MessagesRule> paginatorAllRules(String typeGuid, String isEnable, int first, int pageSize,
            String sortField, String sortOrder)
    {
        StringBuilder sql = new StringBuilder("select * from messages_rule where 1 = 1");
        List<Object> params = new ArrayList<>();
        if (typeGuid != null && !typeGuid.isBlank()) {
            sql.append(" and typeguid = ?");
            params.add(typeGuid);
        }
        // isenable is parsed as an integer after trimming, so " 1 " filters on 1, and a
        // non-numeric string throws NumberFormatException before any query runs.
        if (isEnable != null && !isEnable.isBlank()) {
            sql.append(" and isenable = ?");
            params.add(Integer.valueOf(isEnable.trim()));
        }
        // first and pageSize go straight to findPage along with sortField and sortOrder, which get
        // no default here, unlike the type and user lists.
        return dao().findPage(sql.toString(), MessagesRule.class, first, pageSize, sortField, sortOrder,
                params.toArray());
    }

    @Override
    public MessagesRule getRuleByGuid(String rowGuid)
    {
        return dao().find(MessagesRule.class, rowGuid);
    }

    @Override
    public void insertRule(MessagesRule rule)
    {
        if (rule.getRowGuid() == null || rule.getRowGuid().isBlank()) {
            rule.setRowGuid(UUID.randomUUID().toString());
        }
        // A rule stored without an explicit flag starts with isenable 1, which the onlyEnabled
        // channel query includes.
        if (rule.getIsEnable() == null) {
            rule.setIsEnable(1);
        }
        dao().insert(rule);
    }

    @Override
    public void updateRule(MessagesRule rule)
    {
        dao().update(rule);
    }

    @Override
    public void deleteRuleByGuid(String rowGuid)
    {
        dao().deleteByKey(MessagesRule.class, rowGuid);
    }
}
