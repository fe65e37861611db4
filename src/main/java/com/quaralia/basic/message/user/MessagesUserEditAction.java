/*
 * Request-scoped controller behind the form that edits one message user. pageLoad loads the record
 * named by the "guid" request parameter, or an empty entity when none is found. It clears a
 * channel id that no longer matches any channel. save repeats the duplicate check, this time
 * excluding the record's own row guid, then sets the last update time, updates the record and logs
 * it. The channel dropdown is built once per instance from every channel.
 */
package com.quaralia.basic.message.user;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.basic.controller.RightRelation;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.frame.service.message.MessageLogCode;
import com.quaralia.frame.service.message.remind.api.IMessagesChannelService;
import com.quaralia.frame.service.message.remind.api.IMessagesUserService;
import com.quaralia.frame.service.message.remind.entity.MessagesChannel;
import com.quaralia.frame.service.message.remind.entity.MessagesUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 消息用户编辑界面对应的后台
 */
@RestController("messagesusereditaction")
@Scope("request")
@RightRelation(MessagesUserListAction.class)
public class MessagesUserEditAction extends BaseController {
    /**
     * 消息用户业务对象
     */
    @Autowired
    private IMessagesUserService messagesUserService;
    /**
     * 消息渠道业务对象
     */
    @Autowired
    private IMessagesChannelService messagesChannelService;
    /**
     * 消息渠道下拉框
     */
    private List<SelectItem> selectChannelModel;
    /**
     * 消息用户实体对象
     */
    private MessagesUser dataBean = null;

    @Override
    public void pageLoad() {

        // The record to edit is chosen by the "guid" request parameter.
        String guid = getRequestParameter("guid");
        dataBean = messagesUserService.getUserByUserGuid(guid);
        if (dataBean == null) {
            // With no stored record the page binds to an empty entity.
            dataBean = new MessagesUser();
        }
        else {
            // 渠道不存在的情况下，将其清空
            if (messagesChannelService.getChanneByChannelID(dataBean.getChannelID()) == null) {
                // A channel id with no matching channel is cleared, so the dropdown does not point
                // at a channel that is gone.
                dataBean.setChannelID(null);
            }
        }
    }

    /**
     * 保存消息用户实体对象
     */
    public void save() {
        // Passing the record's own row guid keeps it from counting as a duplicate of itself when
        // its user id and channel are unchanged.
        if (messagesUserService.isExistUserIDForThatChannel(dataBean.getUserID(), dataBean.getChannelID(),
                dataBean.getRowGuid())) {
            addCallbackParam("msg", "渠道用户id已存在");
            return;
        }
        Date date = new Date();
        // Only the last update time is set here; the other fields are written as bound from the
        // page.
        dataBean.setLastUpdateTime(date);
        messagesUserService.updateUser(dataBean);
        this.insertSystemLog("修改", MessageLogCode.getInstance().getSubSystemType(), dataBean);
        addCallbackParam("msg", "修改成功！");
        addCallbackParam("success", "success");
    }

    /**
     * 得到消息用户实体对象
     * 
     * @return
     */
    public MessagesUser getDataBean() {
        // Unlike the add form there is no lazy creation; pageLoad always leaves a non-null bean
        // unless setDataBean later receives null.
        return dataBean;
    }

    /**
     * 设置消息用户实体对象
     * 
     * @param dataBean 消息用户实体对象
     */
    public void setDataBean(MessagesUser dataBean) {
        this.dataBean = dataBean;
    }

    /**
     * 返回消息渠道下拉框
     * 
     * @return 消息渠道下拉框
     */
    public List<SelectItem> getSelectChannelModel() {
        // Built once; each channel becomes one item with its channel id as the value and its name
        // as the label.
        if (selectChannelModel == null) {
            selectChannelModel = new ArrayList<>();
            List<MessagesChannel> channelList = messagesChannelService.listAllChannel();
            for (MessagesChannel channel : channelList) {
                selectChannelModel.add(new SelectItem(channel.getChannelID(), channel.getChannelName()));
            }
        }

        return selectChannelModel;
    }
}
