/*
 * Declares the to-do center. It counts and pages a user's items by criteria and commission
 * settings, reads and changes single items, and builds the HTML title link. Only getTopic has a
 * body: it escapes the title, URL and dialog title for their context and asks messages_type how
 * the link opens.
 */
package com.quaralia.frame.service.message.api;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.grammar.Record;
import com.quaralia.frame.service.message.commission.entity.FrameCommissionHandle;
import com.quaralia.frame.service.message.commission.entity.FrameCommissionSet;
import com.quaralia.frame.service.message.entity.MessagesCenter;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 待办中心：办理、阅读、缓办在 Messages_Center，已办、回收站在 Messages_Center_Histroy
 */
public interface IMessagesCenterService
{
    /**
     * Takes the same criteria as the matching queryForList, minus order and paging, so a count can
     * be paired with a page.
     */
    int getTotalCount(String userGuid, Date dateFrom, Date dateTo, String title, String handleType,
            String clientIdentifier, int flag, String ouGuid, List<FrameCommissionSet> toMe,
            List<FrameCommissionSet> toOthers, List<String> fromNames, Map<String, Object> extendAttr);

    int getTotalCount(String userGuid, Date dateFrom, Date dateTo, String title, String handleType,
            String clientIdentifier, int flag, String ouGuid, List<FrameCommissionSet> toMe,
            List<FrameCommissionSet> toOthers);

    int getTotalCount(String userGuid, List<FrameCommissionHandle> handles);

    <T extends Record> List<T> queryForList(String userGuid, Date dateFrom, Date dateTo, String title,
            String handleType, String clientIdentifier, String orderBy, int flag, String ouGuid,
            List<FrameCommissionSet> toMe, List<FrameCommissionSet> toOthers, int first, int pageSize,
            List<String> fromNames, Map<String, Object> extendAttr);

    <T extends Record> List<T> queryForList(String userGuid, Date dateFrom, Date dateTo, String title,
            String handleType, String clientIdentifier, String orderBy, int flag, String ouGuid,
            List<FrameCommissionSet> toMe, List<FrameCommissionSet> toOthers, int first, int pageSize);

    List<MessagesCenter> queryForList(String userGuid, String orderBy, List<FrameCommissionHandle> handles, int first,
            int pageSize);

    MessagesCenter getDetail(String messageItemGuid, String userGuid);

    void deleteMessage(String messageItemGuid, String userGuid);

    void updateMessageType(String messageItemGuid, String messageType, String userGuid);

    void updateMessageDeleted(String messageItemGuid, int isDeleted, String userGuid);

    void restoreHandledMessage(String messageItemGuid, String userGuid);

    void deleteMessageForEver(String messageItemGuid, String userGuid);

    void updateMessageHandled(String messageItemGuid, Date doneDate, String userGuid, String operatorGuid,
            String operatorForDisplayGuid);

    List<MessagesCenter> selectMessagesCenter(String commissionGuid);

    /**
     * 待办标题链接，与 AppAction.getTopic 相同：待办类型打开方式为 blank 时新窗口打开，否则弹出框
     */
    static String getTopic(String messageItemGuid, String title, String handleUrl, String dialogTitle)
    {
        // Stays empty when handleUrl is null or blank, and the link then has no click handler.
        String onclick = "";
        // scriptTitle sits in a single-quoted script string inside an HTML attribute, so it is
        // script-escaped first and HTML-escaped second. The plain title is only HTML-escaped.
        String scriptTitle = escapeHtml(escapeScript(title));
        title = escapeHtml(title);
        if (handleUrl != null && !handleUrl.isBlank()) {
            // For example, 'a.jsp' becomes 'a.jsp?MessageItemGuid=g' and 'a.jsp?x=1' becomes
            // 'a.jsp?x=1&MessageItemGuid=g'.
            handleUrl += (handleUrl.indexOf('?') > 0 ? "&" : "?") + "MessageItemGuid=" + messageItemGuid;
            handleUrl = escapeScript(handleUrl);
            if (dialogTitle != null && !dialogTitle.isBlank()) {
                // Added after the URL is escaped, so the quote-comma-quote closes the URL string
                // and gives the generated call the dialog title as an extra string argument.
                handleUrl += "','" + escapeScript(dialogTitle);
            }
            // HTML escaping comes last because the whole script sits in a double-quoted onclick
            // attribute; the browser undoes it before running the script.
            handleUrl = escapeHtml(handleUrl);
            String openType = CommonDao.getInstance()
                    .queryString("select opentype from messages_type where typeid = ?", "waithandle");
            // Only the exact value blank opens a new window. Null or any other value opens the
            // dialog, which receives a callback that refreshes the datagrid and form.
            if ("blank".equals(openType)) {
                onclick = "onclick =\"window.open(Util.getRightUrl('" + handleUrl + "'))\"";
            }
            else {
                onclick = "onclick =\"epoint.openTopDialog('" + scriptTitle + "','" + handleUrl + "',"
                        + "function(){ epoint.refresh (['datagrid', 'fui-form'],'',true);})\"";
            }
        }
        // A null title shows as the text null in both places through string concatenation.
        return "<a class=\"HomeTitle\" href=\"javascript:;\"" + onclick + " title=\"" + title + "\">" + title + "</a>";
    }

    /**
     * & is replaced first so the entities added after it are not escaped again; null passes
     * through as null.
     */
    private static String escapeHtml(String value)
    {
        if (value == null) {
            return null;
        }
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    private static String escapeScript(String value)
    {
        if (value == null) {
            return null;
        }
        // Backslashes go first for the same reason; quotes and line breaks are escaped so the
        // value stays one single-quoted script string.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "\\r").replace("\n", "\\n");
    }
}
