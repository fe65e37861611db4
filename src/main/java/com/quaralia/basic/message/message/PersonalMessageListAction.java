/*
 * Backs a personal message list page: it holds the filter values a user picks (scope, read status,
 * type, urgency, keyword, time range) and feeds them to the message service for paging, counting,
 * deleting and marking messages as read. pageLoad fixes the type filter and the default unread
 * status before the grid loads. The lazily built grid model fetches each page, then rewrites every
 * row for display: it attaches a cached type name, an urgency label, a status label and an HTML
 * title coloured by read, remind and urgency state. The drop-down models are built once per
 * request instance and supply the filter choices.
 */
package com.quaralia.basic.message.message;

import com.quaralia.basic.soa.SOAService;
import com.quaralia.basic.util.AppAction;
import com.quaralia.core.dto.base.Field;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.frame.service.message.remind.api.IMessagesMessageService;
import com.quaralia.frame.service.message.remind.config.MessagesRemindKeyNames;
import com.quaralia.frame.service.message.remind.entity.MessagesMessage;
import com.quaralia.frame.service.message.remind.entity.MessagesType;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("personalmessagelistaction")
@Scope("request")
public class PersonalMessageListAction extends AppAction
{
    /**
     * 消息服务类
     */
    @Autowired
    private IMessagesMessageService messagesMessageService;
    /**
     * 消息bean
     */
    private MessagesMessage dataBean;
    /**
     * 消息表格model
     */
    private DataGridModel<MessagesMessage> model;
    /**
     * 状态筛选下拉model
     */
    private List<SelectItem> selectStatusModel;
    /**
     * 紧急程度筛选下拉model
     */
    private List<SelectItem> selectUrgencyModel;
    /**
     * 消息类型筛选下拉model
     */
    private List<SelectItem> selectTypeModel;
    /**
     * 搜索方式(0标题或发送人，1标题 ，2发送人 )
     */
    private List<SelectItem> selectScopeModel;

    /**
     * 查询条件（0标题或发送人，1标题 ，2发送人 ）
     */
    private String scope;
    /**
     * 查询条件（0未读，1已读 ）
     */
    private String status;
    /**
     * 查询条件（类型guid）
     */
    private String typeGuid;
    /**
     * 紧急程度筛选
     */
    private String urgencyLevel;
    /**
     * 关键词
     */
    private String keyWord;
    /**
     * 发送开始（开始查询的时间）
     */
    private Date fromTime;
    /**
     * 结束时间
     */
    private Date endTime;

    /**
     * Cache from type guid to type, rebuilt on every page fetch so each distinct type guid on a
     * page is looked up at most once.
     */
    private Map<String, MessagesType> typeMap;

    @Override
    public void pageLoad() {
        // A typeGuid request parameter wins; typeId is only resolved to a guid when no typeGuid
        // was passed, and an unknown typeId leaves the filter blank.
        typeGuid = getRequestParameter("typeGuid");
        String typeId = getRequestParameter("typeId");
        if (StringUtil.isBlank(typeGuid) && StringUtil.isNotBlank(typeId)) {
            MessagesType type = messagesMessageService.getMessagesTypeByTypeID(typeId);
            if (type != null) {
                typeGuid = type.getRowGuid();
            }
        }
        // The openType callback is sent only when the configured value contains blank, and it is
        // then always sent as newwindow.
        String opentype = ConfigUtil.getConfigValue("F9MessageRemindClass");
        if (StringUtil.isNotBlank(opentype) && opentype.contains("blank")) {
            opentype = "newwindow";
            addCallbackParam("openType", opentype);
        }

        // Only the first load forces the unread filter, so a postback keeps whatever status the
        // user picked.
        if (!isPostback()) {
            status = "0";
            addCallbackParam("status", "0");
        }
    }

