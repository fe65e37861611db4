/*
 * Serves the JSON data behind the desktop-style portal themes: navigation menus built from the
 * module tree, module search, per-user desk apps and folders, common-app selection and desk
 * backgrounds. Each public endpoint reads request parameters and calls the desk, desk-module,
 * module, app-module and personal-menu services. It then serializes LinkedHashMap and List results
 * with JsonUtil, and getData lets one request run several read actions at once. Menu trees come
 * from initTopLevel and initOneLevel, which read module codes as 4-character levels and pull each
 * module's descendants out of one flat permitted list. Desk endpoints such as getImacApps and
 * getMetroApp first call initPersonalModule, so every permitted desk module has a personal row for
 * the user before listing. Later calls move, install, uninstall or group those rows, addressed by
 * personal row guid.
 */
package com.quaralia.basic.ui.main.classic;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.basic.authentication.UserSession;
import com.quaralia.basic.ui.main.UIBaseAction;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.classpath.ClassPathUtil;
import com.quaralia.core.utils.file.FileManagerUtil;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.reflect.ReflectUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.frame.service.metadata.systemparameters.entity.FrameUserConfig;
import com.quaralia.frame.service.ui.api.IAPPModuleBadgeService;
import com.quaralia.frame.service.ui.app.api.IAppModuleService;
import com.quaralia.frame.service.ui.app.entity.AppModule;
import com.quaralia.frame.service.ui.desk.api.IFrameDeskModuleService;
import com.quaralia.frame.service.ui.desk.api.IFrameDeskService;
import com.quaralia.frame.service.ui.desk.entity.FrameDesk;
import com.quaralia.frame.service.ui.desk.entity.FrameDeskModule;
import com.quaralia.frame.service.ui.desk.entity.FrameDeskPersonalModule;
import com.quaralia.frame.service.ui.entity.FrameUi;
import com.quaralia.frame.service.ui.entity.FrameUiModule;
import com.quaralia.frame.service.ui.uiset.module.entity.FrameModule;
import com.quaralia.frame.service.ui.uiset.module.entity.FrameModuleFrequency;
import com.quaralia.frame.service.ui.uiset.module.entity.FrameTopModuleSort;
import com.quaralia.frame.service.ui.uiset.quickmenu.personalmenu.api.IPersonalMenuService;
import com.quaralia.frame.service.ui.uiset.quickmenu.personalmenu.entity.FramePersonalMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 主题皮肤获取数据Action
 */
@RestController("themedataaction")
@Scope("request")
public class ThemeDataAction extends UIBaseAction
{

    /**
     * 个人桌面
     */
    @Autowired
    private IFrameDeskService frameDeskService;

    /**
     * 个人桌面模块
     */
    @Autowired
    private IFrameDeskModuleService frameDeskModuleService;

    /**
     * Used for name, url and right lookups when the UI's theme type is umplatform; the other
     * themes go through moduleService for the same data.
     */
    @Autowired
    private IAppModuleService appModuleService;

    /**
     * 个人常用模块
     */
    @Autowired
    private IPersonalMenuService personalMenuService;

    /**
     * Left empty: every endpoint in this action reads its own request parameters when it is
     * called.
     */
    @Override
    public void pageLoad() {

    }

    /**
     * 通过url传过来的参数代表所要的数据内容，比如“getMenu”表示要菜单数据 返回值是json格式的数据
     *
     */
    public String getData() {
        // actions is a JSON array of objects such as
        // [{"action":"getMenu","params":"{\"query\":\"top\"}"}]; params is itself a JSON string,
        // which getMenu parses on its own.
        String actions = getRequestParameter("actions");
        JSONArray actionArray = JsonUtil.jsonToObject(actions, JSONArray.class);
        Map<String, Object> result = new HashMap<String, Object>();

        // A null or empty array returns the still-empty result map, so the caller gets an empty
        // JSON object rather than an error.
        if (actionArray == null || actionArray.isEmpty()) {
            return JsonUtil.objectToJson(result);
        }

        for (int i = 0; i < actionArray.size(); i++) {
            JSONObject actionObject = actionArray.getJSONObject(i);

            // Each action name becomes a key of the result: a repeated name overwrites the earlier
            // value, and an unknown or blank name is stored with a null value.
            String methodName = actionObject.getString("action");
            String paramStr = actionObject.getString("params");

            Object returnObj = null;

            if (StringUtil.isNotBlank(methodName)) {
                switch (methodName) {
                    case "getUserInfo":
                        // 用户信息
                        returnObj = this.getUserInfo();
                        break;
                    case "getMenu":
                        // getMenu already returns JSON text, so its result is stored as a string
                        // and appears escaped inside the outer JSON rather than as a nested
                        // object.
                        returnObj = this.getMenu(paramStr);
                        break;
                    case "getPageInfo":
                        returnObj = this.getPageInfo();
                        break;
                    default:
                        returnObj = null;

                }
            }

            result.put(methodName, returnObj);
        }

        return JsonUtil.objectToJson(result);

    }

    /**
     * 获取导航菜单
     * 
     * 
     * @param params
     * @return
     */
    public String getMenu(String params) {
        // Parameters come from the params JSON when getData supplies it, otherwise straight from
        // the request, so the same method serves both a batched call and a direct one.
        String query = null;
        String parentCode = null;
        String moduleCode = null;
        if (StringUtil.isBlank(params)) {
            query = this.getRequestParameter("query");
            parentCode = this.getRequestParameter("code");
            moduleCode = this.getRequestParameter("moduleCode");
        } else {
            JSONObject paramsObj = JsonUtil.jsonToObject(params, JSONObject.class);
            query = paramsObj.getString("query");
            parentCode = paramsObj.getString("code");
            moduleCode = paramsObj.getString("moduleCode");
        }

        Object result = null;
        // A null moduleCode becomes "" so that getDefaultModuleCode and the moduleCode.length() +
        // 4 checks in initTopLevel and initOneLevel can run; "" selects the root level.
        if (moduleCode == null) {
            moduleCode = "";
        }
        // query picks the shape. all gives the whole permitted tree below moduleCode, top gives
        // only the next level plus a default code, and sub gives the tree below code. Any other
        // value, or sub without code, leaves result null and returns "".
        if ("all".equalsIgnoreCase(query)) {
            result = this.initOneLevel(moduleCode, null);
        } else if ("top".equalsIgnoreCase(query)) {
            // For moduleCode "0001-0003", getDefaultModuleCode passes "0003" as the default, while
            // the full "0001-0003" string is still passed on as the prefix argument.
            result = this.initTopLevel(moduleCode, this.getDefaultModuleCode(moduleCode));
        } else if ("sub".equalsIgnoreCase(query) && StringUtil.isNotBlank(parentCode)) {
            result = this.initOneLevel(parentCode, null);
        }

        // initOneLevel returns null when no module is found, so an empty permitted list also ends
        // up as "" here.
        return result == null ? "" : JsonUtil.objectToJson(result);
    }

    /**
     * 快速查询门户检索功能
     * 
     * @return
     */
    public String searchModule() {
        // key is matched as a case-sensitive substring of each permitted module's raw name, before
        // l is applied to that name.
        String key = getRequestParameter("key");
        List<LinkedHashMap<String, Object>> moduleList = new ArrayList<LinkedHashMap<String, Object>>();
        List<FrameModule> remainedModule = null;
        // Fetches the user's permitted modules from the root with the same arguments initOneLevel
        // uses for a blank code, so search covers the same modules as the full menu.
        remainedModule = moduleService.listModuleByCodeHasRight(userSession.isAdmin(), userSession.isOuAdmin(),
                userSession.getBaseOUGuid(), userSession.getOuGuid(), userSession.getUserGuid(),
                userSession.getUserRoleList(), "", 3, 0, null, isThreeManageMode());
        if (remainedModule != null && !remainedModule.isEmpty()) {
            for (FrameModule frameModule : remainedModule) {
                if (frameModule.getModuleName().contains(key)) {
                    LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
                    String module_name = frameModule.getModuleName();
                    module_name = module_name == null ? "" : module_name;
                    // When l gives a non-blank value it replaces the raw name; otherwise the raw
                    // name, or "" for a null name, is kept.
                    String moduleName = this.l(module_name);
                    if (StringUtil.isNotBlank(moduleName)) {
                        module_name = moduleName;
                    }
                    String module_url = frameModule.getModuleUrl();
                    // Only the part before the first ';' is used, and backslashes become slashes;
                    // for example "a\b\list.html;x" gives "a/b/list.html".
                    module_url = module_url == null ? "" : module_url.split(";")[0];
                    module_url = module_url.replace("\\", "/");
                    String module_code = frameModule.getModuleCode();
                    module_code = module_code == null ? "" : module_code;
                    // A null isBlank is set to false on the entity so the unboxing for openType
                    // cannot fail; true maps to openType blank and false to tabsnav.
                    if (frameModule.getIsBlank() == null) {
                        frameModule.setIsBlank(false);
                    }
                    Boolean module_isBlank = frameModule.getIsBlank();
                    map.put("name", module_name);
                    map.put("icon", frameModule.getBigIconAddress() == null ? "" : frameModule.getBigIconAddress());
                    map.put("code", module_code);
                    map.put("url", module_url);
                    map.put("openType", module_isBlank ? "blank" : "tabsnav");
                    moduleList.add(map);
                }
            }
        }
        return JsonUtil.objectToJson(moduleList);
    }

    /**
     * 按请求参数sort中的模块编码顺序保存顶层菜单位置
     */
    public void saveMenuSort() {
        // sort is a JSON array of module codes in display order; for example ["0002","0001"]
        // stores 0002 with order 0 and 0001 with order 1.
        String json = this.getRequestParameter("sort");
        List<String> jsonToList = JsonUtil.jsonToList(json, String.class);
        // The user's existing sort rows are deleted first, even when sort is empty or null, so
        // posting an empty list leaves initTopLevel with no saved order to apply.
        moduleService.deleteModuleSortByUserGuid(UserSession.getInstance().getUserGuid());
        if (jsonToList != null && !jsonToList.isEmpty()) {
            for (int i = 0; i < jsonToList.size(); i++) {
                FrameTopModuleSort frameTopModuleSort = new FrameTopModuleSort();
                frameTopModuleSort.setRowGuid(UUID.randomUUID().toString());
                frameTopModuleSort.setUserGuid(UserSession.getInstance().getUserGuid());
                // Each code is resolved to its module guid because sort rows store guids;
                // initTopLevel maps them back to codes when it reorders items.
                FrameModule frameModule = moduleService.getModuleByCode(jsonToList.get(i));
                frameTopModuleSort.setModuleGuid(frameModule.getModuleGuid());
                frameTopModuleSort.setOrderNumber(i);
                moduleService.insertModuleSort(frameTopModuleSort);
            }
        }
    }

