/*
 * Backs a request-scoped page that lists, filters, deletes and exports message-send log records,
 * and builds a trace diagram of how one message was routed. On postbacks the grid model's
 * fetchData queries the log service with the filter fields bound by the setters. It then enriches
 * each row with type, channel and status labels, and with the text and millisecond time packed
 * into the stored remind content. getTraceLog reads the same packed content, taking its first
 * segment as "===>"-separated steps, and returns a node/link graph as JSON. The date getters fill
 * in a current-month window unless the request carries channelGuid.
 */
package com.quaralia.basic.message.log;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.basic.faces.export.ExportModel;
import com.quaralia.basic.faces.export.Exporter;
import com.quaralia.core.dto.base.Field;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.utils.date.EpointDateUtil;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.database.peisistence.crud.impl.model.PageData;
import com.quaralia.frame.service.OrganLogCode;
import com.quaralia.frame.service.message.remind.api.IMessagesChannelService;
import com.quaralia.frame.service.message.remind.api.IMessagesLogService;
import com.quaralia.frame.service.message.remind.api.IMessagesTypeService;
import com.quaralia.frame.service.message.remind.channel.IRemindChannel;
import com.quaralia.frame.service.message.remind.entity.MessagesChannel;
import com.quaralia.frame.service.message.remind.entity.MessagesLog;
import com.quaralia.frame.service.message.remind.entity.MessagesType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * Request scope means the cached models and filter fields below are rebuilt for each request, so
 * lazy initialisation runs at most once per request.
 */
@RestController("messagesloglistaction")
@Scope("request")
public class MessagesLogListAction extends BaseController {

    /**
     * 消息接收日志表api
     */
    @Autowired
    private IMessagesLogService messagesLogService;

    /**
     * 消息类型api
     */
    @Autowired
    private IMessagesTypeService messagesTypeService;

    /**
     * 消息通道api
     */
    @Autowired
    private IMessagesChannelService messagesChannelService;

    /**
     * 消息通道 下拉列表
     */
    private List<SelectItem> selectChannelModel;

    /**
     * 消息类型 下拉列表
     */
    private List<SelectItem> selectTypeModel;

    /**
     * 消息状态 下拉列表
     */
    private List<SelectItem> selectStatusModel;

    /**
     * 实体
     */
    private MessagesLog dataBean;

    /**
     * 表格model
     */
    private DataGridModel<MessagesLog> model;

    /**
     * 查询开始时间
     */
    private String beginTime;

    /**
     * 查询结束时间
     */
    private String endTime;

    /**
     * 发送人姓名
     */
    private String fromUserName;

    /**
     * 目标人姓名
     */
    private String targetUserName;

    /**
     * 消息类型
     */
    private String typeGuid;

    /**
     * 消息通道
     */
    private String channelGuid;

    /**
     * 发送状态
     */
    private String status;

    /**
     * 导出模型
     */
    private ExportModel exportModel;

    /**
     * On the first, non-postback request this tells the client it is the initial load. When that
     * request carries a channelGuid, it also presets the channel filter.
     */
    @Override
    public void pageLoad() {
        if (!isPostback()) {
            addCallbackParam("first", true);
        }
        // Clearing both times here, together with the channelGuid check in the date getters,
        // leaves the time window null instead of defaulting it to the current month.
        if (!isPostback() && StringUtil.isNotBlank(getRequestParameter("channelGuid"))) {
            channelGuid = getRequestParameter("channelGuid");
            setBeginTime(null);
            setEndTime(null);
        }
    }

    /**
     * 删除消息发送日志
     */
    public void deleteSelect() {
        // Deletes the selected keys one call at a time. An empty selection deletes nothing but
        // still returns the success message.
        List<String> select = this.getDataGridData().getSelectKeys();
        for (String sel : select) {
            messagesLogService.deleteLogByGuid(sel);
        }
        addCallbackParam("msg", "成功删除！");
    }

