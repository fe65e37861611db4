/*
 * Handles the add-rule page. pageLoad seeds a new rule that is enabled and carries a default
 * template. add stores it unless its type already has that channel configured. Results reach the
 * page only as callback parameters. addNew saves and then resets the form for another entry.
 */
package com.quaralia.basic.message.rule;

import com.quaralia.basic.controller.RightRelation;
import com.quaralia.core.utils.code.EncodeUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.frame.service.message.MessageLogCode;
import com.quaralia.frame.service.message.remind.entity.MessagesRule;

import java.util.UUID;

import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 消息规则表添加页面对应的后台
 * 
 * 
 */
@RestController("messagesruleaddaction")
@Scope("request")
@RightRelation(MessagesRuleListAction.class)
public class MessagesRuleAddAction extends MessagesRuleAction
{

    @Override
    public void pageLoad() {
        // New rules start with isEnable 1 and a template that uses the target-user and title
        // placeholders.
        dataBean = new MessagesRule();
        dataBean.setIsEnable(1);
        dataBean.setMessageTemplate("{@targetusername}:您收到一条标题为{@title}的消息");
    }

    /**
     * 保存信息
     */
    public void add() {
        // The guid is assigned before the duplicate check, so a rejected rule keeps a fresh guid
        // but is never inserted.
        dataBean.setRowGuid(UUID.randomUUID().toString());
        String typeGuid = dataBean.getTypeGuid();
        String channelGuid = dataBean.getChannelGuid();
        // The service returns the channel guids already configured for this type (queried with the
        // flag false). A match ends the call with only a msg parameter and no success parameter.
        if (messagesRuleService.listChannelGuidByTypeGuidEnabled(typeGuid, false).contains(channelGuid)) {
            addCallbackParam("msg", "该类型的此渠道已配置！");
            return;
        }
        // The template arrives script-encoded from the page and is decoded before insert; a blank
        // template is stored as an empty string.
        dataBean.setMessageTemplate(
                StringUtil.isNotBlank(dataBean.getMessageTemplate()) ? EncodeUtil.decodeByJs(dataBean.getMessageTemplate()) : "");
        messagesRuleService.insertRule(dataBean);
        insertSystemLog("增加", MessageLogCode.getInstance().getSubSystemType(), dataBean);
        addCallbackParam("msg", "保存成功！");
        addCallbackParam("success", "success");
        // Clearing the bean makes the next getDataBean call return a fresh empty rule.
        dataBean = null;
    }

    public void addNew() {
        // Runs even when add rejected a duplicate, so the form is always reset and the client
        // receives the default template and enable value to refill it.
        add();
        dataBean = new MessagesRule();
        addCallbackParam("template", "{@targetusername}:您收到一条标题为{@title}的消息");
        addCallbackParam("enable", 1);
    }
}
