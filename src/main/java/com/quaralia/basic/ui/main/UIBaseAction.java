/*
 * Serves the JSON endpoints behind the framework's main page: the signed-in user's profile, the
 * page theme and its portal menu, extension tabs, quick and common menus, the message center,
 * theme choice, novice-guide step and default-OU settings. Most public methods read request
 * parameters through getRequestParameter and the current user from userSession, call the injected
 * services, and return a JSON string built from maps or fastjson arrays. Quick menus flow through
 * getQuickMenu, getUserMenu, getUserSetMenu and addUserMenu to changeToMenu, and getIconAndBgColor
 * splits icon settings for every menu builder. Per-user preferences live in userConfigService
 * under keys such as quickMenuType, userUiPageId, noviceGuideStep and IsDefaultOU, each written by
 * inserting when no value is stored and updating otherwise.
 */
package com.quaralia.basic.ui.main;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.basic.authentication.UserSession;
import com.quaralia.basic.controller.authorize.IAuthorize;
import com.quaralia.basic.controller.authorize.ReplayAttackDefense;
import com.quaralia.basic.controller.authorize.SessionChangeDefense;
import com.quaralia.basic.faces.tree.EpointTreeHandler9;
import com.quaralia.basic.faces.tree.FetchHandler9;
import com.quaralia.basic.faces.tree.LazyTreeModal9;
import com.quaralia.basic.util.AppAction;
import com.quaralia.core.dto.RequestContext;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.lessee.LesseeContextManager;
import com.quaralia.core.utils.reflect.ReflectUtil;
import com.quaralia.core.utils.security.SafeUtil;
import com.quaralia.core.utils.security.validate.Validate;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.frame.service.im.api.IEXunSessionService;
import com.quaralia.frame.service.message.remind.config.MessagesRemindEnum;
import com.quaralia.frame.service.message.remind.config.MessagesRemindKeyNames;
import com.quaralia.frame.service.message.remind.entity.MessagesMessage;
import com.quaralia.frame.service.message.remind.entity.MessagesType;
import com.quaralia.frame.service.metadata.systemparameters.api.IConfigService;
import com.quaralia.frame.service.organ.role.api.IRoleServiceInternal;
import com.quaralia.frame.service.organ.user.api.IUserServiceInternal;
import com.quaralia.frame.service.organ.user.entity.FrameAccountRelation;
import com.quaralia.frame.service.ui.api.IFrameUiService;
import com.quaralia.frame.service.ui.entity.FrameUi;
import com.quaralia.frame.service.ui.exttabsconfig.api.IExtTabsConfigService;
import com.quaralia.frame.service.ui.exttabsconfig.entity.FrameExtTabsConfig;
import com.quaralia.frame.service.ui.portal.entity.FramePortal;
import com.quaralia.frame.service.ui.portal.entity.FramePortalType;
import com.quaralia.frame.service.ui.uiset.module.entity.FrameModule;
import com.quaralia.frame.service.ui.uiset.module.entity.FrameModuleFrequency;
import com.quaralia.frame.service.ui.uiset.quickmenu.personalmenu.api.IPersonalMenuService;
import com.quaralia.frame.service.ui.uiset.quickmenu.personalmenu.entity.FramePersonalMenu;
import com.quaralia.frame.service.ui.uiset.quickmenu.quicklink.api.IQuickLinkService;
import com.quaralia.frame.service.ui.uiset.quickmenu.quicklink.entity.FrameQuickLink;
import com.quaralia.frame.service.ui.uiset.quickmenu.sysmenu.api.ISysMenuService;
import com.quaralia.frame.service.ui.uiset.quickmenu.sysmenu.entity.FrameSysMenu;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 框架的首页Action
 */
public abstract class UIBaseAction extends AppAction
{
    /**
     * Used for account relations, part-time OU lookup and the online-user count.
     */
    @Autowired
    private IUserServiceInternal userService;

    @Autowired
    protected IFrameUiService frameUiService;

    @Autowired
    private IExtTabsConfigService extTabsConfigService;

    @Autowired
    private IPersonalMenuService personalMenuService;

    @Autowired
    private ISysMenuService sysMenuService;

    @Autowired
    private IRoleServiceInternal roleService;

    @Autowired
    private IQuickLinkService quickLinkService;

    /**
     * Key in userConfigService under which a user's quick-menu mode is stored; its value is one of
     * the two constants below, and user-setting is assumed when it is absent.
     */
    private static final String QUICKMENUTYPE = "quickMenuType";

    private static final String QUICKMENUTYPE_USE_SETTING = "user-setting";

    private static final String QUICKMENUTYPE_USING_RATE = "using-rate";

    /**
     * Internal tags written into the type slot of entries built by addUserMenu and read back by
     * changeToMenu; getUserMenu and getUserSetMenu translate the personal-menu and system-menu
     * service constants into these.
     */
    private static final Integer MENU_TYPE_MODULE = 1;

    private static final Integer MENU_TYPE_QUICKLINK = 2;

    /**
     * Deprecated alias assigned from the inherited configService when this instance's fields are
     * initialized.
     */
    @Deprecated
    protected IConfigService frameConfigService = configService;

    /**
     * Built on the first call to getTreeOnlineUserModel and reused for the rest of this instance's
     * life.
     */
    private LazyTreeModal9 treeOnlineUserModel;

    /**
     * Returns null for any handler other than the replay-attack and session-change defenses; for
     * those two it returns a string ending in the personalized marker.
     */
    @Override
    public String defense(IAuthorize handler, RequestContext requestContext, String pageUrl) {

        String result = null;
        if (handler instanceof ReplayAttackDefense || handler instanceof SessionChangeDefense) {
            result = result + "epoint_personalized_epoint";
        }
        return result;
    }

