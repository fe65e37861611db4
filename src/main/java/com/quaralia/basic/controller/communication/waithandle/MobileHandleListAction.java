/*
 * Backs a mobile list of pending items (type "办理") and done items (type "已办") from the message
 * center, with delete, defer and add-to-commission actions. pageLoad must run before the grids or
 * the actions. It reads clientIdentifier and commissionGuid and chooses whose pending items are
 * shown through leadGuid and ouGuid. The two grid models are built on first use; each counts, then
 * fetches a page with the same filters and adds a mobile pageUrl and urlType to each row.
 * commissionGuid decides which actions run: delete and delay need it blank, and addCommision needs
 * it set.
 */
package com.quaralia.basic.controller.communication.waithandle;

import com.quaralia.basic.util.AppAction;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.core.utils.web.WebUtil;
import com.quaralia.frame.service.message.api.IMessagesCenterService;
import com.quaralia.frame.service.message.commission.api.ICommisssionSetService;
import com.quaralia.frame.service.message.commission.entity.FrameCommissionHandle;
import com.quaralia.frame.service.message.commission.entity.FrameCommissionSet;
import com.quaralia.frame.service.message.entity.MessagesCenter;
import com.quaralia.frame.service.message.entity.MessagesCenterHistroy;
import com.quaralia.frame.service.organ.user.api.IUserService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("mobilehandlelistaction")
@Scope("request")
public class MobileHandleListAction extends AppAction
{
    protected IUserService userService = ContainerFactory.getContainInfo().getComponent(IUserService.class);

    /**
     * Pending-items grid, created on the first call to getDataGridData.
     */
    private DataGridModel<MessagesCenter> model;

    /**
     * Done-items grid, created on the first call to getDoneDataGridData.
     */
    private DataGridModel<MessagesCenterHistroy> donemodel;

    private String clientIdentifier;

    @Autowired
    private IMessagesCenterService messagesCenterService;

    @Autowired
    private ICommisssionSetService commisssionSetService;

    private Date dateFrom;// 开始时间

    private Date dateTo;// 结束时间

    private String txtTitle;// 关键字

    /**
     * Set only by pageLoad when its checks pass; it stays null otherwise. When set, the page is
     * choosing items for that commission.
     */
    private String commissionGuid;

    /*
     * 如果是添加别人的已办和待办则需要的参数 leadguid：和ouguid：添加后分页要按照用户guid和单位guid搜索的
     */
    private String leadGuid;

    private String ouGuid;

    private String fromDispName;

    @Override
    public void pageLoad() {
        // clientIdentifier is passed to every count and list query, so it narrows both grids.
        clientIdentifier = getRequestParameter("clientIdentifier");
        commissionGuid = getRequestParameter("commissionGuid");
        // 为别人挑选委托事项时只有管理员可以，本人只能挑选自己的待办
        if (StringUtil.isNotBlank(commissionGuid)
                && (userSession.isAdmin() || userSession.getUserGuid().equals(getRequestParameter("leadGuid")))) {
            // The guid is sent back to the client only in the allowed branch.
            addCallbackParam("commissionGuid", commissionGuid);
            // 需要leadguid和ouguid参数
            leadGuid = getRequestParameter("leadGuid");
            // The unit parameter is read as "ouguid" in lower case, unlike "leadGuid".
            ouGuid = getRequestParameter("ouguid");
        } else {
            // In this branch any leadGuid or ouguid request parameters are ignored, so the page
            // lists the session user's own items in the user's own unit.
            leadGuid = userSession.getUserGuid();
            ouGuid = userSession.getOuGuid();
        }
    }

