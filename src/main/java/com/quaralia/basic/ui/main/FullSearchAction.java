/*
 * Serves a full-text search page for a request-scoped REST controller. The page gets its category
 * tabs from the search-source setting, then sends a keyword query. The query returns matching
 * users, menu modules the session user may open, and records from an external full-text service.
 * The external search runs only after pageLoad has filled typeIds in the same instance, because
 * typeIds is the only list of external categories getFrameInformation checks. hasPicture is shared
 * by the user list and the single-user card, and decides whether a stored photo replaces the
 * default portrait.
 */
package com.quaralia.basic.ui.main;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.basic.authentication.UserSession;
import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.utils.code.Base64Util;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.security.SafeUtil;
import com.quaralia.core.utils.security.validate.Validate;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.database.peisistence.crud.impl.model.PageData;
import com.quaralia.frame.mobile.F922MobileService4EpointOASecurity.ValiDate;
import com.quaralia.frame.service.fullsearch.api.FtsSystemType;
import com.quaralia.frame.service.organ.ou.api.IOuService;
import com.quaralia.frame.service.organ.role.api.IRoleService;
import com.quaralia.frame.service.organ.user.api.IUserService;
import com.quaralia.frame.service.organ.user.entity.FrameUser;
import com.quaralia.frame.service.organ.user.entity.FrameUserExtendInfo;
import com.quaralia.frame.service.organ.user.entity.ViewFrameUser;
import com.quaralia.frame.service.ui.uiset.module.entity.FrameModule;
import com.quaralia.search.inteligentsearch.restful.sdk.InteligentSearchRestNewSdk;
import com.quaralia.search.inteligentsearch.sdk.domain.searchRangeCodition;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("fullsearchaction")
@Scope("request")
public class FullSearchAction extends BaseController {
    @Autowired
    private IUserService userService;
    @Autowired
    private IOuService ouService;
    @Autowired
    private IRoleService roleService;

    /**
     * Category codes from the search-source setting, other than user and module. Only pageLoad
     * adds to this list. While it is empty, getFrameInformation never calls the external service,
     * even for the all type. A code that appears several times in the setting is added each time.
     */
    private List<String> typeIds = new ArrayList<>();

    @Override
    public void pageLoad() {
        // Categories are collected only when the ui_fullsearch_ftsurl setting is present;
        // otherwise typeIds stays empty.
        String value = ConfigUtil.getFrameConfigPropertiesPrior("ui_fullsearch_ftsurl");
        if (StringUtil.isNotBlank(value)) {
            String pageIds = ConfigUtil.getFrameConfigPropertiesPrior("ui_fullsearch_systemtype");
            if (StringUtil.isNotBlank(pageIds)) {
                // The setting is a JSON object whose categories array holds items with a
                // toCategorys code. If the array is missing, the loop guard stops at once.
                JSONObject pageObj = JSONObject.parseObject(pageIds);
                JSONArray categoryDatas = pageObj.getJSONArray("categories");
                List<String> typeList = new ArrayList<>();
                typeList.add("user");
                typeList.add("module");
                for (int j = 0; categoryDatas != null && j < categoryDatas.size(); j++) {
                    JSONObject items = categoryDatas.getJSONObject(j);
                    // Codes are checked only against user and module, which local queries handle.
                    // Example: items with toCategorys user, doc and blank leave typeIds as [doc].
                    if (StringUtil.isNotBlank(items.getString("toCategorys"))
                            && !typeList.contains(items.getString("toCategorys"))) {
                        typeIds.add(items.getString("toCategorys"));
                    }
                }
            }
        }
    }

