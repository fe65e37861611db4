/*
 * Serves the "imac" web desktop's AJAX calls and page values. initData reads the "query" and
 * "type" request parameters. It first makes sure the session's apps and elements have been synced
 * once, then lists, moves, installs or removes apps and desktop elements. When type is
 * "webosBackSet" it reads and edits the shared desktop layout, otherwise the current user's
 * personal layout. The other methods send the background image, expose layout limits from
 * webOSService and pick the logo path from user config, then system config, then a default.
 */
package com.quaralia.basic.ui.main.imac;

import com.quaralia.basic.ui.main.UIBaseAction;
import com.quaralia.core.dto.annotation.RequestSupport;
import com.quaralia.core.dto.annotation.RequestType;
import com.quaralia.core.utils.classpath.ClassPathUtil;
import com.quaralia.core.utils.file.FileManagerUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.frame.service.metadata.systemparameters.api.IConfigService;
import com.quaralia.frame.service.ui.uiset.app.api.IAppmanageAppinfoService;
import com.quaralia.frame.service.ui.uiset.app.api.IPersonalAppService;
import com.quaralia.frame.service.ui.uiset.app.api.IPersonalElementService;
import com.quaralia.frame.service.ui.uiset.app.api.IWebOSService;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("imacdataaction")
@Scope("request")
public class IMacDataAction extends UIBaseAction
{
    /**
     * serialVersionUID的作用？Java 序列化的机制是通过判断流中 serialVersionUID 来验证的版本一致性
     */
    private static final long serialVersionUID = 667716548491761948L;

    @Autowired
    private IWebOSService webOSService;

    @Autowired
    private IPersonalAppService personalAppService;

    @Autowired
    private IPersonalElementService personalElementService;

    @Autowired
    private IAppmanageAppinfoService appmanageAppinfoService;

    @Autowired
    private IConfigService configservice;