    /**
     * 取模块编码中“-”之后的部分作为默认模块编码，没有“-”时返回空串
     * 
     * @param moduleCode
     * @return
     */
    private String getDefaultModuleCode(String moduleCode) {
        // Takes the second '-'-separated part: "0001-0003" gives "0003", "a-b-c" gives "b", and a
        // code without '-' gives "".
        if (moduleCode.indexOf('-') != -1) {
            moduleCode = moduleCode.split("-")[1];
        } else {
            moduleCode = "";
        }
        return moduleCode;
    }

    /**
     * 初始化顶层模块
     * 
     * @param moduleCode
     * @param defaultModuleCode
     * @return
     */
    private LinkedHashMap<String, Object> initTopLevel(String moduleCode, String defaultModuleCode) {
        // Returns a map with items, the ordered entries of the next level, and optionally code,
        // the entry to open first; when no module qualifies the map stays empty.
        LinkedHashMap<String, Object> topModuleMap = new LinkedHashMap<String, Object>();
        List<FrameModule> remainedModule = new ArrayList<FrameModule>();
        List<FrameModule> remainedModuleTemp = null;
        // A blank moduleCode lists permitted modules from the root, optionally narrowed to the
        // modules bound to the page's UI; a non-blank one uses the seven-argument service call for
        // that code.
        if (StringUtil.isBlank(moduleCode)) {
            remainedModuleTemp = moduleService.listModuleByCodeHasRight(userSession.isAdmin(), userSession.isOuAdmin(),
                    userSession.getBaseOUGuid(), userSession.getOuGuid(), userSession.getUserGuid(),
                    userSession.getUserRoleList(), "", 2, 0, null, isThreeManageMode());
            // With a pageId, a module is kept if its first four code characters match a top module
            // bound to the page's UI. If the UI has baseOuModule bound, every module whose
            // moduleType is not public is kept as well.
            String pageId = this.getRequestParameter("pageId");
            if (StringUtil.isNotBlank(pageId)) {
                String uiguid = frameUiService.getUiGuidByPageId(pageId);
                List<FrameUiModule> uimodules = frameUiService.listUIMOduleByUIGuid(uiguid);
                // A UI with no bound modules keeps the full permitted list, the same as a request
                // without pageId.
                if (uimodules != null && !uimodules.isEmpty()) {
                    boolean hasBaseOu = false;
                    Set<String> topUiModuleSet = new HashSet<String>();
                    for (FrameUiModule it : uimodules) {
                        if ("baseOuModule".equals(it.getModuleCode())) {
                            hasBaseOu = true;
                        } else {
                            topUiModuleSet.add(it.getModuleCode());
                        }
                    }

                    for (FrameModule item : remainedModuleTemp) {
                        // The first four characters are the top-level code; for example "00010002"
                        // belongs to top module "0001".
                        String topModule = item.getModuleCode().substring(0, 4);
                        boolean isBaseOuModule = !("public".equals(item.getModuleType()));

                        if (topUiModuleSet.contains(topModule) || (hasBaseOu && isBaseOuModule)) {
                            remainedModule.add(item);
                        }
                    }
                } else {
                    remainedModule = remainedModuleTemp;
                }
            } else {
                remainedModule = remainedModuleTemp;
            }
        } else {
            remainedModule = moduleService.listModuleByCodeHasRight(userSession.isAdmin(), userSession.isOuAdmin(),
                    userSession.getBaseOUGuid(), userSession.getOuGuid(), userSession.getUserGuid(),
                    userSession.getUserRoleList(), moduleCode, 2);
            // The first entry of the list fetched for a non-blank code is dropped before the walk,
            // as initOneLevel also does.
            if (!remainedModule.isEmpty()) {
                remainedModule.remove(0);
            }
        }
        // The walk below emits only entries whose code is exactly four characters longer than
        // moduleCode: length 4 for a blank moduleCode, or length 8 for "0001".
        int length = remainedModule.size();
        boolean firstHasChild = false;
        if (length > 0) {
            List<LinkedHashMap<String, Object>> moduleMapList = new ArrayList<LinkedHashMap<String, Object>>();
            for (int i = 0; i < length; i++) {
                FrameModule frameModule = remainedModule.get(i);
                // The first entry of the wrong length ends the whole walk, and later entries are
                // not emitted. This relies on every deeper entry having already been removed as a
                // descendant of an earlier entry.
                if (frameModule.getModuleCode().length() != moduleCode.length() + 4) {
                    break;
                }
                // Entries with a non-null, non-zero isAddOu are skipped, and the child scan below
                // does not run for them.
                if (frameModule.getIsAddOu() != null && frameModule.getIsAddOu() != 0) {
                    continue;
                }
                String module_name = frameModule.getModuleName();
                module_name = module_name == null ? "" : module_name;
                String moduleName = this.l(module_name);
                if (StringUtil.isNotBlank(moduleName)) {
                    module_name = moduleName;
                }
                String module_url = frameModule.getModuleUrl();
                module_url = module_url == null ? "" : module_url.split(";")[0];
                module_url = module_url.replace("\\", "/");
                String module_code = frameModule.getModuleCode();
                module_code = module_code == null ? "" : module_code;
                if (frameModule.getIsBlank() == null) {
                    frameModule.setIsBlank(false);
                }
                Boolean module_isBlank = frameModule.getIsBlank();
                String bigInfo = frameModule.getBigIconAddress();
                String picIcon = "";
                String picBackColor = "";

                // bigIconAddress holds an icon and a background colour separated by ';'.
                // "a.png;#fff" gives icon a.png and colour #fff, while "a.png;" splits into one
                // part and gives icon a.png with no colour.
                if (StringUtil.isNotBlank(bigInfo) && bigInfo.contains(";") && bigInfo.split(";").length > 1) {
                    picIcon = bigInfo.split(";")[0];
                    picBackColor = bigInfo.split(";")[1];
                } else if (StringUtil.isNotBlank(bigInfo) && bigInfo.contains(";") && bigInfo.split(";").length == 1) {

                    if (bigInfo.indexOf(';') > 0) {
                        picIcon = bigInfo.substring(0, bigInfo.length() - 1);
                    } else {
                        picBackColor = bigInfo.substring(1, bigInfo.length());
                    }

                } else if (!";".equals(bigInfo)) {
                    // Reached when bigInfo is null or has no ';', and the whole value becomes the
                    // icon. ";" alone splits into zero parts, skips this assignment and keeps both
                    // icon and colour empty.
                    picIcon = bigInfo;
                }

                // GIF icons and empty icons fall back to modicon-1, and the icons2424- prefix is
                // rewritten; for example "icons2424-12" becomes "modicon-12".
                if ((StringUtil.isNotBlank(picIcon) && picIcon.endsWith(".gif")) || StringUtil.isBlank(picIcon)) {
                    picIcon = "modicon-1";
                } else if (StringUtil.isNotBlank(picIcon) && picIcon.startsWith("icons2424-")) {
                    picIcon = picIcon.replace("icons2424-", "modicon-");
                }
                LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
                // 名称，图标，图标背景色，代码，地址，打开方式
                map.put("name", module_name);
                map.put("icon", picIcon);
                map.put("iconBackColor", picBackColor);
                map.put("code", module_code);
                map.put("url", module_url);

                map.put("openType", module_isBlank ? "blank" : "tabsnav");

                // Moves every later entry whose code starts with this entry's code out of
                // remainedModule. length is decreased and j stepped back so the entry shifted into
                // slot j is also checked. For example, 0001, 00010001, 00010002, 0002 leaves only
                // 0001 and 0002 for the outer loop.
                List<FrameModule> childModuleList = new ArrayList<FrameModule>();
                for (int j = i + 1; j < length; j++) {
                    FrameModule module = remainedModule.get(j);
                    if (module.getModuleCode().startsWith(module_code)) {
                        childModuleList.add(module);
                        remainedModule.remove(j);
                        length--;
                        j--;
                    }
                }
                // Here the collected children only set hasSub; initTopLevel does not build their
                // entries.
                if (!childModuleList.isEmpty()) {
                    map.put("hasSub", true);
                    // firstHasChild is true only when the entry at index 0 has children, and it
                    // later decides whether a default code is returned.
                    if (i == 0) {
                        firstHasChild = true;
                    }
                }

                moduleMapList.add(map);

            }
            if (moduleMapList == null || moduleMapList.isEmpty()) {
                return topModuleMap;
            }
            List<LinkedHashMap<String, Object>> newModuleMapList = new ArrayList<>();
            // With ui_customsort_enable set to "true", items named by the user's saved sort rows
            // move to the front in saved order, and the rest keep their walk order. For example,
            // items A, B, C with saved rows C, A give C, A, B.
            if ("true".equals(configService.getFrameConfigPropertiesPrior("ui_customsort_enable"))) {
                List<FrameTopModuleSort> listModuleSort = moduleService
                        .listModuleSortByUserGuid(UserSession.getInstance().getUserGuid());
                if (listModuleSort != null && !listModuleSort.isEmpty()) {
                    for (FrameTopModuleSort moduleSort : listModuleSort) {
                        for (LinkedHashMap<String, Object> item : moduleMapList) {
                            String moduleGuid = moduleSort.getModuleGuid();
                            // Each saved row stores a guid, so its module is looked up to compare
                            // codes with the item; a row whose module is not found matches
                            // nothing.
                            FrameModule module = moduleService.getModuleByGuid(moduleGuid);
                            if (module != null && module.getModuleCode().equals(item.get("code"))) {
                                newModuleMapList.add(item);
                            }
                        }
                    }
                }
            }

            // Removing the placed items before appending the rest keeps each item once, as long as
            // no two saved rows point at the same module.
            moduleMapList.removeAll(newModuleMapList);
            if (!moduleMapList.isEmpty()) {
                newModuleMapList.addAll(moduleMapList);
            }
            topModuleMap.put("items", newModuleMapList);
            // An explicit default code from getDefaultModuleCode wins. Otherwise the first item's
            // code is used only when the entry at index 0 had children, so a leaf first module
            // leaves code unset.
            if (StringUtil.isNotBlank(defaultModuleCode)) {
                topModuleMap.put("code", defaultModuleCode);
            } else {
                if (StringUtil.isNotBlank(newModuleMapList.get(0).get("code")) && firstHasChild) {
                    topModuleMap.put("code", newModuleMapList.get(0).get("code"));
                }
            }
        }
        return topModuleMap;

    }