    /**
     * 获取用户信息
     *
     * @return
     */
    public String getUserInfo() {
        // Insertion order of this map is the key order of the JSON sent to the page.
        LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
        map.put("name", userSession.getDisplayName());
        map.put("guid", userSession.getUserGuid());

        // If URL encoding fails, the raw login ID is kept, so the portrait link is still built.
        String loginid = userSession.getLoginID();
        try {
            loginid = URLEncoder.encode(userSession.getLoginID(), "utf-8");
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The t parameter carries the current time in milliseconds, so each response gives a
        // different portrait URL.
        map.put("portrait", "readpictureaction/getMyPicture?isCommondto=true&loginId=" + loginid + "&t="
                + new Date().getTime());
        // The OU short name is preferred, and the full OU name is used only when the short name is
        // blank.
        map.put("ouName", StringUtil.isNotBlank(userSession.getOuShortName()) ? userSession.getOuShortName()
                : userSession.getOuName());
        map.put("title", configService.getFrameConfigValue("ui_system_name"));

        // 是否显示兼职
        boolean hasParttime = false;
        // Only the value 1 turns on multi-account mode; any other value, including none, takes the
        // related-OU branch below.
        String isMultiAccountMode = configService.getFrameConfigValue("usermanage_multiaccountmode_enable");
        String searchUserGuid = userSession.getUserGuid();
        if ("1".equals(isMultiAccountMode)) {
            // 查询主账号
            FrameAccountRelation relation = userService
                    .getAccountRelationByRelativeUserGuid(userSession.getUserGuid());
            if (relation != null) {
                hasParttime = true;
                searchUserGuid = relation.getUserGuid();
            }

            // 再查询是否有子账号
            if (!hasParttime) {
                // Only reached when the user is not a sub-account, so searchUserGuid is still the
                // current user; any sub-account under it also counts as part-time.
                List<FrameAccountRelation> relationList = userService.getAccountRelation(searchUserGuid);
                if (relationList != null && !relationList.isEmpty()) {
                    hasParttime = true;
                }
            }
        }
        else {
            // Outside multi-account mode, any related OU returned for the user marks part-time; a
            // null or empty array leaves the flag false.
            String[] ouGuids = userService.getRelationOuNameAndGuid(searchUserGuid, true);
            if (ouGuids != null && ouGuids.length > 0) {
                hasParttime = true;
            }
        }
        map.put("hasParttime", hasParttime);
        // 默认最大打开消息中心
        String isMsgCenterMaxSize = userSession.getFrameUserConfigValue("isMsgCenterMaxSize");
        // Only the stored value 1 enables it; a missing or any other value yields false.
        map.put("isMsgCenterMaxSize", "1".equals(isMsgCenterMaxSize));

        //消息中心的排序
        map.put("msgCenterOrder", getMsgCenterOrder());

        // The tenant name is added only when tenant mode is on and a name is present, so the key
        // is absent otherwise.
        String tenantsysname = LesseeContextManager.getlesseeSysName();
        // 开通租户后增加租户名称显示
        if (ConfigUtil.isOpenTenantMode() && null != tenantsysname) {
            map.put("tenantsysname", tenantsysname);
        }

        return JsonUtil.objectToJson(map);
    }

    /**
     * 获取模板信息
     *
     * @return
     */
    public String getPageInfo() {
        // Stays empty when no UI exists for the page ID, so the caller then gets an empty string
        // rather than JSON.
        String result = "";
        // 获取模板id
        String themeId = getRequestParameter("pageId");
        // A request without pageId falls back to the umplatform theme.
        if (StringUtil.isBlank(themeId)) {
            themeId = "umplatform";
        }
        // 根据pageId获取指定的页面设置信息
        FrameUi ui = frameUiService.getFrameUiByPageId(themeId, true);

        if (ui != null) {
            LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
            map.put("showEXun",
                    "1".equals(configService.getFrameConfigPropertiesPrior("ui_exun_enable")));
            map.put("title", ui.getTitle());
            String logoStr = frameUiService.getUiLogoPath(ui.getRowGuid(), ui.getLogoContentType(), true,
                    ui.getLogoImageUdpateTime());
            map.put("logo", logoStr);

            // Starts as the UI's configured main portal guid, or empty; it may be replaced further
            // down by the first visible typed portal.
            String homeStr = "";
            if (StringUtil.isNotBlank(ui.getMainProtalGuid())) {
                homeStr = ui.getMainProtalGuid();
            }
            map.put("defaultHome", homeStr); // 默认主页的code

            // Set when the configured main portal is found among the typed portals this user may
            // see; firstPortal records the first such portal as the fallback.
            boolean defaultHomeExist = false;
            String firstPortal = "";
            // 从配置中获取搜索的跳转页面链接
            String searchUrl = ConfigUtil.getFrameConfigPropertiesPrior("ui_fullsearch_url");
            String defaultUrl = "frame/fui/js/widgets/fullsearch/fullsearch";
            // A blank configured search URL falls back to the built-in full-search page.
            searchUrl = StringUtil.isBlank(searchUrl) ? defaultUrl : searchUrl;
            map.put("fullSearchUrl", searchUrl);

            /** 这里开始获得主页菜单列表信息 */
            ConcurrentHashMap<String, List<String>> typeToPortalRelMap = new ConcurrentHashMap<String, List<String>>(); // 主页分类与主页之间的关系

            // Only portals this user has rights to are listed, while types come from all rows, so
            // a type with no visible portal yields no group below.
            List<FramePortalType> portalTypeList = frameportalservice.listAllType(); // 获得全部的分类
            List<FramePortal> portalList = frameportalservice.listProtalHasRight(userSession.getBaseOUGuid(),
                    userSession.getUserGuid(), userSession.getUserRoles(), userSession.getOuGuid(), 0);
            Integer portalNum = 0;
            // 建立portalIndexMap<String,Integer>映射，先从编号求得portal在portalList中的位置
            Map<String, Integer> portalIndexMapnc = new HashMap<String, Integer>();
            // Maps each portal's row guid to its position in portalList, e.g. the third portal
            // gets index 2, so the grouping loops fetch portals without searching the list.
            for (FramePortal portal : portalList) {
                portalIndexMapnc.put(portal.getRowGuid(), portalNum);
                portalNum++;
            }

            // Groups portal guids by type guid in list order; portals with a blank type guid go
            // into the 无类别 bucket, which is rendered as flat entries after the typed groups.
            for (FramePortal portal : portalList) {
                if (!StringUtil.isBlank(portal.getTypeGuid())) {
                    if (typeToPortalRelMap.containsKey(portal.getTypeGuid())) {
                        // 分组时Map<主页分类Guid, List<主页Guid>>为分类建索引，加速查找，这是分组使用的最原始的数据结构
                        typeToPortalRelMap.get(portal.getTypeGuid()).add(portal.getRowGuid());
                    }
                    else {
                        List<String> guids = new ArrayList<String>();
                        guids.add(portal.getRowGuid());
                        typeToPortalRelMap.put(portal.getTypeGuid(), guids);
                    }
                }
                else {
                    if (typeToPortalRelMap.containsKey("无类别")) {
                        typeToPortalRelMap.get("无类别").add(portal.getRowGuid());
                    }
                    else {
                        List<String> guids = new ArrayList<String>();
                        guids.add(portal.getRowGuid());
                        typeToPortalRelMap.put("无类别", guids);
                    }
                }
            }
            List<LinkedHashMap<String, Object>> homeList = new ArrayList<LinkedHashMap<String, Object>>(); // 主页信息
            LinkedHashMap<String, Object> typeMap = new LinkedHashMap<>();
            typeMap.put("title", ui.getTitle());

            // Walks types in listAllType order, so group order follows that list rather than
            // portal order; a portal whose type guid matches none of these types is never emitted.
            for (int i = 0; i < portalTypeList.size(); i++) {
                FramePortalType type = portalTypeList.get(i);
                LinkedHashMap<String, Object> homeMap = new LinkedHashMap<String, Object>(); // 主页菜单
                homeMap.put("name", type.getTypeName());
                homeMap.put("code", type.getRowGuid());

                List<LinkedHashMap<String, Object>> typeHomeList = new ArrayList<LinkedHashMap<String, Object>>();
                List<String> guids = new ArrayList<>();
                if (typeToPortalRelMap != null && typeToPortalRelMap.containsKey(type.getRowGuid())) {
                    // 这里是把所有的guids都放入，是说Map中可能有无用的guids，需要通过查询判断
                    guids = typeToPortalRelMap.get(type.getRowGuid());

                    for (int j = 0; j < guids.size(); j++) {
                        // 根据guids的值，通过查询portalIndexMapnc的值获得portal在portalList中的位置
                        Integer index = portalIndexMapnc.get(guids.get(j));
                        if (index != null && index > -1) {
                            FramePortal framePortal = portalList.get(index);
                            // Only typed portals can confirm the default home; the first matching
                            // portal stops further checks.
                            if (!defaultHomeExist && framePortal.getRowGuid().equals(homeStr)) {
                                defaultHomeExist = true;
                            }
                            if (StringUtil.isBlank(firstPortal)) {
                                firstPortal = framePortal.getRowGuid();
                            }
                            LinkedHashMap<String, Object> hasTypeMap = new LinkedHashMap<String, Object>();
                            hasTypeMap.put("name", framePortal.getPortalName());
                            hasTypeMap.put("code", framePortal.getRowGuid());
                            String url = framePortal.getPortalUrl();
                            // A portal without its own URL opens the portal designer desk for that
                            // portal's guid.
                            if (StringUtil.isBlank(url)) {
                                url = "framemanager/ui/portalNew/portaldesign/desk?portalGuid="
                                        + framePortal.getRowGuid();
                            }
                            hasTypeMap.put("url", url);
                            // A blank open type on the portal falls back to tabsnav.
                            hasTypeMap.put("openType",
                                    StringUtil.isBlank(framePortal.getOpenType()) ? "tabsnav"
                                            : framePortal.getOpenType());
                            typeHomeList.add(hasTypeMap);
                        }
                    }
                }
                // A type whose portals are all invisible to the user is left out entirely.
                if (!typeHomeList.isEmpty()) {
                    homeMap.put("items", typeHomeList);
                    homeList.add(homeMap);
                }
            }

            List<String> noTypeGuids = new ArrayList<>();
            // Untyped portals become top-level entries with an empty icon and a fixed tabsnav open
            // type, ignoring the portal's own setting; they never affect defaultHomeExist or
            // firstPortal.
            if (typeToPortalRelMap != null && typeToPortalRelMap.containsKey("无类别")) {
                noTypeGuids = typeToPortalRelMap.get("无类别");
                for (String g : noTypeGuids) {
                    Integer index = portalIndexMapnc.get(g);
                    if (index != null && index > -1) {
                        FramePortal framePortal = portalList.get(index);
                        LinkedHashMap<String, Object> homeMap = new LinkedHashMap<String, Object>();
                        homeMap.put("name", framePortal.getPortalName());
                        homeMap.put("icon", "");
                        homeMap.put("code", framePortal.getRowGuid());
                        String url = framePortal.getPortalUrl();
                        if (StringUtil.isBlank(url)) {
                            url = "framemanager/ui/portalNew/portaldesign/desk?portalGuid=" + framePortal.getRowGuid();
                        }
                        homeMap.put("url", url);
                        homeMap.put("openType", "tabsnav");
                        homeList.add(homeMap);
                    }

                }

            }
            // If the configured main portal was not among the typed portals, the first typed
            // portal replaces it, e.g. main portal P9 missing with typed portals P2 and P5 gives
            // P2; with no typed portals the value becomes empty.
            if (!defaultHomeExist) {
                map.put("defaultHome", firstPortal);
            }
            map.put("homes", homeList);

            result = JsonUtil.objectToJson(map);
            return result;
        }

        return result;
    }

    /**
     * 获取扩展名列表
     *
     * @return
     */
    public String getExtTabsInfo() {
        JSONArray array = new JSONArray();
        // Only configs of type 1 are listed, in the order the service returns them.
        List<FrameExtTabsConfig> list = extTabsConfigService.listTabsConfigByType(1);
        if (list != null && !list.isEmpty()) {
            for (int i = 0; i < list.size(); i++) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("name", list.get(i).getExtName());
                jsonObject.put("url", list.get(i).getExtUrl());
                jsonObject.put("icon", list.get(i).getExtIcon());
                jsonObject.put("openType", list.get(i).getOpenType());
                array.add(jsonObject);
            }
        }
        // 如果是系统管理员或三员管理配置管理员则增加系统设置按钮
        if (userSession.isAdmin() || (isThreeManageMode() && userSession.getUserRoleList()
                .contains(roleService.getRoleGuidByRoleName("配置管理员", Integer.valueOf(3))))) {
            // The settings entry carries an empty url and is opened only through its script, as a
            // 1200 by 650 dialog.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("name", "系统设置");
            jsonObject.put("url", "");
            jsonObject.put("script",
                    "epoint.openDialog('系统设置','frame/pages/basic/framesetting/framesetting',null, {'width' : 1200,'height' : 650});");
            jsonObject.put("icon", "modicon-8");
            jsonObject.put("openType", "dialog");
            array.add(jsonObject);
        }
        return array.toString();
    }

