/*
 * Serves the to-do list page for messages of type "办理" and the actions taken on selected rows.
 * pageLoad decides whose list is shown. When a commission guid is given by an admin or by the
 * named leader, it shows that leader and unit. Otherwise it shows the session user and their unit.
 * getDataGridData builds a grid model once; its fetchData counts and pages the messages with the
 * current filters and attaches a cleaned "topic" to each row. delete and delay respond only when
 * no commission guid is stored, while addCommision responds only when one is, so the guid set in
 * pageLoad decides which actions work.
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
import com.quaralia.frame.service.message.commission.entity.FrameCommissionHandle;
import com.quaralia.frame.service.message.commission.entity.FrameCommissionSet;
import com.quaralia.frame.service.message.entity.MessagesCenter;
import com.quaralia.frame.service.organ.user.api.IUserService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 待办数据列表.
 */
@RestController("waithandlelistaction")
@Scope("request")
public class WaitHandleListAction extends AppAction
{

    /**
     * Looked up from the container when the instance is built, not injected like the services
     * below.
     */
    protected IUserService userService = ContainerFactory.getContainInfo().getComponent(IUserService.class);

    /**
     * Created on the first getDataGridData call and reused for the rest of this request-scoped
     * instance.
     */
    private DataGridModel<MessagesCenter> model;

    /**
     * Taken from the request in pageLoad and passed as the client filter to both the count and the
     * page query.
     */
    private String clientIdentifier;
    @Autowired
    private IMessagesCenterService messagesCenterService;
    @Autowired
    private ICommisssionSetService commisssionSetService;
    /**
     * Optional date range, title and sender filters read each time fetchData runs; the setters
     * below are their only writers in this class.
     */
    private Date dateFrom;
    private Date dateTo;
    private String txtTitle;
    /**
     * 单位委托办理guid
     */
    private String commissionGuid;
    /**
     * 单位委托办理单位领导用户guid
     */
    private String leadGuid;
    /**
     * 单位委托办理单位所属OUguid
     */
    private String ouGuid;
    private String fromDispName;

