/*
 * Request-scoped controller for the grid of messages waiting to be sent, filtered by a begin and
 * end time bound from the page. The lazily built model's fetchData queries in "isnull" mode with
 * an empty retry-count filter. It copies each row's title out of its JSON payload into a row
 * attribute. deleteSelect deletes every guid selected in that same model and writes one log entry
 * per deletion.
 */
package com.quaralia.basic.message.waitsend;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.database.peisistence.crud.impl.model.PageData;
import com.quaralia.frame.service.message.MessageLogCode;
import com.quaralia.frame.service.message.remind.api.IMessagesWaitSendService;
import com.quaralia.frame.service.message.remind.entity.MessagesWaitSend;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 消息待发列表界面对应的后台
 */
@RestController("messageswaitsendlistaction")
@Scope("request")
public class MessagesWaitSendListAction extends BaseController {
    /**
     * 待发服务接口
     */
    @Autowired
    private IMessagesWaitSendService messagesWaitSendService;
    /**
     * 消息待发数据对象
     */
    private DataGridModel<MessagesWaitSend> model;
    /**
     * 待发开始时间
     */
    private Date beginTime;
    /**
     * 待发结束时间
     */
    private Date endTime;

    @Override
    public void pageLoad() {

    }

    /**
     * 删除消息待发
     * 
     * 
     */
    public void deleteSelect() {
        // Each selected key is passed to deleteMessageByGuid and logged individually.
        List<String> select = getDataGridData().getSelectKeys();
        for (String sel : select) {
            messagesWaitSendService.deleteMessageByGuid(sel);
            this.insertSystemLog("删除", MessageLogCode.getInstance().getSubSystemType(), "删除代发消息，消息guid：" + sel);
        }
        // The same message is sent for any number of selected rows, including none.
        addCallbackParam("msg", "成功删除！");
    }

    /**
     * 得到消息待发数据对象
     * 
     * 
     * @return
     */
    public DataGridModel<MessagesWaitSend> getDataGridData() {
        // Built once per controller instance, so deleteSelect reads its selection from the model
        // that was displayed.
        if (model == null) {
            model = new DataGridModel<MessagesWaitSend>() {
                @Override
                public List<MessagesWaitSend> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    // beginTime and endTime are read when fetchData runs, so range values bound
                    // before the fetch apply.
                    PageData<MessagesWaitSend> msgs = messagesWaitSendService
                            .paginatorAllMessagesWaitSend("isnull", beginTime, endTime, "", first, pageSize, sortField, sortOrder);
                    // The row count comes from the query's total rather than the page size, so the
                    // pager can show every page.
                    this.setRowCount(msgs.getRowCount());
                    List<MessagesWaitSend> list = msgs.getList();
                    for (MessagesWaitSend messagesWaitSend : list) {
                        // Rows whose payload does not parse into a map get no title attribute.
                        Map<String, String> waitMap = JsonUtil.jsonToMapString(messagesWaitSend.getJsonData());
                        if (waitMap != null) {
                            messagesWaitSend.put("title", waitMap.get("title"));
                        }
                    }
                    return list;
                }

            };

        }
        return model;
    }

    /**
     * 获取待发开始时间
     * 
     * 
     * @return 待发开始时间
     */
    public Date getBeginTime() {
        return beginTime;
    }

    /**
     * 设置待发开始时间
     * 
     * 
     * @param beginTime 待发开始时间
     */
    public void setBeginTime(Date beginTime) {
        this.beginTime = beginTime;
    }

    /**
     * 获取待发结束时间
     * 
     * 
     * @return 待发结束时间
     */
    public Date getEndTime() {
        return endTime;
    }

    /**
     * 设置待发结束时间
     * 
     * 
     * @param endTime 待发结束时间
     */
    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }
}