    /**
     * 获取最近使用菜单
     *
     * @return
     */
    public String getQuickMenu() {
        List<LinkedHashMap<String, Object>> quickList = new ArrayList<LinkedHashMap<String, Object>>(); // 用户常用菜单信息

        String shownum = this.getRequestParameter("showNum");
        // Default cap of 50 items when the page sends no showNum.
        int num = 50; // 默认要求返回数量
        if (StringUtil.isNotBlank(shownum)) {
            // A non-numeric showNum makes Integer.valueOf throw NumberFormatException, so the
            // request fails instead of using the default.
            num = Integer.valueOf(shownum);
        }

        List<Map<String, Object>> userMenuList = getUserMenu(); // 获取用户可用菜单信息
        if (!userMenuList.isEmpty()) {
            for (Map<String, Object> userMenu : userMenuList) {
                // The limit is checked before each entry and changeToMenu adds at most one item
                // per entry, so the result holds at most num items; e.g. showNum 3 with five
                // usable entries returns three.
                if (quickList.size() >= num) {
                    break;
                }
                quickList = changeToMenu(quickList, userMenu);
            }
        }

        return JsonUtil.listToJson(quickList);
    }

    /**
     * 获取常用菜单所需信息
     *
     * @return
     */
    public String getCommonMenu() {
        // 拿到当前用户有权限的module和快链信息
        List<FrameModule> moduleHasRightList = moduleService.listModuleByCodeHasRight(userSession.isAdmin(),
                userSession.isOuAdmin(), userSession.getBaseOUGuid(), userSession.getOuGuid(),
                userSession.getUserGuid(), userSession.getUserRoleList(), null, 3, 0,
                null, isThreeManageMode());
        // Quick links are fetched with the same 0, -1 arguments used elsewhere in this class and
        // are offered here without any per-user rights check.
        List<FrameQuickLink> quickLinkList = quickLinkService.getFrameQuickLinkAll(0, -1);

        List<Map<String, Object>> menuList = new ArrayList<Map<String, Object>>();
        // Modules are first assembled into a tree by code, and quick links are then appended flat
        // after them.
        if (moduleHasRightList != null && !moduleHasRightList.isEmpty()) {
            menuList = changeModuleToMenu(menuList, moduleHasRightList);
        }
        if (quickLinkList != null && !quickLinkList.isEmpty()) {
            menuList = changeQuickLinkToMenu(menuList, quickLinkList);
        }

        // Holds the guids of the user's current picks in stored order, capped at showNum;
        // getUserSetMenu falls back to the system menu when the user has saved none, so those
        // defaults come back as selected.
        List<String> userSelected = new ArrayList<String>();
        // 默认50 不超过50个
        String showNumStr = getRequestParameter("showNum");
        Integer showNum = 50;
        if (StringUtil.isNotBlank(showNumStr)) {
            // Integer.parseInt throws on a non-numeric showNum, so only digits are accepted.
            showNum = Integer.parseInt(showNumStr);
        }

        List<Map<String, Object>> userSetMenuList = getUserSetMenu();
        if (!userSetMenuList.isEmpty()) {
            for (Map<String, Object> userSetMenu : userSetMenuList) {
                if (userSelected.size() >= showNum) {
                    break;
                }
                String code = (String) userSetMenu.get("guid");
                userSelected.add(code);
            }
        }

        String quickMenuTypeValue = userConfigService.getConfigValue(userSession.getUserGuid(), QUICKMENUTYPE);
        // A user with no stored mode is reported as user-setting.
        if (StringUtil.isBlank(quickMenuTypeValue)) {
            quickMenuTypeValue = QUICKMENUTYPE_USE_SETTING;
        }

        Map<String, Object> result = new HashMap<String, Object>();
        result.put("menu", menuList);
        result.put("userSelected", userSelected);
        result.put("type", quickMenuTypeValue);
        return JsonUtil.objectToJson(result);
    }

