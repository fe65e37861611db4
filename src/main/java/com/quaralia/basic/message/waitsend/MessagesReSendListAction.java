/*
 * Request-scoped controller for the grid of queued messages that can be resent. It filters by a
 * begin time, an end time and a retry-count string bound from the page. fetchData queries in
 * "singleChannel" mode. For each row it parses the JSON payload for a title and a fallback channel
 * guid, resolves the channel name, and shows a negative retry count as zero. sendMessage reads the
 * record before calling resend, so it can return the message guid and channel guid to the page.
 * deleteSelect deletes each selected guid and logs it.
 */
package com.quaralia.basic.message.waitsend;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.base.Field;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.database.peisistence.crud.impl.model.PageData;
import com.quaralia.frame.service.message.MessageLogCode;
import com.quaralia.frame.service.message.remind.api.IMessagesChannelService;
import com.quaralia.frame.service.message.remind.api.IMessagesWaitSendService;
import com.quaralia.frame.service.message.remind.entity.MessagesChannel;
import com.quaralia.frame.service.message.remind.entity.MessagesWaitSend;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 消息重发表格对应后台
 */
@RestController("messagesresendlistaction")
@Scope("request")
public class MessagesReSendListAction extends BaseController {
    /**
     * 消息待发服务接口
     */
    @Autowired
    private IMessagesWaitSendService messagesWaitSendService;
    /**
     * Used only to turn a channel guid into a channel name for display.
     */
    @Autowired
    private IMessagesChannelService channelService;
    /**
     * 消息待发列表
     */
    private DataGridModel<MessagesWaitSend> model;
    // 开始时间
    private Date beginTime;
    // 结束时间
    private Date endTime;
    // 重发次数
    private String retryCount;

    @Override
    public void pageLoad() {

    }

    /**
     * 删除选择的消息待发数据
     * 
     * 
     */
    public void deleteSelect() {
        // Each selected key is passed to deleteMessageByGuid and logged individually.
        List<String> select = getDataGridData().getSelectKeys();
        for (String sel : select) {
            messagesWaitSendService.deleteMessageByGuid(sel);
            insertSystemLog("删除", MessageLogCode.getInstance().getSubSystemType(), "删除重发消息数据，rowguid：" + sel);
        }
        addCallbackParam("msg", "成功删除！");
    }

    /**
     * 得到消息待发列表
     * 
     * 
     * @return
     */
    public DataGridModel<MessagesWaitSend> getDataGridData() {
        if (model == null) {
            model = new DataGridModel<MessagesWaitSend>() {
                @Override
                public List<MessagesWaitSend> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    // "singleChannel" is passed as the first argument, while the wait-send list
                    // passes "isnull" and an empty retry count; the time range and retryCount come
                    // from the bound fields at fetch time.
                    PageData<MessagesWaitSend> msgs = messagesWaitSendService.paginatorAllMessagesWaitSend(
                            "singleChannel", beginTime, endTime, retryCount, first, pageSize, sortField, sortOrder);
                    // The row count comes from the query's total rather than the page size, so the
                    // pager can show every page.
                    this.setRowCount(msgs.getRowCount());
                    List<MessagesWaitSend> list = msgs.getList();
                    for (MessagesWaitSend messagesWaitSend : list) {
                        // When the payload cannot be turned into a map, waitMap is null; the title
                        // and the channel-guid fallback are then skipped.
                        Map<String, String> waitMap = JsonUtil.jsonToMapString(messagesWaitSend.getJsonData());
                        if (waitMap != null) {
                            // The title goes in as an extra row attribute rather than through a
                            // setter.
                            messagesWaitSend.put("title", waitMap.get("title"));
                        }
                        String channelGuid = messagesWaitSend.getChannelGuid();
                        // The JSON value is used only when the row's own channel guid is blank.
                        // For example, "" with a payload channelguid of "X" sets the row's channel
                        // guid to "X". Writing it back keeps the row and the name lookup below in
                        // agreement.
                        if (StringUtil.isBlank(channelGuid) && waitMap != null) {
                            channelGuid = waitMap.get("channelguid");
                            messagesWaitSend.setChannelGuid(channelGuid);
                        }
                        // 渠道名称
                        if (StringUtil.isNotBlank(channelGuid)) {
                            // Rows whose guid matches no channel get no channelname attribute.
                            MessagesChannel channel = channelService.getChanneByChannelGuid(channelGuid);
                            if (channel != null) {
                                messagesWaitSend.put("channelname", channel.getChannelName());
                            }
                        }
                        // 重发次数
                        if (messagesWaitSend.getRetryCount() < 0) {
                            // A stored -1 is shown as 0; zero and positive counts are left as they
                            // are.
                            messagesWaitSend.setRetryCount(0);
                        }
                        // 设置允许同步的字段
                        Set<Field> allowFieldSyncSet = new HashSet<>();
                        allowFieldSyncSet.add(new Field("channelguid"));
                        allowFieldSyncSet.add(new Field("messagesmessageguid"));
                        this.setAllowFieldSyncSet(allowFieldSyncSet);
                    }
                    return list;
                }
            };

        }
        return model;
    }

    /**
     * 立即重发消息
     * 
     * @param id
     * 
     */
    public void sendMessage(String id) {
        // Read before resend so the guids returned below reflect the record as it was; when no
        // record is found, resend is still called and only resultmsg is returned.
        MessagesWaitSend waitSend = messagesWaitSendService.getMessagesWaitSendByGuid(id);
        messagesWaitSendService.resend(id);
        insertSystemLog("重发", MessageLogCode.getInstance().getSubSystemType(), "执行立即重发消息，rowguid：" + id);
        // The result message is the same regardless of what resend did.
        addCallbackParam("resultmsg", "操作成功");
        if (waitSend != null) {
            // These two values let the page locate the resent message and its channel.
            addCallbackParam("messagesmessageguid", waitSend.getMessagesMessageGuid());
            addCallbackParam("channelguid", waitSend.getChannelGuid());
        }
    }

    /**
     * 获取开始时间
     * 
     * @return Date 开始时间
     * 
     */
    public Date getBeginTime() {
        return beginTime;
    }

    /**
     * 设置开始时间
     * 
     * @param beginTime 开始时间
     */
    public void setBeginTime(Date beginTime) {
        this.beginTime = beginTime;
    }

    /**
     * 获取结束时间
     * 
     * @return Date 结束时间
     */
    public Date getEndTime() {
        return endTime;
    }

    /**
     * 设置结束时间
     * 
     * @param endTime 结束时间
     */
    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    /**
     * 获取重发次数
     * 
     * @return String 重发次数
     */
    public String getRetryCount() {
        // Kept as a String and passed to the service unparsed.
        return retryCount;
    }

    /**
     * 设置重发次数
     * 
     * @param retryCount 重发次数
     */
    public void setRetryCount(String retryCount) {
        this.retryCount = retryCount;
    }
}