    public void initData() {
        String result = null;

        String paramQuery = getRequestParameter("query");
        String type = getRequestParameter("type");

        if (StringUtil.isNotBlank(paramQuery))
        {
            // Locks on the object getUserGuid returns, so the isInitImac check and
            // setInitImac(true) run as one step. When concurrent requests share that object,
            // syncAppAndElement runs only once per session.
            synchronized (userSession.getUserGuid())
            {
                if (!userSession.isInitImac())
                {
                    webOSService.syncAppAndElement(userSession.getUserGuid(), userSession.getUserRoles(), userSession.getOuGuid(), null, "imac");
                    userSession.setInitImac(true);
                }
            }

            // App queries are compared ignoring case.
            if ("screen-apps".equalsIgnoreCase(paramQuery))
            {
                // In back-set mode the shared app list is returned instead of the user's personal
                // one.
                if ("webosBackSet".equalsIgnoreCase(type))
                {
                    // 获取除了桌面顶部固定的应用之外的所有应用列表
                    result = webOSService.getAppInfoOfJson("imac");
                }
                else
                {
                    result = webOSService.getUserAppInfoOfJson(userSession.getUserGuid(), "imac");
                }
            }
            else if ("toolbar-apps".equalsIgnoreCase(paramQuery))
            {
                // 获取桌面顶部固定的应用列表
                if ("webosBackSet".equalsIgnoreCase(type))
                {
                    result = webOSService.getToolbarAppInfoOfJson("imac");
                }
                else
                {
                    result = webOSService.getUserToolbarAppInfoOfJson(userSession.getUserGuid(), "imac");
                }
            }
            else if ("user-info".equals(paramQuery))
            {
                result = getUserInfo();
            }
            else if ("online-user-count".equals(paramQuery))
            {
                // getOnlineUserCount leaves its value in the request context's customData, which
                // is wrapped here; for example, a count of 12 gives {"count":12}.
                getOnlineUserCount();
                result = "{\"count\":" + getRequestContext().getResult().customData().get("count") + "}";
            }
            else if ("update-app-index".equalsIgnoreCase(paramQuery) || "screen-to-screen".equalsIgnoreCase(paramQuery)
                    || "screen-to-toolbar".equalsIgnoreCase(paramQuery) || "toolbar-to-screen".equalsIgnoreCase(paramQuery))
            {
                // 拖动应用位置时同步到服务端
                String appGuid = getRequestParameter("id");
                String pageIndex = getRequestParameter("page");
                String showIndex = getRequestParameter("index");
                // A move defaults to the screen. Only screen-to-toolbar sets "1", so
                // toolbar-to-screen, screen-to-screen and update-app-index all store "0".
                String showInToolbar = "0";

                if ("screen-to-toolbar".equalsIgnoreCase(paramQuery))
                {
                    // 桌面拖至顶部边栏
                    showInToolbar = "1";
                }

                // Back-set moves change the shared app position, while normal moves change only
                // this user's personal copy.
                if ("webosBackSet".equalsIgnoreCase(type))
                {
                    appmanageAppinfoService.updateAppPosition(appGuid, pageIndex, showIndex, showInToolbar, "imac");
                }
                else
                {
                    personalAppService.updatePersonalApp(appGuid, pageIndex, showIndex, showInToolbar, "imac", userSession.getUserGuid());
                }
            }
            else if (!"webosBackSet".equalsIgnoreCase(type))
            {
                // 安装应用
                if ("install-app".equalsIgnoreCase(paramQuery))
                {
                    String appGuid = getRequestParameter("id");
                    String pageIndex = getRequestParameter("page");
                    String showIndex = getRequestParameter("index");
                    // A newly installed app always lands on the screen, never on the toolbar.
                    String showInToolbar = "0";

                    result = webOSService.installApp(appGuid, pageIndex, showIndex, showInToolbar, "imac", userSession.getUserGuid());
                }
                // 卸载应用
                else if ("uninstall-app".equalsIgnoreCase(paramQuery))
                {
                    String appGuid = getRequestParameter("id");

                    personalAppService.removePersonalApp(appGuid, userSession.getUserGuid(), "imac");
                }
                // 获取元素列表
                else if ("imac-elements".equalsIgnoreCase(paramQuery))
                {
                    result = webOSService.getUserEleInfoOfJson(userSession.getUserGuid(), "imac");
                }
                // 安装元素
                else if ("install-elem".equalsIgnoreCase(paramQuery))
                {
                    String eleGuid = getRequestParameter("id");
                    String pageIndex = getRequestParameter("page");
                    String left = getRequestParameter("left");
                    String top = getRequestParameter("top");

                    // Width and height are passed as null, so the element is placed using only its
                    // page and left/top position.
                    result = webOSService.installEle(eleGuid, pageIndex, left, top, null, null, userSession.getUserGuid(), "imac");
                }
                // 更新元素位置
                else if ("update-elem-pos".equalsIgnoreCase(paramQuery))
                {
                    String eleGuid = getRequestParameter("id");
                    String left = getRequestParameter("left");
                    String top = getRequestParameter("top");

                    // Null width and height mean only the position is updated; update-elem-size
                    // below does the opposite.
                    personalElementService.updateElement(eleGuid, left, top, null, null, userSession.getUserGuid(), "imac");
                }
                // 更新元素尺寸
                else if ("update-elem-size".equalsIgnoreCase(paramQuery))
                {
                    String eleGuid = getRequestParameter("id");
                    String width = getRequestParameter("width");
                    String height = getRequestParameter("height");

                    personalElementService.updateElement(eleGuid, null, null, width, height, userSession.getUserGuid(), "imac");
                }
                // 删除元素
                else if ("uninstall-elem".equalsIgnoreCase(paramQuery))
                {
                    String eleGuid = getRequestParameter("id");

                    personalElementService.removeElement(eleGuid, userSession.getUserGuid(), "imac");
                }
            }
        }
        // Actions that set no result, unknown queries and a blank query all answer "{}", so the
        // client always gets valid JSON.
        if (StringUtil.isBlank(result))
        {
            result = "{}";
        }

        sendRespose(result);
    }

    @RequestSupport(type = RequestType.GET)
    public void getSkinBg() {
        String bg = userSession.getFrameUserConfigValue("imacDeskBg");

        if (StringUtil.isBlank(bg))
        {
            // This default image is used when the user has no imacDeskBg setting.
            bg = "frame/fui/pages/themes/imac/images/skinbg/5.jpg";
        }
        // The relative path is appended to the deployed WAR path, and the file's content is sent
        // as the response.
        sendRespose(FileManagerUtil.getContentFromSystem(ClassPathUtil.getDeployWarPath() + bg));
    }

    /**
     * These layout values come straight from webOSService and do not depend on the current user.
     */
    public int getImacRows() {
        return webOSService.getImacRows();
    }

    public int getMaxDockAppNum() {
        return webOSService.getImacMaxDockAppNum();
    }

    public int getDefaultImacShowIndex() {
        return webOSService.getDefaultImacShowIndex();
    }

    public String getLogoSet() {
        // Resolution order is user config, then the ImacDeskTopBG system parameter, then the
        // bundled logo. For example, a user with no setting and an empty system value gets the
        // default logo path.
        String webDeskTopBGImgOa8 = userSession.getFrameUserConfigValue("ImacDeskTopBG");
        if (StringUtil.isBlank(webDeskTopBGImgOa8))
        {
            webDeskTopBGImgOa8 = configservice.getFrameConfigValue("ImacDeskTopBG");
            if (StringUtils.isBlank(webDeskTopBGImgOa8))
            {
                webDeskTopBGImgOa8 = "frame/fui/pages/themes/imac/images/epoint-logo.png";
            }
        }
        return webDeskTopBGImgOa8;
    }

    /**
     * The page needs no setup of its own; all data is loaded through initData and the getters.
     */
    @Override
    public void pageLoad() {

    }


}