    /**
     * 保存常用菜单
     *
     * @return
     */
    public String saveCommonMenu() {

        // Expected to be a JSON array of menu guids in the desired order.
        String userSelected = this.getRequestParameter("userSelected");
        String type = this.getRequestParameter("type");

        // Nothing is deleted when userSelected is blank; a non-blank value such as [] still clears
        // all saved picks and adds none.
        if (StringUtil.isNotBlank(userSelected)) {
            // 清空原有
            personalMenuService.deleteFramePersonalMenu(userSession.getUserGuid());

            // 设置为自定义排序
            List<String> userSelectedList = JsonUtil.jsonToList(userSelected, String.class);
            if (userSelectedList != null && !userSelectedList.isEmpty()) {
                // Order numbers start at 1 and follow the array order, e.g. [A, B] stores A as 1
                // and B as 2.
                int orderNumber = 1;
                for (String userSelectedGuid : userSelectedList) {
                    FramePersonalMenu framePersonalMenu = new FramePersonalMenu();
                    framePersonalMenu.setUserGuid(userSession.getUserGuid());
                    framePersonalMenu.setRelatedGuid(userSelectedGuid);
                    framePersonalMenu.setOrderNumber(orderNumber);
                    // A guid that resolves to a quick link is stored as a quick-link entry; any
                    // other guid is stored as a module entry without checking that such a module
                    // exists.
                    FrameQuickLink quickLink = quickLinkService.getDetail(userSelectedGuid);
                    if (quickLink != null) {
                        framePersonalMenu.setMenuType(IPersonalMenuService.PERSONALMENU_TYPE_QUICKLINK);
                    }
                    else {
                        framePersonalMenu.setMenuType(IPersonalMenuService.PERSONALMENU_TYPE_MODULE);
                    }
                    personalMenuService.addFramePersonalMenu(framePersonalMenu);
                    orderNumber++;
                }
            }
        }

        if (StringUtil.isNotBlank(type)) {
            // Only a case-insensitive match of using-rate keeps that mode; every other non-blank
            // value is normalized to user-setting.
            if (type.equalsIgnoreCase(QUICKMENUTYPE_USING_RATE)) {
                type = QUICKMENUTYPE_USING_RATE;
            }
            else {
                type = QUICKMENUTYPE_USE_SETTING;
            }
            // Inserts a new config row keyed by a random UUID when none is stored, otherwise
            // updates the existing value.
            String quickMenuTypeValue = userConfigService.getConfigValue(userSession.getUserGuid(), QUICKMENUTYPE);
            if (StringUtil.isBlank(quickMenuTypeValue)) {
                userConfigService.insertUserConfig(UUID.randomUUID().toString(), userSession.getUserGuid(),
                        QUICKMENUTYPE, type);
            }
            else {
                userConfigService.updateUserConfig(userSession.getUserGuid(), QUICKMENUTYPE, type);
            }
        }

        Map<String, Object> result = new HashMap<String, Object>();
        // Success is reported on every path, including when both parameters are blank and nothing
        // is written.
        result.put("success", 1);

        return JsonUtil.objectToJson(result);
    }

    /**
     * 获取消息条数
     *
     * @return
     */
    public String getMsgCount() {
        Map<String, Object> result = new HashMap<String, Object>();
        int intCount = 0, msgEMsgNum = 0;
        // Looked up once so its row guid can be matched against the per-type counts below.
        MessagesType sysUpdateRemind = messagesmessageservice
                .getMessagesTypeByTypeID(MessagesRemindEnum.TypeID.systemupdate.getValue());
        Map<String, Integer> countMap = null;
        // Counts come from the database unless the page sends inCache=true, in which case the
        // service's cached counts are used.
        boolean isSearchDB = !"true".equals(getRequestParameter("inCache"));
        if (isSearchDB) {
            // 获取各类别的消息数量
            countMap = messagesmessageservice.countMessageEachTypeFromDB(userSession.getUserGuid(), null, null, null);
        }
        else {
            // 获取各类别的消息数量
            countMap = messagesmessageservice.countMessageEachType(userSession.getUserGuid(), null, null, null);
        }
        // Sums every type count into intCount; for the system-update type with a positive count,
        // one unread message is taken out of the total after being marked read, e.g. counts
        // systemupdate 3 and other 2 give remind 4 and return that message's content as
        // systemUpdate.
        for (Map.Entry<String, Integer> entry : countMap.entrySet()) {
            if (sysUpdateRemind != null && sysUpdateRemind.getRowGuid().equals(entry.getKey()) && entry.getValue() != null
                    && entry.getValue() > 0) {
                /**
                 * 先获取到该类别下的最新的一条未读消息，获取到消息内容后，将此消息设置为已读状态，并且未读消息数量减一，否则会一直有新的系统消息提示。
                 */
                List<MessagesMessage> updateRemind = messagesmessageservice.paginatorMessage(null, null, null,
                        userSession.getUserGuid(), sysUpdateRemind.getRowGuid(), null, null,
                        MessagesRemindKeyNames.MESSAGES_STATUS_TOREAD + "", null, null, null, null, null, null, null,
                        null, null, 0, 1, null, null);
                if (updateRemind != null && !updateRemind.isEmpty()) {
                    MessagesMessage message = updateRemind.get(0);
                    result.put("systemUpdate", message.getMessageContent());
                    messagesmessageservice.updateMessage(message.getMessageGuid(), null, userSession.getUserGuid(),
                            null, null, null, null, null, null, null, null,
                            MessagesRemindKeyNames.MESSAGES_STATUS_READED);
                    intCount -= 1;
                }
            }
            intCount += entry.getValue();
        }

        // 有开通易讯则要获取未读消息数量
        if ("true".equals(getRequestParameter("haseXun"))
                && ReflectUtil.exist("com.quaralia.frame.service.im.api.IEXunSessionService")) {
            // The service is resolved from the container at run time only after ReflectUtil
            // confirms the class exists; when no component is found the count stays 0.
            IEXunSessionService eXunSessionService = (IEXunSessionService) ContainerFactory.getContainInfo()
                    .getComponent(IEXunSessionService.class);
            if (eXunSessionService != null) {
                msgEMsgNum = eXunSessionService.getUnReadSessionCount(userSession.getUserGuid());
            }

        }
        result.put("remind", intCount);
        result.put("eXun", msgEMsgNum);

        return JsonUtil.objectToJson(result);

    }

    /**
     * 获取所有消息类型列表
     *
     * @return
     */
    public String getTypeListUrl() {
        LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
        List<LinkedHashMap<String, Object>> typeList = new ArrayList<LinkedHashMap<String, Object>>();
        // A pseudo type with id 0 and name 全部 always comes first; getMsglistUrl, markToReadUrl and
        // deleteUrl translate a type of 0 to a null type guid, meaning all types.
        List<MessagesType> list = messagesmessageservice.listMessagesTypesUsed(null, null, null); // 获取用户所有类型消息
        LinkedHashMap<String, Object> typemap = new LinkedHashMap<String, Object>();
        typemap.put("id", 0);
        typemap.put("name", "全部");
        typemap.put("icon", "modicon-99");
        typemap.put("iconBg", "#3391e5");
        typemap.put("show", true);
        typeList.add(typemap);
        if (list != null && !list.isEmpty()) {
            for (MessagesType item : list) {
                LinkedHashMap<String, Object> itemmap = new LinkedHashMap<String, Object>();
                itemmap.put("id", item.getRowGuid());
                // Type names are passed through HTML validation before they reach the page.
                itemmap.put("name",
                        SafeUtil.getValidInput(item.getTypeName(),
                                new Validate.ValidateType[] {Validate.ValidateType.HTML}));
                // A blank small icon falls back to modicon-1, and a blank update mode is reported
                // as client.
                itemmap.put("icon", StringUtil.isBlank(item.getSmallIcon()) ? "modicon-1" : item.getSmallIcon());
                itemmap.put("iconBg", item.getIconBgColor());
                itemmap.put("updateMode", StringUtil.isNotBlank(item.getUpdateMode()) ? item.getUpdateMode() : "client");
                typeList.add(itemmap);
            }
        }
        map.put("msgTypes", typeList);
        return JsonUtil.objectToJson(map);
    }

