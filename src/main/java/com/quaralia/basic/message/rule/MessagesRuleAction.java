/*
 * Back-end base for the message-rule configuration pages, holding the injected rule, type and
 * channel services and a rule bean that the subclasses' pageLoad and save steps replace. Getters
 * turn the type and channel service lists into dropdown options whose value is the row guid and
 * whose label is the name. A fixed dropdown offers the three enable codes. pageLoad does nothing
 * here and is overridden by the add and edit pages.
 */
package com.quaralia.basic.message.rule;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.frame.service.message.remind.api.IMessagesChannelService;
import com.quaralia.frame.service.message.remind.api.IMessagesRuleService;
import com.quaralia.frame.service.message.remind.api.IMessagesTypeService;
import com.quaralia.frame.service.message.remind.entity.MessagesChannel;
import com.quaralia.frame.service.message.remind.entity.MessagesRule;
import com.quaralia.frame.service.message.remind.entity.MessagesType;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 消息规则表管理配置界面对应的后台
 * 
 * 
 */
public class MessagesRuleAction extends BaseController
{
    @Autowired
    protected IMessagesRuleService messagesRuleService;

    @Autowired
    protected IMessagesTypeService messagesTypeService;

    @Autowired
    protected IMessagesChannelService messagesChannelService;

    /**
     * Shared with subclasses: the add page replaces it in pageLoad and clears it after a save, and
     * the edit page loads it by guid.
     */
    protected MessagesRule dataBean = null;

    /**
     * 下拉框所用model
     */
    private List<SelectItem> selectTypeModel;

    /**
     * 下拉框所用model
     */
    private List<SelectItem> selectChannelModel;

    @Override
    public void pageLoad() {
    }

    /**
     * Creates an empty rule on first access, so page binding gets an object even before any
     * pageLoad has filled the field.
     */
    public MessagesRule getDataBean() {
        if (dataBean == null) {
            dataBean = new MessagesRule();
        }
        return dataBean;
    }

    public void setDataBean(MessagesRule dataBean) {
        this.dataBean = dataBean;
    }

    /**
     * 下拉框的Model
     * 
     * @return
     */
    public List<SelectItem> getSelectTypeModel() {
        // Built once per controller instance and then cached; each type in the order listTypes
        // returns it becomes one option.
        if (selectTypeModel == null) {
            selectTypeModel = new ArrayList<SelectItem>();
            List<MessagesType> typeList = messagesTypeService.listAllType();
            for (MessagesType type : typeList) {
                selectTypeModel.add(new SelectItem(type.getRowGuid(), type.getTypeName()));
            }
        }
        return selectTypeModel;
    };

    /**
     * 下拉框的Model
     * 
     * @return
     */
    public List<SelectItem> getSelectChannelModel() {
        // Cached the same way as the type list, with one option per channel.
        if (selectChannelModel == null) {
            selectChannelModel = new ArrayList<SelectItem>();
            List<MessagesChannel> channelList = messagesChannelService.listAllChannel();
            for (MessagesChannel channel : channelList) {
                selectChannelModel.add(new SelectItem(channel.getRowGuid(), channel.getChannelName()));
            }
        }
        return selectChannelModel;
    };

    /**
     * 下拉框的Model
     * 
     * @return
     */
    public List<SelectItem> getSelectEnableModel() {
        // Rebuilt on every call; 0, 1 and 2 are the isEnable codes that the list page renders as
        // disabled, default enabled and conditional.
        List<SelectItem> selectEnableModel = new ArrayList<SelectItem>();
        selectEnableModel = new ArrayList<SelectItem>();
        selectEnableModel.add(new SelectItem(0, "禁用"));
        selectEnableModel.add(new SelectItem(1, "启用"));
        selectEnableModel.add(new SelectItem(2, "有条件启用"));
        return selectEnableModel;
    }
}