    public DataGridModel<MessagesCenter> getDataGridData() {
        if (model == null) {
            model = new DataGridModel<MessagesCenter>() {

                @Override
                public List<MessagesCenter> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    // Sender filter under the same "field:like" key, for example fromDispName "Li"
                    // -> "%Li%".
                    Map<String, Object> extendAttr = new HashMap<>();

                    List<String> namelist = new ArrayList<>();
                    namelist.add("系统管理员");
                    if (StringUtil.isNotBlank(fromDispName)) {
                        extendAttr.put("fromDispName:like", new StringBuilder("%").append(fromDispName).append("%")
                                .toString());
                    }

                    // 委托人代办
                    List<FrameCommissionSet> toMe = new ArrayList<FrameCommissionSet>();
                    List<FrameCommissionSet> toOthers = new ArrayList<FrameCommissionSet>();

                    // The commission lists are loaded unless the flag equals "0" exactly; a null
                    // flag still loads them.
                    if (!"0".equals(configService.getFrameConfigPropertiesPrior("waithandle_commission_enable"))) {
                        toMe = commisssionSetService.listByUserGuid(userSession.getUserGuid());
                        toOthers = commisssionSetService.listByLeadUserGuid(userSession.getUserGuid());
                    }

                    // The pending grid queries by leadGuid and ouGuid from pageLoad, not by the
                    // session user. So when an admin picks items for a commission, the lead user's
                    // pending items are listed.
                    int count = messagesCenterService.getTotalCount(leadGuid, dateFrom, dateTo, txtTitle, "办理",
                            clientIdentifier, -1, ouGuid, toMe, toOthers, null, extendAttr);
                    this.setRowCount(count);
                    String sort = null;
                    // sort stays null when no field is given or isSafeSort rejects it.
                    // queryForList then sorts by generateDate, with the direction from
                    // getMsgCenterOrder.
                    if (StringUtil.isNotBlank(sortField) && isSafeSort(sortField, sortOrder)) {
                        sort = new StringBuilder(" order by ").append(sortField).append(" ")
                                .append(StringUtil.isBlank(sortOrder) ? "" : sortOrder.trim()).toString();
                    }
                    List<MessagesCenter> resultList = messagesCenterService.queryForList(leadGuid, dateFrom, dateTo,
                            txtTitle, "办理", clientIdentifier,
                            StringUtil.isNotBlank(sort) ? sort
                                    : new StringBuilder(" order by generateDate ")
                                            .append(getMsgCenterOrder())
                                            .toString(),
                            -1, ouGuid, toMe, toOthers, first, pageSize, null, extendAttr);

                    // A null result is returned as it is, without decoration.
                    if (resultList != null) {
                        for (MessagesCenter m : resultList) {
                            if (StringUtil.isNotBlank(m.getMobileHandleUrl())) {
                                // urlType comes from the urlType query parameter of the mobile URL
                                // and falls back to "custom" when that parameter is missing or
                                // blank.
                                String urlType = StringUtil.isNotBlank(
                                        WebUtil.getRequestParameterByUrl(m.getMobileHandleUrl(), "urlType")) ? WebUtil
                                                .getRequestParameterByUrl(m.getMobileHandleUrl(), "urlType")
                                                : "custom";
                                StringBuffer appUrl = new StringBuffer(changeUrl(m.getMobileHandleUrl(), m.getAppKey(), null));
                                String type = "0";
                                // indexOf returns -1 when there is no "?", and 0 when "?" is the
                                // first character; both cases take the else branch and start a new
                                // query string. For example, "p.html?id=1" becomes
                                // "p.html?id=1&MessageItemGuid=G&type=0", and "p.html" becomes
                                // "p.html?MessageItemGuid=G&type=0".
                                if (appUrl.indexOf("?") > 0) {
                                    appUrl.append(new StringBuilder("&MessageItemGuid=").append(m.getMessageItemGuid())
                                            .append("&type=").append(type).toString());
                                } else {
                                    appUrl.append(new StringBuilder("?MessageItemGuid=").append(m.getMessageItemGuid())
                                            .append("&type=").append(type).toString());
                                }
                                m.put("pageUrl", appUrl.toString());
                                m.put("urlType", urlType);
                            }
                            // Every row gets its raw title as the topic, including rows that have
                            // no mobile URL and so no pageUrl.
                            m.put("topic", m.getTitle());
                        }
                    }
                    return resultList;
                }
            };
        }
        return model;
    }

    /**
     * Unlike the pending grid, this one always queries the session user with no unit filter, so
     * leadGuid and ouGuid have no effect here.
     */
    public DataGridModel<MessagesCenterHistroy> getDoneDataGridData() {
        if (donemodel == null) {
            donemodel = new DataGridModel<MessagesCenterHistroy>() {

                @Override
                public List<MessagesCenterHistroy> fetchData(int first, int pageSize, String sortField,
                        String sortOrder) {
                    Map<String, Object> extendAttr = new HashMap<>();

                    if (StringUtil.isNotBlank(fromDispName)) {
                        extendAttr.put("fromDispName:like", new StringBuilder("%").append(fromDispName).append("%")
                                .toString());
                    }

                    List<FrameCommissionSet> toMe = new ArrayList<FrameCommissionSet>();
                    List<FrameCommissionSet> toOthers = new ArrayList<FrameCommissionSet>();

                    if (!"0".equals(configService.getFrameConfigPropertiesPrior("waithandle_commission_enable"))) {
                        toMe = commisssionSetService.listByUserGuid(userSession.getUserGuid());
                        toOthers = commisssionSetService.listByLeadUserGuid(userSession.getUserGuid());
                    }

                    int count = messagesCenterService.getTotalCount(userSession.getUserGuid(), dateFrom, dateTo,
                            txtTitle, "已办", clientIdentifier, -1, null,
                            toMe, toOthers, null, extendAttr);
                    this.setRowCount(count);

                    String sort = null;
                    // An accepted sort has its direction trimmed. A rejected or missing sort falls
                    // back to newest DoneDate first.
                    if (StringUtil.isNotBlank(sortField) && isSafeSort(sortField, sortOrder)) {
                        sort = new StringBuilder(" order by ").append(sortField).append(" ")
                                .append(StringUtil.isBlank(sortOrder) ? "" : sortOrder.trim()).toString();
                    } else {
                        sort = " order by DoneDate desc";
                    }
                    List<MessagesCenterHistroy> resultList = messagesCenterService.queryForList(userSession.getUserGuid(),
                            dateFrom, dateTo, txtTitle, "已办", clientIdentifier, sort, -1, null,
                            toMe, toOthers, first, pageSize, null,
                            extendAttr);

                    // Done rows get the same pageUrl and urlType handling as pending rows, plus
                    // handelName from the user service.
                    for (MessagesCenterHistroy m : resultList) {
                        if (StringUtil.isNotBlank(m.getMobileHandleUrl())) {
                            String urlType = StringUtil.isNotBlank(
                                    WebUtil.getRequestParameterByUrl(m.getMobileHandleUrl(), "urlType")) ? WebUtil
                                            .getRequestParameterByUrl(m.getMobileHandleUrl(), "urlType")
                                        : "custom";
                            StringBuffer appUrl = new StringBuffer(changeUrl(m.getMobileHandleUrl(), m.getAppKey(), null));
                            String type = "0";
                            if (appUrl.indexOf("?") > 0) {
                                appUrl.append(new StringBuilder("&MessageItemGuid=").append(m.getMessageItemGuid())
                                        .append("&type=").append(type).toString());
                            } else {
                                appUrl.append(new StringBuilder("?MessageItemGuid=").append(m.getMessageItemGuid())
                                        .append("&type=").append(type).toString());
                            }
                            m.put("pageUrl", appUrl.toString());
                            m.put("urlType", urlType);
                        }

                        m.put("topic", m.getTitle());
                        m.put("handelName", userService.getUserNameByUserGuid(m.getOperatorForDisplayGuid()));
                    }
                    return resultList;
                }
            };
        }
        return donemodel;
    }

    // 排序字段只允许列名，排序方向只允许 asc/desc，避免拼接进 SQL
    private static boolean isSafeSort(String sortField, String sortOrder) {
        return sortField.matches("\\w+(\\.\\w+)?")
                && (StringUtil.isBlank(sortOrder) || "asc".equalsIgnoreCase(sortOrder.trim())
                        || "desc".equalsIgnoreCase(sortOrder.trim()));
    }

    /**
     * 删除已选择的消息
     */
    public void delete(String ids) {
        // Allowed only outside commission picking. Each comma-separated id is deleted for
        // leadGuid, which is the session user unless an allowed lead was given in pageLoad.
        if (StringUtil.isBlank(commissionGuid)) {

            if (StringUtil.isNotBlank(ids)) {
                String[] select = ids.split(",");
                for (String messageItemGuid : select) {
                    messagesCenterService.deleteMessage(messageItemGuid, leadGuid);
                }
                addCallbackParam("msg", l("删除成功"));
            }
        } else {
            // Reply sent when commissionGuid is set, so a page that is choosing items cannot
            // delete them.
            addCallbackParam("msg", l("当前无法使用此功能!"));
        }

    }

    /**
     * Under the same commissionGuid rule as delete, it sets each selected item's type to "缓办" for
     * leadGuid.
     */
    public void delay(String ids) {
        if (StringUtil.isBlank(commissionGuid)) {
            if (StringUtil.isNotBlank(ids)) {
                String[] select = ids.split(",");
                for (String messageItemGuid : select) {
                    messagesCenterService.updateMessageType(messageItemGuid, "缓办", leadGuid);
                }

                addCallbackParam("msg", l("操作成功"));
            }
        } else {
            addCallbackParam("msg", l("当前无法使用此功能!"));
        }

    }

    /**
     * ids and titles are parallel lists: title[i] names select[i]. titles is split on the marker
     * "topic_split". All ids are checked first, and if any is already linked to the commission,
     * nothing is inserted.
     */
    public void addCommision(String ids, String titles) {
        if (StringUtil.isNotBlank(commissionGuid)) {

            if (StringUtil.isNotBlank(ids)) {
                String[] select = ids.split(",");
                String[] title = titles.split("topic_split");
                boolean result = true;
                int count = 0;
                String message = "";
                for (int i = 0; i < select.length; i++) {
                    // Each id already linked adds to count, and the first one found sets the base
                    // message.
                    if (commisssionSetService.isExistsMessage(commissionGuid, select[i])) {
                        result = false;
                        count++;
                        if (StringUtil.isBlank(message)) {
                            message = new StringBuilder(title[i]).append(l("已经选择过了")).append("!").toString();
                        }
                    }
                }
                // For example, with ids "A,B,C" where A and C are already linked, count is 2 and
                // the message starts as A's title plus l("已经选择过了") and "!". The replace turns that
                // phrase into l("等") + "2" + l("个已经选择过了").
                if (!result) {
                    // 提示中补充已选择过的数量
                    message = message.replace(l("已经选择过了"),
                            new StringBuilder(l("等")).append(count).append(l("个已经选择过了")).toString());

                    addCallbackParam("msg", message);
                    return;
                }
                // Reached only when no id was already linked. Each item gets its own handle row
                // with a random UUID as its guid.
                for (String messageItemGuid : select) {
                    FrameCommissionHandle handle = new FrameCommissionHandle();
                    handle.setCommissionGuid(commissionGuid);
                    handle.setMessageItemsGuid(messageItemGuid);
                    handle.setHandleGuid(UUID.randomUUID().toString());
                    commisssionSetService.insert(handle);
                }
                addCallbackParam("msg", l("添加成功"));
                // "success" is sent only on this path, so the client can tell a full insert from
                // the duplicate reply, which carries only "msg".
                addCallbackParam("success", "true");
            }
        } else {
            addCallbackParam("msg", l("当前无法使用此功能!"));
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