    /**
     * Builds the grid model once per request. Its fetchData is the only place log rows are queried
     * and enriched for display and export.
     */
    public DataGridModel<MessagesLog> getDataGridData() {
        if (model == null) {
            model = new DataGridModel<MessagesLog>()
            {

                @Override
                public List<MessagesLog> fetchData(int first, int pageSize, String sortField, String sortOrder) {

                    // The service is queried only on postback. On the first render the freshly
                    // built PageData supplies the row count and list, and the null-list guard
                    // below covers an empty result.
                    PageData<MessagesLog> logs = new PageData<MessagesLog>();
                    if (isPostback()) {
                        logs = messagesLogService.paginatorAllLog(
                                getRequestParameter("messagesMessageGuid"),
                                beginTime,
                                endTime,
                                fromUserName,
                                targetUserName,
                                typeGuid,
                                channelGuid,
                                status,
                                first,
                                pageSize,
                                sortField,
                                sortOrder);
                    }
                    // The row count comes from the service result, not the returned page, so
                    // paging spans the whole filtered set.
                    this.setRowCount(logs.getRowCount());
                    List<MessagesLog> list = logs.getList();
                    // 设置消息类型描述和消息时间
                    if (list != null) {
                        for (MessagesLog log : list) {
                            // 消息类型描述
                            if (log.getTypeGuid() != null) {
                                // This looks up the type for each row, so a page of N rows costs
                                // up to N type lookups. An unknown GUID gives an empty name
                                // instead of leaving the field out.
                                MessagesType mType = messagesTypeService.getTypeByGuid(log.getTypeGuid());
                                String typeName = "";
                                if (mType != null) {
                                    typeName = mType.getTypeName();
                                }
                                // The typename, channelname, statusname and timemills extra fields
                                // are the column keys that getExportModel and the grid use for
                                // display.
                                log.put("typename", typeName);
                            }
                            // 消息通道描述
                            if (log.getChannelGuid() != null) {
                                MessagesChannel mChannel = messagesChannelService.getChanneByChannelGuid(log
                                        .getChannelGuid());
                                String channelName = "";
                                if (mChannel != null) {
                                    channelName = mChannel.getChannelName();
                                }
                                log.put("channelname", channelName);
                            }
                            // 消息发送时间（精确到毫秒）
                            if (StringUtil.isNotBlank(log.getRemindContent())) {
                                // Stored remind content is split on this separator into parts:
                                // part 0 holds the trace steps used by getTraceLog, part 1 the
                                // actual message text and part 2 the send time in milliseconds.
                                // For content with no separator, part 0 is the whole text and the
                                // row is left unchanged.
                                String[] content = log.getRemindContent().split("_gtig_epoint_");
                                if (content.length > 2) {
                                    // Part 2 must parse as a long; the timemills value is set only
                                    // when at least three parts exist.
                                    log.put("timemills", Long.valueOf(content[2]));
                                }
                                // 替换原始消息内容
                                if (content.length > 1) {
                                    // This replaces the packed value with the message text alone,
                                    // so the grid and export show only part 1. The row object is
                                    // mutated, not copied.
                                    log.setRemindContent(content[1]);
                                }
                            }
                            // 消息状态
                            if (log.getStatus() == null) {
                                // Null status is labelled as terminated, OK as success and FAILED
                                // as failed. Any other value falls through to "sending not
                                // supported".
                                log.put("statusname", "终止");
                            }
                            else if (log.getStatus() == IRemindChannel.STATUS_OK) {
                                log.put("statusname", "成功");
                            }
                            else if (log.getStatus() == IRemindChannel.STATUS_FAILED) {
                                log.put("statusname", "失败");
                            }
                            else {
                                log.put("statusname", "不支持发送");
                            }
                        }
                    }
                    // Registers messagesmessageguid as an extra field allowed to sync, alongside
                    // the entity's own fields.
                    Set<Field> extendField = new HashSet<Field>();
                    extendField.add(new Field("messagesmessageguid"));
                    this.setAllowFieldSyncSet(extendField);
                    return list;
                }

            };
        }
        return model;
    }

    /**
     * Lazily creates an empty entity so the bound form never sees null.
     */
    public MessagesLog getDataBean() {
        if (dataBean == null) {
            dataBean = new MessagesLog();
        }
        return dataBean;
    }

    public void setDataBean(MessagesLog dataBean) {
        this.dataBean = dataBean;
    }

    public ExportModel getExportModel() {
        if (exportModel == null) {
            // Both strings are comma lists matched by position: ten field keys and ten column
            // headers. Three of the keys are the label fields added in fetchData.
            exportModel = new ExportModel("sendtime,fromusername,targetusername,remindcontent,typename,channelname,waitsendtime,retriedcount,statusname,remark",
                    "发送时间,发送人姓名,接收人姓名,消息内容,消息类型,消息渠道,下次重发时间,当前已重发次数,状态,备注");
        }
        return exportModel;

    }

    /**
     * 导出消息发送日志
     * 
     * @throws IOException
     */
    public void export(ExportModel model) throws IOException {
        // This streams the export to the HTTP response first. A system log entry recording the
        // export is written only if that call returns without throwing.
        Exporter.export(getRequestContext().getRes(), model);
        insertSystemLog("导出", OrganLogCode.getInstance().getSubSystemType(), "消息日志，导出消息日志列表");
    }

