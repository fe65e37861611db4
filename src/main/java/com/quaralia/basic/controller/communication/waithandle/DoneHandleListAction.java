/*
 * Serves a paged grid of the session user's finished items (type "已办") from the message center,
 * and deletes items the user selects. The request-scoped action builds one DataGridModel on first
 * use. Its fetchData reads the filter fields set through the setters, asks the message service for
 * a total count and then for one page with the same filters, and adds a cleaned topic and a
 * handler name to each row. The user's commission lists join both queries unless the commission
 * config flag is "0". delete marks each given id deleted for the session user and writes one log
 * entry for the batch.
 */
package com.quaralia.basic.controller.communication.waithandle;

import com.quaralia.basic.EpointKeyNames9;
import com.quaralia.basic.util.AppAction;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.frame.service.message.MessageLogCode;
import com.quaralia.frame.service.message.api.IMessagesCenterService;
import com.quaralia.frame.service.message.commission.entity.FrameCommissionSet;
import com.quaralia.frame.service.message.entity.MessagesCenterHistroy;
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

@RestController("donehandlelistaction")
@Scope("request")
public class DoneHandleListAction extends AppAction
{
    /**
     * Taken from the container rather than injected; it is used only to turn each row's display
     * operator guid into a name.
     */
    protected IUserService userService = ContainerFactory.getContainInfo().getComponent(IUserService.class);

    private Date dateFrom;

    private Date dateTo;

    private String txtTitle;

    private String fromDispName;

    private DataGridModel<MessagesCenterHistroy> model;

    @Autowired
    private IMessagesCenterService messagesCenterService;

    private String clientIdentifier;

    @Override
    public void pageLoad() {

    }

    /**
     * The model is created once per action instance. Because the bean is request scoped, each
     * request gets a new model that reads that request's filter values.
     */
    public DataGridModel<MessagesCenterHistroy> getDataGridData() {
        if (model == null) {
            model = new DataGridModel<MessagesCenterHistroy>() {

                @Override
                public List<MessagesCenterHistroy> fetchData(int first, int pageSize, String sortField,
                        String sortOrder) {
                    // extendAttr carries extra conditions keyed as "field:operator". It stays
                    // empty when no sender name is given. For example, fromDispName "Li" becomes
                    // "fromDispName:like" -> "%Li%", which matches the name anywhere.
                    Map<String, Object> extendAttr = new HashMap<>();
                    if (StringUtil.isNotBlank(fromDispName)) {
                        extendAttr.put("fromDispName:like", new StringBuilder("%").append(fromDispName).append("%")
                                .toString());
                    }
                    // 委托人代办
                    List<FrameCommissionSet> toMe = new ArrayList<FrameCommissionSet>();
                    // Both lists stay empty only when the flag equals "0" exactly. Any other
                    // value, including null, loads the commissions where the user is the delegate
                    // (toMe) and where the user is the lead (toOthers).
                    List<FrameCommissionSet> toOthers = new ArrayList<FrameCommissionSet>();

                    if (!"0".equals(configService.getFrameConfigPropertiesPrior("waithandle_commission_enable"))) {
                        toMe = commisssionSetService.listByUserGuid(userSession.getUserGuid());
                        toOthers = commisssionSetService.listByLeadUserGuid(userSession.getUserGuid());
                    }
                    // The count and the page query take the same filter arguments so that the row
                    // count matches the pages the grid can request.
                    int count = messagesCenterService.getTotalCount(userSession.getUserGuid(), dateFrom, dateTo,
                            txtTitle, "已办", clientIdentifier, -1, null, toMe, toOthers, null, extendAttr);

                    // The grid uses this total to work out its page count before it shows the rows
                    // returned below.
                    this.setRowCount(count);
                    String sort = null;
                    // A client sort is used only when isSafeSort accepts it. For example, "title"
                    // with "asc" gives " order by title asc", while "title desc" fails the pattern
                    // because it holds a space and falls back to newest DoneDate first.
                    if (StringUtil.isNotBlank(sortField) && isSafeSort(sortField, sortOrder)) {
                        sort = new StringBuilder(" order by ").append(sortField).append(" ")
                                .append(sortOrder == null ? "" : sortOrder)
                                .toString();
                    } else {
                        sort = " order by DoneDate desc";
                    }

                    List<MessagesCenterHistroy> resultList = messagesCenterService.queryForList(
                            userSession.getUserGuid(), dateFrom, dateTo, txtTitle, "已办", clientIdentifier, sort, -1,
                            null, toMe, toOthers, first, pageSize, null, extendAttr);
                    for (MessagesCenterHistroy m : resultList) {
                        // changeUrl rewrites the handle URL for the item's app key, and getTopic
                        // uses that URL with the item guid and title to build the display topic.
                        String appUrl = changeUrl(m.getHandleUrl(), m.getAppKey(), null);
                        String topic = getTopic(m.getMessageItemGuid(), m.getTitle(), appUrl, null);

                        // Every match of the shared pattern is removed from the topic before it is
                        // stored in the row's "topic" attribute.
                        Matcher m2 = EpointKeyNames9.myRegex.matcher(topic);
                        String strNoBlank = m2.replaceAll("");
                        m.put("topic", strNoBlank);
                        m.put("handelName", userService.getUserNameByUserGuid(m.getOperatorForDisplayGuid()));
                    }
                    return resultList;
                }
            };
        }
        return model;
    }

    // 排序字段只允许列名，排序方向只允许 asc/desc，避免拼接进 SQL
    private static boolean isSafeSort(String sortField, String sortOrder) {
        // matches() must cover the whole string, so "t.DoneDate" passes and "a.b.c" fails. The
        // direction is trimmed and compared without case, and a blank direction is also accepted.
        return sortField.matches("\\w+(\\.\\w+)?")
                && (StringUtil.isBlank(sortOrder) || "asc".equalsIgnoreCase(sortOrder.trim())
                        || "desc".equalsIgnoreCase(sortOrder.trim()));
    }

    /**
     * ids is a comma-separated list of message item guids, and each one is flagged deleted (value
     * 1) for the session user. The reply and the log entry are written once for the whole batch.
     * Blank ids do nothing and send no reply.
     */
    public void delete(String ids) {
        if (StringUtil.isNotBlank(ids)) {
            String[] select = ids.split(",");
            for (String messageItemGuid : select) {
                messagesCenterService.updateMessageDeleted(messageItemGuid, 1, userSession.getUserGuid());
            }
            addCallbackParam("msg", l("删除成功"));
            insertSystemLog("删除", MessageLogCode.getInstance().getSubSystemType(), "批量删除已选择已办",
                    "Messages_Center_Histroy");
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
