/*
 * Handles the edit-rule page. pageLoad loads the rule named by the guid request parameter and
 * resolves its type and channel names. It keeps those names both in fields and on the bean. save
 * then refuses any submission whose names differ, decodes the template and updates the rule.
 * Because save compares against fields that only pageLoad sets, pageLoad must run on the same
 * instance first.
 */
package com.quaralia.basic.message.rule;

import com.quaralia.basic.controller.RightRelation;
import com.quaralia.core.exception.security.ReadOnlyException;
import com.quaralia.core.utils.code.EncodeUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.frame.service.message.MessageLogCode;
import com.quaralia.frame.service.message.remind.entity.MessagesChannel;
import com.quaralia.frame.service.message.remind.entity.MessagesRule;
import com.quaralia.frame.service.message.remind.entity.MessagesType;

import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 消息规则表编辑页面对应的后台
 * 
 * 
 */
@RestController("messagesruleeditaction")
@Scope("request")
@RightRelation(MessagesRuleListAction.class)
public class MessagesRuleEditAction extends MessagesRuleAction
{
    private String channelName;

    private String typeName;

    @Override
    public void pageLoad() {

        // A missing or unknown guid leaves an empty rule, whose blank type and channel guids yield
        // empty names.
        String guid = getRequestParameter("guid");
        dataBean = messagesRuleService.getRuleByGuid(guid);
        if (dataBean == null) {
            dataBean = new MessagesRule();
        }
        if (StringUtil.isNotBlank(dataBean.getTypeGuid())) {
            MessagesType type = messagesTypeService.getTypeByGuid(dataBean.getTypeGuid());
            if (type != null) {
                typeName = type.getTypeName();
            }
        }
        // Normalised to an empty string so that save's equals call has a non-null receiver.
        if (typeName == null) {
            typeName = "";
        }
        // A blank mobile item defaults to an empty JSON object.
        if (StringUtil.isBlank(dataBean.getMobileItem())) {
            dataBean.setMobileItem("{}");
        }
        dataBean.setTypeName(typeName);

        if (StringUtil.isNotBlank(dataBean.getChannelGuid())) {
            MessagesChannel channel = messagesChannelService.getChannelByGuid(dataBean.getChannelGuid());
            if (channel != null) {
                channelName = channel.getChannelName();
            }
        }
        if (channelName == null) {
            channelName = "";
        }
        dataBean.setChannelName(channelName);
        // The decoded template goes into the bean's map under the messagetemplate key for display,
        // while the stored template field keeps its loaded value.
        dataBean.put("messagetemplate",
                StringUtil.isNotBlank(dataBean.getMessageTemplate()) ? EncodeUtil.decodeByJs(dataBean.getMessageTemplate()) : "");
        if (dataBean == null) {
            dataBean = new MessagesRule();
        }
    }

    public void save() {
        // Type and channel are read-only on this page. A submitted name that differs from the one
        // captured at load, for example a changed type, throws ReadOnlyException carrying the
        // field label.
        if (!typeName.equals(dataBean.getTypeName())) {
            throw new ReadOnlyException("消息类别");
        }
        if (!channelName.equals(dataBean.getChannelName())) {
            throw new ReadOnlyException("消息渠道");
        }
        // Decoded exactly as on the add page: script-decoded if non-blank, otherwise stored as an
        // empty string.
        dataBean.setMessageTemplate(
                StringUtil.isNotBlank(dataBean.getMessageTemplate()) ? EncodeUtil.decodeByJs(dataBean.getMessageTemplate()) : "");
        messagesRuleService.updateRule(dataBean);
        // 记录系统日志
        insertSystemLog("修改", MessageLogCode.getInstance().getSubSystemType(), dataBean);
        addCallbackParam("msg", "修改成功！");
    }
}