    /**
     * 获取最近使用消息列表
     *
     * @return
     */
    public String getMsglistUrl() {
        String index = this.getRequestParameter("index");
        String page = this.getRequestParameter("page");
        String msgtype = this.getRequestParameter("msgtype");
        String unread = this.getRequestParameter("unread");
        String key = this.getRequestParameter("key");
        String order = this.getRequestParameter("order");
        if (StringUtil.isBlank(order)) {
            // Without an explicit order, the user's message-center order from getMsgCenterOrder is
            // used.
            order = getMsgCenterOrder();
        }
        LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
        List<LinkedHashMap<String, Object>> list = new ArrayList<LinkedHashMap<String, Object>>();

        int num = 0;
        // Converts the 1-based page index and page size into a row offset: index 3 with page 20
        // gives 20 * 2 = 40, while index 1 or lower gives 0. Both parameters must be numeric or
        // Integer.valueOf throws.
        if (Integer.valueOf(index) > 1) {
            num = num + Integer.valueOf(page) * (Integer.valueOf(index) - 1);
        }
        String userGuid = UserSession.getInstance().getUserGuid();
        String typeGuid = "0".equals(msgtype) ? null : msgtype;
        // unread=true filters to to-read messages; anything else passes the notDelete status
        // string.
        String status = "true".equals(unread) ? MessagesRemindKeyNames.MESSAGES_STATUS_TOREAD + "" : "notDelete";
        String sortKey = "sendtime";
        // 状态为"0"时先按紧急程度排序
        if ("0".equals(status)) {
            sortKey = "urgencylevel;sendtime";
            order = "desc;" + order;
        }
        List<MessagesMessage> messageCenter = messagesmessageservice.paginatorMessage("0", null, null, null, null,
                userGuid, typeGuid, null, key, status
                , null, null, null, null, null, null, MessagesRemindKeyNames.MESSAGES_NEED_REMIND + "", null, null,
                num, Integer.valueOf(page), sortKey, order);
        if (messageCenter != null && !messageCenter.isEmpty()) {
            for (MessagesMessage item : messageCenter) {
                // Messages whose type guid resolves to no type are left out of the list.
                MessagesType type = messagesmessageservice.getMessagesTypeByTypeGuid(item.getTypeGuid());
                if (type != null) {
                    // 跳转至待办详情页面地址转化
                    item.setLinkUrl(changeUrl(item.getLinkUrl(), item.getAPPKey(), item.getMessageGuid()));

                    LinkedHashMap<String, Object> messageMap = new LinkedHashMap<String, Object>();
                    messageMap.put("id", item.getMessageGuid());
                    messageMap.put("typeId", item.getTypeGuid());
                    // Title and content both pass HTML validation before being returned.
                    messageMap
                            .put("title", SafeUtil.getValidInput(item.getTitle(),
                                    new Validate.ValidateType[] {Validate.ValidateType.HTML}));
                    messageMap.put("readed", item.getStatus() != MessagesRemindKeyNames.MESSAGES_STATUS_TOREAD);
                    messageMap.put("createTime", item.getSendTime());
                    messageMap.put("content", SafeUtil.getValidInput(item.getMessageContent(),
                            new Validate.ValidateType[] {Validate.ValidateType.HTML}));
                    messageMap.put("fromUserName", item.getFromUserName());
                    messageMap.put("fromUserGuid", item.getFromUserID());
                    // Reported as the strings true or false; a null or zero urgency level counts
                    // as not on top.
                    messageMap.put("isTop", item.getUrgencyLevel() == null || item.getUrgencyLevel() == 0 ? "false"
                            : "true");
                    String openType = "";
                    // 内容正文打开方式
                    if (type != null) {
                        openType = type.getOpenType();
                    }
                    // 如果url为空，内容页面打开类型为none
                    if (StringUtil.isBlank(item.getLinkUrl())) {
                        openType = "none";
                    }

                    // A blank open type from the message type falls back to dialog.
                    messageMap.put("openType", StringUtil.isNotBlank(openType) ? openType : "dialog");
                    messageMap.put("url", item.getLinkUrl());
                    list.add(messageMap);
                }
            }
        }
        map.put("list", list);
        LinkedHashMap<String, Object> pageMap = new LinkedHashMap<String, Object>();
        // The total uses the same filters as the page query but without offset or page size, so it
        // counts all matching messages.
        pageMap.put("sum", messagesmessageservice.countMessage("0", null, null, null, null, userGuid, typeGuid, null,
                key, status, null, null, null, null, null, null, MessagesRemindKeyNames.MESSAGES_NEED_REMIND + "", null,
                null, null));
        map.put("pageInfo", pageMap);
        return JsonUtil.objectToJson(map);
    }

    /**
     * 获取消息提示条
     *
     * @return
     */
    public String getMsgTipsUrl() {
        JSONArray jsonArray = new JSONArray();
        // 直接从DB中查询各类别的消息数量
        Map<String, Integer> typeMap = messagesmessageservice.countMessageEachTypeFromDB(userSession.getUserGuid(),
                null, null, null);

        int sumNum = 0;

        if (typeMap != null) {
            // One entry per message type with its count, in the map's iteration order.
            for (Map.Entry<String, Integer> item : typeMap.entrySet()) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("id", item.getKey());
                jsonObject.put("num", item.getValue());
                jsonArray.add(jsonObject);
                sumNum += item.getValue();
            }
        }

        // The total entry with id 0 is appended after the per-type entries, matching the 全部 pseudo
        // type of getTypeListUrl.
        JSONObject sum = new JSONObject();
        sum.put("id", "0");
        sum.put("num", sumNum);
        jsonArray.add(sum);