    /**
     * Builds the tab list for the page. An all entry always comes first, marked active, and its
     * tocategorys holds every configured code joined with semicolons. Example: two sources with
     * codes a and b give all.tocategorys "a;b;", then one entry each. If the setting is blank, the
     * list is null and only the all entry is returned.
     */
    public String getftsSystem() {
        List<FtsSystemType> list = getFtsSystemTypeConfig();
        JSONArray jsonArray1 = new JSONArray();
        JSONObject jsonall = new JSONObject();
        jsonall.put("name", "全部");
        jsonall.put("guid", "all");
        jsonall.put("img", "");
        jsonall.put("active", "true");
        StringBuffer toCategorys = new StringBuffer();
        JSONArray jsonArray2 = new JSONArray();
        if (list != null && !list.isEmpty()) {
            for (FtsSystemType item : list) {
                JSONObject json = new JSONObject();
                json.put("name", item.getFtssystemname());
                json.put("img", item.getIconpath());
                json.put("oamark", item.getFtssystemcode());
                String CateNum = item.getTocategorys();
                // Each code keeps its trailing semicolon, so the joined string always ends with
                // one when any source exists.
                toCategorys.append(CateNum + ";");
                json.put("guid", CateNum);
                json.put("tocategorys", CateNum);
                jsonArray2.add(json);
            }
        }
        jsonall.put("tocategorys", toCategorys.toString());
        jsonArray1.add(jsonall);
        jsonArray1.addAll(jsonArray2);
        JSONObject jsonObject = new JSONObject();
        // The array is stored as a JSON string rather than a nested array, so the client has to
        // parse the categories value a second time.
        jsonObject.put("categories", jsonArray1.toJSONString());
        return jsonObject.toJSONString();
    }

    /**
     * 获取搜索源设置的返回实体
     *
     * @return
     */
    public List<FtsSystemType> getFtsSystemTypeConfig() {
        // Returns null, not an empty list, when the setting is blank, so callers must check for
        // null as getftsSystem does.
        String ftsSystemType = ConfigUtil.getFrameConfigPropertiesPrior("ui_fullsearch_systemtype");
        List<FtsSystemType> list = null;
        if (StringUtil.isNotBlank(ftsSystemType)) {
            JSONObject parseObject = JSONObject.parseObject(ftsSystemType);
            Object object = parseObject.get("categories");
            // The categories array is converted back to text, then mapped item by item onto
            // FtsSystemType.
            list = JsonUtil.jsonToList(object.toString(), FtsSystemType.class);
        }
        return list;
    }

