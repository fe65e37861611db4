/*
 * Request-scoped controller behind the form that edits one queued message. Each request's pageLoad
 * loads the record named by the "guid" request parameter. On the first render it also derives the
 * title from the JSON payload and shows a negative retry count as zero. save keeps only the retry
 * count and wait-send time from the bound bean. It reloads the full stored record by guid, applies
 * those two values, updates it and logs it.
 */
package com.quaralia.basic.message.waitsend;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.basic.controller.RightRelation;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.frame.service.message.MessageLogCode;
import com.quaralia.frame.service.message.remind.api.IMessagesWaitSendService;
import com.quaralia.frame.service.message.remind.entity.MessagesWaitSend;

import java.util.Date;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 消息待发编辑界面对应的后台
 */
@RestController("messageswaitsendeditaction")
@Scope("request")
@RightRelation(MessagesWaitSendListAction.class)
public class MessagesWaitSendEditAction extends BaseController {
    /**
     * messagesWaitSendService:消息待发服务接口
     */
    @Autowired
    private IMessagesWaitSendService messagesWaitSendService;
    /**
     * dataBean:消息待发实体对象
     */
    private MessagesWaitSend dataBean = null;

    @Override
    public void pageLoad() {

        // The record is chosen by the "guid" request parameter, both on the first render and on
        // postbacks.
        String guid = getRequestParameter("guid");
        dataBean = messagesWaitSendService.getMessagesWaitSendByGuid(guid);
        // Title and retry-count display adjustments run only on the first render.
        if (isPostback() == false) {
            // 标题处理
            if (dataBean != null) {
                String title = "";
                if (StringUtil.isNotBlank(dataBean.getJsonData())) {
                    Map<String, Object> waitMap = JsonUtil.jsonToMap(dataBean.getJsonData());
                    // 防空指针
                    if (waitMap != null) {
                        // String.valueOf turns a missing "title" key into the text "null" rather
                        // than an empty string.
                        title = String.valueOf(waitMap.get("title"));
                    }
                }
                // The title stays "" when the record has no JSON payload or the payload does not
                // parse.
                dataBean.setTitle(title);
                // 重发次数
                if (dataBean.getRetryCount() < 0) {
                    // A stored -1 is shown as 0.
                    dataBean.setRetryCount(0);
                }
                if (StringUtil.isNotBlank(dataBean.getJsonData())) {

                }
            }
        }
    }

    /**
     * 保存消息待发实体对象
     */
    public void save() {
        // Both edited values are captured before dataBean is replaced by the stored record on the
        // next lines.
        Integer retryCount = dataBean.getRetryCount();
        Date waitSendTime = dataBean.getWaitSendTime();
        // 由于画面上的末显示所有的column，因此这里需要重新获得
        String guid = this.getRequestParameter("guid");
        // Reloading gives back the columns the page does not carry, so the update below does not
        // overwrite them with empty values.
        dataBean = messagesWaitSendService.getMessagesWaitSendByGuid(guid);
        // Only a positive count is applied; a bound 0 or null keeps the stored retry count.
        if (retryCount != null && retryCount > 0) {
            dataBean.setRetryCount(retryCount);
        }
        // The wait-send time is always taken from the form, even when it is null.
        dataBean.setWaitSendTime(waitSendTime);

        messagesWaitSendService.updateMessage(dataBean);
        insertSystemLog("修改", MessageLogCode.getInstance().getSubSystemType(), dataBean);
        addCallbackParam("msg", "修改成功！");
        addCallbackParam("success", "success");
    }

    /**
     * 得到消息待发消息实体对象
     * 
     * @return
     */
    public MessagesWaitSend getDataBean() {
        // Created on first access so the page binding never receives null.
        if (dataBean == null) {
            dataBean = new MessagesWaitSend();
        }
        return dataBean;
    }

    /**
     * 设置消息待发实体对象
     * 
     * @param dataBean
     */
    public void setDataBean(MessagesWaitSend dataBean) {
        this.dataBean = dataBean;
    }
}
