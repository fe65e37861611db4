/*
 * Serves the JSON endpoints of a personal desktop page. It lists the user's apps grouped by desk,
 * lists not-yet-installed apps grouped by app class, installs, uninstalls, reorders and moves
 * apps, and reads and saves the user's desktop background. Each endpoint reads its inputs through
 * getRequestParameter and the current user through the inherited userSession, then hands storage
 * to the injected services. Both listing methods resolve a UI guid from a themeId parameter that
 * falls back to "umplatform". When a module has no icon of its own, appModuleService builds an
 * icon path, and changeUrl rewrites launch URLs with the owning app's key.
 */
package com.quaralia.basic.ui.main.umplatform;

import com.quaralia.basic.ui.main.UIBaseAction;
import com.quaralia.core.utils.classpath.ClassPathUtil;
import com.quaralia.core.utils.file.FileManagerUtil;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.frame.service.am.app.api.IAppInfoService;
import com.quaralia.frame.service.am.app.entity.AppInfo;
import com.quaralia.frame.service.am.app.entity.ViewAppInfoClass;
import com.quaralia.frame.service.metadata.systemparameters.api.IUserConfigService;
import com.quaralia.frame.service.ui.api.IFrameUiService;
import com.quaralia.frame.service.ui.app.api.IAppModuleService;
import com.quaralia.frame.service.ui.app.api.IAppPersonalModuleService;
import com.quaralia.frame.service.ui.app.entity.AppPersonalModule;
import com.quaralia.frame.service.ui.app.entity.ViewAppMyModule;
import com.quaralia.frame.service.ui.desk.api.IFrameDeskService;
import com.quaralia.frame.service.ui.desk.entity.FrameDesk;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 统一认证平台后台处理action
 * 
 * 
 */
@RestController("umplatformdataaction")
@Scope("request")
public class UmplatformDataAction extends UIBaseAction {

    /**
     * Builds icon paths for modules that carry no icon of their own.
     */
    @Autowired
    private IAppModuleService appModuleService;

    /**
     * Handles the per-user app records: initialising, listing, installing, uninstalling, ordering
     * and moving.
     */
    @Autowired
    private IAppPersonalModuleService appPersonalModuleService;

    /**
     * Turns a theme's page id into the UI guid that scopes both listing methods.
     */
    @Autowired
    private IFrameUiService frameUiService;

    /**
     * Supplies the desks of a UI, which set the groups and their order in getApps.
     */
    @Autowired
    private IFrameDeskService frameDeskService;

    /**
     * Supplies app keys for URL rewriting and the app-to-class rows used by getUnerectedApps.
     */
    @Autowired
    private IAppInfoService appInfoService;

    /**
     * Stores the desktop background setting written by setBgUrl.
     */
    @Autowired
    private IUserConfigService userConfigService;

    /**
     * Does nothing; each endpoint works only from its own request parameters and the session.
     */
    @Override
    public void pageLoad() {

    }

