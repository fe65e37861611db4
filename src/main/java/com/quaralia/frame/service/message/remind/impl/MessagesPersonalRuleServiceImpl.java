/*
 * Reads, deletes and inserts rows of messages_personalrule through the shared CommonDao instance.
 * The list query adds one equality filter for each argument that isn't blank, deletion removes
 * every rule of one user, and insert gives a rule a random UUID key when it arrives without one.
 */
package com.quaralia.frame.service.message.remind.impl;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.frame.service.message.remind.api.IMessagesPersonalRuleService;
import com.quaralia.frame.service.message.remind.entity.MessagesPersonalRule;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.springframework.stereotype.Service;

/**
 * 个人规则服务
 */
@Service
public class MessagesPersonalRuleServiceImpl implements IMessagesPersonalRuleService
{
    @Override
    public List<MessagesPersonalRule> listMessagesPersonalRule(String userGuid, String typeGuid, String channelGuid)
    {
        // The constant 1 = 1 lets each optional filter be appended as " and col = ?" without
        // tracking whether it is the first.
        StringBuilder sql = new StringBuilder("select * from messages_personalrule where 1 = 1");
        List<Object> params = new ArrayList<>();
        // Pairs each column with its value; e.g. userGuid u1, typeGuid null and channelGuid c1
        // yield " and userid = ? and channelguid = ?" with params [u1, c1], and all blank
        // arguments return every rule.
        String[][] filters = {{"userid", userGuid}, {"typeguid", typeGuid}, {"channelguid", channelGuid}};
        for (String[] f : filters) {
            if (f[1] != null && !f[1].isBlank()) {
                sql.append(" and ").append(f[0]).append(" = ?");
                params.add(f[1]);
            }
        }
        return CommonDao.getInstance().findList(sql.toString(), MessagesPersonalRule.class, params.toArray());
    }

    @Override
    public void deleteByUserGuid(String userGuid)
    {
        CommonDao.getInstance().execute("delete from messages_personalrule where userid = ?", userGuid);
    }

    @Override
    public void insert(MessagesPersonalRule rule)
    {
        // The key is set on the caller's object, so after the call rule.getRowGuid() holds the
        // stored key.
        if (rule.getRowGuid() == null || rule.getRowGuid().isBlank()) {
            rule.setRowGuid(UUID.randomUUID().toString());
        }
        CommonDao.getInstance().insert(rule);
    }
}