        return jsonArray.toString();
    }

    /**
     * 标记已读
     *
     * @return
     */
    public String markToReadUrl() {
        String id = this.getRequestParameter("id");
        String msgType = this.getRequestParameter("msgtype");
        // When a detail view opens a message of a type whose update mode is not server, success is
        // returned without changing any status; a type guid that resolves to nothing falls through
        // to the updates below.
        if (StringUtil.isNotBlank(id) && StringUtil.isNotBlank(msgType)
                && "true".equals(this.getRequestParameter("isDetail"))) {
            MessagesType type = messagesmessageservice.getMessagesTypeByTypeGuid(msgType);
            if (type != null && !"server".equals(type.getUpdateMode())) {
                return "{\"result\": \"success\"}";
            }
        }
        if (StringUtil.isNotBlank(id)) {
            // ids arrive comma-separated, e.g. a,b marks two messages; a type of 0 passes null as
            // the type.
            String[] split = id.split(",");
            for (String item : split) {
                // 修改消息状态为已读
                messagesmessageservice.updateMessage(item, "0".equals(msgType) ? null : msgType, userSession.getUserGuid(),
                        null, null, null, null, null, null, null, null, MessagesRemindKeyNames.MESSAGES_STATUS_READED,
                        null);
            }
            return "{\"result\": \"success\"}";
        }
        else if (StringUtil.isNotBlank(msgType)) {
            // With no id, every message of the given type is marked read, or of all types when
            // msgType is 0.
            messagesmessageservice.updateMessage(null, "0".equals(msgType) ? null : msgType, userSession.getUserGuid(),
                    null, null, null, null, null, null, null, null, MessagesRemindKeyNames.MESSAGES_STATUS_READED,
                    null);
        }

        // Every path returns the same success JSON, including when both id and msgtype are blank
        // and nothing changes.
        return "{\"result\": \"success\"}";
    }

    /**
     * 删除消息
     *
     * @return
     */
    public String deleteUrl() {
        String id = this.getRequestParameter("id");
        String msgType = this.getRequestParameter("msgtype");
        // A comma-separated id list is deleted one by one only when no msgtype is sent.
        if (StringUtil.isNotBlank(id) && StringUtil.isBlank(msgType)) {
            String[] split = id.split(",");
            for (String item : split) {
                messagesmessageservice.deleteMessageByGuid(item, userSession.getUserGuid());
            }
            return "{\"result\": \"success\"}";
        }
        else if ("all".equals(id) && StringUtil.isNotBlank(msgType)) {
            // The literal id all with a type deletes by type, and type 0 passes null for all
            // types; an id list sent together with a type deletes nothing.
            messagesmessageservice.delMessageByType("0".equals(msgType) ? null : msgType, userSession.getUserGuid());
        }

        return "{\"result\": \"success\"}";
    }

    /**
     * 获取个性化页面数据
     *
     * @return
     */
    public String getAllPage() {
        String result = "";
        // Only UIs this user has rights to are listed, in the order the service returns them.
        List<FrameUi> uiList = frameUiService.listUiHasRight(userSession.getUserGuid(), userSession.getUserRoles(),
                userSession.getBaseOUGuid(), 0);
        LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
        // 缺省默认值
        String pageId = userConfigService.getConfigValue(userSession.getUserGuid(), "userUiPageId");
        // 如果无首选设置，默认选中第一个
        if (StringUtil.isBlank(pageId) && !uiList.isEmpty()) {
            // A stored page ID is used as is even when it is not among the listed UIs; with none
            // stored and no UIs the default stays blank.
            pageId = uiList.get(0).getPageId();
        }
        map.put("defaultPage", pageId);

        List<LinkedHashMap<String, Object>> pages = new ArrayList<LinkedHashMap<String, Object>>();

        for (FrameUi ui : uiList) {
            LinkedHashMap<String, Object> pageMap = new LinkedHashMap<String, Object>();
            pageMap.put("pageId", ui.getPageId());
            pageMap.put("name", ui.getUiName());
            String previewUrl = "";
            // UIs without a preview image report an empty preview path instead of asking the
            // service for one.
            if (StringUtil.isBlank(ui.getPreviewImage())) {
                previewUrl = "";
            }
            else {
                previewUrl = frameUiService.getUiPreviewPath(ui.getRowGuid(), ui.getPreviewContentType(), true,
                        ui.getPreviewUpdateTime());
            }
            pageMap.put("preview", previewUrl);
            String url = frameUiService.getThemeUrlByPageId(ui.getPageId());
            // The page ID is appended as a query parameter so the theme page can read it back in
            // getPageInfo.
            pageMap.put("url", url + "?pageId=" + ui.getPageId());
            pages.add(pageMap);
        }
        map.put("pages", pages);
        result = JsonUtil.objectToJson(map);
        return result;
    }

    /**
     * set as default
     */
    public String setAsDefault() {
        Map<String, Object> result = new HashMap<>();
        String status = "success";
        String description = "";
        String pageId = getRequestParameter("id");
        if (StringUtil.isNotBlank(pageId)) {
            // Inserts the userUiPageId row with a random UUID when none is stored, otherwise
            // updates it.
            if (StringUtil.isNotBlank(userConfigService.getConfigValue(userSession.getUserGuid(), "userUiPageId"))) {
                userConfigService.updateUserConfig(userSession.getUserGuid(), "userUiPageId", pageId);
            }
            else {
                userConfigService.insertUserConfig(UUID.randomUUID().toString(), userSession.getUserGuid(),
                        "userUiPageId", pageId);
            }
        }
        else {
            // A missing id is reported as failed with a description; nothing is written in that
            // case.
            status = "failed";
            description = "没有获取到pageId";
        }
        result.put("status", status);
        result.put("description", description);
        return JsonUtil.objectToJson(result);
    }

    /**
     * 新手引导步骤修改
     */
    public void updateStepUrl() {
        String step = this.getRequestParameter("step");
        // The step is stored exactly as received, inserting a new row when none exists and
        // updating otherwise.
        String configValue = userConfigService.getConfigValue(userSession.getUserGuid(), "noviceGuideStep");
        if (StringUtil.isNotBlank(configValue)) {
            userConfigService.updateUserConfig(userSession.getUserGuid(), "noviceGuideStep", step);
        }
        else {
            userConfigService.insertUserConfig(UUID.randomUUID().toString(), userSession.getUserGuid(),
                    "noviceGuideStep", step);
        }
    }

    /**
     * 获取当前新手引导步骤
     */
    public String getCurrentStepUrl() {
        // The stored step is returned as is, and is null or blank when the user has never saved
        // one.
        String configValue = userConfigService.getConfigValue(userSession.getUserGuid(), "noviceGuideStep");
        LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
        map.put("step", configValue);
        return JsonUtil.objectToJson(map);
    }

    public LazyTreeModal9 getTreeOnlineUserModel() {

        // Created once per action instance as a pure multi-select lazy tree rooted at 在线人员.
        if (treeOnlineUserModel == null) {

            FetchHandler9 fetchHandler = new EpointTreeHandler9(12);
            treeOnlineUserModel = new LazyTreeModal9(fetchHandler);
            treeOnlineUserModel.setTreeType("puremulti");
            treeOnlineUserModel.setRootName("在线人员");
        }
        return treeOnlineUserModel;
    }

    public void getOnlineUserCount() {
        // The count is returned as a callback parameter rather than as a JSON string.
        addCallbackParam("count", userService.getFrameOnlineUserCount());
    }

    /**
     * 获取当前用户可用菜单
     *
     * @return
     */
    private List<Map<String, Object>> getUserMenu() {
        List<Map<String, Object>> userMenuList = new ArrayList<>(); // 最终可用菜单

        // 首先判断当前用户是"最近使用"还是"自定义"
        boolean isUsingRate = false;
        String quickMenuTypeValue = userConfigService.getConfigValue(userSession.getUserGuid(), QUICKMENUTYPE);

        // Case-insensitive, so any stored value other than using-rate, including none, uses the
        // user-setting path.
        if (QUICKMENUTYPE_USING_RATE.equalsIgnoreCase(quickMenuTypeValue)) {
            isUsingRate = true;
        }

        // 采用"最近使用"时，数据从公共方法获过来
        if (isUsingRate) {
            // Frequency rows are taken in service order; each is resolved by module guid and then
            // handed to addUserMenu by module code, which checks the user's right again and drops
            // modules that fail.
            List<FrameModuleFrequency> moduleFrequenciesList = moduleService.listModuleFrequencyHasRight(
                    userSession.isAdmin(), userSession.isOuAdmin(), userSession.getBaseOUGuid(),
                    userSession.getOuGuid(), userSession.getUserGuid(), userSession.getUserRoleList(), 0, -1);
            if (moduleFrequenciesList != null && !moduleFrequenciesList.isEmpty()) {
                for (FrameModuleFrequency moduleFrequency : moduleFrequenciesList) {
                    FrameModule module = moduleService.getModuleByGuid(moduleFrequency.getModuleGuid());
                    if (module != null) {
                        userMenuList = addUserMenu(userMenuList, MENU_TYPE_MODULE, module.getModuleCode());
                    }
                }
            }
        }
        // 采用"自定义"时
        else {
            userMenuList = getUserSetMenu();
        }

        // 如果用户数据为空，则再提取系统默认的数据
        if (userMenuList.isEmpty()) {
            // 查询系统默认
            List<FrameSysMenu> frameSysMenuAll = sysMenuService.getFrameSysMenuAll(0, -1);
            // Reached in either mode when the list is still empty, e.g. when all personal entries
            // failed their checks; rows whose type is neither module nor quick link are skipped.
            if (frameSysMenuAll != null && !frameSysMenuAll.isEmpty()) {
                for (FrameSysMenu frameSysMenu : frameSysMenuAll) {
                    String relatedGuid = frameSysMenu.getRelatedGuid();
                    Integer menuType = frameSysMenu.getMenuType();
                    // 应用类型
                    if (menuType.equals(ISysMenuService.SYSMENU_TYPE_MODULE)) {
                        userMenuList = addUserMenu(userMenuList, MENU_TYPE_MODULE, relatedGuid);
                    }
                    // 快捷类型
                    else if (menuType.equals(ISysMenuService.SYSMENU_TYPE_QUICKLINK)) {
                        userMenuList = addUserMenu(userMenuList, MENU_TYPE_QUICKLINK, relatedGuid);
                    }
                }
            }
        }

        return userMenuList;
    }

    /**
     * 获取当前用户自定义菜单
     *
     * @return
     */
    private List<Map<String, Object>> getUserSetMenu() {
        List<Map<String, Object>> userMenuList = new ArrayList<>(); // 最终可用菜单

        // 读取用户配置数据
        List<FramePersonalMenu> userMenuListInDb = personalMenuService
                .getFramePersonalMenuByUserGuid(userSession.getUserGuid());

        // Saved personal entries take precedence; when at least one row is stored, whatever
        // survives addUserMenu is returned, even nothing, and the system menu is not consulted.
        if (userMenuListInDb != null && !userMenuListInDb.isEmpty()) {
            for (FramePersonalMenu userMenuInDb : userMenuListInDb) {
                String relatedGuid = userMenuInDb.getRelatedGuid();
                Integer menuType = userMenuInDb.getMenuType();
                // 应用类型
                if (menuType.equals(IPersonalMenuService.PERSONALMENU_TYPE_MODULE)) {
                    userMenuList = addUserMenu(userMenuList, MENU_TYPE_MODULE, relatedGuid);
                }
                // 快捷类型
                else if (menuType.equals(IPersonalMenuService.PERSONALMENU_TYPE_QUICKLINK)) {
                    userMenuList = addUserMenu(userMenuList, MENU_TYPE_QUICKLINK, relatedGuid);
                }
            }
            return userMenuList;
        }
        // 查询系统默认
        List<FrameSysMenu> frameSysMenuAll = sysMenuService.getFrameSysMenuAll(0, -1);
        // Used only when the user has saved no personal entries; rows of any other type are
        // skipped.
        if (frameSysMenuAll != null && !frameSysMenuAll.isEmpty()) {
            for (FrameSysMenu frameSysMenu : frameSysMenuAll) {
                String relatedGuid = frameSysMenu.getRelatedGuid();
                Integer menuType = frameSysMenu.getMenuType();
                // 应用类型
                if (menuType.equals(ISysMenuService.SYSMENU_TYPE_MODULE)) {
                    userMenuList = addUserMenu(userMenuList, MENU_TYPE_MODULE, relatedGuid);
                }
                // 快捷类型
                else if (menuType.equals(ISysMenuService.SYSMENU_TYPE_QUICKLINK)) {
                    userMenuList = addUserMenu(userMenuList, MENU_TYPE_QUICKLINK, relatedGuid);
                }
            }
            return userMenuList;
        }
        return userMenuList;
    }

    /**
     * module转换常用菜单应用类型的menu
     *
     * @param menuList 已经组装成常用菜单的menu
     * @param moduleHasRightList 当前登录用户拥有权限的module
     * @return
     */
    private List<Map<String, Object>> changeModuleToMenu(List<Map<String, Object>> menuList,
            List<FrameModule> moduleHasRightList) {
        /*
         * 先把所有的menu放入map，然后遍历map，按照父子关系组装
         * map的key是moduleCode,menu对象
         */
        LinkedHashMap<String, Map<String, Object>> menuMap = new LinkedHashMap<String, Map<String, Object>>();
        // Collects every module into menuMap keyed by module code in the order of the rights list;
        // a repeated code keeps only the later module.
        for (Iterator<FrameModule> iterator = moduleHasRightList.iterator(); iterator.hasNext();) {
            FrameModule moduleHasRight = iterator.next();
            String bigInfo = moduleHasRight.getBigIconAddress();
            List<String> iconAndBgColor = getIconAndBgColor(bigInfo);
            String picIcon = iconAndBgColor.get(0);
            String picBackColor = iconAndBgColor.get(1);

            Map<String, Object> menu = new HashMap<String, Object>();
            menu.put("code", moduleHasRight.getModuleCode());
            menu.put("icon", picIcon);
            menu.put("iconBackColor", picBackColor);
            menu.put("name", moduleHasRight.getModuleName());
            // getIsBlank is a Boolean here, and null counts as false, giving tabsnav.
            menu.put("openType", moduleHasRight.getIsBlank() != null && moduleHasRight.getIsBlank() ? "blank"
                    : "tabsnav");
            menu.put("url", moduleHasRight.getModuleUrl());
            menuMap.put(moduleHasRight.getModuleCode(), menu);
        }

        Set<String> keySet = menuMap.keySet();
        if (keySet != null && !keySet.isEmpty()) {
            // A code of length 4, such as 0001, is a root; 00010002 drops its last four characters
            // to find parent 0001 and joins that parent's items. Shorter codes and children whose
            // parent is absent are dropped. Parents are shared by reference, so children attached
            // after their parent entered menuList still appear under it.
            for (String key : keySet) {
                Map<String, Object> menu = menuMap.get(key);
                if (menu != null) {
                    String menuCode = (String) menu.get("code");
                    /**
                     * code长度如果等于4，说明是第一层数据，放入menulist
                     * code长度如果大于4，则有父级关系，从menuCode去掉后4位后，去menuMap中获取父级，如果父级不为null，则将本级放入父级的items中
                     */
                    if (menuCode.length() == 4) {
                        menuList.add(menu);
                    }
                    else if (menuCode.length() > 4) {
                        String parentCode = menuCode.substring(0, menuCode.length() - 4);
                        Map<String, Object> parentMenu = menuMap.get(parentCode);
                        if (parentMenu == null) {
                            continue;
                        }
                        List<Map<String, Object>> childMenuList = (List<Map<String, Object>>) parentMenu.get("items");
                        if (childMenuList == null) {
                            childMenuList = new ArrayList<Map<String, Object>>();
                        }
                        childMenuList.add(menu);
                        parentMenu.put("items", childMenuList);
                    }
                }
            }
        }
        else {
            return menuList;
        }
        return menuList;
    }

    /**
     * 获取icon相关信息
     *
     * @param iconAddress
     * @return
     */
    protected List<String> getIconAndBgColor(String iconAddress) {
        String picIcon = "";
        String picBackColor = "";
        // Two or more parts take the first as icon and the second as background colour, e.g.
        // modicon-5;#fff gives modicon-5 and #fff, and ;#fff gives an empty icon and #fff.
        if (StringUtil.isNotBlank(iconAddress) && iconAddress.contains(";")
                && iconAddress.split(";").length > 1) {
            picIcon = iconAddress.split(";")[0];
            picBackColor = iconAddress.split(";")[1];
        }
        // 如果iconAddress包含";"，并且split后长度为1，则iconAddress只包含字体图标或背景色
        else if (StringUtil.isNotBlank(iconAddress) && iconAddress.contains(";")
                && iconAddress.split(";").length == 1) {
            // 如果; 在首位则只有背景色，在末位只有字体图标
            if (iconAddress.indexOf(';') > 0) {
                // With a trailing semicolon the last character is cut off, e.g. icon; gives the
                // icon icon and no colour.
                picIcon = iconAddress.substring(0, iconAddress.length() - 1);
            }
            else {
                picBackColor = iconAddress.substring(1, iconAddress.length());
            }
        }
        // 防止只有一个 ;
        else if (";".equals(iconAddress)) {
            picIcon = "";
        }
        else {
            // Without a semicolon the whole value is the icon, including a null or blank one,
            // which the next check replaces.
            picIcon = iconAddress;
        }
        // 如果是gif或者空，则默认使用modicon-1
        if ((StringUtil.isNotBlank(picIcon) && picIcon.endsWith(".gif")) || StringUtil.isBlank(picIcon)) {
            // Blank icons and .gif images both become modicon-1, and the background colour is kept
            // unchanged.
            picIcon = "modicon-1";

        }
        // 有些是用css做的字体图标，旧的字体图标也是css
        // 这里直接是假设配的都是字体图标
        else if (StringUtil.isNotBlank(picIcon) && picIcon.startsWith("icons2424-")) {
            // Old prefixes are renamed, e.g. icons2424-7 becomes modicon-7.
            picIcon = picIcon.replace("icons2424-", "modicon-");
        }
        // Always returns two elements, icon first and background colour second, which every caller
        // reads by index 0 and 1.
        List<String> result = new ArrayList<>();
        result.add(picIcon);
        result.add(picBackColor);
        return result;
    }

    /**
     * 将菜单数据转化为前端可用的数据
     *
     * @param quickList 最终用户数据
     * @param userMenu 当前遍历到的菜单数据
     * @return
     */
    protected List<LinkedHashMap<String, Object>> changeToMenu(
            List<LinkedHashMap<String, Object>> quickList, Map<String, Object> userMenu) {
        // The type and obj slots are those written by addUserMenu; an entry with another type or a
        // null obj adds nothing.
        Integer menuType = (Integer) userMenu.get("type");
        if (MENU_TYPE_MODULE.equals(menuType)) {
            FrameModule module = (FrameModule) userMenu.get("obj");
            if (module != null) {
                List<String> iconAndBgColor = getIconAndBgColor(module.getBigIconAddress());

                LinkedHashMap<String, Object> menu = new LinkedHashMap<String, Object>();
                menu.put("code", module.getModuleCode());
                menu.put("icon", iconAndBgColor.get(0));
                menu.put("iconBackColor", iconAndBgColor.get(1));
                menu.put("name", module.getModuleName());
                // Modules store isBlank as a Boolean, while quick links below compare it with the
                // Integer 1.
                menu.put("openType",
                        module.getIsBlank() != null && module.getIsBlank().equals(true) ? "blank" : "tabsnav");
                String moduleUrl = module.getModuleUrl();
                // 多个地址以;分隔时
                if (StringUtil.isNotBlank(moduleUrl) && moduleUrl.contains(";")) {
                    String[] urls = moduleUrl.split(";");
                    // 取第一个
                    moduleUrl = urls[0];
                }
                menu.put("url", moduleUrl);

                quickList.add(menu);
            }
        }
        else if (MENU_TYPE_QUICKLINK.equals(menuType)) {
            FrameQuickLink quickLink = (FrameQuickLink) userMenu.get("obj");
            if (quickLink != null) {
                List<String> iconAndBgColor = getIconAndBgColor(quickLink.getIconAddress());

                LinkedHashMap<String, Object> menu = new LinkedHashMap<String, Object>();
                menu.put("code", quickLink.getLinkGuid());
                menu.put("icon", iconAndBgColor.get(0));
                menu.put("iconBackColor", iconAndBgColor.get(1));
                menu.put("name", quickLink.getLinkName());
                menu.put("openType",
                        quickLink.getIsBlank() != null && quickLink.getIsBlank().equals(1) ? "blank" : "tabsnav");
                menu.put("url", quickLink.getLinkUrl());
                quickList.add(menu);
            }
        }
        return quickList;
    }

    /**
     * quickLink转换常用菜单快链类型的menu
     *
     * @param menuList 已经组装成常用菜单的menu
     * @param quickLinkList 当前登录用户拥有权限的快链
     * @return
     */
    private List<Map<String, Object>> changeQuickLinkToMenu(List<Map<String, Object>> menuList,
            List<FrameQuickLink> quickLinkList) {

        // Quick links are appended flat after the module tree, with no nesting and no rights
        // filter.
        for (Iterator<FrameQuickLink> iterator = quickLinkList.iterator(); iterator.hasNext();) {
            FrameQuickLink quickLink = iterator.next();
            String iconAddress = quickLink.getIconAddress();

            List<String> iconAndBgColor = getIconAndBgColor(iconAddress);
            String picIcon = iconAndBgColor.get(0);
            String picBackColor = iconAndBgColor.get(1);

            Map<String, Object> menu = new HashMap<String, Object>();
            menu.put("code", quickLink.getLinkGuid());
            menu.put("icon", picIcon);
            menu.put("iconBackColor", picBackColor);
            menu.put("name", quickLink.getLinkName());
            menu.put("openType",
                    quickLink.getIsBlank() != null && quickLink.getIsBlank().equals(1) ? "blank" : "tabsnav");
            menu.put("url", quickLink.getLinkUrl());
            menuList.add(menu);
        }
        return menuList;
    }

    /**
     * 添加数据至当前用户
     *
     * @param userMenuList 当前最终用户可用菜单集合
     * @param menuType 当前类型：应用，快链
     * @param relatedGuid 应用Guid，或快链Guid
     * @return
     */
    private List<Map<String, Object>> addUserMenu(List<Map<String, Object>> userMenuList, Integer menuType,
            String relatedGuid) {
        // A null list is replaced by a new one, so callers must use the returned list.
        if (userMenuList == null) {
            userMenuList = new ArrayList<>();
        }
        // 应用类型
        if (menuType.equals(MENU_TYPE_MODULE)) {
            // relatedGuid is looked up as a module code, not as a module guid.
            FrameModule module = moduleService.getModuleByCode(relatedGuid);
            if (module != null) {
                // 判断当前登录用户是否拥有该应用权限
                boolean hasRight = moduleService.checkModuleHasRight(userSession.isAdmin(), userSession.isOuAdmin(),
                        userSession.getBaseOUGuid(), userSession.getOuGuid(), userSession.getUserGuid(),
                        userSession.getUserRoleList(), module.getModuleGuid());
                // Modules are added only when the rights check passes; a module that no longer
                // exists is skipped.
                if (hasRight) {
                    Map<String, Object> menuMap = new HashMap<String, Object>();
                    menuMap.put("guid", module.getModuleCode());
                    menuMap.put("obj", module);
                    menuMap.put("type", MENU_TYPE_MODULE);
                    userMenuList.add(menuMap);
                }
            }
        }
        // 快捷类型
        else if (menuType.equals(MENU_TYPE_QUICKLINK)) {
            // Quick links need only to exist; no per-user rights check is made for them.
            FrameQuickLink quickLink = quickLinkService.getDetail(relatedGuid);
            if (quickLink != null) {
                Map<String, Object> menuMap = new HashMap<String, Object>();
                menuMap.put("guid", quickLink.getLinkGuid());
                menuMap.put("obj", quickLink);
                menuMap.put("type", MENU_TYPE_QUICKLINK);
                userMenuList.add(menuMap);
            }
        }
        return userMenuList;
    }

    /**
     * 获取前端传过来的参数
     * 
     * @param methodName
     *            方法名
     * @return
     */
    protected String getParams(String methodName) {
        // Expects a JSON array of objects, each with an action name and its params string.
        String actions = this.getRequestParameter("actions");
        String params = null;
        if (StringUtil.isNotBlank(actions)) {
            JSONArray actionArray = (JSONArray) JsonUtil.jsonToObject(actions, JSONArray.class);
            if (actionArray != null && !actionArray.isEmpty()) {
                for (int i = 0; i < actionArray.size(); i++) {
                    JSONObject actionObject = actionArray.getJSONObject(i);
                    String actionMethodName = actionObject.getString("action");
                    // If several actions share the name, the params of the last one win; no match,
                    // a blank actions parameter or an empty array all give null.
                    if (actionMethodName.equals(methodName)) {
                        params = actionObject.getString("params");
                    }
                }
            }
            else {
                return params;
            }
        }
        return params;
    }

    // 是否默认单位
    public boolean isDefaultOU() {
        // 获取之前设置的默认单位
        String isDefaultOU = userConfigService.getConfigValue(userSession.getUserGuid(), "IsDefaultOU");

        // 如果之前配过 并且 等于当前的单位guid
        if (StringUtil.isNotBlank(isDefaultOU) && userSession.getOuGuid().equals(isDefaultOU)) {
            // Returns true only when a stored default OU exists and equals the session's current
            // OU guid.
            return true;
        }

        return false;
    }

    // 设置为默认单位
    public void setDefaultOU() {
        // Stores the session's current OU guid as the default, inserting with a new random UUID
        // when none is stored and updating otherwise.
        String userGuid = userSession.getUserGuid();
        String config = userConfigService.getConfigValue(userSession.getUserGuid(), "IsDefaultOU");
        if (StringUtil.isBlank(config)) {
            userConfigService.insertUserConfig(UUID.randomUUID().toString(), userGuid, "IsDefaultOU",
                    userSession.getOuGuid());
        }
        else {
            userConfigService.updateUserConfig(userGuid, "IsDefaultOU", userSession.getOuGuid());
        }
    }
}