    /**
     * 获取个人桌面应用
     * 
     * @return
     */
    @SuppressWarnings("unchecked")
    public String getApps() {
        List<LinkedHashMap<String, Object>> result = new ArrayList<LinkedHashMap<String, Object>>();
        String themeId = this.getRequestParameter("themeId");
        // A blank or absent themeId falls back to the "umplatform" page id.
        if (StringUtil.isBlank(themeId)) {
            themeId = "umplatform";
        }
        // Without a UI guid for the theme, every lookup is skipped and the method returns "[]".
        String uiGuid = frameUiService.getUiGuidByPageId(themeId);
        // The user's apps are initialised first and then listed with 0 as the fifth argument,
        // where getUnerectedApps passes 1.
        if (StringUtil.isNotBlank(uiGuid)) {
            // 初始化当前用户的所有应用
            appPersonalModuleService.initAllAppOfMyself(uiGuid, userSession.getUserGuid());
            // 获取该UI下我的应用列表
            List<ViewAppMyModule> moduleList = appPersonalModuleService.listAppOfMyself(uiGuid,
                    userSession.getUserGuid(), userSession.getUserRoles(), userSession.getOuGuid(), 0, true);
            // 按照桌面guid分组
            Map<String, List<ViewAppMyModule>> deskMap = new HashMap<String, List<ViewAppMyModule>>();
            // Groups modules by desk guid, keeping within each group the order the service
            // returned.
            if (moduleList != null && moduleList.size() > 0) {
                for (ViewAppMyModule module : moduleList) {
                    // Each module's launch URL is rewritten with its app's key and stored as its
                    // menu URL, which later fills the "url" field.
                    AppInfo appInfo = appInfoService.getAppInfoByGuid(module.getAppGuid());
                    module.setModuleMenuUrl(changeUrl(module.getModuleUrl(), appInfo.getAppkey(), null));
                    if (deskMap.containsKey(module.getMyDeskGuid())) {
                        deskMap.get(module.getMyDeskGuid()).add(module);
                    } else {
                        List<ViewAppMyModule> list = new ArrayList<ViewAppMyModule>();
                        list.add(module);
                        deskMap.put(module.getMyDeskGuid(), list);
                    }
                }
            }

            // 获取该UI下桌面列表
            List<FrameDesk> deskList = frameDeskService.listAllDeskOfUI(uiGuid);
            // Output follows deskList order. Each non-null desk becomes one entry even with no
            // apps, in which case "apps" is empty. Modules whose desk guid matches no listed desk
            // are left out.
            for (FrameDesk desk : deskList) {
                if (desk != null) {
                    LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
                    map.put("id", desk.getRowGuid());
                    map.put("name", desk.getDeskName());
                    // Desk entries always carry an empty icon.
                    map.put("icon", "");
                    List<LinkedHashMap<String, Object>> appList = new ArrayList<LinkedHashMap<String, Object>>();
                    List<ViewAppMyModule> myAppList = deskMap.get(desk.getRowGuid());
                    if (myAppList != null && myAppList.size() > 0) {
                        for (ViewAppMyModule mymodule : myAppList) {
                            LinkedHashMap<String, Object> mymap = new LinkedHashMap<String, Object>();
                            mymap.put("id", mymodule.getRowGuid());
                            mymap.put("name", mymodule.getModuleName());
                            String iconStr = "";
                            // A module's own icon wins; otherwise a path is built from its module
                            // guid, icon content type and icon update time.
                            if (StringUtil.isNotBlank(mymodule.getIcon())) {
                                iconStr = mymodule.getIcon();
                            } else {
                                iconStr = appModuleService.getAppModuleIconPath(mymodule.getModuleGuid(),
                                        mymodule.getIconContentType(), true, mymodule.getIconUpdateTime());
                            }
                            mymap.put("icon", iconStr);
                            mymap.put("url", mymodule.getModuleMenuUrl());
                            // Only isblank equal to 1 gives "blank"; a null or any other value
                            // keeps "tabsNav".
                            String openType = "tabsNav";
                            if (mymodule.getIsblank() != null && mymodule.getIsblank() == 1) {
                                openType = "blank";
                            }
                            mymap.put("openType", openType);
                            // count is always sent as 0, next to the module's message-count URL.
                            mymap.put("count", 0);
                            mymap.put("msgCountUrl", mymodule.getMessageCountUrl());
                            appList.add(mymap);
                        }
                    }
                    map.put("apps", appList);
                    result.add(map);
                }
            }
        }
        // For example, one desk holding two apps yields
        // [{"id":…,"name":…,"icon":"","apps":[{…},{…}]}].
        return JsonUtil.objectToJson(result);
    }

    /**
     * 更新应用排序
     */
    public void updateAppPos() {
        String screenId = this.getRequestParameter("screenId");
        String sort = this.getRequestParameter("sort");
        // sort is a JSON array of strings such as ["a","b"]; it is parsed into a list and passed
        // with the screen id to the service.
        List<String> sortList = JsonUtil.jsonToList(sort, String.class);
        appPersonalModuleService.updateAppPos(screenId, sortList);
    }

    /**
     * 移动App到其他屏幕中
     */
    public void moveToScreen() {
        String appId = this.getRequestParameter("appId");
        String screenId = this.getRequestParameter("screenId");
        String prevAppId = this.getRequestParameter("prevAppId");
        // All three ids go to the service unchecked.
        appPersonalModuleService.moveToScreen(appId, screenId, prevAppId);
    }

