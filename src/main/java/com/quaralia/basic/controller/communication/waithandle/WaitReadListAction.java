/*
 * Serves the to-read list page for messages of type "阅读" owned by the session user. It uses the
 * same lazily built grid, filters, delegation lists, sort check and topic cleanup as the to-do
 * list, but has no unit filter and an empty client filter. delete removes the selected messages.
 * handle marks each message handled and then updates the matching workflow work item through
 * reflection. Both pass the session user's guid to the message service and log every id.
 */
package com.quaralia.basic.controller.communication.waithandle;

import com.quaralia.basic.EpointKeyNames9;
import com.quaralia.basic.util.AppAction;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.core.utils.reflect.ReflectUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.frame.service.message.MessageLogCode;
import com.quaralia.frame.service.message.api.IMessagesCenterService;
import com.quaralia.frame.service.message.commission.entity.FrameCommissionSet;
import com.quaralia.frame.service.message.entity.MessagesCenter;
import com.quaralia.frame.service.organ.user.api.IUserService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 待阅读数据列表.
 */
@RestController("waitreadlistaction")
@Scope("request")
public class WaitReadListAction extends AppAction
{

    /**
     * Looked up from the container when the instance is built rather than injected.
     */
    protected IUserService userService = ContainerFactory.getContainInfo().getComponent(IUserService.class);
    /**
     * Filter fields read each time fetchData runs; only the setters below write them.
     */
    private Date dateFrom;
    private Date dateTo;
    private String txtTitle;

    private String fromDispName;

    /**
     * Created on the first getDataGridData call and reused within this request-scoped instance.
     */
    private DataGridModel<MessagesCenter> model;
    @Autowired
    private IMessagesCenterService messagesCenterService;

    /**
     * Nothing to prepare, because every query uses the session user directly.
     */
    @Override
    public void pageLoad() {

    }

    /**
     * 获取DataGridModel对象
     * 
     * @return
     */
    public DataGridModel<MessagesCenter> getDataGridData() {
        if (model == null) {
            model = new DataGridModel<MessagesCenter>()
            {

                @Override
                public List<MessagesCenter> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    // The sender filter becomes a like pattern, e.g. "wang" gives "%wang%".
                    Map<String, Object> extendAttr = new HashMap<String, Object>();

                    if (StringUtil.isNotBlank(fromDispName)) {
                        extendAttr.put("fromDispName:like", "%" + fromDispName + "%");
                    }
                    List<FrameCommissionSet> toMe = new ArrayList<FrameCommissionSet>();
                    List<FrameCommissionSet> toOthers = new ArrayList<FrameCommissionSet>();
                    // Delegation lists load unless waithandle_commission_enable is exactly "0";
                    // commisssionSetService and configService are inherited from AppAction.
                    if (!"0"
                            .equals(configService.getFrameConfigPropertiesPrior("waithandle_commission_enable"))) {
                        toMe = commisssionSetService.listByUserGuid(userSession.getUserGuid());
                        toOthers = commisssionSetService.listByLeadUserGuid(userSession.getUserGuid());
                    }
                    // The client filter is "" and the unit is null here; the count and page query
                    // share every other filter, so the row count matches the pages.
                    int count = messagesCenterService.getTotalCount(userSession.getUserGuid(), dateFrom, dateTo,
                            txtTitle, "阅读", "", -1, null, toMe, toOthers, null, extendAttr);
                    this.setRowCount(count);
                    String sort = null;
                    // 排序字段和方向拼入SQL，只接受列名和asc/desc
                    if (StringUtil.isNotBlank(sortField) && sortField.matches("[\\w.]+")
                            && (StringUtil.isBlank(sortOrder) || sortOrder.matches("(?i)asc|desc"))) {
                        sort = " order by " + sortField + (StringUtil.isBlank(sortOrder) ? "" : " " + sortOrder);
                    }
                    else {
                        sort = " order by istop desc,generateDate desc";
                    }
                    List<MessagesCenter> resultList = messagesCenterService.queryForList(userSession.getUserGuid(),
                            dateFrom, dateTo, txtTitle, "阅读", "",
                            StringUtil.isNotBlank(sort) ? sort : " order by generateDate " + getMsgCenterOrder(), -1,
                            null, toMe, toOthers, first, pageSize, null, extendAttr);
                    // Each row gets a "topic" that getTopic builds from its rebuilt URL, with all
                    // matches of EpointKeyNames9.myRegex removed.
                    for (MessagesCenter m : resultList) {
                        String appUrl = changeUrl(m.getHandleUrl(), m.getAppKey(), null);
                        String topic = getTopic(m.getMessageItemGuid(), m.getTitle(), appUrl, null);
                        Matcher matcher = EpointKeyNames9.myRegex.matcher(topic);
                        String strNoBlank = matcher.replaceAll("");
                        m.put("topic", strNoBlank);
                    }

                    return resultList;
                }
            };
        }
        return model;
    }

    /**
     * ids here are plain comma-separated message guids, with no owner part as in the to-do list.
     */
    public void delete(String ids) {
        if (StringUtil.isNotBlank(ids)) {
            String[] select = ids.split(",");
            for (String messageItemGuid : select) {
                messagesCenterService.deleteMessage(messageItemGuid, userSession.getUserGuid());

                insertSystemLog("删除",
                        MessageLogCode.getInstance().getSubSystemType(),
                        "待阅模块，删除待办,消息guid：" + messageItemGuid + "用户guid：" + userSession.getUserGuid(),
                        "Messages_Center");

            }
            addCallbackParam("msg", l("删除成功"));
        }
    }

    public void handle(String ids) {
        if (StringUtil.isNotBlank(ids)) {
            String[] select = ids.split(",");
            // One timestamp is shared by every id in the batch, for both the message update and
            // the work item fields.
            Date OperateDate = new Date();
            for (String messageItemGuid : select) {
                // The session user is passed in all three user positions.
                messagesCenterService.updateMessageHandled(messageItemGuid, OperateDate, userSession.getUserGuid(),
                        userSession.getUserGuid(), userSession.getUserGuid());
                insertSystemLog("修改",
                        MessageLogCode.getInstance().getSubSystemType(),
                        "完成某条代办事宜，转移到历史表中消息guid：" + messageItemGuid + "用户guid：" + userSession.getUserGuid());
                // The workflow service is found by class name at run time, and its
                // update_ByWaitHandleGuid method is called with the message guid, the shared
                // timestamp and the status "已阅". This repeats for each id.
                Object workItemService = ReflectUtil
                        .getObjByClassName("com.quaralia.workflow.engine.bizlogic.execute.WorkflowWorkItemService");
                ReflectUtil.invokeMethodWithObjHasParame(workItemService, "update_ByWaitHandleGuid",
                        new Object[] { messageItemGuid, "", OperateDate, OperateDate, "已阅", OperateDate, "10" });
            }
            // Reported after the loop; no per-id result is checked.
            addCallbackParam("msg", l("处理成功"));
        }
    }

    public Date getDateFrom() {
        return dateFrom;
    }

    public void setDateFrom(Date dateFrom) {
        this.dateFrom = dateFrom;
    }

    public Date getDateTo() {
        return dateTo;
    }

    public void setDateTo(Date dateTo) {
        this.dateTo = dateTo;
    }

    public String getTxtTitle() {
        return txtTitle;
    }

    public void setTxtTitle(String txtTitle) {
        this.txtTitle = txtTitle;
    }

    public String getFromDispName() {
        return fromDispName;
    }

    public void setFromDispName(String fromDispName) {
        this.fromDispName = fromDispName;
    }
}
