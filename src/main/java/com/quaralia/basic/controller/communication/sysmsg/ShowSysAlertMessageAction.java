/*
 * Serves the logged-in user's system alert messages to a paged grid and handles deleting and
 * dismissing them. The grid model is built lazily on first access and, because the controller is
 * request-scoped, lasts one request. Its fetchData reads the noread flag to choose between
 * unread-only and all messages, sets the total row count, then loads the page. Each returned
 * message gets a "content" entry rendered by getSysContent. delete works only on the rows already
 * loaded into that model.
 */
package com.quaralia.basic.controller.communication.sysmsg;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.frame.service.message.MessageLogCode;
import com.quaralia.frame.service.message.api.IOnlineMessageInfoService;
import com.quaralia.frame.service.message.entity.OnlineMessageInfo;

import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 系统提醒信息action类
 * 
 */
@RestController("showsysalertmessageaction")
@Scope("request")
public class ShowSysAlertMessageAction extends BaseController
{

    private DataGridModel<OnlineMessageInfo> model;

    @Autowired
    private IOnlineMessageInfoService onlineMessageInfoService;

    /**
     * Defaults to unread messages only; the page can switch it through setNoread before data is
     * fetched.
     */
    private boolean noread = true;

    @Override
    public void pageLoad() {

    }

    public DataGridModel<OnlineMessageInfo> getDataGridData() {
        if (model == null) {
            model = new DataGridModel<OnlineMessageInfo>()
            {

                @Override
                public List<OnlineMessageInfo> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    List<OnlineMessageInfo> messages;
                    if (noread) {
                        // The row count comes from a separate count query, so it covers all
                        // matching messages and not just this page.
                        setRowCount(onlineMessageInfoService.getNoReadMessageCount(userSession.getUserGuid()));
                        messages = onlineMessageInfoService.paginatorMessageNoRead(userSession.getUserGuid(), first,
                                pageSize);
                    }
                    else {
                        setRowCount(onlineMessageInfoService.getMessageCount(userSession.getUserGuid()));
                        messages = onlineMessageInfoService.paginatorMessage(userSession.getUserGuid(), first, pageSize);
                    }
                    for (OnlineMessageInfo message : messages) {
                        message.put("content", getSysContent(message.getContent(), message.getMessageGuid(),
                                message.getReadTime()));
                    }
                    return messages;

                }

            };
        }
        return model;
    }

    /**
     * Replaces the [#ApplicationPath#] and [#MessageGuid#] placeholders, then wraps the text in a
     * span that is red while readTime is null and black once read. For example, "open
     * [#MessageGuid#]" with guid g1 and no read time becomes "<span style='color:red'>open
     * g1</span>". Content and MessageGuid must not be null, since String.replace is called on and
     * with them.
     */
    public String getSysContent(String Content, String MessageGuid, Date readTime) {
        Content = Content.replace("[#ApplicationPath#]", getRequestContextPath()).replace("[#MessageGuid#]",
                MessageGuid);
        return new StringBuilder("<span style='color:").append((readTime == null) ? "red" : "black").append("'>")
                .append(Content).append("</span>").toString();
    }

    /**
     * 删除多条
     */
    public void delete() {
        // Only rows in the currently wrapped page are checked, so selected keys that are not among
        // those rows are not deleted.
        List<OnlineMessageInfo> messages = getDataGridData().getWrappedData();
        List<String> indexes = getDataGridData().getSelectKeys();
        for (OnlineMessageInfo message : messages) {
            if (indexes.contains(message.getMessageGuid())) {
                deleteMessage(message);
            }
        }
        addCallbackParam("msg", l("删除成功"));

    }

    /**
     * 删除所有消息
     */
    public void deleteAll() {
        // Calls the service's unread-message deletion for the current user only.
        onlineMessageInfoService.deleteNoReadMessage(userSession.getUserGuid());
        addCallbackParam("msg", l("删除成功"));
    }

    private void deleteMessage(OnlineMessageInfo message) {
        String MessageGuid = message.getMessageGuid();
        // The log entry is written before the service deletion, once for each removed message.
        insertSystemLog("删除", MessageLogCode.getInstance().getSubSystemType(), message);
        onlineMessageInfoService.deleteMessage(MessageGuid);
    }

    public void ignoreMessage(String messageguid) {
        // Sets the read time to now, which turns the message black in getSysContent and takes it
        // out of the unread list.
        onlineMessageInfoService.updateMessageReadTime(messageguid, new Date());
    }

    public boolean getNoread() {
        return noread;
    }

    public void setNoread(boolean noread) {
        this.noread = noread;
    }

}