    /**
     * 初始化所有层级模块
     * 
     * @param moduleCode
     * @param remainedModule
     * @return
     */
    private List<LinkedHashMap<String, Object>> initOneLevel(String moduleCode, List<FrameModule> remainedModule) {
        // Returns null, not an empty list, when there are no modules, and getMenu turns that into
        // "".
        List<LinkedHashMap<String, Object>> moduleMapList = null;
        // A null list marks the top call, which fetches modules from the service with level
        // argument 3. Recursive calls pass the children already collected, so the service is
        // queried only at the top.
        if (remainedModule == null) {
            if (StringUtil.isBlank(moduleCode)) {
                remainedModule = moduleService.listModuleByCodeHasRight(userSession.isAdmin(), userSession.isOuAdmin(),
                        userSession.getBaseOUGuid(), userSession.getOuGuid(), userSession.getUserGuid(),
                        userSession.getUserRoleList(), "", 3, 0, null, isThreeManageMode());
            } else {
                remainedModule = moduleService.listModuleByCodeHasRight(userSession.isAdmin(), userSession.isOuAdmin(),
                        userSession.getBaseOUGuid(), userSession.getOuGuid(), userSession.getUserGuid(),
                        userSession.getUserRoleList(), moduleCode, 3, 0, null, isThreeManageMode());
                // For a non-blank code the first fetched entry is dropped, leaving only the
                // entries checked against moduleCode's length below.
                if (!remainedModule.isEmpty()) {
                    remainedModule.remove(0);
                }
            }

        }
        int length = remainedModule.size();
        if (length > 0) {
            moduleMapList = new ArrayList<LinkedHashMap<String, Object>>();
            for (int i = 0; i < length; i++) {
                FrameModule frameModule = remainedModule.get(i);
                // Returns what has been built so far when an entry is not exactly four characters
                // longer than moduleCode. At deeper levels moduleCode is the parent's code, so
                // children of "0001" must have length 8.
                if (frameModule.getModuleCode().length() != moduleCode.length() + 4) {
                    return moduleMapList;
                }

                if (frameModule.getIsAddOu() != null && frameModule.getIsAddOu() != 0) {
                    continue;
                }
                String module_name = frameModule.getModuleName();
                module_name = module_name == null ? "" : module_name;
                String moduleName = this.l(module_name);
                if (StringUtil.isNotBlank(moduleName)) {
                    module_name = moduleName;
                }
                String module_url = frameModule.getModuleUrl();
                module_url = module_url == null ? "" : module_url.split(";")[0];
                module_url = module_url.replace("\\", "/");
                String module_code = frameModule.getModuleCode();
                module_code = module_code == null ? "" : module_code;
                if (frameModule.getIsBlank() == null) {
                    frameModule.setIsBlank(false);
                }
                Boolean module_isBlank = frameModule.getIsBlank();
                String bigInfo = frameModule.getBigIconAddress();
                String picIcon = "";
                String picBackColor = "";

                if (StringUtil.isNotBlank(bigInfo) && bigInfo.contains(";") && bigInfo.split(";").length > 1) {
                    picIcon = bigInfo.split(";")[0];
                    picBackColor = bigInfo.split(";")[1];
                } else if (StringUtil.isNotBlank(bigInfo) && bigInfo.contains(";") && bigInfo.split(";").length == 1) {

                    if (bigInfo.indexOf(';') > 0) {
                        picIcon = bigInfo.substring(0, bigInfo.length() - 1);
                    } else {
                        picBackColor = bigInfo.substring(1, bigInfo.length());
                    }

                } else if (!";".equals(bigInfo)) {
                    picIcon = bigInfo;
                }

                if ((StringUtil.isNotBlank(picIcon) && picIcon.endsWith(".gif")) || StringUtil.isBlank(picIcon)) {
                    picIcon = "modicon-1";
                } else if (StringUtil.isNotBlank(picIcon) && picIcon.startsWith("icons2424-")) {
                    picIcon = picIcon.replace("icons2424-", "modicon-");
                }

                LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
                // 名称，图标，图标背景色，代码，地址，打开方式
                map.put("name", module_name);
                map.put("icon", picIcon);
                // Unlike initTopLevel, iconBackColor and url are written only when non-blank, so
                // icons without a colour and entries without a url omit those keys.
                if (StringUtil.isNotBlank(picBackColor)) {
                    map.put("iconBackColor", picBackColor);
                }
                map.put("code", module_code);
                if (StringUtil.isNotBlank(module_url)) {
                    map.put("url", module_url);
                }
                map.put("openType", module_isBlank ? "blank" : "tabsnav");

                // Descendants at any depth are collected here and passed as the child list; the
                // recursive call emits the direct children and groups the deeper ones the same
                // way.
                List<FrameModule> childModuleList = new ArrayList<FrameModule>();
                for (int j = i + 1; j < length; j++) {
                    FrameModule module = remainedModule.get(j);
                    if (module.getModuleCode().startsWith(module_code)) {
                        childModuleList.add(module);
                        remainedModule.remove(j);
                        length--;
                        j--;
                    }
                }
                if (!childModuleList.isEmpty()) {
                    List<LinkedHashMap<String, Object>> childeModuleMapList = initOneLevel(module_code,
                            childModuleList);
                    // items and hasSub are set only when the recursion returned at least one
                    // entry. A parent whose descendants were all skipped or cut off by the length
                    // check is shown as a leaf.
                    if (childeModuleMapList != null && !childeModuleMapList.isEmpty()) {
                        map.put("items", childeModuleMapList);
                        map.put("hasSub", true);
                    }
                }

                moduleMapList.add(map);

            }
            return moduleMapList;
        }
        return moduleMapList;
    }

    public void userModuleSearch() {

    }

    /**
     * Ensures the user has a personal row for each permitted desk module of the UI. A user with no
     * rows gets all of them installed, and a user who already has some gets the new ones added as
     * not installed.
     */
    public void initPersonalModule(FrameUi ui, String userGuid) {
        // 汇总该界面下所有桌面的个人模块与桌面模块
        List<FrameDesk> frameDesks = frameDeskService.listAllDeskOfUI(ui.getRowGuid());
        // Gathers the user's personal row guids and all desk modules across every desk of the UI;
        // only their counts and membership are compared below.
        List<String> personalModuleList = new ArrayList<>();
        List<FrameDeskModule> uiModuleGuidList = new ArrayList<>();
        for (FrameDesk frameDesk : frameDesks) {
            List<String> personalList = frameDeskModuleService.findPersonalModuleRowGuid(userGuid,
                    frameDesk.getRowGuid(), null, null);
            List<FrameDeskModule> uiModuleList = frameDeskModuleService.listAllDeskModuleOfDesk(frameDesk.getRowGuid());
            personalModuleList.addAll(personalList);
            uiModuleGuidList.addAll(uiModuleList);
        }

        // 用户还没有个人模块时，把有权限的桌面模块全部作为已安装模块初始化
        if (personalModuleList.isEmpty() && !uiModuleGuidList.isEmpty()) {
            // First-use seeding gives each desk module the user has rights to an installed
            // personal row (isInstalled 1) and a personal menu of type 0 pointing at the new row
            // guid. The umplatform theme checks rights through appModuleService and the others
            // through moduleService.
            for (FrameDesk frameDesk : frameDesks) {
                List<FrameDeskModule> frameDeskModules = frameDeskModuleService
                        .listAllDeskModuleOfDesk(frameDesk.getRowGuid());
                // Order numbers restart at 0 for each desk and advance only for inserted rows;
                // three modules where the second lacks rights get orders 0 and 1.
                Integer i = 0;
                for (FrameDeskModule frameDeskModule : frameDeskModules) {
                    if ("umplatform".equals(ui.getThemeType())) {
                        if (appModuleService.checkModuleHasRight(userSession.getOuGuid(), userSession.getUserGuid(),
                                userSession.getUserRoleList(), frameDeskModule.getSourceGuid())) {
                            FrameDeskPersonalModule frameDeskPersonalModule = new FrameDeskPersonalModule();
                            String rowGuid = UUID.randomUUID().toString();
                            frameDeskPersonalModule.setRowGuid(rowGuid);
                            frameDeskPersonalModule.setUserGuid(userGuid);
                            frameDeskPersonalModule.setBelongDeskGuid(frameDeskModule.getBelongDeskGuid());
                            frameDeskPersonalModule.setIsInstalled(1);
                            frameDeskPersonalModule.setOrderNumber(i++);
                            frameDeskPersonalModule.setDeskModuleGuid(frameDeskModule.getRowGuid());
                            frameDeskModuleService.insertPersonalModule(frameDeskPersonalModule);
                            // 导入老数据到新的常用应用
                            FramePersonalMenu framePersonalMenu = new FramePersonalMenu();
                            framePersonalMenu.setUserGuid(userGuid);
                            framePersonalMenu.setRelatedGuid(rowGuid);
                            framePersonalMenu.setMenuType(0);
                            personalMenuService.addFramePersonalMenu(framePersonalMenu);
                        }

                    } else {
                        if (moduleService.checkModuleHasRight(userSession.isAdmin(), userSession.isOuAdmin(),
                                userSession.getBaseOUGuid(), userSession.getOuGuid(), userSession.getUserGuid(),
                                userSession.getUserRoleList(), frameDeskModule.getSourceGuid())) {
                            FrameDeskPersonalModule frameDeskPersonalModule = new FrameDeskPersonalModule();
                            String rowGuid = UUID.randomUUID().toString();
                            frameDeskPersonalModule.setRowGuid(rowGuid);
                            frameDeskPersonalModule.setUserGuid(userGuid);
                            frameDeskPersonalModule.setBelongDeskGuid(frameDeskModule.getBelongDeskGuid());
                            frameDeskPersonalModule.setIsInstalled(1);
                            frameDeskPersonalModule.setOrderNumber(i++);
                            frameDeskPersonalModule.setDeskModuleGuid(frameDeskModule.getRowGuid());
                            frameDeskModuleService.insertPersonalModule(frameDeskPersonalModule);
                            // 导入老数据到新的常用应用
                            FramePersonalMenu framePersonalMenu = new FramePersonalMenu();
                            // In this branch the menu row also reuses the personal row guid as its
                            // own row guid; the umplatform branch leaves it unset.
                            framePersonalMenu.setRowGuid(rowGuid);
                            framePersonalMenu.setUserGuid(userGuid);
                            framePersonalMenu.setRelatedGuid(rowGuid);
                            framePersonalMenu.setMenuType(0);
                            personalMenuService.addFramePersonalMenu(framePersonalMenu);
                        }
                    }
                }
            }
        }

        // Runs only when the user already has rows and the UI has more desk modules than the user
        // has rows. Right after first-use seeding personalModuleList is still empty, so this block
        // is skipped in that same call.
        if (uiModuleGuidList.size() > personalModuleList.size() && !personalModuleList.isEmpty()) {
            List<String> moduleRowGuids = new ArrayList<>();
            // Maps each existing personal row to its desk module guid so desk modules without a
            // row can be picked out by guid.
            for (String personalGuid : personalModuleList) {
                moduleRowGuids
                        .add(frameDeskModuleService.findPersonalDeskModuleByRowGuid(personalGuid).getDeskModuleGuid());
            }
            for (FrameDeskModule frameDeskModule : uiModuleGuidList) {
                if (!moduleRowGuids.contains(frameDeskModule.getRowGuid())) {// 新增加的模块
                    // Passes if either the app-module check or the module check accepts the source
                    // guid, whatever the theme type.
                    if (appModuleService.checkModuleHasRight(userSession.getOuGuid(), userSession.getUserGuid(),
                            userSession.getUserRoleList(), frameDeskModule.getSourceGuid()) || moduleService
                                    .checkModuleHasRight(userSession.isAdmin(), userSession.isOuAdmin(),
                                            userSession.getBaseOUGuid(), userSession.getOuGuid(),
                                            userSession.getUserGuid(), userSession.getUserRoleList(),
                                            frameDeskModule.getSourceGuid())) {// 设置了授权,加入个人模块插入未安装

                        FrameDeskPersonalModule frameDeskPersonalModule = new FrameDeskPersonalModule();

                        // 对这个数据增加处理 把桌面模块的数据迁移到个人模块中去

                        String rowGuid = UUID.randomUUID().toString();
                        frameDeskPersonalModule.setRowGuid(rowGuid);
                        frameDeskPersonalModule.setUserGuid(userGuid);
                        frameDeskPersonalModule.setBelongDeskGuid(frameDeskModule.getBelongDeskGuid());
                        // New modules are added with isInstalled 0 and order 0, unlike the
                        // first-use rows above, which are installed and numbered per desk.
                        frameDeskPersonalModule.setIsInstalled(0);
                        frameDeskPersonalModule.setOrderNumber(0);
                        frameDeskPersonalModule.setDeskModuleGuid(frameDeskModule.getRowGuid());
                        frameDeskModuleService.insertPersonalModule(frameDeskPersonalModule);

                        // 导入老数据到新的常用应用
                        FramePersonalMenu framePersonalMenu = new FramePersonalMenu();
                        framePersonalMenu.setUserGuid(userGuid);
                        framePersonalMenu.setRelatedGuid(rowGuid);
                        framePersonalMenu.setMenuType(0);
                        personalMenuService.addFramePersonalMenu(framePersonalMenu);

                    }
                }
            }
        }

    }