    /**
     * 获取系统搜索结果信息
     * @throws UnsupportedEncodingException
     */
    @SuppressWarnings("rawtypes")
    public void getFrameInformation() throws UnsupportedEncodingException {

        LinkedHashMap<String, Object> map = new LinkedHashMap<>();

        String type = "";
        // The keyword is URL-decoded once more as UTF-8, so a plus sign or percent escape left in
        // it becomes a space or character here.
        String wd = URLDecoder.decode(getRequestParameter("key"), "utf-8");
        String cnum = getRequestParameter("cnum");
        String pn = getRequestParameter("pn");//	第几页
        String rn = getRequestParameter("rn");//每页的记录数
        String sdt = getRequestParameter("sdt");//	开始时间
        String edt = getRequestParameter("edt");//结束时间
        String inc_wd = getRequestParameter("inc_wd");//	包含此词
        String exc_wd = getRequestParameter("exc_wd");//排除此词
        String fields = getRequestParameter("fields");//要搜索的字段
        String sort = getRequestParameter("sort");//		JSON形式的排序参数
        String ssort = getRequestParameter("ssort");	//排序
        String cl = getRequestParameter("cl");// 可不传，默认0
        String terminal = getRequestParameter("terminal");
        String highlights = getRequestParameter("highlights");
        String statistics = getRequestParameter("statistics");
        String accuracy = getRequestParameter("accuracy");

        String noParticiple = getRequestParameter("noParticiple");//	禁用分词
        String searchRange = getRequestParameter("searchRange");//	分面搜索JSON形式的参数

        // Optional JSON parameters become a sort map and a list of range conditions. When blank,
        // they stay empty and are passed on unchanged to the external search.
        Map<String, Object> sortMap = new HashMap<>();
        if (StringUtil.isNotBlank(sort)) {
            JSONObject obj = JSONObject.parseObject(sort);
            sortMap = JsonUtil.jsonToMap(obj);
        }
        List<searchRangeCodition> rangeConList = new ArrayList<>();
        if (StringUtil.isNotBlank(searchRange)) {
            rangeConList = JsonUtil.jsonToList(searchRange, searchRangeCodition.class);
        }

        // A blank cnum means every section. Otherwise cnum is kept as given and may hold several
        // codes, e.g. user;doc.
        if (StringUtil.isBlank(cnum)) {
            type = "all";
        }
        else {
            type = cnum;
        }
        // rn defaults to 10 rows and pn to 0. A value that is not a number makes Integer.parseInt
        // throw NumberFormatException and ends the request.
        final int pagesize = StringUtil.isNotBlank(rn) ? Integer.parseInt(rn) : 10;
        final int pnSize = StringUtil.isNotBlank(pn) ? Integer.parseInt(pn) : 0;

        if (StringUtil.isNotBlank(wd)) {
            // Users matching the keyword are fetched one page at a time, with pnSize as the page
            // and pagesize as the row count.
            PageData<ViewFrameUser> userList = userService.paginatorUserViewByOuGuid(null, wd, null, null, null, null,
                    pnSize, pagesize, null, null, false, false);

            // The contains check also matches a combined cnum such as user;doc, not only the exact
            // user type.
            if ("all".equals(type) || "user".equals(type) || type.contains("user")) {
                List<ViewFrameUser> list = userList.getList();
                int count = list.size();
                List<LinkedHashMap<String, Object>> pages = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    LinkedHashMap<String, Object> dataObject = new LinkedHashMap<>();
                    ViewFrameUser frameUser = list.get(i);

                    dataObject.put("name",
                            StringUtil.isBlank(frameUser.getDisplayName()) ? "" : frameUser.getDisplayName());
                    dataObject.put("dept", SafeUtil.getValidInput(ouService.getParentOuName(frameUser.getOuGuid(), true),
                            Validate.ValidateType.HTML));
                    dataObject.put("position", StringUtil.isBlank(frameUser.getTitle()) ? "" : frameUser.getTitle());
                    dataObject.put("guid", frameUser.getUserGuid());
                    String portrait = "frame/fui/js/widgets/fullsearch/image/photo-boy.png";
                    // The portrait starts as the male image and switches to the female image only
                    // for the exact sex value shown; a stored photo below overrides both.
                    if (frameUser.getSex() != null && "女".equals(frameUser.getSex())) {
                        portrait = "frame/fui/js/widgets/fullsearch/image/photo-girl.png";
                    }
                    // A non-empty stored picture makes the portrait point at the picture-reading
                    // action for this user instead of a static image.
                    byte[] hasPicture = hasPicture(frameUser.getUserGuid());
                    if (hasPicture != null && hasPicture.length > 0) {
                        portrait = "rest/readpictureaction/getUserPicture?isCommondto=true&userGuid="
                                + frameUser.getUserGuid();
                    }
                    dataObject.put("portrait", portrait);
                    pages.add(dataObject);
                }
                map.put("users", pages);
                // A total is added only when the type is exactly user. It comes from a separate
                // name/text lookup, so it counts all matches rather than just the current page.
                if ("user".equals(type)) {
                    @SuppressWarnings("unchecked")
                    PageData<ViewFrameUser> userForCountList = userService.getUserViewListByNameOrTxt(wd);
                    map.put("totalcount",
                            userForCountList != null && userForCountList.getList() != null
                                    ? userForCountList.getList().size()
                                    : 0);
                }
            }

            // Modules are limited to those the session user, their units and roles may open,
            // filtered by the keyword. The remaining arguments are passed through as given.
            List<FrameModule> modulelist = moduleService.listModuleByCodeHasRight(false, false,
                    userSession.getBaseOUGuid(), userSession.getOuGuid(), userSession.getUserGuid(),
                    roleService.listRoleGuidByUserGuid(userSession.getUserGuid()), "", 3 ,0 , wd);

            if (!modulelist.isEmpty() && ("all".equals(type) || "module".equals(type) || type.contains("module"))) {
                int mTotalCount = 0;
                List<LinkedHashMap<String, Object>> pages = new ArrayList<>();
                // Here pn is an item offset, not a page number as in the user query. Example: pn 2
                // and rn 10 skip the first two modules and keep up to ten of the rest. Modules
                // with a blank URL produce no entry.
                for (int i = pnSize; i < modulelist.size(); i++) {
                    FrameModule frameModule = modulelist.get(i);
                    if (StringUtil.isBlank(frameModule.getModuleUrl())) {
                    }
                    else {
                        LinkedHashMap<String, Object> dataObject = new LinkedHashMap<>();
                        dataObject.put("name", frameModule.getModuleName());
                        dataObject.put("code", frameModule.getModuleCode());
                        dataObject.put("guid", frameModule.getModuleGuid());
                        String bigInfo = frameModule.getBigIconAddress();
                        String picIcon = "";
                        String picBackColor = "";
                        // The big icon address has the form icon;color. For example, a;b gives
                        // icon a and color b, a; gives icon a with no color, and a text without a
                        // semicolon is used whole as the icon. A bare semicolon leaves both empty.
                        if (StringUtil.isNotBlank(bigInfo) && bigInfo.contains(";")
                                && bigInfo.split(";").length > 1) {
                            picIcon = bigInfo.split(";")[0];
                            picBackColor = bigInfo.split(";")[1];
                        }
                        else if (StringUtil.isNotBlank(bigInfo) && bigInfo.contains(";")
                                && bigInfo.split(";").length == 1) {
                            if (bigInfo.indexOf(';') > 0) {
                                picIcon = bigInfo.substring(0, bigInfo.length() - 1);
                            }
                            else {
                                picBackColor = bigInfo.substring(1, bigInfo.length());
                            }
                        }
                        else if (!";".equals(bigInfo)) {
                            picIcon = bigInfo;
                        }
                        // A GIF icon or a missing icon falls back to modicon-1. An icons2424-
                        // prefix is renamed, so icons2424-7 becomes modicon-7.
                        if ((StringUtil.isNotBlank(picIcon) && picIcon.endsWith(".gif"))
                                || StringUtil.isBlank(picIcon)) {
                            picIcon = "modicon-1";
                        }
                        else if (StringUtil.isNotBlank(picIcon) && picIcon.startsWith("icons2424-")) {
                            picIcon = picIcon.replace("icons2424-", "modicon-");
                        }

                        dataObject.put("icon", picIcon);
                        dataObject.put("iconBackColor", picBackColor);
                        // Only the first of several semicolon-separated URLs is used for the
                        // module itself.
                        dataObject.put("url", frameModule.getModuleUrl() == null ? ""
                                : frameModule.getModuleUrl().split(";")[0]);
                        // The isBlank flag chooses the blank open type, otherwise tabsnav; the
                        // same rule is applied to each ancestor below.
                        if (frameModule.getIsBlank()) {
                            dataObject.put("openType", "blank");
                        }
                        else {
                            dataObject.put("openType", "tabsnav");
                        }

                        // Module codes nest in 4-character segments: dropping the last four
                        // characters gives the parent code. Example: 001200340056 leads to
                        // 00120034 and then 0012, where the loop stops. The loop also ends when a
                        // parent code has no module or a code is not longer than four characters.
                        List<FrameModule> parentList = new ArrayList<>();
                        parentList.add(frameModule);
                        String modulecode = frameModule.getModuleCode();
                        while (modulecode.length() != 4) {
                            FrameModule parentFrameModule = null;
                            if (StringUtil.isNotBlank(modulecode) && modulecode.length() > 4) {
                                String parentCode = modulecode.substring(0, modulecode.length() - 4);
                                parentFrameModule = moduleService.getModuleByCode(parentCode);
                            }
                            if (parentFrameModule == null) {
                                break;
                            }
                            modulecode = parentFrameModule.getModuleCode();
                            parentList.add(parentFrameModule);
                        }
                        // After reversing, the path runs from the top-level module down to the
                        // matched module, which the page shows as a breadcrumb.
                        Collections.reverse(parentList);
                        List<LinkedHashMap<String, Object>> pmoduleArray = new ArrayList<>();
                        // Each ancestor's icon is worked out by the same split and fallback rules
                        // as the matched module.
                        for (FrameModule pframeModule : parentList) {
                            String pBigInfo = pframeModule.getBigIconAddress();
                            String pPicIcon = "";
                            String pPicBackColor = "";
                            if (StringUtil.isNotBlank(pBigInfo) && pBigInfo.contains(";")
                                    && pBigInfo.split(";").length > 1) {
                                pPicIcon = pBigInfo.split(";")[0];
                                pPicBackColor = pBigInfo.split(";")[1];
                            }
                            else if (StringUtil.isNotBlank(pBigInfo) && pBigInfo.contains(";")
                                    && pBigInfo.split(";").length == 1) {
                                if (pBigInfo.indexOf(';') > 0) {
                                    pPicIcon = pBigInfo.substring(0, pBigInfo.length() - 1);
                                }
                                else {
                                    pPicBackColor = pBigInfo.substring(1, pBigInfo.length());
                                }
                            }
                            else if (!";".equals(pBigInfo)) {
                                pPicIcon = pBigInfo;
                            }
                            if ((StringUtil.isNotBlank(pPicIcon) && pPicIcon.endsWith(".gif"))
                                    || StringUtil.isBlank(pPicIcon)) {
                                pPicIcon = "modicon-1";
                            }
                            else if (StringUtil.isNotBlank(pPicIcon) && pPicIcon.startsWith("icons2424-")) {
                                pPicIcon = pPicIcon.replace("icons2424-", "modicon-");
                            }

                            LinkedHashMap<String, Object> pmodule = new LinkedHashMap<>();
                            pmodule.put("code", pframeModule.getModuleCode());
                            pmodule.put("icon", pPicIcon);
                            pmodule.put("iconBackColor", pPicBackColor);
                            pmodule.put("name", pframeModule.getModuleName());
                            // Unlike the matched module, an ancestor keeps its full URL string
                            // without splitting on semicolons.
                            pmodule.put("url", pframeModule.getModuleUrl());

                            if (pframeModule != null && pframeModule.getIsBlank() != null
                                    && pframeModule.getIsBlank()) {
                                pmodule.put("openType", "blank");
                            }
                            else {
                                pmodule.put("openType", "tabsnav");
                            }
                            pmoduleArray.add(pmodule);
                        }
                        dataObject.put("pullpath", pmoduleArray);
                        // Once pagesize entries are collected, later modules are still worked
                        // through but their entries are dropped.
                        if (pages.size() < pagesize) {
                            pages.add(dataObject);
                        }
                    }
                }
                map.put("modules", pages);
                // The module total counts every module with a URL in the whole list, ignoring the
                // pn offset. It is reported only when the type is exactly module.
                for (int i = 0; i < modulelist.size(); i++) {
                    FrameModule frameModule = modulelist.get(i);
                    if (!StringUtil.isBlank(frameModule.getModuleUrl())) {
                        mTotalCount += 1;
                    }
                }
                if ("module".equals(type)) {
                    map.put("totalcount", mTotalCount);
                }
            }

            // cl and accuracy default to 0 when absent; a value that is not a number throws, as
            // with pn and rn.
            int cln = (StringUtil.isNotBlank(cl)) ? Integer.parseInt(cl) : 0;
            int accuracyN = StringUtil.isNotBlank(accuracy) ? Integer.parseInt(accuracy) : 0;
            // The external search runs for the all type or a type equal to one configured code.
            // Unlike the user and module sections, a combined cnum does not match here.
            if ("all".equals(type) || typeIds != null && !typeIds.isEmpty() && typeIds.contains(type)) {
                JSONObject obj = new JSONObject();
                String actionUrl = ConfigUtil.getFrameConfigPropertiesPrior("ftsUrl");
                if (StringUtil.isNotBlank(actionUrl)) {
                    InteligentSearchRestNewSdk sdk = new InteligentSearchRestNewSdk();

                    // Without a cnum, every configured code is joined with semicolons and the
                    // trailing one is dropped. Example: [doc, news] becomes doc;news.
                    if (StringUtil.isBlank(cnum)) {
                        StringBuffer str = new StringBuffer();
                        for (int i = 0; typeIds != null && !typeIds.isEmpty() && i < typeIds.size(); i++) {
                            str.append(typeIds.get(i) + ";");
                        }
                        if (StringUtil.isNotBlank(str.toString()) && str.length() > 1) {
                            cnum = str.substring(0, str.length() - 1);
                        }
                        else {
                            cnum = str.toString();
                        }
                    }
                    // Even the all type needs at least one configured code before the service is
                    // called.
                    if (typeIds != null && !typeIds.isEmpty()) {
                        String token = "";
                        String userGuid;
                        try {
                            // The token is built from the session user's id, followed by a
                            // semicolon. If creating it fails, the stack trace is printed and the
                            // search goes on with an empty token.
                            userGuid = ValiDate.createToken(UserSession.getInstance().getUserGuid());
                            if (StringUtil.isNotBlank(userGuid)) {
                                token += userGuid + ";";
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                        // pn and rn are passed as the raw request strings, not the defaulted
                        // numbers used by the local queries.
                        String searchAllPage = sdk.getFullTextDataNew(actionUrl, token, pn, rn, sdt, edt, wd, inc_wd,
                                exc_wd, fields, "", cnum, sortMap, ssort, cln, terminal, null, null, rangeConList,
                                highlights, statistics, null, accuracyN, noParticiple, false, true, "linkurl");

                        // The reply is expected to be JSON with a result object holding records
                        // and totalcount. Both are copied into the response map when the service
                        // returns anything.
                        if (searchAllPage != null) {
                            obj = JSONObject.parseObject(searchAllPage);
                            JSONObject resultDatas = obj.getJSONObject("result");
                            JSONArray recordArray = resultDatas.getJSONArray("records");
                            map.put("totalcount", resultDatas.get("totalcount"));
                            map.put("records", recordArray);
                        }
                    }
                }
            }
        }
        // The map is serialized under the callback parameter frameinfo. A blank keyword skips
        // every section, so an empty object is returned.
        addCallbackParam("frameinfo", JsonUtil.objectToJson(map));
    }

    public void updateCTR() {

    }

    /**
     * 判断用户是否有照片
     *
     * @param userguid
     * @return
     */
    public byte[] hasPicture(String userguid) {
        // Returns the stored picture bytes, or null when the user has no extended info or no
        // picture; callers also treat an empty array as no picture.
        byte[] photo = null;
        FrameUserExtendInfo userInfo = userService.getUserExtendInfoWithPicContent(userguid);
        if (userInfo != null && userInfo.getPicContent() != null) {
            photo = userInfo.getPicContent();
        }
        return photo;
    }

    /**
     * Returns a JSON card for the user named by the guid parameter: name, office phone, email,
     * title and parent unit. A blank guid returns an empty object.
     */
    public String getUserInfoUrl() {
        String userguid = getRequestParameter("guid");
        JSONObject userObject = new JSONObject();
        if (StringUtil.isNotBlank(userguid)) {
            FrameUser user = userService.getUserByUserField("userguid", userguid);
            userObject.put("name", user.getDisplayName());
            userObject.put("telephoneOffice", user.getTelephoneOffice());
            userObject.put("email", user.getEmail());
            userObject.put("position", user.getTitle());
            userObject.put("dept", ouService.getParentOuName(user.getOuGuid(), true));

            // The default portraits here use paths relative to the widget page, not the fuller
            // paths used in the search results.
            String portrait = "./image/photo-boy.png";
            if (user.getSex() != null && "女".equals(user.getSex())) {
                portrait = "./image/photo-girl.png";
            }
            byte[] hasPicture = hasPicture(userguid);
            if (hasPicture != null && hasPicture.length > 0) {
                // Extended info is read again to get the picture's content type. The bytes are
                // then embedded as a base64 data URI, so the card needs no second request for the
                // photo.
                FrameUserExtendInfo userExtendInfo = userService
                        .getUserExtendInfoWithPicContent(userguid);
                portrait = "data:" + userExtendInfo.getPicContentType() + ";base64," + Base64Util.encode(hasPicture);
            }
            userObject.put("portrait", portrait);
        }
        return userObject.toJSONString();
    }

}