    @Override
    public void pageLoad() {
        clientIdentifier = this.getRequestParameter("clientIdentifier");
        // Stored even when the check below fails, so a caller who names another user's leadGuid
        // without being admin still has a commission guid set: delete and delay then refuse, and
        // addCommision proceeds.
        commissionGuid = this.getRequestParameter("commissionGuid");
        // 为别人挑选委托事项时只有管理员可以，本人只能挑选自己的待办
        if (StringUtil.isNotBlank(commissionGuid) && (userSession.isAdmin()
                || userSession.getUserGuid().equals(this.getRequestParameter("leadGuid")))) {
            // Returned to the page only when the caller passed the check, and only then are the
            // requested leader and unit used.
            this.addCallbackParam("commissionGuid", commissionGuid);
            leadGuid = this.getRequestParameter("leadGuid");
            ouGuid = this.getRequestParameter("ouguid");
        }
        else {
            // Fallback: the session user's own list and unit.
            leadGuid = userSession.getUserGuid();
            ouGuid = userSession.getOuGuid();
        }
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

                    // The sender filter is added as a like pattern wrapped in %, so "li" becomes
                    // "%li%".
                    Map<String, Object> extendAttr = new HashMap<String, Object>();
                    List<String> namelist = new ArrayList<String>();
                    namelist.add("系统管理员");
                    if (StringUtil.isNotBlank(fromDispName)) {
                        extendAttr.put("fromDispName:like", "%" + fromDispName + "%");
                    }
                    // Delegations received (toMe) and granted (toOthers) by the session user; they
                    // stay empty only when waithandle_commission_enable is exactly "0", and any
                    // other value, null included, loads them.
                    List<FrameCommissionSet> toMe = new ArrayList<FrameCommissionSet>();
                    List<FrameCommissionSet> toOthers = new ArrayList<FrameCommissionSet>();
                    if (!"0"
                            .equals(configService.getFrameConfigPropertiesPrior("waithandle_commission_enable"))) {
                        toMe = commisssionSetService.listByUserGuid(userSession.getUserGuid());
                        toOthers = commisssionSetService.listByLeadUserGuid(userSession.getUserGuid());
                    }
                    // The count takes the same filters as the page query below, so the grid's row
                    // count matches the rows it pages through.
                    int count = messagesCenterService.getTotalCount(leadGuid, dateFrom, dateTo, txtTitle, "办理",
                            clientIdentifier, -1, ouGuid, toMe, toOthers, null, extendAttr);
                    this.setRowCount(count);
                    String sort = null;
                    // 排序字段和方向拼入SQL，只接受列名和asc/desc
                    if (StringUtil.isNotBlank(sortField) && sortField.matches("[\\w.]+")
                            && (StringUtil.isBlank(sortOrder) || sortOrder.matches("(?i)asc|desc"))) {
                        sort = " order by " + sortField + (StringUtil.isNotBlank(sortOrder) ? " " + sortOrder : "");
                    }
                    else {
                        sort = " order by istop desc,generateDate desc";
                    }
                    // first and pageSize come straight from the grid and select the page.
                    List<MessagesCenter> resultList = messagesCenterService.queryForList(leadGuid, dateFrom, dateTo,
                            txtTitle, "办理", clientIdentifier,
                            StringUtil.isNotBlank(sort) ? sort : " order by generateDate " + getMsgCenterOrder(), -1,
                            ouGuid, toMe, toOthers, first, pageSize, null, extendAttr);
                    if (resultList != null) {
                        for (MessagesCenter m : resultList) {

                            // Each row's link is rebuilt from its handle URL and app key, and
                            // getTopic turns it into a topic. Every match of
                            // EpointKeyNames9.myRegex is then removed before the result is stored
                            // as the row's "topic" attribute.
                            String appUrl = changeUrl(m.getHandleUrl(), m.getAppKey(), null);

                            String topic = getTopic(m.getMessageItemGuid(), m.getTitle(), appUrl, null);

                            Matcher matcher = EpointKeyNames9.myRegex.matcher(topic);
                            String strNoBlank = matcher.replaceAll("");
                            m.put("topic", strNoBlank);
                        }
                        return resultList;
                    }

                    return resultList;
                }
            };
        }
        return model;
    }

    /**
     * Expects ids such as "msgGuid_gtigepoint_ownerGuid,..."; each entry is split on that
     * separator, with index 0 the message guid and index 1 its owner.
     */
    public void delete(String ids) {
        if (StringUtil.isBlank(commissionGuid)) {
            if (StringUtil.isNotBlank(ids)) {
                String[] select = ids.split(",");
                for (String info : select) {
                    String[] selectList = info.split("_gtigepoint_");
                    // A message not found for the current leadGuid may belong to someone who
                    // delegated to the session user; it is deleted under its owner only if
                    // isDelegatedToMe agrees, otherwise it is skipped without notice.
                    MessagesCenter centerMessage = messagesCenterService.getDetail(selectList[0], leadGuid);
                    if (centerMessage == null) {
                        if (!isDelegatedToMe(selectList[0], selectList[1])) {
                            continue;
                        }
                        // leadGuid is a field, so this owner stays in effect for the remaining ids
                        // in the same call.
                        leadGuid = selectList[1];
                    }
                    messagesCenterService.deleteMessage(selectList[0], leadGuid);
                    this.insertSystemLog("删除",
                            MessageLogCode.getInstance().getSubSystemType(),
                            "临时删除待办,消息guid：" + selectList[0] + "消息所属用户guid：" + leadGuid, "Messages_Center");
                }
                // Reported after the loop even if every entry was skipped.
                addCallbackParam("msg", l("删除成功"));
            }
        }
        else {
            // Blocked whenever pageLoad stored a commission guid.
            addCallbackParam("msg", l("当前无法使用此功能!"));
        }
    }

    /**
     * Same id format, ownership check and leadGuid handling as delete, but the message type is
     * changed to "缓办" instead of the message being removed.
     */
    public void delay(String ids) {
        if (StringUtil.isBlank(commissionGuid)) {
            if (StringUtil.isNotBlank(ids)) {
                String[] select = ids.split(",");
                for (String info : select) {
                    String[] selectList = info.split("_gtigepoint_");
                    MessagesCenter centerMessage = messagesCenterService.getDetail(selectList[0], leadGuid);
                    if (centerMessage == null) {
                        if (!isDelegatedToMe(selectList[0], selectList[1])) {
                            continue;
                        }
                        leadGuid = selectList[1];
                    }
                    messagesCenterService.updateMessageType(selectList[0], "缓办", leadGuid);
                    this.insertSystemLog("修改",
                            MessageLogCode.getInstance().getSubSystemType(),
                            "转为缓办,消息guid：" + selectList[0] + "消息所属用户guid：" + leadGuid, "Messages_Center");
                }
                addCallbackParam("msg", l("操作成功"));
            }
        }
        else {
            addCallbackParam("msg", l("当前无法使用此功能!"));
        }
    }

    /**
     * 别人的待办是否委托给了本人办理：按时间委托了该用户，或按事项委托了这条待办
     */
    private boolean isDelegatedToMe(String messageItemGuid, String ownerGuid) {
        // True when a delegation from ownerGuid to the session user exists or the item itself was
        // delegated; checkHandleDeal counts only when it returns TRUE, so null counts as false.
        String userGuid = userSession.getUserGuid();
        return commisssionSetService.checkCanDeal(userGuid, ownerGuid)
                || Boolean.TRUE.equals(commisssionSetService.checkHandleDeal(userGuid, messageItemGuid));
    }

    /**
     * 添加到单位委托办理
     * 
     * @param ids
     */
    public void addCommision(String ids, String titles) {
        // ids and titles are parallel lists: the i-th title, split on "topic_split", names the
        // i-th guid and is used only in the duplicate message.
        if (StringUtil.isNotBlank(commissionGuid)) {
            if (StringUtil.isNotBlank(ids)) {
                String[] select = ids.split(",");
                String[] title = titles.split("topic_split");
                boolean result = true;
                int count = 0;
                String message = "";
                // All ids are checked before anything is inserted, so a single duplicate stops the
                // whole batch.
                for (int i = 0; i < select.length; i++) {
                    if (commisssionSetService.isExistsMessage(commissionGuid, select[i])) {
                        result = false;
                        count++;
                        if (StringUtil.isBlank(message)) {
                            message = title[i] + l("已经选择过了") + "!";
                        }
                    }
                }
                if (!result) {
                    // 如果存在已经选择过的待办
                    addCallbackParam("msg",
                            message.replace(l("已经选择过了"), l("等") + count + l("个已经选择过了")));
                }
                else {
                    for (String messageItemGuid : select) {
                        FrameCommissionHandle handle = new FrameCommissionHandle();
                        handle.setCommissionGuid(commissionGuid);
                        handle.setMessageItemsGuid(messageItemGuid);
                        // Each handle gets a fresh random guid.
                        handle.setHandleGuid(UUID.randomUUID().toString());
                        // Looked up without an owner guid; ids whose message cannot be found are
                        // skipped, yet the reply still reports success.
                        MessagesCenter messagesCenterInfo = messagesCenterService.getDetail(messageItemGuid, null);
                        if (messagesCenterInfo == null) {
                            continue;
                        }
                        handle.setTitle(messagesCenterInfo.getTitle());
                        commisssionSetService.insert(handle);
                    }
                    addCallbackParam("msg", l("添加成功"));
                    addCallbackParam("success", "true");
                }
            }
        }
        else {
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