    /**
     * 删除消息
     */
    public void deleteSelect() {
        // 获取选择项列表
        List<String> select = getDataGridData().getSelectKeys();
        // Each selected key is deleted by its own service call with the current user's guid, so an
        // empty selection deletes nothing but still reports success.
        for (String sel : select) {
            // 批量删除消息
            messagesMessageService.deleteMessageByGuid(sel, userSession.getUserGuid());
        }
        addCallbackParam("msg", "成功删除！");
    }

    public void updateMessage(String id) {
        // Only the id and the read status are set; the remaining arguments are passed as null or
        // empty strings.
        messagesMessageService.updateMessage(id, null, null, null, null, null, "", "", "", null, null,
                MessagesRemindKeyNames.MESSAGES_STATUS_READED);
        addCallbackParam("msg", "已读！");
    }

    // 更新clientidentifier下的系统提示的状态为已读
    public void updateSysRemind(String clientIdentifier) {
        // Here the id is null and the client identifier takes the sixth slot, so the read status
        // is applied by client identifier rather than by a single message.
        messagesMessageService.updateMessage(null, null, null, null, null, clientIdentifier, "", "", "", null, null,
                MessagesRemindKeyNames.MESSAGES_STATUS_READED);
    }

    /**
     * 消息表格model
     * 
     * @return DataGridModel<MessagesMessage>
     */
    public DataGridModel<MessagesMessage> getDataGridData() {

        // Built once per request-scoped instance; deleteSelect reads its selected keys from this
        // same model.
        if (model == null) {
            model = new DataGridModel<MessagesMessage>()
            {

                @Override
                public List<MessagesMessage> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    List<MessagesMessage> list = new ArrayList<MessagesMessage>();
                    int count = 0;
                    // Default sorting pairs fields and orders by position, so isnoneedremind sorts
                    // ascending and then sendtime descending within it.
                    if (StringUtil.isBlank(sortField)) {
                        sortField = "isnoneedremind;sendtime";
                        sortOrder = "asc;desc";
                    }
                    // 加载消息分页列表
                    list = messagesMessageService.paginatorMessage(scope, fromTime, endTime, userSession.getUserGuid(),
                            typeGuid, urgencyLevel, keyWord, status, null, null, null, null, null, "", "", "", "",
                            first, pageSize, sortField, sortOrder);
                    // The total count uses the same filters as the page query so the grid's pager
                    // matches the rows shown.
                    count = messagesMessageService.countMessage(scope, fromTime, endTime, userSession.getUserGuid(),
                            typeGuid, urgencyLevel, keyWord, status, "", "", "", "", null, null, null, null, null);
                    this.setRowCount(count);
                    typeMap = new HashMap<String, MessagesType>();
                    for (MessagesMessage BaseCodeScheme : list) {
                        // The link is passed through changeUrl only when no message SOA address is
                        // configured and the message carries an app key; other links are left as
                        // stored.
                        if (!SOAService.checkHasMsgSOAAddress() && StringUtil.isNotBlank(BaseCodeScheme.getAPPKey())) {
                            BaseCodeScheme
                                    .setLinkUrl(changeUrl(BaseCodeScheme.getLinkUrl(), BaseCodeScheme.getAPPKey(),
                                            BaseCodeScheme.getMessageGuid()));
                        }
                        // 根据消息的type_Guid获取分类
                        MessagesType type = new MessagesType();
                        // containsKey is checked rather than the value, so a guid whose lookup
                        // returned null is also cached and not queried again.
                        if (typeMap.containsKey(BaseCodeScheme.getTypeGuid())) {
                            type = typeMap.get(BaseCodeScheme.getTypeGuid());
                        }
                        else {
                            type = messagesMessageService.getMessagesTypeByTypeGuid(BaseCodeScheme.getTypeGuid());
                            typeMap.put(BaseCodeScheme.getTypeGuid(), type);
                        }
                        String typeName = "";
                        if (type != null)
                            typeName = type.getTypeName();
                        BaseCodeScheme.put("typename", typeName);
                        // 处理紧急程度
                        if (BaseCodeScheme.getUrgencyLevel() == null) {
                            // A missing urgency is stored as 0 so the integer comparisons below
                            // never unbox a null.
                            BaseCodeScheme.setUrgencyLevel(0);
                        }
                        // Urgency 0 is labelled general, 1 urgent, and every other value, such as
                        // 2 or 5, falls to important.
                        if (BaseCodeScheme.getUrgencyLevel() == 0) {
                            BaseCodeScheme.put("urgency", "一般");
                        }
                        else if (BaseCodeScheme.getUrgencyLevel() == 1) {
                            BaseCodeScheme.put("urgency", "紧急");
                        }
                        else {
                            BaseCodeScheme.put("urgency", "重要");
                        }
                        // An empty title falls back to the type name, which is empty when the type
                        // was not found.
                        if (StringUtil.isBlank(BaseCodeScheme.getTitle())) {
                            BaseCodeScheme.setTitle(typeName);
                        }
                        // Titles that already contain onclick are not wrapped in icon spans; only
                        // the else branch below recolours them.
                        if (!BaseCodeScheme.getTitle().contains("onclick")) {
                            String modicon = type == null ? "" : type.getSmallIcon();
                            String orginTitle = BaseCodeScheme.getTitle();
                            // A no-remind flag of 1 greys the title; a flag of 0 on an unread
                            // message makes it red; any other combination adds no style.
                            String fontstyle = "";
                            // 消息状态，0未读 1已读 其他归档
                            if (Integer.valueOf(1).equals(BaseCodeScheme.getIsNoNeedRemind())) {
                                fontstyle = "style=\"color: #C0C0C0\"";
                            }
                            else if (Integer.valueOf(0).equals(BaseCodeScheme.getIsNoNeedRemind())
                                    && Integer.valueOf(0).equals(BaseCodeScheme.getStatus())) {
                                fontstyle = "style=\"color:red\"";
                            }
                            // Status 0 is unread and 1 is read, both keeping fontstyle; any other
                            // status is labelled archived and drops the style entirely.
                            if (Integer.valueOf(0).equals(BaseCodeScheme.getStatus())) {
                                // 消息未读
                                BaseCodeScheme.put("statusname", "待阅");
                                BaseCodeScheme.put(
                                        "title",
                                        "<span class=\"" + modicon + "\"" + fontstyle + "></span>" + "<span " + fontstyle
                                                + ">" + orginTitle + "</span>");
                            }
                            else if (Integer.valueOf(1).equals(BaseCodeScheme.getStatus())) {
                                // 消息已读
                                BaseCodeScheme.put("statusname", "已阅");
                                BaseCodeScheme.put(
                                        "title",
                                        "<span class=\"" + modicon + "\" " + fontstyle + "></span>" + "<span "
                                                + fontstyle + " >" + orginTitle + "</span>");
                            }
                            else {
                                BaseCodeScheme.put("statusname", "已归档");
                                BaseCodeScheme.put(
                                        "title",
                                        "<span class=\"" + modicon + "\"></span>" + "<span>" + orginTitle + "</span>");
                            }
                            // Urgency 1 overrides the title built above with an orange one, so an
                            // urgent unread message shows orange, not red.
                            if (Integer.valueOf(1).equals(BaseCodeScheme.getUrgencyLevel())) {
                                BaseCodeScheme.remove("title");
                                BaseCodeScheme.put("title", "<span class=\"" + modicon + "\"" + "style=\"color:#FF8C00\""
                                        + "></span>" + "<span " + "style=\"color:#FF8C00\"" + ">" + orginTitle
                                        + "</span>");
                            }
                        }
                        else {
                            // 标题含onclick时只对未读消息着色
                            if (Integer.valueOf(0).equals(BaseCodeScheme.getStatus())) {
                                // Unread onclick titles are red unless the no-remind flag is 1,
                                // which turns them grey; read and archived ones are left as they
                                // are.
                                String color = "red";
                                if (Integer.valueOf(1).equals(BaseCodeScheme.getIsNoNeedRemind()))
                                    color = "#C0C0C0";
                                BaseCodeScheme.setTitle("<span style=\"color:" + color + "\">" + BaseCodeScheme.getTitle() + "</span>");
                            }
                        }
                    }
                    // A fresh set of linkurl and status is installed on every fetch as the grid's
                    // allowed sync fields.
                    Set<Field> fieldSet = new HashSet<Field>();
                    fieldSet.add(new Field("linkurl"));
                    fieldSet.add(new Field("status"));
                    this.setAllowFieldSyncSet(fieldSet);
                    return list;
                }
            };

        }
        return model;
    }

    public List<SelectItem> getSelectStatusModel() {
        // Each choice list is built on first access and then reused for the life of this
        // request-scoped instance.
        if (selectStatusModel == null) {
            selectStatusModel = new ArrayList<SelectItem>();
            // The all choice uses the string notDelete, while the unread and read choices use the
            // integers 0 and 1, matching the default status of 0 set in pageLoad.
            selectStatusModel.add(new SelectItem("notDelete", "全部"));
            selectStatusModel.add(new SelectItem(Integer.valueOf(0), "待阅"));
            selectStatusModel.add(new SelectItem(Integer.valueOf(1), "已阅"));
        }
        return selectStatusModel;
    }

    public List<SelectItem> getSelectScopeModel() {
        if (selectScopeModel == null) {
            selectScopeModel = new ArrayList<SelectItem>();
            selectScopeModel.add(new SelectItem("0", "标题或发送人"));
            selectScopeModel.add(new SelectItem("1", "标题"));
            selectScopeModel.add(new SelectItem("2", "发送人"));
        }
        return selectScopeModel;
    }

    public List<SelectItem> getSelectUrgencyModel() {
        if (selectUrgencyModel == null) {
            selectUrgencyModel = new ArrayList<SelectItem>();
            selectUrgencyModel.add(new SelectItem(Integer.valueOf(0), "一般"));
            selectUrgencyModel.add(new SelectItem(Integer.valueOf(1), "紧急"));
            selectUrgencyModel.add(new SelectItem(Integer.valueOf(2), "重要"));
        }
        return selectUrgencyModel;
    }

    public List<SelectItem> getSelectTypeModel() {
        if (selectTypeModel == null) {
            selectTypeModel = new ArrayList<SelectItem>();
            // Only types the current user has messages in are offered, in the order the service
            // returns them.
            List<MessagesType> typeList = messagesMessageService
                    .listMessagesTypesUsed(userSession.getUserGuid(), null, null);
            for (MessagesType type : typeList) {
                selectTypeModel.add(new SelectItem(type.getRowGuid(), type.getTypeName()));
            }
        }
        return selectTypeModel;
    }

    public MessagesMessage getDataBean() {
        if (dataBean == null) {
            dataBean = new MessagesMessage();
        }
        return dataBean;
    }

    public void setDataBean(MessagesMessage dataBean) {
        this.dataBean = dataBean;
    }

    public String getScope() {
        // A blank scope becomes 0, title or sender; fetchData reads the field directly, so that
        // default only reaches the query once this getter has run.
        if (StringUtil.isBlank(scope)) {
            scope = "0";
        }
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getTypeGuid() {
        return typeGuid;
    }

    public void setTypeGuid(String typeGuid) {
        this.typeGuid = typeGuid;
    }

    public String getUrgencyLevel() {
        return urgencyLevel;
    }

    public void setUrgencyLevel(String urgencyLevel) {
        this.urgencyLevel = urgencyLevel;
    }

    public String getKeyWord() {
        return keyWord;
    }

    public void setKeyWord(String keyWord) {
        this.keyWord = keyWord;
    }

    public Date getFromTime() {
        return fromTime;
    }

    public void setFromTime(Date fromTime) {
        this.fromTime = fromTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

}
