/*
 * Request-scoped controller that edits a message channel's extended configuration text. pageLoad
 * reads the channel named by the channelguid request parameter into configjson; add writes the
 * client-supplied configjson back to that channel, logs the change and returns a result message.
 */
package com.quaralia.basic.message.channel;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.basic.controller.RightRelation;
import com.quaralia.frame.service.OrganLogCode;
import com.quaralia.frame.service.message.remind.api.IMessagesChannelService;
import com.quaralia.frame.service.message.remind.entity.MessagesChannel;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 消息渠道扩展信息
 * 
 */
@RestController("channeldefaultconfigaction")
@Scope("request")
@RightRelation(MessagesChannelListAction.class)
public class ChannelDefaultConfigAction extends BaseController
{

    @Autowired
    private IMessagesChannelService channelService;

    /**
     * Carries the extended attribute both ways: it is filled from the channel on load and from the
     * client through the setter before add.
     */
    private String configjson;

    @Override
    public void pageLoad() {
// 加载渠道已保存的扩展配置
        MessagesChannel channel = channelService.getChanneByChannelGuid(getRequestParameter("channelguid"));
        // An unknown GUID leaves configjson null.
        if (channel != null)
        {
            configjson = channel.getExtendAttr();
        }
    }

    public void add() {
        // The channel is fetched again by request parameter, and only a found channel is updated
        // and given the success flag.
        MessagesChannel channel = channelService.getChanneByChannelGuid(getRequestParameter("channelguid"));
        if (channel != null)
        {
            channel.setExtendAttr(configjson);
            channelService.update(channel);
            insertSystemLog("修改", OrganLogCode.getInstance().getSubSystemType(),
                    "消息渠道个性配置:" + channel.toString());
            addCallbackParam("success", "success");
            addCallbackParam("msg", "保存成功");
        }
        else
        {
            addCallbackParam("msg", "未找到渠道");
        }
    }

    public String getConfigjson() {
        return configjson;
    }

    public void setConfigjson(String configjson) {
        this.configjson = configjson;
    }

}