    /**
     * 消息轨迹数据初始化
     * 
     */
    public void getTraceLog() {
        // The message GUID and send time from the request select which log rows belong to the
        // trace.
        String messagesMessageGuid = getRequestParameter("messagesMessageGuid");
        String sendTime = getRequestParameter("sendtime");
        List<MessagesLog> logs = messagesLogService.listLogByMessagesMessageGuid(messagesMessageGuid, sendTime);
        // ID
        int id = 0;
        // 分发节点的ID
        int channelsID = 0;
        // 节点集合
        List<Map<String, Object>> nodeData = new ArrayList<Map<String, Object>>();
        // 连接集合
        List<Map<String, Object>> linkDataArray = new ArrayList<Map<String, Object>>();

        // This holds the GUID of the last log that produced a channel-distribution node. A later
        // log with the same GUID attaches to that node instead of drawing a new one.
        String messageGuid = "";
        for (MessagesLog log : logs) {
            // Rows with no message GUID or no remind content add no nodes or links.
            if (StringUtil.isNotBlank(log.getMessagesMessageGuid()) && StringUtil.isNotBlank(log.getRemindContent())) {
                String logMessageGuid = log.getMessagesMessageGuid();
                List<Map<String, Object>> nodedataarray = new ArrayList<Map<String, Object>>();
                // Only part 0 of the packed content is used, split into steps on "===>". Each step
                // has the form name:value.
                for (String step : log.getRemindContent().split("_gtig_epoint_")[0].split("===>")) {
                    String stepName;
                    String stepValue;
                    // The split is at the first colon only, so a value may itself contain colons.
                    // A step with no colon becomes a name with an empty value.
                    if (step.indexOf(':') != -1) {
                        stepName = step.substring(0, step.indexOf(':'));
                        stepValue = step.substring(step.indexOf(':') + 1, step.length());
                    }
                    else {
                        stepName = step;
                        stepValue = "";
                    }
                    Map<String, Object> node = new HashMap<String, Object>();
                    Map<String, Object> link = new HashMap<String, Object>();
                    // Keys come from a counter that is shared across all logs, so node keys stay
                    // unique over the whole graph. Each linking step points from its own key to
                    // the next counter value, which the following node will take.
                    node.put("key", id);
                    if (StringUtil.isNotBlank(stepName)) {
                        switch (stepName) {
                            // 启动
                            case "start":
                                // Start nodes carry status "1" and end nodes "-1"; intermediate
                                // nodes carry an empty status.
                                node.put("name", "开始发送");
                                node.put("status", "1");
                                link.put("from", id);
                                id++;
                                link.put("to", id);
                                nodedataarray.add(node);
                                break;
                            // 消息步骤
                            case "step":
                                node.put("name", stepValue);
                                node.put("status", "");
                                nodedataarray.add(node);
                                link.put("from", id);
                                id++;
                                link.put("to", id);
                                break;
                            // 消息渠道
                            case "channel":
                                // The step value is a channel GUID, replaced by the channel name
                                // when found; otherwise the raw GUID is shown.
                                MessagesChannel channel = messagesChannelService.getChanneByChannelGuid(stepValue);
                                if (channel != null) {
                                    stepValue = channel.getChannelName();
                                }
                                node.put("name", stepValue);
                                node.put("status", "");
                                nodedataarray.add(node);
                                link.put("from", id);
                                id++;
                                link.put("to", id);
                                break;
                            // 用户禁用渠道
                            case "forbiddenchannels":
                                // This drops the first and last characters, such as surrounding
                                // brackets, and then splits on commas. GUIDs that resolve to no
                                // channel are left out of the joined name list.
                                String guidsStr = stepValue.substring(1, stepValue.length() - 1);
                                StringBuffer namesStr = new StringBuffer();
                                if (StringUtil.isNotBlank(guidsStr)) {
                                    for (String guid : guidsStr.split(",")) {
                                        MessagesChannel c = messagesChannelService.getChanneByChannelGuid(guid);
                                        if (c != null) {
                                            namesStr.append(c.getChannelName() + ";");
                                        }
                                    }
                                }
                                node.put("name", "用户禁用渠道：" + namesStr.toString());
                                node.put("status", "");
                                nodedataarray.add(node);
                                link.put("from", id);
                                id++;
                                link.put("to", id);
                                break;
                            // 分发节点
                            case "channels":
                                // 同一条消息产生的，只添加一个"消息渠道分发"块
                                if (logMessageGuid.equals(messageGuid)) {
                                    // For a repeated message the link starts from the existing
                                    // distribution node. For example, if that node is key 2 and id
                                    // is 7 here, the link is 2→8, and the next channel node takes
                                    // key 8.
                                    link.put("from", channelsID);
                                    id++;
                                    link.put("to", id);
                                    // This discards the nodes collected so far for this log so the
                                    // start and step nodes are not drawn a second time. Their
                                    // counter values stay used.
                                    nodedataarray.clear();
                                    break;
                                }
                                messageGuid = logMessageGuid;
                                node.put("name", "渠道分发");
                                node.put("status", "");
                                nodedataarray.add(node);
                                // This remembers the distribution node's key so that later logs of
                                // the same message can link to it.
                                channelsID = id;
                                link.put("from", id);
                                id++;
                                link.put("to", id);
                                break;
                            // 终止
                            case "end":
                                // A blank end value is shown as unexpected termination. End nodes
                                // add no link, so the chain stops here.
                                node.put("name", StringUtil.isBlank(stepValue) ? "意外终止" : stepValue);
                                node.put("status", "-1");
                                nodedataarray.add(node);
                                break;
                            // Unknown step names skip both the node and the link, and do not
                            // advance the counter.
                            default:
                                continue;
                        }
                    }
                    // Only start, step, channel, forbiddenchannels and channels steps put a link
                    // in the map.
                    if (!link.isEmpty()) {
                        linkDataArray.add(link);
                    }
                }
                // Nodes are added after each log is fully processed, so the clear in the channels
                // case only removes this log's own nodes.
                nodeData.addAll(nodedataarray);
            }
        }
        Map<String, Object> resultMap = new HashMap<String, Object>();
        resultMap.put("nodedataarray", nodeData);
        resultMap.put("linkdataarray", linkDataArray);
        // The client receives the graph as one JSON string with nodedataarray and linkdataarray
        // keys.
        this.addCallbackParam("data", JsonUtil.objectToJson(resultMap));
    }