    /**
     * Returns one entry per desk, holding its loose installed apps followed by its folders, and
     * each folder holds its own apps.
     */
    public String getImacApps() {
        String userGuid = userSession.getUserGuid();
        String pageId = this.getRequestParameter("pageId");
        FrameUi ui = frameUiService.getFrameUiByPageId(pageId, true);
        // themeType comes from a second lookup of the UI by row guid and decides whether names and
        // urls are read from app modules (umplatform) or frame modules.
        String themeType = frameUiService.getFrameUi(ui.getRowGuid()).getThemeType();

        List<FrameDesk> frameDesks = frameDeskService.listAllDeskOfUI(ui.getRowGuid());

        // Called before listing so that modules added to the desks since the last visit already
        // have personal rows.
        initPersonalModule(ui, userGuid);
        List<Object> list = new ArrayList<>();
        if (!frameDesks.isEmpty()) {
            for (FrameDesk frameDesk : frameDesks) {
                LinkedHashMap<String, Object> objectMap = new LinkedHashMap<>();
                // Installed rows of this desk are queried with 1 in the flag position, and blank
                // guids are removed from the list.
                List<String> personalRowGuidList = frameDeskModuleService.findPersonalModuleRowGuid(userGuid,
                        frameDesk.getRowGuid(), 1, null);
                personalRowGuidList.remove("");
                List<String> parentGuidList = frameDeskModuleService.getParentGuidByDesk(frameDesk.getRowGuid());
                // Rows that sit in any folder of this desk are removed from the loose list, so
                // each app appears once, either on the desk or inside its folder.
                parentGuidList.remove("");
                List<String> parentModuleList = new ArrayList<>();
                if (!parentGuidList.isEmpty()) {
                    for (String parentGuid : parentGuidList) {
                        parentModuleList.addAll(frameDeskModuleService.findPersonalModuleRowGuid(userGuid,
                                frameDesk.getRowGuid(), null, parentGuid));
                    }
                    personalRowGuidList.removeAll(parentModuleList);
                }
                List<Object> appList = new ArrayList<>();
                if (!personalRowGuidList.isEmpty()) {
                    for (String rowGuid : personalRowGuidList) {
                        LinkedHashMap<String, Object> map = new LinkedHashMap<>();
                        FrameDeskModule frameDeskModule = frameDeskModuleService.getDeskModuleByGuid(
                                frameDeskModuleService.findPersonalDeskModuleByRowGuid(rowGuid).getDeskModuleGuid());
                        map.put("id", rowGuid);
                        if ("umplatform".equals(themeType)) {
                            AppModule appModule = appModuleService
                                    .getAppModuleByGuid(frameDeskModule.getSourceGuid());
                            map.put("name", appModule.getModuleName());
                            map.put("url", appModule.getModuleUrl());
                        } else {
                            FrameModule frameModule = moduleService.getModuleByGuid(frameDeskModule.getSourceGuid());
                            map.put("name", frameModule.getModuleName());
                            map.put("url", frameModule.getModuleUrl());
                        }
                        // icon comes from the desk module's costomParam JSON, and needMsgRemind is
                        // "true" whenever that JSON has a msg key; updateAppMsgCount reads the
                        // same key to load a badge counter.
                        map.put("icon", JsonUtil.jsonToMap(frameDeskModule.getCostomParam()).get("icon"));
                        map.put("index", frameDeskModuleService.findPersonalDeskModuleByRowGuid(rowGuid)
                                .getOrderNumber());
                        map.put("openType", frameDeskModule.getOpenType());
                        // Window size ratios are fixed values here, not read from the module.
                        map.put("widthRatio", "0.8");
                        map.put("heightRatio", "0.9");
                        map.put("needMsgRemind",
                                JsonUtil.jsonToMap(frameDeskModule.getCostomParam()).get("msg") == null ? "false"
                                        : "true");
                        appList.add(map);
                    }
                }

                // Each folder becomes an entry with the folder guid as id, its name from
                // getParentInfo and an apps list; folder members are queried with null instead of
                // 1 in the flag position.
                if (!parentGuidList.isEmpty()) {
                    for (String parentGuid : parentGuidList) {
                        List<Object> apps = new ArrayList<>();
                        LinkedHashMap<String, Object> map = new LinkedHashMap<>();
                        map.put("id", parentGuid);
                        map.put("name", frameDeskModuleService.getParentInfo(parentGuid));
                        List<String> personalGuidList = frameDeskModuleService.findPersonalModuleRowGuid(userGuid,
                                frameDesk.getRowGuid(), null, parentGuid);
                        for (String rowGuid : personalGuidList) {
                            LinkedHashMap<String, Object> moduleMap = new LinkedHashMap<>();
                            FrameDeskModule frameDeskModule = frameDeskModuleService.getDeskModuleByGuid(
                                    frameDeskModuleService.findPersonalDeskModuleByRowGuid(rowGuid).getDeskModuleGuid());
                            moduleMap.put("id", rowGuid);
                            if ("umplatform".equals(themeType)) {
                                AppModule appModule = appModuleService
                                        .getAppModuleByGuid(frameDeskModule.getSourceGuid());
                                moduleMap.put("name", appModule.getModuleName());
                                moduleMap.put("url", appModule.getModuleUrl());
                            } else {
                                FrameModule frameModule = moduleService
                                        .getModuleByGuid(frameDeskModule.getSourceGuid());
                                moduleMap.put("name", frameModule.getModuleName());
                                moduleMap.put("url", frameModule.getModuleUrl());
                            }
                            moduleMap.put("icon", JsonUtil.jsonToMap(frameDeskModule.getCostomParam()).get("icon"));
                            moduleMap.put("index", frameDeskModuleService.findPersonalDeskModuleByRowGuid(rowGuid)
                                    .getOrderNumber());
                            moduleMap.put("openType", frameDeskModule.getOpenType());
                            moduleMap.put("widthRatio", "0.8");
                            moduleMap.put("heightRatio", "0.9");
                            moduleMap.put("needMsgRemind",
                                    JsonUtil.jsonToMap(frameDeskModule.getCostomParam()).get("msg") == null ? "false"
                                            : "true");
                            apps.add(moduleMap);
                        }
                        map.put("apps", apps);
                        appList.add(map);
                    }
                }
                objectMap.put("id", frameDesk.getRowGuid());
                objectMap.put("name", frameDesk.getDeskName());
                objectMap.put("icon", "");
                objectMap.put("apps", appList);
                list.add(objectMap);
            }

        }
        return JsonUtil.objectToJson(list);
    }

