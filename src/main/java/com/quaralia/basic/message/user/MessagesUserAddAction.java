/*
 * Request-scoped controller behind the form that adds a message user. pageLoad starts with an
 * empty entity, and the page fills it through getDataBean and setDataBean. add rejects a user id
 * already registered for the chosen channel. Otherwise it gives the record a random row guid and
 * equal add and update times, inserts it, logs it and reports success. getSelectChannelModel
 * builds the channel dropdown once per instance.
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
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 消息用户新增界面对应的后台
 */
@RestController("messagesuseraddaction")
@Scope("request")
@RightRelation(MessagesUserListAction.class)
public class MessagesUserAddAction extends BaseController {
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
        dataBean = new MessagesUser();
    }

    /**
     * 保存新增的消息用户对象
     */
    public void add() {
        // The third argument is null because the new record has no row guid yet, so no existing
        // row is excluded from the duplicate check.
        if (messagesUserService.isExistUserIDForThatChannel(dataBean.getUserID(), dataBean.getChannelID(), null)) {
            // Returns without the success parameter, and leaves dataBean as bound so the form
            // keeps its values.
            addCallbackParam("msg", "该渠道用户已存在");
            return;
        }
        // A random UUID string becomes the new record's row key.
        dataBean.setRowGuid(UUID.randomUUID().toString());
        // 时间
        Date date = new Date();
        // Add time and last update time share one Date, so a new record starts with both equal.
        dataBean.setAddDateTime(date);
        dataBean.setLastUpdateTime(date);
        messagesUserService.insertUser(dataBean);
        // The whole entity is logged under the add operation.
        this.insertSystemLog("增加", MessageLogCode.getInstance().getSubSystemType(), dataBean);
        addCallbackParam("msg", "保存成功！");
        addCallbackParam("success", "success");
        // Clearing the bean makes the next getDataBean call hand out a fresh entity.
        dataBean = null;
    }

    /**
     * 保存新的消息用户实体对象
     */
    public void addNew() {
        // add may return early on a duplicate; either way the next line replaces dataBean with an
        // empty entity, so the form starts blank.
        add();
        dataBean = new MessagesUser();
    }

    /**
     * 得到消息用户实体对象或者实例化一个
     * 
     * @return 消息用户
     */
    public MessagesUser getDataBean() {
        // Created on first access so the page binding never receives null.
        if (dataBean == null) {
            dataBean = new MessagesUser();
        }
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
     * 总和返回消息渠道对象的列表
     * 
     * @return 用户渠道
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
