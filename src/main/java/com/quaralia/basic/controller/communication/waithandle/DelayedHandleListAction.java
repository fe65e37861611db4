/*
 * Lists the current user's messages in the "缓办" category for a paged grid and deletes them in
 * batches. fetchData builds a like-filter on the sender department and loads the commission
 * settings in which the user is delegate or delegator, unless the waithandle_commission_enable
 * setting is "0". It then counts the matching rows and queries one page with a checked sort
 * clause. Each row gets a "topic" value built from its handle URL and title, with every myRegex
 * match removed. The date, title and department fields are bound through the getters and setters
 * and are read on every fetch.
 */
package com.quaralia.basic.controller.communication.waithandle;

import com.quaralia.basic.EpointKeyNames9;
import com.quaralia.basic.util.AppAction;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.frame.service.message.MessageLogCode;
import com.quaralia.frame.service.message.api.IMessagesCenterService;
import com.quaralia.frame.service.message.commission.api.ICommisssionSetService;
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
 * 办件消息提醒Action类
 * 
 */
@RestController("delayedhandlelistaction")
@Scope("request")
public class DelayedHandleListAction extends AppAction
{

    /**
     * Looked up from the container when the action instance is built, rather than injected like
     * the services below.
     */
    protected IUserService userService = ContainerFactory.getContainInfo().getComponent(IUserService.class);
    /**
     * 起始日期
     */
    private Date dateFrom;
    /**
     * 结束日期
     */
    private Date dateTo;

    /**
     * 文件名称
     */
    private String txtTitle;

    /**
     * 来自部门
     */
    private String fromDispName;

    private DataGridModel<MessagesCenter> model;

    @Autowired
    private IMessagesCenterService messagesCenterService;

    @Autowired
    private ICommisssionSetService commisssionSetService;

    @Override
    public void pageLoad() {

    }

    public DataGridModel<MessagesCenter> getDataGridData() {
        if (model == null) {
            model = new DataGridModel<MessagesCenter>()
            {

                @Override
                public List<MessagesCenter> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    Map<String, Object> extendAttr = new HashMap<>();
                    if (StringUtil.isNotBlank(fromDispName)) {
                        // Wrapped in % on both sides, so "Office" matches any sender department
                        // name that contains it.
                        extendAttr.put("fromDispName:like", "%" + fromDispName + "%");
                    }

                    // 办件委托配置
                    List<FrameCommissionSet> toMe = new ArrayList<>();
                    List<FrameCommissionSet> toOthers = new ArrayList<>();
                    // A missing value is not "0", so commissions load unless the setting is
                    // exactly "0"; in that case both lists stay empty.
                    if (!"0".equals(
                            configService.getFrameConfigPropertiesPrior("waithandle_commission_enable"))) {
                        toMe = commisssionSetService.listByUserGuid(userSession.getUserGuid());
                        toOthers = commisssionSetService.listByLeadUserGuid(userSession.getUserGuid());
                    }

                    // Uses the same user, dates, title, category, commission lists and extra
                    // filters as the page query below, so the row count agrees with the pages
                    // returned.
                    int count = messagesCenterService.getTotalCount(userSession.getUserGuid(), dateFrom, dateTo,
                            txtTitle, "缓办", "", -1, null, toMe, toOthers, null, extendAttr);
                    setRowCount(count);
                    String sort = null;
                    // 排序字段和方向只接受标识符及asc/desc，防止SQL注入
                    if (StringUtil.isNotBlank(sortField) && sortField.matches("[\\w.]+")
                            && (sortOrder == null || sortOrder.trim().matches("(?i)asc|desc|"))) {
                        sort = " order by " + sortField + " " + (sortOrder == null ? "" : sortOrder.trim());
                    }
                    List<MessagesCenter> resultList = messagesCenterService.queryForList(userSession.getUserGuid(),
                            dateFrom, dateTo, txtTitle, "缓办", "",
                            StringUtil.isNotBlank(sort) ? sort : " order by generateDate " + getMsgCenterOrder(), -1,
                            null, toMe, toOthers, first, pageSize, null, extendAttr);
                    for (MessagesCenter m : resultList) {
                        // The converted URL feeds getTopic, and the resulting topic has its
                        // myRegex matches stripped before it is stored on the row.
                        String appUrl = changeUrl(m.getHandleUrl(), m.getAppKey(), null);
                        String topic = getTopic(m.getMessageItemGuid(), m.getTitle(), appUrl, null);

                        Matcher m2 = EpointKeyNames9.myRegex.matcher(topic);
                        String strNoBlank = m2.replaceAll("");
                        m.put("topic", strNoBlank);
                    }
                    return resultList;
                }

            };
        }
        return model;
    }

    /**
     * 批量删除
     */
    public void delete(String ids) {
        if (StringUtil.isNotBlank(ids)) {
            // ids is a comma-separated list of message item guids, each deleted for the current
            // user. One callback message and one log entry cover the whole batch, and a blank ids
            // string does nothing and sends no callback.
            String[] select = ids.split(",");
            for (String messageItemGuid : select) {
                messagesCenterService.deleteMessage(messageItemGuid, userSession.getUserGuid());
            }
            addCallbackParam("msg", l("删除成功"));
            insertSystemLog("删除", MessageLogCode.getInstance().getSubSystemType(), "批量删除缓办中信息");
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