    /**
     * 从我的应用安装到个人桌面
     * 
     * @return 安装后的应用信息
     */
    public String installApp() {
        String appId = this.getRequestParameter("appId");
        String screenId = this.getRequestParameter("screenId");
        String prevAppId = this.getRequestParameter("prevAppId");
        AppPersonalModule preApp = appPersonalModuleService.getAppPersonalModule(prevAppId);
        ViewAppMyModule mymodule = appPersonalModuleService.getViewAppMyModule(appId);
        // The new order number is one less than the previous app's, so 5 gives 4. With no previous
        // app or a null order number it is 0.
        int orderNumber = 0;
        if (preApp != null && preApp.getOrderNumber() != null) {
            orderNumber = preApp.getOrderNumber() - 1;
        }
        // 更新应用状态-已安装
        appPersonalModuleService.updateAppStausOfMyself(appId, screenId, orderNumber, false);
        // The status update has already run with false as its last flag, where uninstallApp passes
        // true; the response matches one app entry of getApps.
        LinkedHashMap<String, Object> result = new LinkedHashMap<String, Object>();
        result.put("id", mymodule.getRowGuid());
        result.put("name", mymodule.getModuleName());
        String iconStr = "";
        if (StringUtil.isNotBlank(mymodule.getIcon())) {
            iconStr = mymodule.getIcon();
        } else {
            iconStr = appModuleService.getAppModuleIconPath(mymodule.getModuleGuid(), mymodule.getIconContentType(),
                    true, mymodule.getIconUpdateTime());
        }
        result.put("icon", iconStr);
        AppInfo appInfo = appInfoService.getAppInfoByGuid(mymodule.getAppGuid());
        // The URL is rewritten the same way as in getApps, so the client gets the same shape for
        // the new entry.
        mymodule.setModuleMenuUrl(changeUrl(mymodule.getModuleUrl(), appInfo.getAppkey(), null));
        result.put("url", mymodule.getModuleMenuUrl());
        String openType = "tabsNav";
        if (mymodule.getIsblank() != null && mymodule.getIsblank() == 1) {
            openType = "blank";
        }
        result.put("openType", openType);
        result.put("count", 0);
        result.put("msgCountUrl", mymodule.getMessageCountUrl());
        return JsonUtil.objectToJson(result);
    }

    /**
     * 从个人桌面卸载应用
     * 
     * @return
     */
    public String uninstallApp() {
        String appId = this.getRequestParameter("appId");
        String status = "success";
        String description = "";
        try {
            // Passes null screen and order with true as the last flag. Any exception is caught and
            // printed, and the caller gets status "fail" instead of an error.
            appPersonalModuleService.updateAppStausOfMyself(appId, null, null, true);
        }
        catch (Exception e) {
            e.printStackTrace();
            status = "fail";
            description = "卸载出现异常";
        }
        Map<String, String> result = new HashMap<String, String>();
        result.put("status", status);
        result.put("description", description);
        return JsonUtil.objectToJson(result);
    }

    /**
     * 获取待安装应用
     * 
     * @return
     */
    public String getUnerectedApps() {
        List<LinkedHashMap<String, Object>> result = new ArrayList<LinkedHashMap<String, Object>>();
        String themeId = this.getRequestParameter("themeId");
        if (StringUtil.isBlank(themeId)) {
            themeId = "umplatform";
        }
        String uiGuid = frameUiService.getUiGuidByPageId(themeId);
        // Apps are listed with 1 as the fifth argument, where getApps passes 0, and no
        // initialisation call runs first.
        if (StringUtil.isNotBlank(uiGuid)) {
            // 获取该UI下我的应用列表
            List<ViewAppMyModule> moduleList = appPersonalModuleService.listAppOfMyself(uiGuid,
                    userSession.getUserGuid(), userSession.getUserRoles(), userSession.getOuGuid(), 1, true);
            // 获取所有的应用分类列表
            List<ViewAppInfoClass> infoClassList = appInfoService.listAppInfoWithClass();
            // Holds each non-blank class guid once, in first-seen order, which sets the order of
            // the class groups in the output.
            Set<String> typeAppSet = new LinkedHashSet<String>();
            // Keyed by each row's guid and later looked up by a module's app guid; for a repeated
            // key the last row wins.
            Map<String, String> appTypeMap = new HashMap<String, String>();
            Map<String, String> appClassNameMap = new HashMap<String, String>();
            for (ViewAppInfoClass va : infoClassList) {
                appTypeMap.put(va.getRowGuid(), va.getAppClassGuid());
                appClassNameMap.put(va.getAppClassGuid(), va.getAppClassName());
                if (StringUtil.isNotBlank(va.getAppClassGuid())) {
                    typeAppSet.add(va.getAppClassGuid());
                }
            }
            Map<String, List<ViewAppMyModule>> typeModuleMap = new LinkedHashMap<String, List<ViewAppMyModule>>();
            for (String typeGuid : typeAppSet) {
                typeModuleMap.put(typeGuid, new ArrayList<ViewAppMyModule>());
            }
            // The "empty" bucket goes in last, so apps with no class follow all classed groups.
            typeModuleMap.put("empty", new ArrayList<ViewAppMyModule>());
            if (moduleList != null && moduleList.size() > 0) {
                for (ViewAppMyModule module : moduleList) {
                    // Every non-blank class guid in appTypeMap also went into typeAppSet from the
                    // same list, so typeModuleMap.get never returns null in this branch.
                    String appClassGuid = appTypeMap.get(module.getAppGuid());
                    if (StringUtil.isNotBlank(appClassGuid)) {
                        typeModuleMap.get(appClassGuid).add(module);
                    } else {
                        typeModuleMap.get("empty").add(module);
                    }
                }
            }
            Iterator<Entry<String, List<ViewAppMyModule>>> entry = typeModuleMap.entrySet().iterator();
            while (entry.hasNext()) {
                Entry<String, List<ViewAppMyModule>> e = entry.next();
                String appClassGuid = e.getKey();
                List<ViewAppMyModule> vaList = e.getValue();
                // Groups with no modules are skipped, so a class with no listed apps does not
                // appear.
                if (vaList != null && vaList.size() > 0) {
                    LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
                    // The "empty" group gets a blank name.
                    if ("empty".equals(appClassGuid)) {
                        map.put("name", "");
                    } else {
                        map.put("name", appClassNameMap.get(appClassGuid));
                    }
                    List<LinkedHashMap<String, Object>> appList = new ArrayList<LinkedHashMap<String, Object>>();
                    for (ViewAppMyModule mymodule : vaList) {
                        // These entries carry only id, icon and name, with no url, openType or
                        // count.
                        LinkedHashMap<String, Object> mymap = new LinkedHashMap<String, Object>();
                        mymap.put("id", mymodule.getRowGuid());
                        String iconStr = "";
                        if (StringUtil.isNotBlank(mymodule.getIcon())) {
                            iconStr = mymodule.getIcon();
                        } else {
                            iconStr = appModuleService.getAppModuleIconPath(mymodule.getModuleGuid(),
                                    mymodule.getIconContentType(), true, mymodule.getIconUpdateTime());
                        }
                        mymap.put("icon", iconStr);
                        mymap.put("name", mymodule.getModuleName());
                        appList.add(mymap);
                    }
                    map.put("apps", appList);
                    result.add(map);
                }
            }
        }
        return JsonUtil.objectToJson(result);
    }

