/*
 * Backs a request-scoped message list page. The title, status, typeGuid and urgencyLevel filters
 * are bound through setters and read by the lazily built DataGridModel. Its fetchData loads one
 * page and a total count from the message service, then adds display keys to each message:
 * typename, urgency, statusname and topic. deleteSelect takes the selected keys from the same grid
 * model, deletes each message and writes one system log entry per deletion. The status, urgency
 * and type dropdown lists are each built on first access and cached for the request.
 */
package com.quaralia.basic.message.message;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.frame.service.message.MessageLogCode;
import com.quaralia.frame.service.message.remind.api.IMessagesMessageService;
import com.quaralia.frame.service.message.remind.api.IMessagesTypeService;
import com.quaralia.frame.service.message.remind.config.MessagesRemindKeyNames;
import com.quaralia.frame.service.message.remind.entity.MessagesMessage;
import com.quaralia.frame.service.message.remind.entity.MessagesType;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.util.HtmlUtils;
import org.springframework.web.util.JavaScriptUtils;

/**
 * Request scope gives each request a fresh instance, so the filter fields and cached lists never
 * carry over between requests.
 */
@RestController("messagesmessagelistaction")
@Scope("request")
public class MessagesMessageListAction extends BaseController
{
    @Autowired
    private IMessagesMessageService messagesMessageService;
    @Autowired
    private IMessagesTypeService messagesTypeService;
    
    private MessagesMessage dataBean;
    private DataGridModel<MessagesMessage> model;
    private List<SelectItem> selectStatusModel;
    private List<SelectItem> selectUrgencyModel;
    private List<SelectItem> selectTypeModel;
    private String title;
    private String status;
    private String typeGuid;
    private String urgencyLevel;
    
    @Override
    public void pageLoad() {
        
    }
    
    public void deleteSelect() {
        List<String> select = getDataGridData().getSelectKeys();
        // Each key is deleted and logged one at a time, so if a call fails partway, the earlier
        // deletions stay done and logged.
        for (String sel : select) {
            messagesMessageService.deleteMessageByGuid(sel);
            insertSystemLog("删除", MessageLogCode.getInstance().getSubSystemType(),
                    "删除消息管理，rowguid：" + sel);
        }
        // The success message is sent after the loop whatever the number of keys, including none.
        addCallbackParam("msg", "成功删除！");
        
    }
    
