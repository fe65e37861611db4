/*
 * Lists the current user's messages in the "回收站" category for a paged grid, and restores or
 * permanently removes them. fetchData applies date, title, sender-department and commission
 * filters, counts the matching rows, then loads one page. Unlike the delayed list, an absent or
 * rejected sort is passed on as null, and rows come back without extra fields. delete clears the
 * deleted flag of each id and also restores the handled state of those with no done date. clear
 * removes each id for good and writes a log entry for each.
 */
package com.quaralia.basic.controller.communication.waithandle;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.frame.service.message.MessageLogCode;
import com.quaralia.frame.service.message.api.IMessagesCenterService;
import com.quaralia.frame.service.message.commission.api.ICommisssionSetService;
import com.quaralia.frame.service.message.commission.entity.FrameCommissionSet;
import com.quaralia.frame.service.message.entity.MessagesCenterHistroy;
import com.quaralia.frame.service.organ.user.api.IUserService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 办件消息提醒Action类
 * 
 */
@RestController("deletedhandlelistaction")
@Scope("request")
public class DeletedHandleListAction extends BaseController
{

    /**
     * Looked up from the container when the action instance is built, not injected.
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

    private DataGridModel<MessagesCenterHistroy> model;

    @Autowired
    private IMessagesCenterService messagesCenterService;

    @Autowired
    private ICommisssionSetService commisssionSetService;

    @Override
    public void pageLoad() {

    }

    public DataGridModel<MessagesCenterHistroy> getDataGridData() {
        if (model == null) {
            model = new DataGridModel<MessagesCenterHistroy>()
            {

                @Override
                public List<MessagesCenterHistroy> fetchData(int first, int pageSize, String sortField,
                        String sortOrder) {
                    Map<String, Object> extendAttr = new HashMap<>();
                    if (StringUtil.isNotBlank(fromDispName)) {
                        // Wrapped in % on both sides, so any sender department name containing the
                        // text matches.
                        extendAttr.put("fromDispName:like", "%" + fromDispName + "%");
                    }

                    // 办件委托配置
                    List<FrameCommissionSet> toMe = new ArrayList<>();
                    List<FrameCommissionSet> toOthers = new ArrayList<>();
                    // Commissions load unless the setting is exactly "0"; a missing value counts
                    // as enabled, and otherwise both lists stay empty.
                    if (!"0".equals(
                            configService.getFrameConfigPropertiesPrior("waithandle_commission_enable"))) {
                        toMe = commisssionSetService.listByUserGuid(userSession.getUserGuid());
                        toOthers = commisssionSetService.listByLeadUserGuid(userSession.getUserGuid());
                    }

                    // Counted with the same filters as the page query below, so the row count
                    // matches the pages returned.
                    int count = messagesCenterService.getTotalCount(userSession.getUserGuid(), dateFrom, dateTo,
                            txtTitle, "回收站", "", -1, null, toMe, toOthers, null, extendAttr);
                    setRowCount(count);
                    String sort = null;
                    // 排序字段和方向只接受标识符及asc/desc，防止SQL注入
                    if (StringUtil.isNotBlank(sortField) && sortField.matches("[\\w.]+")
                            && (sortOrder == null || sortOrder.trim().matches("(?i)asc|desc|"))) {
                        // Unlike the check, the clause uses the untrimmed sortOrder, so "title"
                        // with " asc" gives " order by title  asc"; with a null sortOrder the
                        // clause is " order by title" with no direction.
                        sort = " order by " + sortField + (sortOrder == null ? "" : " " + sortOrder);
                    }
                    return messagesCenterService.queryForList(userSession.getUserGuid(), dateFrom, dateTo, txtTitle,
                            "回收站", "", sort, -1, null, toMe, toOthers, first, pageSize, null, extendAttr);
                }

            };
        }
        return model;
    }

    /**
     * 删除还原
     */
    public void delete(String ids, String donedates) {
        // ids and donedates are parallel comma lists, so entry i of donedates belongs to id i.
        String[] id = ids.split(",");
        // The -1 limit keeps trailing empty entries, so "d," yields two entries and the second id
        // counts as having no done date; without it the array would be one entry short.
        String[] doneDateArray = donedates.split(",", -1);
        for (int i = 0; i < id.length; i++) {
            // Each id is first set back to not deleted (flag 0), whatever its done date.
            messagesCenterService.updateMessageDeleted(id[i], 0, userSession.getUserGuid());
            // A blank done date means the message had not been handled, so its handled state is
            // restored and an audit entry names the Messages_Center_Histroy table.
            if (StringUtil.isBlank(doneDateArray[i])) {
                messagesCenterService.restoreHandledMessage(id[i], userSession.getUserGuid());// 恢复状态
                insertSystemLog("修改", MessageLogCode.getInstance().getSubSystemType(),
                        "回收站，恢复删除的待办事宜，消息guid：" + id[i] + "消息所属用户guid：" + userSession.getUserGuid(), "Messages_Center_Histroy");
            }
        }
        addCallbackParam("msg", l("还原成功"));

    }

    /**
     * 清除
     */
    public void clear(String ids) {
        // Each id is deleted permanently for the current user, with its own log entry, and one
        // callback message is sent after the loop.
        String[] id = ids.split(",");
        for (int i = 0; i < id.length; i++) {
            messagesCenterService.deleteMessageForEver(id[i], userSession.getUserGuid());
            insertSystemLog("删除", MessageLogCode.getInstance().getSubSystemType(),
                    "删除缓办中信息,消息guid：" + id[i] + "用户guid：" + userSession.getUserGuid());
        }
        addCallbackParam("msg", l("删除成功"));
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