    /**
     * appIds is a JSON array of personal row guids, and the result maps each id to a badge count,
     * for example {"id1":5,"id2":0}.
     */
    public String updateAppMsgCount() {
        String appIds = this.getRequestParameter("appIds");
        List<String> appIdList = JsonUtil.jsonToList(appIds, String.class);
        LinkedHashMap<String, Object> objectMap = new LinkedHashMap<>();
        if (appIdList != null && !appIdList.isEmpty()) {
            for (String guid : appIdList) {
                FrameDeskPersonalModule frameDeskPersonalModule = frameDeskModuleService
                        .findPersonalDeskModuleByRowGuid(guid);
                // Ids whose personal row or desk module cannot be found are left out of the result
                // rather than mapped to 0.
                if (frameDeskPersonalModule != null) {
                    String moduleRowGuid = frameDeskPersonalModule.getDeskModuleGuid();
                    FrameDeskModule frameDeskModule = frameDeskModuleService.getDeskModuleByGuid(moduleRowGuid);
                    if (frameDeskModule != null) {
                        String msgCountClassUrl = (String) JsonUtil.jsonToMap(frameDeskModule.getCostomParam())
                                .get("msg");
                        if (StringUtil.isNotBlank(msgCountClassUrl)) {
                            try {
                                // The msg value of costomParam is a class name created through
                                // ReflectUtil. Only an IAPPModuleBadgeService instance is asked
                                // for the session user's count, and any other object gives 0.
                                Object object = ReflectUtil.getObjByClassName(msgCountClassUrl);
                                if (object != null && object instanceof IAPPModuleBadgeService) {
                                    // 取徽标接口
                                    Integer num = ((IAPPModuleBadgeService) object)
                                            .getCount(userSession.getUserGuid());
                                    objectMap.put(guid, num);
                                } else {
                                    objectMap.put(guid, 0);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                objectMap.put(guid, 0);
                            }

                        } else {
                            objectMap.put(guid, 0);
                        }
                    }
                }
            }
            return JsonUtil.objectToJson(objectMap);
        }
        // A null or empty appIds list returns null instead of JSON.
        return null;
    }

    public void updateAppPos() {
        // sort lists personal row guids in their new order, and each row's order number becomes
        // its position, so ["b","a"] stores b as 0 and a as 1. indexOf returns the first position,
        // so a repeated guid keeps its first index.
        List<String> sortList = JsonUtil.jsonToList(getRequestParameter("sort"), String.class);
        for (String guid : sortList) {
            frameDeskModuleService.updatePersonalModule(guid, null, sortList.indexOf(guid), null, null, null);
        }
    }

    /**
     * 移至桌面
     */
    public void moveToScreen() {
        // appId may be either a personal row guid or a folder guid; a guid with no personal row is
        // treated as a folder.
        String appId = this.getRequestParameter("appId");
        String screenId = this.getRequestParameter("screenId");
        // Dropping an app onto the desk it already belongs to only clears its folder membership;
        // otherwise the app itself, or every row in the folder, is moved to screenId.
        FrameDeskPersonalModule frameDeskPersonalModule = frameDeskModuleService.findPersonalDeskModuleByRowGuid(appId);
        // 单个模块
        if (frameDeskPersonalModule != null && screenId.equals(frameDeskPersonalModule.getBelongDeskGuid())) {
            // 移除文件夹
            frameDeskModuleService.updateParentInfo(null, null, appId);
        } else {
            if (frameDeskPersonalModule == null) {// 文件夹
                List<String> movedGuidList = frameDeskModuleService
                        .findPersonalModuleRowGuid(userSession.getUserGuid(), null, null, appId);
                // Folder members are looked up by parent guid with a null desk argument, so rows
                // of that folder are found whichever desk they are on.
                for (String movedGuid : movedGuidList) {
                    frameDeskModuleService.updatePersonalModule(movedGuid, screenId, null, null, null, null);
                }
            } else {
                frameDeskModuleService.updatePersonalModule(appId, screenId, null, null, null, null);
            }
        }
    }

    /**
     * 获取常用应用 智能推荐-常用应用
     **
     * @return
     */
    public String getQuickApp() {
        // Returns the user's common apps, chosen by usage frequency when intelligent
        // recommendation is on, or by the user's own selection (menus of type 3) when it is off.
        String themeId = this.getRequestParameter("pageId");
        FrameUi ui = frameUiService.getFrameUiByPageId(themeId, true);
        String userGuid = userSession.getUserGuid();
        List<Object> appList = new ArrayList<>();
        List<String> selectModuleList = new ArrayList<>();
        Record record = new Record();
        // The flag defaults to false when the user has no userDeskModuleIntelligentRecommendation
        // config, and Boolean.valueOf gives true only for "true", ignoring case.
        Boolean intelligentRecommendation = false;
        FrameUserConfig userConfig = userConfigService.getConfigValueDetail(userSession.getUserGuid(),
                "userDeskModuleIntelligentRecommendation");
        if (userConfig != null) {
            intelligentRecommendation = Boolean.valueOf(userConfig.getConfigValue());
        }
        if (intelligentRecommendation) {
            // 智能推荐
            LinkedHashMap<String, String> map = new LinkedHashMap<>();
            // Maps each installed row's source module guid to the row guid so frequency rows,
            // keyed by module guid, can be matched to installed apps; two rows with the same
            // source keep the later one.
            List<String> installedGuidList = getUserCommonModule(userGuid, ui.getRowGuid());
            for (String guid : installedGuidList) {
                map.put(frameDeskModuleService.getDeskModuleByGuid(
                        frameDeskModuleService.findPersonalDeskModuleByRowGuid(guid).getDeskModuleGuid())
                        .getSourceGuid(), guid);
            }
            int i = 0;
            List<FrameModuleFrequency> frameModuleFrequencies = moduleService
                    .listModuleFrequencyByUserGuid(userGuid);
            // Walks the frequency list in the order the service returns it and keeps at most ten
            // matches; with fifteen installed matches only the first ten are taken, and modules
            // that are not installed are passed over.
            for (FrameModuleFrequency frameModuleFrequency : frameModuleFrequencies) {
                if (StringUtil.isNotBlank(map.get(frameModuleFrequency.getModuleGuid()))
                        && i < 10) {
                    record.put(map.get(frameModuleFrequency.getModuleGuid()),
                            map.get(frameModuleFrequency.getModuleGuid()));
                    i++;
                }
            }
            // In recommendation mode the manual selection is cleared: every personal menu tied to
            // an installed row is set back to type 0.
            List<FramePersonalMenu> allList = new ArrayList<>();
            List<FramePersonalMenu> framePersonalMenus = personalMenuService
                    .getFramePersonalMenuByUserGuid(userGuid);
            for (FramePersonalMenu framePersonalMenu : framePersonalMenus) {
                if (getUserCommonModule(userGuid, ui.getRowGuid()).contains(framePersonalMenu.getRelatedGuid())) {
                    allList.add(framePersonalMenu);
                }
            }
            for (FramePersonalMenu framePersonalMenu : allList) {
                framePersonalMenu.setMenuType(0);
                personalMenuService.updateFramePersonalMenu(framePersonalMenu);
            }
        } else {
            // In manual mode only installed rows whose personal menu has type 3, as saved by
            // saveCommonApps, are returned.
            List<String> installedGuidList = getUserCommonModule(userGuid, ui.getRowGuid());
            List<FramePersonalMenu> framePersonalMenus = personalMenuService
                    .getFramePersonalMenuByUserGuid(userGuid);
            for (FramePersonalMenu framePersonalMenu : framePersonalMenus) {
                if (installedGuidList.contains(framePersonalMenu.getRelatedGuid())
                        && framePersonalMenu.getMenuType() == 3) {
                    record.put(framePersonalMenu.getRelatedGuid(), framePersonalMenu.getRelatedGuid());
                }
            }
        }
        // Record keys are personal row guids, and each is turned into its desk module guid before
        // the output is built.
        for (String commonModule : record.keySet()) {
            String moduleRowGuid = frameDeskModuleService.findPersonalDeskModuleByRowGuid(commonModule)
                    .getDeskModuleGuid();
            selectModuleList.add(moduleRowGuid);
        }

        for (String guid : selectModuleList) {
            LinkedHashMap<String, Object> objectMap = new LinkedHashMap<>();
            FrameDeskModule frameDeskModule = frameDeskModuleService.getDeskModuleByGuid(guid);
            objectMap.put("icon", JsonUtil.jsonToMap(frameDeskModule.getCostomParam()).get("icon"));
            // Unlike getImacApps, id here is the desk module guid rather than the personal row
            // guid.
            objectMap.put("id", guid);
            if ("umplatform".equals(ui.getThemeType())) {
                AppModule appModule = appModuleService.getAppModuleByGuid(frameDeskModule.getSourceGuid());
                objectMap.put("name", appModule.getModuleName());
                objectMap.put("url", appModule.getModuleUrl());
            } else {
                FrameModule frameModule = moduleService.getModuleByGuid(frameDeskModule.getSourceGuid());
                objectMap.put("name", frameModule.getModuleName());
                objectMap.put("url", frameModule.getModuleUrl());
            }
            // The metro theme replaces the icon with only its digits via getIconNum; openType is
            // read from costomParam, not from the desk module's own openType.
            if ("metro".equals(ui.getThemeType())) {
                objectMap.put("icon",
                        getIconNum((String) JsonUtil.jsonToMap(frameDeskModule.getCostomParam()).get("icon")));
            }
            objectMap.put("openType", JsonUtil.jsonToMap(frameDeskModule.getCostomParam()).get("openType"));
            String msg = (String) JsonUtil.jsonToMap(frameDeskModule.getCostomParam()).get("msg");
            objectMap.put("needMsgRemind", msg == null ? "false" : "true");
            objectMap.put("widthRatio", "0.8");
            objectMap.put("heightRatio", "0.9");
            appList.add(objectMap);
        }
        return JsonUtil.objectToJson(appList);
    }

    /**
     * 获取常用功能
     **
     * @return
     */
    public String getCommonApps() {
        // Returns every desk's installed apps for the selection view, plus userSelected, the
        // personal row guids whose menu type is 3.
        String themeId = this.getRequestParameter("pageId");
        FrameUi ui = frameUiService.getFrameUiByPageId(themeId, true);
        String themeType = ui.getThemeType();
        LinkedHashMap<String, Object> objectMap = new LinkedHashMap<>();
        List<Object> appList = new ArrayList<>();
        List<FrameDesk> frameDesks = frameDeskService.listAllDeskOfUI(ui.getRowGuid());
        for (FrameDesk frameDesk : frameDesks) {
            LinkedHashMap<String, Object> typeMap = new LinkedHashMap<>();
            typeMap.put("id", frameDesk.getRowGuid());
            typeMap.put("name", frameDesk.getDeskName());
            List<Object> apps = new ArrayList<>();
            List<String> personalRowGuids = frameDeskModuleService.findPersonalModuleRowGuid(
                    userSession.getUserGuid(), frameDesk.getRowGuid(), 1, null);
            for (String personalRowGuid : personalRowGuids) {
                String deskModuleRowGuid = frameDeskModuleService
                        .findPersonalDeskModuleByRowGuid(personalRowGuid).getDeskModuleGuid();
                FrameDeskModule frameDeskModule = frameDeskModuleService.getDeskModuleByGuid(deskModuleRowGuid);
                // The frame module is looked up for every row, but its name and url are used only
                // outside the umplatform theme.
                FrameModule frameModule = moduleService.getModuleByGuid(frameDeskModule.getSourceGuid());
                LinkedHashMap<String, Object> frameDeskModuleMap = new LinkedHashMap<>();
                frameDeskModuleMap.put("icon",
                        JsonUtil.jsonToMap(frameDeskModule.getCostomParam()).get("icon"));
                frameDeskModuleMap.put("id", personalRowGuid);
                // umplatform and imac keep the raw icon and read openType from costomParam. Other
                // themes get icon digits, bgcolor, the desk module's openType and a 0.95 height
                // ratio.
                if ("umplatform".equals(themeType) || "imac".equals(themeType)) {
                    if ("umplatform".equals(themeType)) {
                        AppModule appModule = appModuleService.getAppModuleByGuid(frameDeskModule.getSourceGuid());
                        frameDeskModuleMap.put("name", appModule.getModuleName());
                        frameDeskModuleMap.put("url", appModule.getModuleUrl());
                    } else {
                        frameDeskModuleMap.put("name", frameModule.getModuleName());
                        frameDeskModuleMap.put("url", frameModule.getModuleUrl());
                    }
                    frameDeskModuleMap.put("openType",
                            JsonUtil.jsonToMap(frameDeskModule.getCostomParam()).get("openType"));
                    frameDeskModuleMap.put("needMsgRemind",
                            JsonUtil.jsonToMap(frameDeskModule.getCostomParam()).get("msg") == null ? "false"
                                    : "true");
                    frameDeskModuleMap.put("widthRatio", "0.8");
                    frameDeskModuleMap.put("heightRatio", "0.9");
                } else {
                    frameDeskModuleMap.put("icon",
                            getIconNum((String) JsonUtil.jsonToMap(frameDeskModule.getCostomParam()).get("icon")));
                    frameDeskModuleMap.put("bgcolor", JsonUtil.jsonToMap(frameDeskModule.getCostomParam()).get("bgcolor"));
                    frameDeskModuleMap.put("name", frameModule.getModuleName());
                    frameDeskModuleMap.put("url", frameModule.getModuleUrl());
                    frameDeskModuleMap.put("openType", frameDeskModule.getOpenType());
                    frameDeskModuleMap.put("widthRatio", "0.8");
                    frameDeskModuleMap.put("heightRatio", "0.95");
                }
                apps.add(frameDeskModuleMap);
            }
            typeMap.put("apps", apps);
            appList.add(typeMap);
        }
        objectMap.put("appList", appList);
        objectMap.put("type", "user-setting");
        List<String> userSelectedList = new ArrayList<>();
        Record record = new Record();
        List<FramePersonalMenu> framePersonalMenus = personalMenuService
                .getFramePersonalMenuByUserGuid(userSession.getUserGuid());
        // A menu counts as selected only if its row is installed in this UI and its type is 3;
        // getUserCommonModule is queried again for every menu.
        for (FramePersonalMenu framePersonalMenu : framePersonalMenus) {
            if (getUserCommonModule(userSession.getUserGuid(), ui.getRowGuid())
                    .contains(framePersonalMenu.getRelatedGuid()) && framePersonalMenu.getMenuType() == 3) {
                record.put(framePersonalMenu.getRelatedGuid(), framePersonalMenu.getRelatedGuid());
            }
        }
        for (String key : record.keySet()) {
            userSelectedList.add(key);
        }
        objectMap.put("userSelected", userSelectedList);
        return JsonUtil.objectToJson(objectMap);
    }

    /**
     * Collects installed personal row guids from every desk of the UI for the user held by
     * userSession; getQuickApp, getCommonApps, saveCommonApps and getAppCenterApps use this list
     * as the set of installed apps.
     */
    public List<String> getUserCommonModule(String userGuid, String uiGuid) {
        List<FrameDesk> frameDesks = frameDeskService.listAllDeskOfUI(uiGuid);
        List<String> userCommonModule = new ArrayList<>();
        for (FrameDesk frameDesk : frameDesks) {
            List<String> personalRowGuids = frameDeskModuleService.findPersonalModuleRowGuid(
                    userSession.getUserGuid(), frameDesk.getRowGuid(), 1, null);
            userCommonModule.addAll(personalRowGuids);
        }
        return userCommonModule;
    }

    /**
     * 根据选中模块变化用户常用模块表frame_personalmenu
     * 普通模式-常用应用-供常用应用显示
     * 高级模式-常用功能-供智能推荐使用
     */
    public void saveCommonApps() {
        String pageId = getRequestParameter("pageId");
        FrameUi ui = frameUiService.getFrameUiByPageId(pageId, true);
        // type "using-rate" turns frequency-based recommendation on and leaves menu types
        // unchanged. Any other value turns recommendation off and saves the manual selection from
        // userSelected.
        String type = this.getRequestParameter("type");
        String userGuid = userSession.getUserGuid();
        // 获取常用应用开关状态(默认false)
        FrameUserConfig userConfig = userConfigService.getConfigValueDetail(userSession.getUserGuid(),
                "userDeskModuleIntelligentRecommendation");
        // A missing config row is first created as "false" so the update calls below have a row to
        // change.
        if (userConfig == null) {
            userConfigService.insertUserConfig(UUID.randomUUID().toString(), userGuid,
                    "userDeskModuleIntelligentRecommendation", "false");
        }
        // 根据type判断是高级模式还是普通模式及是否更改常用模块配置
        if (!"using-rate".equals(type)) {// 普通模式下,防止重复执行更新目录表
            // 智能推荐关闭
            userConfigService.updateUserConfig(userGuid, "userDeskModuleIntelligentRecommendation", "false");
            // 普通模式-常用应用
            List<FramePersonalMenu> allList = new ArrayList<>();
            List<FramePersonalMenu> framePersonalMenus = personalMenuService
                    .getFramePersonalMenuByUserGuid(userGuid);
            for (FramePersonalMenu framePersonalMenu : framePersonalMenus) {
                if (getUserCommonModule(userGuid, ui.getRowGuid()).contains(framePersonalMenu.getRelatedGuid())) {
                    allList.add(framePersonalMenu);
                }
            }
            // userSelected is a JSON array of personal row guids; matching menus are picked from
            // all of the user's menus, not only those tied to this UI.
            List<String> guids = JsonUtil.jsonToList(this.getParameter("userSelected"), String.class);
            List<FramePersonalMenu> selectList = new ArrayList<>();
            for (FramePersonalMenu framePersonalMenu : framePersonalMenus) {
                if (guids.contains(framePersonalMenu.getRelatedGuid())) {
                    selectList.add(framePersonalMenu);
                }
            }
            // All menus of installed rows are reset to 0 before the selected ones are set to 3. A
            // deselected app therefore drops out, and a selected app ends at 3 even though it is
            // in both lists.
            for (FramePersonalMenu framePersonalMenu : allList) {
                framePersonalMenu.setMenuType(0);
                personalMenuService.updateFramePersonalMenu(framePersonalMenu);
            }
            for (FramePersonalMenu framePersonalMenu : selectList) {
                framePersonalMenu.setMenuType(3);
                personalMenuService.updateFramePersonalMenu(framePersonalMenu);
            }
        } else {
            // 高级模式修改用户配置
            userConfigService.updateUserConfig(userGuid, "userDeskModuleIntelligentRecommendation", "true");
        }
    }

    /**
     * 获取应用列表
     **
     * @return
     */
    public String getAppCenterApps() {
        // Returns installedApps, the user's installed apps across the UI's desks, and appList, the
        // uninstalled apps grouped for the app center.
        String themeId = this.getRequestParameter("pageId");
        FrameUi ui = frameUiService.getFrameUiByPageId(themeId, true);
        String userGuid = userSession.getUserGuid();
        String themeType = ui.getThemeType();
        LinkedHashMap<String, Object> objectMap = new LinkedHashMap<>();
        List<Object> installedApps = new ArrayList<>();
        List<FrameDesk> frameDesks = frameDeskService.listAllDeskOfUI(ui.getRowGuid());
        List<String> personalModuleList = new ArrayList<>();
        personalModuleList = getUserCommonModule(userGuid, ui.getRowGuid());
        // Metro entries carry icon digits, bgcolor, a fixed 1x1 span and a categoryId taken from
        // the top module of the module code; "00010002" gives the guid of module "0001".
        if ("metro".equals(themeType)) {
            for (String guid : personalModuleList) {
                LinkedHashMap<String, Object> map = new LinkedHashMap<>();
                String moduleGuid = frameDeskModuleService.findPersonalDeskModuleByRowGuid(guid)
                        .getDeskModuleGuid();
                FrameDeskModule frameDeskModule = frameDeskModuleService.getDeskModuleByGuid(moduleGuid);
                FrameModule frameModule = moduleService.getModuleByGuid(frameDeskModule.getSourceGuid());
                map.put("icon", getIconNum((String) JsonUtil.jsonToMap(frameDeskModule.getCostomParam()).get("icon")));
                map.put("bgcolor", JsonUtil.jsonToMap(frameDeskModule.getCostomParam()).get("bgcolor"));
                map.put("needMsgRemind", "false");
                map.put("rowspan", "1");
                map.put("colspan", "1");
                map.put("name", frameModule.getModuleName());
                map.put("id", guid);
                map.put("url", frameModule.getModuleUrl());
                map.put("openType", frameDeskModule.getOpenType());
                map.put("isNew", "false");
                map.put("widthRatio", "0.8");
                map.put("heightRatio", "0.9");
                String topModuleCode = frameModule.getModuleCode().substring(0, 4);
                map.put("categoryId", moduleService.getModuleByCode(topModuleCode).getModuleGuid());
                installedApps.add(map);
            }
        } else {
            for (String guid : personalModuleList) {
                LinkedHashMap<String, Object> map = new LinkedHashMap<>();
                String moduleGuid = frameDeskModuleService.findPersonalDeskModuleByRowGuid(guid)
                        .getDeskModuleGuid();
                FrameDeskModule frameDeskModule = frameDeskModuleService.getDeskModuleByGuid(moduleGuid);
                map.put("icon", JsonUtil.jsonToMap(frameDeskModule.getCostomParam()).get("icon"));
                if ("umplatform".equals(themeType)) {
                    AppModule appModule = appModuleService.getAppModuleByGuid(frameDeskModule.getSourceGuid());
                    map.put("name", appModule.getModuleName());
                    map.put("url", appModule.getModuleUrl());
                    // For umplatform the category is the desk the module belongs to, while other
                    // themes use the top module as in the metro branch.
                    map.put("categoryId", frameDeskModule.getBelongDeskGuid());
                } else {
                    FrameModule frameModule = moduleService.getModuleByGuid(frameDeskModule.getSourceGuid());
                    map.put("name", frameModule.getModuleName());
                    map.put("url", frameModule.getModuleUrl());
                    String topModuleCode = frameModule.getModuleCode().substring(0, 4);
                    map.put("categoryId",
                            moduleService.getModuleByCode(topModuleCode).getModuleGuid());
                }
                map.put("id", guid);
                map.put("openType", frameDeskModule.getOpenType());
                map.put("isNew", "false");
                map.put("widthRatio", "0.8");
                map.put("heightRatio", "0.9");
                installedApps.add(map);
            }
        }
        List<Object> appList = new ArrayList<>();
        // umplatform lists all uninstalled rows in a single group named 未安装. Other themes group
        // uninstalled apps under each module returned by listModuleByCode with level argument 0.
        if ("umplatform".equals(themeType)) {
            LinkedHashMap<String, Object> deskMap = new LinkedHashMap<>();
            deskMap.put("name", "未安装");
            List<Object> apps = new ArrayList<>();
            List<String> unInstalledModule = new ArrayList<>();
            for (FrameDesk frameDesk : frameDesks) {
                // Rows are queried with 0 in the flag position, the value initPersonalModule gives
                // newly added modules.
                List<String> personalRowGuidList = frameDeskModuleService.findPersonalModuleRowGuid(userGuid,
                        frameDesk.getRowGuid(), 0, null);
                unInstalledModule.addAll(personalRowGuidList);
            }
            if (!unInstalledModule.isEmpty()) {
                for (String personalRowGuid : unInstalledModule) {
                    String moduleRowGuid = frameDeskModuleService
                            .findPersonalDeskModuleByRowGuid(personalRowGuid).getDeskModuleGuid();
                    LinkedHashMap<String, Object> map = new LinkedHashMap<>();
                    FrameDeskModule frameDeskModule = frameDeskModuleService.getDeskModuleByGuid(moduleRowGuid);
                    AppModule appModule = appModuleService
                            .getAppModuleByGuid(frameDeskModule.getSourceGuid());
                    map.put("name", appModule.getModuleName());
                    map.put("url", appModule.getModuleUrl());
                    map.put("icon", JsonUtil.jsonToMap(frameDeskModule.getCostomParam()).get("icon"));
                    map.put("id", personalRowGuid);
                    map.put("openType", frameDeskModule.getOpenType());
                    map.put("isNew", "false");
                    map.put("widthRatio", "0.8");
                    map.put("heightRatio", "0.9");
                    apps.add(map);
                }
            }
            deskMap.put("apps", apps);
            appList.add(deskMap);
        } else {
            List<String> unInstalledModuleRowGuid = new ArrayList<>();
            LinkedHashMap<String, String> moduleMap = new LinkedHashMap<>();
            for (FrameDesk frameDesk : frameDesks) {
                List<String> personalRowGuidList = frameDeskModuleService.findPersonalModuleRowGuid(userGuid,
                        frameDesk.getRowGuid(), 0, null);
                unInstalledModuleRowGuid.addAll(personalRowGuidList);
            }
            // Maps source module guid to uninstalled personal row so each module in the tree below
            // can be matched with one lookup.
            for (String rowGuid : unInstalledModuleRowGuid) {
                String moduleRowGuid = frameDeskModuleService.findPersonalDeskModuleByRowGuid(rowGuid)
                        .getDeskModuleGuid();
                String sourceGuid = frameDeskModuleService.getDeskModuleByGuid(moduleRowGuid)
                        .getSourceGuid();
                moduleMap.put(sourceGuid, rowGuid);
            }
            List<FrameModule> parentModules = moduleService.listModuleByCode(null, null, null, 0);
            for (FrameModule frameModule : parentModules) {
                LinkedHashMap<String, Object> deskMap = new LinkedHashMap<>();
                deskMap.put("id", frameModule.getModuleGuid());
                deskMap.put("name", frameModule.getModuleName());
                List<Object> apps = new ArrayList<>();
                // Each group lists modules under its code with level argument 3, and only those
                // with an uninstalled row appear, so a group can end with an empty apps list.
                List<FrameModule> childrenModules = moduleService.listModuleByCode(frameModule.getModuleCode(),
                        null, null, 3);
                for (FrameModule childrenFrameModule : childrenModules) {
                    String personalRowGuid = moduleMap.get(childrenFrameModule.getModuleGuid());
                    if (StringUtil.isNotBlank(personalRowGuid)) {
                        LinkedHashMap<String, Object> map = new LinkedHashMap<>();
                        FrameDeskModule frameDeskModule = frameDeskModuleService.getDeskModuleByGuid(
                                frameDeskModuleService.findPersonalDeskModuleByRowGuid(personalRowGuid).getDeskModuleGuid());
                        map.put("name", childrenFrameModule.getModuleName());
                        map.put("url", childrenFrameModule.getModuleUrl());
                        map.put("icon", JsonUtil.jsonToMap(frameDeskModule.getCostomParam()).get("icon"));
                        map.put("id", personalRowGuid);
                        map.put("openType", frameDeskModule.getOpenType());
                        map.put("needMsgRemind",
                                JsonUtil.jsonToMap(frameDeskModule.getCostomParam()).get("msg") == null ? "false"
                                        : "true");
                        map.put("isNew", "false");
                        map.put("widthRatio", "0.8");
                        map.put("heightRatio", "0.9");
                        if ("metro".equals(themeType)) {
                            map.put("bgcolor",
                                    JsonUtil.jsonToMap(frameDeskModule.getCostomParam()).get("bgcolor"));
                            map.put("icon", getIconNum(
                                    (String) JsonUtil.jsonToMap(frameDeskModule.getCostomParam()).get("icon")));
                            // size sets the metro tile span: small is 1x1, medium is 1 row by 2
                            // columns and large is 2x2. Any other value leaves rowspan and colspan
                            // out.
                            String size = (String) JsonUtil.jsonToMap(frameDeskModule.getCostomParam()).get("size");
                            if ("small".equals(size)) {
                                map.put("rowspan", "1");
                                map.put("colspan", "1");
                            }
                            if ("medium".equals(size)) {
                                map.put("rowspan", "1");
                                map.put("colspan", "2");
                            }
                            if ("large".equals(size)) {
                                map.put("rowspan", "2");
                                map.put("colspan", "2");
                            }
                        }
                        apps.add(map);
                    }
                }
                deskMap.put("apps", apps);
                appList.add(deskMap);
            }
        }
        objectMap.put("installedApps", installedApps);
        objectMap.put("appList", appList);
        return JsonUtil.objectToJson(objectMap);
    }

    /**
     * 卸载模块
     * 
     * @return
     */
    public String uninstallImacApp() {
        // Sets the row's flag to 0 in the fourth argument, resets the related personal menu to
        // type 0 and clears folder membership; the response reports success in every case that
        // returns.
        String appId = this.getRequestParameter("appId");
        frameDeskModuleService.updatePersonalModule(appId, null, null, 0, null, null);
        // 旧版用户常用模块删除
        List<FramePersonalMenu> framePersonalMenus = personalMenuService
                .getFramePersonalMenuByUserGuid(userSession.getUserGuid());
        for (FramePersonalMenu framePersonalMenu : framePersonalMenus) {
            // The menu is matched by a related guid equal to appId, the personal row guid.
            if (framePersonalMenu.getRelatedGuid().equals(appId)) {
                framePersonalMenu.setMenuType(0);
                personalMenuService.updateFramePersonalMenu(framePersonalMenu);
            }
        }
        // 文件夹中的卸载之后移除文件夹
        frameDeskModuleService.updateParentInfo(null, null, appId);
        LinkedHashMap<String, Object> returnMap = new LinkedHashMap<>();
        returnMap.put("status", "success");
        return JsonUtil.objectToJson(returnMap);
    }

    /**
     * Moves the row to screenId, then sets its flag to 1 in a second update, and returns the app's
     * descriptor with index always "0".
     */
    public String installImacApp() {
        String screenId = this.getRequestParameter("screenId");
        String appId = this.getRequestParameter("appId");
        String pageId = this.getRequestParameter("pageId");
        FrameUi ui = frameUiService.getFrameUiByPageId(pageId, true);
        String themeType = frameUiService.getFrameUi(ui.getRowGuid()).getThemeType();
        LinkedHashMap<String, Object> returnMap = new LinkedHashMap<>();
        frameDeskModuleService.updatePersonalModule(appId, screenId, null, null, null, null);
        frameDeskModuleService.updatePersonalModule(appId, null, null, 1, null, null);
        String rowGuid = frameDeskModuleService.findPersonalDeskModuleByRowGuid(appId).getDeskModuleGuid();
        FrameDeskModule frameDeskModule = frameDeskModuleService.getDeskModuleByGuid(rowGuid);
        returnMap.put("id", appId);
        returnMap.put("icon", JsonUtil.jsonToMap(frameDeskModule.getCostomParam()).get("icon"));
        if ("umplatform".equals(themeType)) {
            AppModule appModule = appModuleService.getAppModuleByGuid(frameDeskModule.getSourceGuid());
            returnMap.put("name", appModule.getModuleName());
            returnMap.put("url", appModule.getModuleUrl());
        } else {
            FrameModule frameModule = moduleService.getModuleByGuid(frameDeskModule.getSourceGuid());
            returnMap.put("name", frameModule.getModuleName());
            returnMap.put("url", frameModule.getModuleUrl());
        }
        returnMap.put("index", "0");
        returnMap.put("openType", frameDeskModule.getOpenType());
        returnMap.put("widthRatio", "0.8");
        returnMap.put("heightRatio", "0.9");
        return JsonUtil.objectToJson(returnMap);
    }

    /**
     * 获取桌面背景图片
     * 
     * @return
     */
    public String getBgUrl() {
        // A blank pageId falls back to imac, and the config key is "ui_desk_bg" plus the page id,
        // for example ui_desk_bgimac.
        String pageId = this.getRequestParameter("pageId");
        if (StringUtil.isBlank(pageId)) {
            pageId = "imac";
        }

        String bg = userSession.getFrameUserConfigValue("ui_desk_bg" + pageId);
        // The JSON is built by concatenation: the stored value goes between the quotes as it is,
        // and a null value becomes the text null.
        return "{\"bg\": \"" + bg + "\"}";
    }

    /**
     * 获取桌面可以用的背景图片
     * @param pageId
     * @return
     */
    public String getAllBgUrl(String pageId) {
        // Lists the files directly inside the imac theme's images/skinbg folder under the deploy
        // path; subfolders are skipped.
        String deployPath = ClassPathUtil.getDeployWarPath();
        String bgPath = deployPath + "frame/fui/pages/themes/" + "imac" + "/images/skinbg";
        List<String> bgList = new ArrayList<String>();

        File bgFolder = FileManagerUtil.createFile(bgPath);

        // A missing folder, or one with no files, gives an empty JSON array.
        if (bgFolder.exists() && bgFolder.isDirectory()) {
            File[] bgs = bgFolder.listFiles();
            if (bgs != null && bgs.length > 0) {
                for (File bg : bgs) {
                    if (bg.exists() && bg.isFile()) {
                        // Paths are made relative by cutting the deploy path prefix and turning
                        // backslashes into slashes, so a file there becomes
                        // frame/fui/pages/themes/imac/images/skinbg/a.jpg.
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
     * Stores bg under the same ui_desk_bg key scheme and imac default that getBgUrl reads.
     */
    public String setBgUrl() {
        String pageId = this.getRequestParameter("pageId");
        if (StringUtil.isBlank(pageId)) {
            pageId = "imac";
        }

        String bg = this.getRequestParameter("bg");
        String status = "success";
        String description = "";
        // A failed update is printed and reported as status fail with a description, instead of
        // throwing.
        try {
            userConfigService.updateUserConfig(userSession.getUserGuid(), "ui_desk_bg" + pageId, bg);

        } catch (Exception e) {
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
     * Builds one screen per desk: leftNav names the screen by desk guid and deskName, and
     * screenApps lists the installed rows as metro tiles.
     */
    public String getMetroApp() {
        String userGuid = userSession.getUserGuid();
        String pageId = this.getRequestParameter("pageId");
        FrameUi ui = frameUiService.getFrameUiByPageId(pageId, true);

        List<FrameDesk> frameDesks = frameDeskService.listAllDeskOfUI(ui.getRowGuid());

        // Called before listing so that newly added desk modules already have personal rows.
        initPersonalModule(ui, userGuid);
        List<Object> list = new ArrayList<>();
        for (FrameDesk frameDesk : frameDesks) {
            LinkedHashMap<String, Object> map = new LinkedHashMap<>();
            LinkedHashMap<String, Object> leftNav = new LinkedHashMap<>();
            leftNav.put("screenIndex", frameDesk.getRowGuid());
            leftNav.put("name", frameDesk.getDeskName());
            List<Object> screenApps = new ArrayList<>();
            List<String> personalRowGuidList = frameDeskModuleService.findPersonalModuleRowGuid(userGuid,
                    frameDesk.getRowGuid(), 1, null);
            for (String personalRowGuid : personalRowGuidList) {
                LinkedHashMap<String, Object> screenAppMap = new LinkedHashMap<>();
                FrameDeskPersonalModule frameDeskPersonalModule = frameDeskModuleService
                        .findPersonalDeskModuleByRowGuid(personalRowGuid);
                FrameDeskModule frameDeskModule = frameDeskModuleService
                        .getDeskModuleByGuid(frameDeskPersonalModule.getDeskModuleGuid());
                FrameModule frameModule = moduleService.getModuleByGuid(frameDeskModule.getSourceGuid());
                screenAppMap.put("id", personalRowGuid);
                screenAppMap.put("name", frameModule.getModuleName());
                screenAppMap.put("url", frameModule.getModuleUrl());
                screenAppMap.put("isBlank", frameModule.getIsBlank());
                screenAppMap.put("index", frameDeskPersonalModule.getOrderNumber());
                // innerUrl comes from the addr key of costomParam, while count, uninstallable,
                // openable and isFullView are fixed strings.
                screenAppMap.put("innerUrl", JsonUtil.jsonToMap(frameDeskModule.getCostomParam()).get("addr"));
                String size = (String) JsonUtil.jsonToMap(frameDeskModule.getCostomParam()).get("size");
                if ("small".equals(size)) {
                    screenAppMap.put("rowspan", "1");
                    screenAppMap.put("colspan", "1");
                }
                if ("medium".equals(size)) {
                    screenAppMap.put("rowspan", "1");
                    screenAppMap.put("colspan", "2");
                }
                if ("large".equals(size)) {
                    screenAppMap.put("rowspan", "2");
                    screenAppMap.put("colspan", "2");
                }
                screenAppMap.put("bgcolor", JsonUtil.jsonToMap(frameDeskModule.getCostomParam()).get("bgcolor"));
                screenAppMap.put("count", "0");
                screenAppMap.put("uninstallable", "false");
                screenAppMap.put("openable", "false");
                screenAppMap.put("isFullView", "false");
                screenAppMap.put("icon", getIconNum(
                        (String) JsonUtil.jsonToMap(frameDeskModule.getCostomParam()).get("icon")));
                screenApps.add(screenAppMap);
            }
            map.put("leftNav", leftNav);
            map.put("screenApps", screenApps);

            list.add(map);
        }
        return JsonUtil.objectToJson(list);
    }

    /**
     * 获取icon中的数字
     * 
     * @param icon
     * @return
     */
    public String getIconNum(String icon) {
        // Keeps only the ASCII digits of icon, in order: "modicon-12" gives "12", "a1b2" gives
        // "12", and null, blank or digitless input gives "".
        StringBuffer num = new StringBuffer();
        if (StringUtil.isNotBlank(icon)) {
            for (int i = 0; i < icon.length(); i++) {
                if (icon.charAt(i) >= '0' && icon.charAt(i) <= '9') {
                    num.append(icon.charAt(i));
                }
            }
        }
        return num.toString();
    }

    /**
     * query selects one change to a personal row: install-app, uninstall-app, screen-to-screen or
     * update-app-index. Any other value changes nothing and returns the empty map.
     */
    public String updateMetroApp() {
        LinkedHashMap<String, Object> returnMap = new LinkedHashMap<>();
        String id = this.getRequestParameter("id");
        // index is parsed before query is checked, so every call needs a numeric index; a missing
        // or non-numeric value makes Integer.valueOf throw.
        Integer index = Integer.valueOf(this.getRequestParameter("index"));
        String screenIndex = this.getRequestParameter("screenIndex");
        String query = this.getRequestParameter("query");

        if ("install-app".equals(query)) {
            // Installing moves the row to screenIndex and sets its flag to 1 in one update, then
            // adds a personal menu of type 0 for it.
            frameDeskModuleService.updatePersonalModule(id, screenIndex, null, 1, null, null);

            FramePersonalMenu framePersonalMenu = new FramePersonalMenu();
            framePersonalMenu.setUserGuid(userSession.getUserGuid());
            framePersonalMenu.setRelatedGuid(id);
            framePersonalMenu.setMenuType(0);
            personalMenuService.addFramePersonalMenu(framePersonalMenu);
            returnMap.put("info", "安装模块成功");
        }
        if ("uninstall-app".equals(query)) {
            // Uninstalling here deletes the row's personal menus, whereas uninstallImacApp only
            // resets their type to 0.
            frameDeskModuleService.updatePersonalModule(id, null, null, 0, null, null);
            personalMenuService.deleteFramePersonalMenuByRelatedGuid(id);
            returnMap.put("info", "卸载模块成功");
        }
        if ("screen-to-screen".equals(query)) {
            frameDeskModuleService.updatePersonalModule(id, screenIndex, null, null, null, null);
        }
        if ("update-app-index".equals(query)) {
            frameDeskModuleService.updatePersonalModule(id, null, index, null, null, null);

        }
        return JsonUtil.objectToJson(returnMap);
    }

    /**
     * 创建文件夹
     * 
     * @return
     */
    public String creatFolder() {
        // A folder is a new random guid written with the default name 文件夹 onto the app's personal
        // row as parent guid and name. The returned id is the folder id that updateFolderName,
        // reomveFolder, addAppToFolder and moveToScreen accept.
        LinkedHashMap<String, Object> returnMap = new LinkedHashMap<>();
        String appId = this.getRequestParameter("appId");
        String parentGuid = UUID.randomUUID().toString();
        frameDeskModuleService.updatePersonalModule(appId, null, null, null, parentGuid, "文件夹");

        returnMap.put("id", parentGuid);
        returnMap.put("name", "文件夹");
        return JsonUtil.objectToJson(returnMap);
    }

    public void updateFolderName() {
        String folderId = this.getRequestParameter("folderId");
        String name = this.getRequestParameter("name");
        // A blank name is ignored, and the folder keeps its current name.
        if (StringUtil.isNotBlank(name)) {
            frameDeskModuleService.updateParentInfo(folderId, name, null);
        }
    }

    public void reomveFolder() {
        String folderId = this.getRequestParameter("folderId");
        frameDeskModuleService.deleteParentInfo(folderId);
    }

    public String addAppToFolder() {
        String folderId = this.getRequestParameter("folderId");
        String appId = this.getRequestParameter("appId");
        // The folder's current name is read first so the added app stores the same parent guid and
        // name as the folder's existing members.
        String name = frameDeskModuleService.getParentInfo(folderId);
        frameDeskModuleService.updatePersonalModule(appId, null, null, null, folderId, name);
        return JsonUtil.objectToJson("success");
    }
}