    public DataGridModel<MessagesMessage> getDataGridData() {
        if (model == null) {
            // The anonymous grid reads the filter fields when fetchData runs, so the setters must
            // run before the grid fetches.
            model = new DataGridModel<MessagesMessage>() {
                @Override
                public List<MessagesMessage> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    List<MessagesMessage> list = new ArrayList<>();
                    int count = 0;
                    // The list and count calls take the same typeGuid, urgencyLevel, title and
                    // status filters in their positional arguments, so the row count matches the
                    // rows being paged. Keep both calls in step if a filter changes.
                    list = messagesMessageService.paginatorMessage(null, null, null, null, typeGuid,
                            urgencyLevel, title, status, null, null, null, null, null, "", "", "", "", first,
                            pageSize, sortField, sortOrder);
                    count = messagesMessageService.countMessage(null, null, null, null, typeGuid, urgencyLevel,
                            title, status, null, "", "", "", "", null, null, null, null);
                    
                    this.setRowCount(count);
                    for (MessagesMessage message : list) {
                        // Runs one type lookup per row. A missing type gives an empty type name
                        // instead of an error.
                        MessagesType mType = messagesTypeService
                                .getTypeByGuid(message.getTypeGuid());
                        String typeName = "";
                        if (mType != null) {
                            typeName = mType.getTypeName();
                        }
                        message.put("typename", typeName);
                        // A null urgency is written back as 0 on the entity itself. The checks
                        // below then map 0 and 1 to the first two labels, and any other value, for
                        // example 2 or 7, to the third.
                        if (message.getUrgencyLevel() == null) {
                            message.setUrgencyLevel(0);
                        }
                        if (message.getUrgencyLevel().intValue() == 0) {
                            message.put("urgency", "一般");
                        }
                        else if (message.getUrgencyLevel().intValue() == 1) {
                            message.put("urgency", "紧急");
                        }
                        else {
                            message.put("urgency", "重要");
                        }
                        // Any status that matches neither constant gets the third, archived label.
                        if (message.getStatus() == MessagesRemindKeyNames.MESSAGES_STATUS_TOREAD) {
                            message.put("statusname", "待阅");
                        }
                        else if (message.getStatus() == MessagesRemindKeyNames.MESSAGES_STATUS_READED) {
                            message.put("statusname", "已阅");
                        }
                        else {
                            message.put("statusname", "已归档");
                        }
                        String targetUserID = message.getTargetUserID();
                        // A null title becomes the literal text "null" here. The non-recipient
                        // branch below returns null instead.
                        String htmlTitle = message.getTitle() == null ? "null"
                                : HtmlUtils.htmlEscape(message.getTitle());
                        // Only the message's target user gets a clickable link. The title and URL
                        // inside the onclick JavaScript string go through jsAttrEscape, while the
                        // title attribute and link text use the plain HTML-escaped title.
                        if (userSession.getUserGuid().equals(targetUserID)) {
                            message.put("topic", "<a class=\"HomeTitle\" href=\"javascript:void(0);\" onclick =\"epoint.openTopDialog('"
                                    + jsAttrEscape(message.getTitle())
                                    + "','"
                                    + jsAttrEscape(message.getLinkUrl())
                                    + "',function(){ epoint.refresh (['datagrid', 'fui-form'],'',true);})\" title=\""
                                    + htmlTitle + "\">" + htmlTitle + "</a>");
                        }
                        else {
                            message.put("topic", message.getTitle() == null ? null : htmlTitle);
                        }
                    }
                    return list;
                }
                
            };
        }
        return model;
    }
    
    /**
     * Escapes for a JavaScript string literal first, then for a double-quoted HTML attribute,
     * because the browser HTML-decodes the attribute before it runs the script. Example: O'Neil
     * becomes O\'Neil, then O\&#39;Neil, which the browser decodes back to O\'Neil inside the
     * script. A null value becomes the bare text null.
     */
    private static String jsAttrEscape(String value) {
        if (value == null) {
            return "null";
        }
        return HtmlUtils.htmlEscape(JavaScriptUtils.javaScriptEscape(value));
    }
    
    public List<SelectItem> getSelectStatusModel() {
        if (selectStatusModel == null) {
            selectStatusModel = new ArrayList<>();
            // The values 0, 1 and 9 reach the status filter, which fetchData passes to the
            // service.
            selectStatusModel.add(new SelectItem(0, "待阅"));
            selectStatusModel.add(new SelectItem(1, "已阅"));
            selectStatusModel.add(new SelectItem(9, "已归档"));
        }
        return selectStatusModel;
    }
    
    public List<SelectItem> getSelectUrgencyModel() {
        if (selectUrgencyModel == null) {
            selectUrgencyModel = new ArrayList<>();
            selectUrgencyModel.add(new SelectItem(0, "一般"));
            selectUrgencyModel.add(new SelectItem(1, "紧急"));
            selectUrgencyModel.add(new SelectItem(2, "重要"));
        }
        return selectUrgencyModel;
    }
    
    public List<SelectItem> getSelectTypeModel() {
        if (selectTypeModel == null) {
            selectTypeModel = new ArrayList<>();
            List<MessagesType> typeList = messagesTypeService.listAllType();
            for (MessagesType type : typeList) {
                // Each option's value is the type's row guid, which is what the typeGuid filter
                // expects.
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
    
    public String getTitle() {
        return title;
    }
    
    public void setTitle(String title) {
        this.title = title;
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
    
}
