/*
 * Abstract base for home-page widget controllers that rewrites relative application links into
 * full URLs, builds clickable HTML titles for messages, reads the user's message sort order and
 * sizes portal elements. Services are fetched from the container when each instance is created.
 * changeUrl loads four per-application URL maps lazily and combines them with a URL type that
 * getUrlTypeByAppInfo computes once from the current request, so both stay fixed for the life of
 * the instance. getTopic escapes the title and handle URL for an HTML attribute that holds a
 * JavaScript call, and the portal helpers take the element guid from the request when none is
 * passed.
 */
package com.quaralia.basic.util;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.utils.app.AppUtil;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.core.utils.web.WebUtil;
import com.quaralia.frame.service.am.app.api.IAppInfoService;
import com.quaralia.frame.service.am.app.entity.AppInfo;
import com.quaralia.frame.service.message.api.IMessagesCenterService;
import com.quaralia.frame.service.message.commission.api.ICommisssionSetService;
import com.quaralia.frame.service.message.remind.api.IMessagesMessageService;
import com.quaralia.frame.service.message.remind.api.IMessagesTypeService;
import com.quaralia.frame.service.message.remind.config.MessagesRemindEnum;
import com.quaralia.frame.service.message.remind.entity.MessagesType;
import com.quaralia.frame.service.metadata.systemparameters.api.IUserConfigService;
import com.quaralia.frame.service.ui.portal.api.IFramePortalService;
import com.quaralia.frame.service.ui.portal.entity.FramePortalColumn;
import com.quaralia.frame.service.ui.portal.entity.FramePortalElement;
import com.quaralia.frame.service.ui.template.api.IFrameComponentTemplateService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 首页控件入口基础类
 */
public abstract class AppAction extends BaseController
{
    /**
     * 默认标题高度
     */
    private static final int DEFAULT_TITLE_HEIGHT = 40;
    /**
     * 栏目高度
     */
    private static final int DEFAULT_COLUMN_HEIGHT = 30;
    /**
     * 每行的高度
     */
    private static final double DEFAULT_LINE_HEIGHT = 36;
    /**
     * 默认上边距
     */
    private static final int DEFAULT_TOP_HEIGHT = 10;
    /**
     * 默认边框高度
     */
    private static final int DEFAULT_BORDER_HEIGHT = 8;
    /**
     * 默认单元格大小
     */
    private static final int DEFAULT_CELL_HEIGHT = 72;
    /**
     * Each service is looked up from the container as the instance is built, and subclasses use
     * these fields directly.
     */
    protected IAppInfoService appInfoService = (IAppInfoService) ContainerFactory.getContainInfo().getComponent(
            IAppInfoService.class);
    protected IUserConfigService userConfigService = (IUserConfigService) ContainerFactory.getContainInfo().getComponent(
            IUserConfigService.class);
    protected IMessagesTypeService messagestypeservice = (IMessagesTypeService) ContainerFactory.getContainInfo()
            .getComponent(IMessagesTypeService.class);
    protected IMessagesMessageService messagesmessageservice = (IMessagesMessageService) ContainerFactory
            .getContainInfo().getComponent(IMessagesMessageService.class);
    protected IMessagesCenterService messagescenterservice = (IMessagesCenterService) ContainerFactory.getContainInfo()
            .getComponent(IMessagesCenterService.class);
    protected ICommisssionSetService commisssionSetService = (ICommisssionSetService) ContainerFactory.getContainInfo()
            .getComponent(ICommisssionSetService.class);
    protected IFramePortalService frameportalservice = (IFramePortalService) ContainerFactory.getContainInfo()
            .getComponent(IFramePortalService.class);
    protected IFrameComponentTemplateService framecomponenttemplateservice = (IFrameComponentTemplateService) ContainerFactory
            .getContainInfo().getComponent(IFrameComponentTemplateService.class);

    /**
     * These four maps start null and are filled on the first changeUrl call that needs them, then
     * reused. A map the service returns as null is requested again on the next call.
     */
    private Map<String, String> keyCallbackUrlMap = null;
    private Map<String, String> keyRootUrlMap = null;
    private Map<String, String> keyOuterUrlMap = null;
    private Map<String, String> keyRealUrlMap = null;

    /**
     * A blank value means the type has not been worked out yet. After the first call the computed
     * value is reused and never recalculated for this instance.
     */
    private String urlType;