    public List<SelectItem> getSelectTypeModel() {
        // Built once per request from every message type, with the row GUID as the value and the
        // type name as the label.
        if (selectTypeModel == null) {
            selectTypeModel = new ArrayList<SelectItem>();
            List<MessagesType> typeList = messagesTypeService.listAllType();
            for (MessagesType type : typeList) {
                selectTypeModel.add(new SelectItem(type.getRowGuid(), type.getTypeName()));
            }
        }
        return selectTypeModel;
    }

    public List<SelectItem> getSelectChannelModel() {
        if (selectChannelModel == null) {
            selectChannelModel = new ArrayList<SelectItem>();
            List<MessagesChannel> channelList = messagesChannelService.listAllChannel();
            for (MessagesChannel channel : channelList) {
                selectChannelModel.add(new SelectItem(channel.getRowGuid(), channel.getChannelName()));
            }
        }
        return selectChannelModel;
    }

    public List<SelectItem> getSelectStatusModel() {
        if (selectStatusModel == null) {
            selectStatusModel = new ArrayList<SelectItem>();
            // These numeric values are the options of the status filter, which the query receives
            // as the status string.
            selectStatusModel.add(new SelectItem(0, "失败"));
            selectStatusModel.add(new SelectItem(1, "成功"));
            selectStatusModel.add(new SelectItem(2, "不支持发送"));
        }
        return selectStatusModel;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getBeginTime() {
        // Defaults to the first day of the current month, but only when no channelGuid parameter
        // is present. fetchData reads the field directly, so the default applies only once this
        // getter has run.
        if (beginTime == null && StringUtil.isBlank(getRequestParameter("channelGuid"))) {
            beginTime = EpointDateUtil.getBeginDateOfMonth(EpointDateUtil.getCurrentDate());
        }
        return beginTime;
    }

    public void setBeginTime(String beginTime) {
        this.beginTime = beginTime;
    }

    public String getEndTime() {
        // Derived from getBeginTime through the date utility's month-end and end-of-day helpers,
        // then formatted as yyyy-MM-dd HH:mm:ss. It is skipped under the same channelGuid
        // condition.
        if (endTime == null && StringUtil.isBlank(getRequestParameter("channelGuid"))) {
            endTime = EpointDateUtil.convertDate2String(
                    EpointDateUtil.getEndOfDateStr(EpointDateUtil.getEndDateOfMonth(getBeginTime())),
                    "yyyy-MM-dd HH:mm:ss");
        }
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getFromUserName() {
        return fromUserName;
    }

    /**
     * The parameter name differs, but the value is stored as the sender-name filter.
     */
    public void setFromUserName(String sendUserName) {
        this.fromUserName = sendUserName;
    }

    public String getTargetUserName() {
        return targetUserName;
    }

    public void setTargetUserName(String targetUserName) {
        this.targetUserName = targetUserName;
    }

    public String getTypeGuid() {
        return typeGuid;
    }

    public void setTypeGuid(String typeGuid) {
        this.typeGuid = typeGuid;
    }

    public String getChannelGuid() {
        return channelGuid;
    }

    public void setChannelGuid(String channelGuid) {
        this.channelGuid = channelGuid;
    }

}