    /**
     * 从个人配置中读取背景图片
     * 
     * @return
     */
    public String getBgUrl() {
        // Reads the session user config under "umplatfromDeskBg", the same key that setBgUrl
        // writes.
        String bg = userSession.getFrameUserConfigValue("umplatfromDeskBg");
        // 转义反斜杠和引号，避免破坏JSON结构
        String safeBg = String.valueOf(bg).replace("\\", "\\\\").replace("\"", "\\\"");
        return "{\"bg\": \"" + safeBg + "\"}";
    }

    /**
     * 读取所有可供选择的背景图片
     * 
     * @return
     */
    public String getAllBgUrl() {
        // The deploy path is joined without a separator, so it must end with one for the folder
        // path to resolve.
        String deployPath = ClassPathUtil.getDeployWarPath();
        String bgPath = deployPath + "frame/fui/pages/themes/umplatform/images/skinbg";
        ArrayList<String> bgList = new ArrayList<String>();
        File bgFolder = FileManagerUtil.createFile(bgPath);
        // A missing folder, or a path that is not a directory, gives "[]".
        if (bgFolder.exists() && bgFolder.isDirectory()) {
            File[] bgs = bgFolder.listFiles();
            if (bgs != null && bgs.length > 0) {
                for (File bg : bgs) {
                    // Only plain files are listed; subfolders are skipped and not searched.
                    if (bg.exists() && bg.isFile()) {
                        // The deploy path's length is cut from the front and backslashes become
                        // slashes, so deploy path D:\app\ and file D:\app\frame\fui\…\a.jpg give
                        // frame/fui/…/a.jpg.
                        String path = bg.getPath().substring(deployPath.length()).replace("\\\\", "/").replace("\\",
                                "/");
                        bgList.add(path);
                    }
                }
            }
        }
        return JsonUtil.objectToJson(bgList);
    }

    /**
     * 更新账号选择的图片
     * 
     * @return
     */
    public String setBgUrl() {
        // bg is stored as sent, under the same key that getBgUrl reads.
        String bg = this.getRequestParameter("bg");
        String status = "success";
        String description = "";
        try {
            // Failures are caught, printed and reported as status "fail" with a description, never
            // thrown to the caller.
            userConfigService.updateUserConfig(userSession.getUserGuid(), "umplatfromDeskBg", bg);
        }
        catch (Exception e) {
            e.printStackTrace();
            status = "fail";
            description = "卸载出现异常";
        }
        Map<String, String> result = new HashMap<String, String>();
        result.put("status", status);
        result.put("description", description);
        return JsonUtil.objectToJson(result);
    }
}