    /**
     * 转换URL为全路径
     * 
     * @param url
     * @param appKey
     * @param messageGuid
     * @return
     */
    protected String changeUrl(String url, String appKey, String messageGuid)
    {
        if (StringUtil.isNotBlank(appKey) && StringUtil.isNotBlank(url) && !url.startsWith("http"))
        {
            // 如果Map为空，则调用服务加载
            if (keyCallbackUrlMap == null)
            {
                keyCallbackUrlMap = appInfoService.getAllAppCallBackUrl();
            }
            if (keyRootUrlMap == null)
            {
                keyRootUrlMap = appInfoService.getAllAppRootUrl();
            }
            if (keyOuterUrlMap == null)
            {
                keyOuterUrlMap = appInfoService.getAllAppConfigUrl();
            }
            if (keyRealUrlMap == null)
            {
                keyRealUrlMap = appInfoService.getAllAppRealUrl();
            }
            // getUrlTypeByAppInfo is called here, so the first rewrite also reads the request root
            // and the frame config to fix the type for later calls.
            return AppUtil.getFinalLinkUrl(keyCallbackUrlMap, keyRootUrlMap, keyOuterUrlMap, keyRealUrlMap, appKey,
                    getUrlTypeByAppInfo(), url, messageGuid);
        }
        return url;
    }

    /**
     * The type starts as "inner" and changes only when "soa_local_appkey" is configured, that
     * application exists, the request root is not blank and differs from the app's root URL. A
     * request root equal to the config URL then gives "outer", one equal to the real URL gives
     * "realm", and any other stays "inner".
     */
    public String getUrlTypeByAppInfo()
    {
        if (StringUtil.isBlank(urlType))
        {
            urlType = "inner";
            String requestRootUrl = WebUtil.getRequestRootUrl(request);
            String soaKey = ConfigUtil.getFrameConfigPropertiesPrior("soa_local_appkey");
            if (StringUtil.isNotBlank(soaKey))
            {
                // 只存在应用key(用户配置对应soa的appkey)
                AppInfo appSOA = appInfoService.getAppByKey(soaKey);
                if (appSOA != null && StringUtil.isNotBlank(requestRootUrl))
                {
                    // The root-URL match is tested first, so a request root equal to both the root
                    // URL and the config URL still yields "inner".
                    if (!requestRootUrl.equals(appSOA.getApprooturl()))
                    {
                        if (requestRootUrl.equals(appSOA.getAppconfigurl()))
                        {
                            urlType = "outer";
                        }
                        else if (requestRootUrl.equals(appSOA.getApprealurl()))
                        {
                            urlType = "realm";
                        }
                    }
                }
            }
        }
        return urlType;
    }

    /**
     * 设置消息中心配置信息
     * 
     * @return
     */
    protected String getMsgCenterOrder()
    {
        // This is a per-user setting; any value other than asc falls back to descending order.
        String messageSortOrder = userConfigService.getConfigValue(userSession.getUserGuid(), "msgCenterOrder");
        // The test ignores case but the stored text is kept, so "ASC" is returned as "ASC", while
        // null, "" or "desc1" become "desc".
        if (!"asc".equalsIgnoreCase(messageSortOrder))
        {// 默认为降序
            messageSortOrder = "desc";
        }
        return messageSortOrder;
    }

    /**
     * 获取打包标题
     * 
     * @param messageItemGuid
     * @param title
     * @param strHandleUrl
     * @param dialogTitle
     * @return
     */
    protected String getTopic(String messageItemGuid, String title, String strHandleUrl, String dialogTitle)
    {
        // The title is script-escaped before being HTML-escaped because it ends up inside a
        // single-quoted JavaScript string within an HTML attribute. For O'Neil, escapeScript gives
        // O\'Neil and escapeHtml gives O\&#39;Neil; the browser decodes the attribute back to
        // O\'Neil before running the script.
        String onclick = "";
        String scriptTitle = escapeHtml(escapeScript(title));
        title = escapeHtml(title);
        if (StringUtil.isNotBlank(strHandleUrl))
        {
            // A '?' after the first character marks an existing query: "a.html?x=1" becomes
            // "a.html?x=1&MessageItemGuid=g", while "a.html" becomes "a.html?MessageItemGuid=g".
            if (strHandleUrl.indexOf('?') > 0)
            {// 带有其他参数
                strHandleUrl += "&MessageItemGuid=" + messageItemGuid;
            }
            else
            {// 只需要把MessageItemGuid作为参数附加
                strHandleUrl += "?MessageItemGuid=" + messageItemGuid;
            }
            // Script escaping is applied before the dialog separator is appended, which leaves the
            // separator's quotes unescaped.
            strHandleUrl = escapeScript(strHandleUrl);
            // 如果有弹出框标题则放到最后
            if (StringUtil.isNotBlank(dialogTitle))
            {
                // The "','" added here is not script-escaped, so it closes the URL string and
                // passes the dialog title as a second JS argument. escapeHtml then turns these
                // quotes into &#39;, which the browser turns back before the call.
                strHandleUrl += "','" + escapeScript(dialogTitle);
            }
            strHandleUrl = escapeHtml(strHandleUrl);
            // The open mode comes from the waithandle message type. Only an open type of "blank"
            // opens a new window; a missing type or any other value uses the dialog branch.
            MessagesType msgType = messagesmessageservice
                    .getMessagesTypeByTypeID(MessagesRemindEnum.TypeID.waithandle.getValue());
            if (msgType != null && "blank".equals(msgType.getOpenType()))
            {// 新窗口打开
                onclick = "onclick =\"window.open(Util.getRightUrl('" + strHandleUrl + "'))\"";
            }
            else
            {// 弹出框
                // The dialog call receives the title, then the handle URL (with the dialog title
                // as a further argument when present), then a callback that refreshes the datagrid
                // and form once the dialog closes.
                onclick = "onclick =\"epoint.openTopDialog('" + scriptTitle + "','" + strHandleUrl + "'," + "function(){"
                        + " epoint.refresh (['datagrid', 'fui-form'],'',true);})\"";
            }
        }
        // With a blank handle URL, onclick stays empty and the anchor shows only the escaped
        // title.
        return "<a class=\"HomeTitle\" href=\"javascript:;\"" + onclick + " title=\"" + title + "\">" + title + "</a>";
    }

    /**
     * Ampersands are replaced first so the entities produced by the later replacements are not
     * escaped a second time. Null passes through unchanged.
     */
    private static String escapeHtml(String value)
    {
        if (value == null)
        {
            return null;
        }
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    /**
     * Backslashes are doubled first so the backslashes added for quotes and line breaks are not
     * doubled again. Only single quotes are escaped because the output lands in single-quoted
     * script strings; double quotes are left to escapeHtml.
     */
    private static String escapeScript(String value)
    {
        if (value == null)
        {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "\\r").replace("\n", "\\n");
    }

    /**
     * 根据元素获取子栏目
     */
    protected List<FramePortalColumn> getSubCloumnByElementGuid(String elementGuid)
    {
        // A blank argument falls back to the "elementGuid" request parameter, and the optional
        // column filter comes from the "cloumnGuid" request parameter.
        if (StringUtil.isBlank(elementGuid))
        {
            elementGuid = getRequestParameter("elementGuid");
        }
        String columnGuid = getRequestParameter("cloumnGuid");
        List<FramePortalColumn> result = new ArrayList<FramePortalColumn>();
        if (StringUtil.isNotBlank(elementGuid))
        {
            List<FramePortalColumn> columnList = frameportalservice.listPortalColumnByElementGuid(elementGuid);
            if (columnList != null && !columnList.isEmpty())
            {
                // Only the first column of the element is used as the parent. Its children are all
                // kept when no filter is given, otherwise only those whose column value equals the
                // filter. A blank element guid or an element with no columns gives an empty list.
                List<FramePortalColumn> subColumnList = frameportalservice
                        .listPortalColumnByParentGuid(columnList.get(0).getRowGuid());
                for (FramePortalColumn column : subColumnList)
                {
                    if (StringUtil.isBlank(columnGuid))
                    {
                        result.add(column);
                    }
                    else if (StringUtil.isNotBlank(columnGuid) && column.getColumnValue().equals(columnGuid))
                    {
                        result.add(column);
                    }
                }
                return result;
            }
        }
        return result;
    }

    /**
     * 获取每页显示的条目
     * 
     * @param elementGuid
     * @return
     */
    protected int getElementPageNum(String elementGuid)
    {
        if (StringUtil.isBlank(elementGuid))
        {
            elementGuid = getRequestParameter("elementGuid");
        }
        FramePortalElement element = frameportalservice.getFramePortalElementByRowGuid(elementGuid);
        int pageNum = 0;
        if (element != null)
        {
            boolean isShowTitle = element.getIsShowTitle();
            // A non-empty column list for the element means a column bar is shown, so its height
            // is subtracted.
            List<FramePortalColumn> columnList = frameportalservice.listPortalColumnByElementGuid(elementGuid);
            boolean isShowColumn = columnList.isEmpty() ? false : true;
            int col = element.getSizey();
            // The element's height in cells, minus one line, the title bar and the column bar,
            // divided by the line height. For example, sizey 4 with title and columns gives (288 -
            // 36 - 40 - 30) / 36 = 5.06, so 5 rows; sizey 4 with neither gives 252 / 36 = 7 rows;
            // sizey 1 with a title gives -4 / 36, which is floored to -1.
            double num = (col * DEFAULT_CELL_HEIGHT - DEFAULT_LINE_HEIGHT - (isShowTitle ? DEFAULT_TITLE_HEIGHT : 0)
                    - (isShowColumn ? DEFAULT_COLUMN_HEIGHT : 0))
                    / DEFAULT_LINE_HEIGHT;
            pageNum = (int) Math.floor(num);
        }
        // A missing element or a result of 0 or less falls back to 10 rows.
        if (pageNum <= 0)
        {
            pageNum = 10;
        }
        return pageNum;
    }

}
