/*
 * Builds the data behind a picker page for granting rights to users, organizations, organization
 * job users, applications and roles. Either init or initTreeModule first calls initTree, which
 * creates a lazy tree model for each visible picker. The tree handler is chosen from baseOuGuid.
 * On the first request (not a postback), each ';'-separated selected guid is looked up and the
 * trees get guid/display-name pairs as their selected nodes. initRoles uses initOneRole to group
 * roles by type into templateList, controlList and controlIds, which keep growing until clear()
 * empties them. initRoleData, initJobRoleData and the searchRoles overloads instead return JSON
 * strings in which a role is flagged isChecked when its guid is in the caller's list.
 */
package com.quaralia.basic.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.basic.authentication.UserSession;
import com.quaralia.basic.controller.orga.FrameOrganBaseNoIsSubController;
import com.quaralia.basic.faces.tree.EpointTreeHandler9;
import com.quaralia.basic.faces.tree.LazyTreeModal9;
import com.quaralia.basic.faces.tree.TreeData;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.core.utils.reflect.CommonComparator;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.frame.service.am.app.api.IAppInfoService;
import com.quaralia.frame.service.am.app.entity.AppInfo;
import com.quaralia.frame.service.organ.app.api.IAppInfoManageService;
import com.quaralia.frame.service.organ.app.entity.AppRoleRelation;
import com.quaralia.frame.service.organ.ou.api.IOuService;
import com.quaralia.frame.service.organ.ou.entity.FrameOu;
import com.quaralia.frame.service.organ.role.api.IRoleService;
import com.quaralia.frame.service.organ.role.entity.FrameRole;
import com.quaralia.frame.service.organ.role.entity.FrameRoleType;
import com.quaralia.frame.service.organ.user.api.IUserService;
import com.quaralia.frame.service.organ.user.entity.FrameUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 角色、人员、机构、应用授权选择模型（9.x）
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class SubRightSetModel9 extends FrameOrganBaseNoIsSubController
{
    /**
     * 页面加载
     */
    @Override
    public void pageLoad() {
    }

    // When true, init skips seeding the trees' selected nodes even on the first request.
    protected Boolean openAll = false;

    /**
     * 人员资源树
     */
    protected LazyTreeModal9 userTreeModal = null;
    /**
     * 机构资源树
     */
    protected LazyTreeModal9 ouTreeModal = null;
    /**
     * 机构职位人员资源树
     */
    protected LazyTreeModal9 ouJobUserTreeModal = null;
    /**
     * 应用树
     */
    protected LazyTreeModal9 appTreeModal = null;
    /**
     * 角色控件
     */
    protected Map<String, Object> userRoles = null;
    /**
     * 角色显示标志 默认显示
     */
    protected boolean roleVisible = true;
    /**
     * 所有人显示标志 默认显示
     */
    protected boolean allUserVisible = true;
    /**
     * 机构显示标志 默认显示
     */
    protected boolean ouVisible = true;
    /**
     * 机构职位人员标志 默认不显示
     */
    protected boolean ouJobUserVisible = false;
    /**
     * 应用资源显示标志 默认显示
     */
    protected boolean appVisible = true;
    /**
     * 角色模糊查询条件
     */
    protected String roleSearchCondition = null;
    // 管理范围ouguid
    protected String baseOuGuid;
    //是否隐藏机构树的根
    protected boolean ouTreeHideRoot = false;
    //角色模板
    protected List<Map<String, Object>> templateList = new ArrayList<Map<String, Object>>();
    //角色绑定
    protected List<Map<String, Object>> controlList = new ArrayList<Map<String, Object>>();
    //角色分组标识，逗号分隔
    protected String controlIds = "";

    // Entry point for the full picker. userGuids, ouGuids, ouJobUserGuids and appGuids are
    // ';'-separated guid strings, and roleGuids is the list of roles already chosen. recureMsg is
    // passed on to the user tree handler and model.
    protected void init(List<String> roleGuids, String userGuids, String ouGuids, String baseOuGuid,
            String ouJobUserGuids, String appGuids, boolean recureMsg) {

        // Must be assigned before initTree and initRoles run, because both read this field: one
        // picks the tree handler from it and the other the role scope.
        this.baseOuGuid = baseOuGuid;

        // 初始化树结构
        initTree(recureMsg, userGuids, ouGuids);
        // If roles are hidden, initRoles never runs, so userRoles stays null.
        if (roleVisible) {
            // 初始化角色控件
            initRoles(roleGuids);
        }

        // Seeding runs only on the first request and only when openAll is false. On a postback,
        // only the trees and roles are rebuilt.
        if (!isPostback() && !openAll) {

            // Fetched outside the userGuids check because the job-user branch below also uses it.
            IUserService userService = (IUserService) ContainerFactory.getContainInfo()
                    .getComponent(IUserService.class);
            if (StringUtil.isNotBlank(userGuids)) {
                // Each item may carry a "_gtigepoint_" suffix. The lookup uses the part before it,
                // but the SelectItem keeps the whole item as its value. For "u1;u2_gtigepoint_x",
                // users "u1" and "u2" are looked up and the values "u1" and "u2_gtigepoint_x" are
                // kept.
                String[] users = userGuids.split(";");
                List<SelectItem> userList = new ArrayList<SelectItem>();
                for (String item : users) {
                    String userGuid = item;
                    if (item.contains("_gtigepoint_")) {
                        userGuid = item.split("_gtigepoint_")[0];
                    }
                    FrameUser frameUser = userService.getUserByUserField("userGuid", userGuid);
                    // Guids with no matching user are dropped without error, so the tree can show
                    // fewer selections than were passed in.
                    if (frameUser != null) {
                        SelectItem si = new SelectItem(item, frameUser.getDisplayName());
                        userList.add(si);
                    }
                }
                userTreeModal.setSelectNode(userList);
            }

            // OU guids are used unchanged as both the lookup key and the node value, with the OU
            // name as the label.
            if (StringUtil.isNotBlank(ouGuids)) {
                IOuService ouService = (IOuService) ContainerFactory.getContainInfo().getComponent(IOuService.class);
                List<SelectItem> ouList = new ArrayList<SelectItem>();
                String[] ous = ouGuids.split(";");
                for (String item : ous) {
                    FrameOu frameOu = ouService.getOuByOuGuid(item);
                    if (frameOu != null) {
                        SelectItem si = new SelectItem(item, frameOu.getOuname());
                        ouList.add(si);
                    }
                }
                ouTreeModal.setSelectNode(ouList);
            }
            // Guarded by ouJobUserVisible as well, because initTree only creates
            // ouJobUserTreeModal when that flag is set.
            if (ouJobUserVisible && StringUtil.isNotBlank(ouJobUserGuids)) {
                String[] users = ouJobUserGuids.split(";");
                List<SelectItem> jobList = new ArrayList<SelectItem>();
                for (String item : users) {
                    // Items whose name lookup returns null, or returns the fixed string in the
                    // condition (compared ignoring case), are left out of the selection.
                    String displayName = userService.getUserNameByUserGuid(item);
                    if (displayName != null && !"\u672a\u77e5".equalsIgnoreCase(displayName)) {
                        SelectItem si = new SelectItem(item, displayName);
                        jobList.add(si);
                    }
                }
                ouJobUserTreeModal.setSelectNode(jobList);
            }
            // The overload without appGuids passes null here, so no application is pre-selected
            // even though the app tree may still be built.
            if (StringUtil.isNotBlank(appGuids)) {
                IAppInfoService appInfoService = (IAppInfoService) ContainerFactory.getContainInfo()
                        .getComponent(IAppInfoService.class);

                List<SelectItem> appList = new ArrayList<SelectItem>();
                String[] apps = appGuids.split(";");
                for (String item : apps) {
                    AppInfo appInfo = appInfoService.getAppInfoByGuid(item);
                    if (appInfo != null) {
                        SelectItem si = new SelectItem(item, appInfo.getAppname());
                        appList.add(si);
                    }
                }
                appTreeModal.setSelectNode(appList);

            }
        }
    }

    /**
     * 不含应用选择的初始化
     */
    protected void init(List<String> roleGuids, String userGuids, String ouGuids, String baseOuGuid,
            String ouJobUserGuids, boolean recureMsg) {
        // Same as the full init with appGuids set to null. The app tree is still created when
        // appVisible is true, but nothing is pre-selected in it.
        init(roleGuids, userGuids, ouGuids, baseOuGuid, ouJobUserGuids, null, recureMsg);
    }

    /* *************角色授权控件初始化****************开始** */
    protected void initRoles(List<String> roleGuids) {
        // Builds the userRoles map for the role control. Each role type with roles becomes one
        // panel (title plus key) and one control entry (key mapped to options and selected value).
        // The lists are shared fields, so call clear() before running this again on the same
        // instance.
        IRoleService roleService = (IRoleService) ContainerFactory.getContainInfo().getComponent(IRoleService.class);
        String baseouguid = baseOuGuid;
        // "admin" and "ouadmin" are markers rather than real OU guids, so the session's base OU
        // guid is used for role queries. The baseOuGuid field itself keeps the marker, which
        // initTree relies on.
        if ("admin".equals(baseOuGuid) || "ouadmin".equals(baseOuGuid)) {
            baseouguid = UserSession.getInstance().getBaseOUGuid();
        }
        int selectLength = 0;
        if (roleGuids != null) {
            selectLength = roleGuids.size();
        }
        // Without a search condition, roles are grouped by type. With a condition, one group is
        // built from the matches of listRole.
        if (!StringUtil.isNotBlank(roleSearchCondition)) {

            List<FrameRoleType> allRoleType = roleService.listRoleType(baseouguid);

            List<FrameRole> role4ouList = new ArrayList<>();
            if (StringUtil.isNotBlank(baseouguid)) {
                // When the base OU has role guids of its own, a synthetic type with guid "role4Ou"
                // and order 9999 is inserted at index 0, so its panel comes first.
                List<String> role4ou = roleService.listRole4OUByBaseOuGuid(baseouguid);
                if (role4ou != null && !role4ou.isEmpty()) {
                    String roleTypeGuid = "role4Ou";
                    if (allRoleType != null) {
                        allRoleType.add(0, new FrameRoleType(roleTypeGuid, "\u7ba1\u7406\u5458\u6388\u6743", 9999, baseouguid));
                    }

                    for (String str : role4ou) {
                        // Each guid is fetched again as a full role. Missing roles are skipped,
                        // and the returned role's type is overwritten with "role4Ou" so it belongs
                        // to the synthetic group.
                        FrameRole role = roleService.getRoleByRoleField("roleguid", str);
                        if (role != null) {
                            role.setRoleType(roleTypeGuid);
                            role4ouList.add(role);
                        }
                    }

                }
            }

            // Sorts the OU-specific roles in descending order of the value returned by
            // getOrderNumber.
            Collections.sort(role4ouList, new CommonComparator("getOrderNumber", "desc"));

            // A catch-all type is appended last. Its guid is set to "empty" only when a base OU is
            // known. Otherwise it stays null, and initOneRole still keys it as "empty".
            FrameRoleType rol = new FrameRoleType();
            rol.setRoleTypeName("\u672a\u5206\u7c7b");
            if (StringUtil.isNotBlank(baseouguid)) {
                rol.setRoleTypeGuid("empty");
            }

            allRoleType.add(rol);

            // The "role4Ou" type takes the prepared list instead of a service query. Every other
            // type is queried by its guid within the base OU. Types with no roles produce no
            // panel.
            for (FrameRoleType roleType : allRoleType) {
                List<FrameRole> temList = null;
                if ("role4Ou".equals(roleType.getRoleTypeGuid())) {
                    temList = role4ouList;
                } else {
                    temList = roleService.listRoleByRoleTypeGuid(roleType.getRoleTypeGuid(), baseouguid);
                }
                initOneRole(roleGuids, selectLength, roleType.getRoleTypeName(), roleType.getRoleTypeGuid(), temList);
            }
        } else {
            // Search mode produces a single group with a null type guid, so its key becomes
            // "empty".
            List<FrameRole> temList = roleService.listRole(roleSearchCondition, baseouguid);
            initOneRole(roleGuids, selectLength, "\u6ee1\u8db3\u6761\u4ef6\u7684\u89d2\u8272", null, temList);
        }
        // 角色控件变量
        userRoles = new HashMap<String, Object>();
        userRoles.put("template", templateList);
        userRoles.put("control", controlList);
        // Drops the trailing comma that initOneRole adds after each key, so "role4Ou,empty,"
        // becomes "role4Ou,empty".
        if (controlIds.endsWith(",")) {
            controlIds = controlIds.substring(0, controlIds.length() - 1);
        }
        userRoles.put("controlIds", controlIds);
    }

    // Adds one panel for a role type. The options are every role in temList as guid/name pairs.
    // The value is the comma-joined guids of those roles that appear in roleGuids. The key is the
    // type guid, or "empty" when that is blank. An empty temList adds nothing.
    private void initOneRole(List<String> roleGuids, int selectLength, String roleType, String roleTypeGuid,
            List<FrameRole> temList) {
        if (!temList.isEmpty()) {
            Map<String, Object> panelMap = new HashMap<String, Object>();
            Map<String, Object> dataMap = new HashMap<String, Object>();
            Map<String, Object> controlMap = new HashMap<String, Object>();
            // 防止role_type为空的情况
            String showLinkGuid = roleTypeGuid;
            StringBuffer sb = new StringBuffer();
            List<SelectItem> dataList = new ArrayList<SelectItem>();
            // Every role is compared against every requested guid. For example, roles r1 and r2
            // with roleGuids [r2] give the value "r2". A guid listed twice in roleGuids is
            // appended twice.
            for (int i = 0; i < temList.size(); i++) {
                String gguid = temList.get(i).getRoleGuid();
                String nname = temList.get(i).getRoleName();
                dataList.add(new SelectItem(gguid, nname));

                if (roleGuids != null) {
                    for (int j = 0; j < roleGuids.size(); j++) {
                        String guid = roleGuids.get(j);
                        // 如果选中了这值
                        if (StringUtil.isNotBlank(guid) && guid.equals(gguid)) {
                            sb.append(gguid + ",");
                        }
                    }
                }
            }

            // 去掉末尾的逗号
            String valueStr = sb.toString();
            // Removes the last separator, turning "r1,r2," into "r1,r2". An empty selection stays
            // "".
            if (StringUtil.isNotBlank(valueStr) && valueStr.endsWith(",")) {
                valueStr = valueStr.substring(0, valueStr.length() - 1);
            }
            dataMap.put("data", dataList);
            dataMap.put("value", valueStr);
            // A blank type guid would give the control, the panel and controlIds an unusable key,
            // so it is replaced with "empty".
            if (StringUtil.isBlank(roleTypeGuid)) {
                showLinkGuid = "empty";
            }
            // The control map and the panel carry the same key, which is also appended to
            // controlIds, so the page can pair each panel with its options.
            controlMap.put(showLinkGuid, dataMap);
            panelMap.put("title", roleType);
            panelMap.put("roleType", showLinkGuid);
            templateList.add(panelMap);
            controlList.add(controlMap);
            controlIds = controlIds + showLinkGuid + ",";
        }
    }
    /* *************角色授权控件初始化****************结束** */

    /* *************树初始化****************开始** */

    @SuppressWarnings("serial")
    private void initTree(boolean recureMsg, String userGuids, String ouGuids) {
        // Creates a tree model for each visible picker. The user and OU trees pick their handler
        // from baseOuGuid: "admin", "ouadmin", any other non-blank value (a subclass that marks
        // selected OUs), or blank. The job-user and app trees always use fixed handlers.
        EpointTreeHandler9 handler = null;
        if (allUserVisible) {
            if (StringUtil.isNotBlank(baseOuGuid) && baseOuGuid.equalsIgnoreCase("admin")) {
                handler = new EpointTreeHandler9(95);
            } else if (StringUtil.isNotBlank(baseOuGuid) && baseOuGuid.equalsIgnoreCase("ouadmin")) {
                handler = new EpointTreeHandler9(97);
            } else if (StringUtil.isNotBlank(baseOuGuid)) {
                // For a real base OU guid, the handler turns OU rows into nodes itself. A node is
                // marked selected when some selected user's OU full code starts with this OU's
                // full code. For example, a user in OU "001002005" marks both "001002" and "001"
                // as selected.
                handler = new EpointTreeHandler9(95) {
                    @Override
                    public List<TreeData> changeDBListToTreeDataList(List objlist) {
                        List<TreeData> rntlist = new ArrayList<TreeData>();
                        if (objlist != null) {
                            int length = objlist.size();
                            if (length > 0) {
                                Object obj = objlist.get(0);
                                if (obj != null && obj.getClass() != null) {
                                    TreeData td = null;
                                    // Only the first element's class is checked, and then every
                                    // element is cast to FrameOu, so the list must hold nothing
                                    // but OUs.
                                    if (obj.getClass() == FrameOu.class) {
                                        for (int i = 0; i < length; i++) {
                                            td = new TreeData();
                                            FrameOu ou = (FrameOu) objlist.get(i);
                                            td.setObjectGuid(ou.getOuguid());
                                            td.setTitle(getOuName(ou));
                                            td.setObjectParentGuid(ou.getParentOuguid());
                                            td.setObjectcode(ou.getOucode());
                                            td.setOrderNumber(ou.getOrderNumber());

                                            // 判断是否已经选中
                                            if (StringUtil.isNotBlank(userGuids)) {
                                                // The services are fetched and every selected user
                                                // is looked up again for each OU node, so the cost
                                                // grows with nodes times selected users.
                                                String[] selectUserArray = userGuids.split(";");
                                                IUserService userService = (IUserService) ContainerFactory
                                                        .getContainInfo().getComponent(IUserService.class);
                                                IOuService ouService = (IOuService) ContainerFactory.getContainInfo()
                                                        .getComponent(IOuService.class);
                                                for (String selectUser : selectUserArray) {
                                                    FrameUser user = userService.getUserByUserField("userGuid",
                                                            selectUser.split("_gtigepoint_")[0]);
                                                    if (user == null) {
                                                        continue;
                                                    }
                                                    String ouGuidByUser = user.getOuGuid();
                                                    if (StringUtil.isNotBlank(ouGuidByUser)) {
                                                        FrameOu frameOu = ouService.getOuByOuGuid(ouGuidByUser);
                                                        String ouCodeFull = frameOu == null ? null
                                                                : frameOu.getOuCodeFull();
                                                        if (StringUtil.isNotBlank(ouCodeFull)
                                                                && ouCodeFull.startsWith(ou.getOuCodeFull())) {
                                                            td.setSelected(true);
                                                            // One matching user is enough, so the search stops
                                                            // at the first hit.
                                                            break;
                                                        }
                                                    }

                                                }
                                            }

                                            rntlist.add(td);
                                        }
                                        return rntlist;
                                    }
                                    // Lists of anything other than OUs are converted by the parent
                                    // handler unchanged.
                                    rntlist = super.changeDBListToTreeDataList(objlist);
                                }
                            }
                        }

                        return rntlist;
                    }
                };
            } else {
                handler = new EpointTreeHandler9(3);
            }
            // With recureMsg, the handler is also told to attach the OU guid to user nodes, in
            // addition to the recureMsg flag set on both handler and model.
            if (recureMsg) {
                handler.setUserWithOuGuid(true);
            }
            handler.setRecureMsg(recureMsg);
            userTreeModal = new LazyTreeModal9(handler);
            userTreeModal.setRecureMsg(recureMsg);

            // The user tree allows several checked nodes, while the OU and app trees below allow
            // one.
            userTreeModal.setTreeType("checkmulti");
            userTreeModal.setRootName(handler.getUserTreeRootName());
            userTreeModal.setTreeId("userTree");
        }
        if (ouVisible) {
            // The handlers are chosen the same way as for the user tree, except that "admin" uses
            // a different handler type here.
            if (StringUtil.isNotBlank(baseOuGuid) && baseOuGuid.equalsIgnoreCase("admin")) {
                handler = new EpointTreeHandler9(96);
            } else if (StringUtil.isNotBlank(baseOuGuid) && baseOuGuid.equalsIgnoreCase("ouadmin")) {
                handler = new EpointTreeHandler9(97);
            } else if (StringUtil.isNotBlank(baseOuGuid)) {
                // Same conversion as the user tree, but matching is against the selected OU guids.
                // An OU is marked when a selected OU's full code starts with its own, so "001" is
                // marked when "001003" is selected.
                handler = new EpointTreeHandler9(95) {
                    @Override
                    public List<TreeData> changeDBListToTreeDataList(List objlist) {
                        List<TreeData> rntlist = new ArrayList<TreeData>();
                        if (objlist != null) {
                            int length = objlist.size();
                            if (length > 0) {
                                Object obj = objlist.get(0);
                                if (obj != null && obj.getClass() != null) {
                                    TreeData td = null;
                                    if (obj.getClass() == FrameOu.class) {
                                        for (int i = 0; i < length; i++) {
                                            td = new TreeData();
                                            FrameOu ou = (FrameOu) objlist.get(i);
                                            td.setObjectGuid(ou.getOuguid());
                                            td.setTitle(getOuName(ou));
                                            td.setObjectParentGuid(ou.getParentOuguid());
                                            td.setObjectcode(ou.getOucode());
                                            td.setOrderNumber(ou.getOrderNumber());

                                            // 判断是否已经选中
                                            if (StringUtil.isNotBlank(ouGuids)) {
                                                String[] selectOuArray = ouGuids.split(";");
                                                IOuService ouService = (IOuService) ContainerFactory.getContainInfo()
                                                        .getComponent(IOuService.class);
                                                for (String selectOu : selectOuArray) {
                                                    FrameOu frameOu = ouService.getOuByOuGuid(selectOu);
                                                    String ouCodeFull = frameOu == null ? null
                                                            : frameOu.getOuCodeFull();
                                                    if (StringUtil.isNotBlank(ouCodeFull)
                                                            && ouCodeFull.startsWith(ou.getOuCodeFull())) {
                                                        td.setSelected(true);
                                                        break;
                                                    }
                                                }
                                            }

                                            rntlist.add(td);
                                        }
                                        return rntlist;
                                    }
                                    rntlist = super.changeDBListToTreeDataList(objlist);
                                }
                            }
                        }

                        return rntlist;
                    }
                };
            } else {
                handler = new EpointTreeHandler9(3);
            }
            ouTreeModal = new LazyTreeModal9(handler);
            ouTreeModal.setTreeType("checksingle");
            ouTreeModal.setRootName(handler.getOuTreeRootName());
            // ouTreeHideRoot is read at this point, so it must be set before init or
            // initTreeModule runs.
            ouTreeModal.setHideRoot(ouTreeHideRoot);
            ouTreeModal.setTreeId("ouTree");
        }
        if (ouJobUserVisible) {
            // The job-user and app trees ignore baseOuGuid and use a fixed handler type and a
            // fixed root label.
            ouJobUserTreeModal = new LazyTreeModal9(new EpointTreeHandler9(15));
            ouJobUserTreeModal.setRootName("\u6240\u6709\u804c\u4f4d\u4eba\u5458");
            ouJobUserTreeModal.setTreeType("checkmulti");
            ouJobUserTreeModal.setTreeId("ouJobUserTree");
        }
        if (appVisible) {
            appTreeModal = new LazyTreeModal9(new EpointTreeHandler9(16));
            appTreeModal.setRootName("\u6240\u6709\u5e94\u7528");
            appTreeModal.setTreeType("checksingle");
            appTreeModal.setTreeId("appTree");
        }
    }

    /* ***************树加载初始化*************结束 */

    /**
     * 清空角色数据
     */
    protected void clear() {
        // Resets the shared role lists and keys so the next initRoles starts empty. It needs
        // initRoles to have run first, because userRoles starts as null.
        templateList.clear();
        controlList.clear();
        userRoles.clear();
        controlIds = "";
    }

    /** 按角色分类生成角色选择数据 */
    protected String initRoleData(Boolean totalState, Boolean typeState, Boolean isSingle, String appguid,
            String baseOuGuid, List<String> roleGuids) {
        // Returns JSON {roleStatus, isSingle, list}. Each entry in list is a role type with id,
        // title, check flags and children, where each child is a role with title, id and
        // isChecked. The baseOuGuid parameter shadows the field, and the admin markers are
        // resolved only in this local copy.
        IRoleService roleService = (IRoleService) ContainerFactory.getContainInfo().getComponent(IRoleService.class);
        if ("admin".equals(baseOuGuid) || "ouadmin".equals(baseOuGuid)) {
            baseOuGuid = UserSession.getInstance().getBaseOUGuid();
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("roleStatus", totalState);
        jsonObject.put("isSingle", isSingle);
        JSONArray jsonArray = new JSONArray();
        List<FrameRoleType> allRoleType = roleService.listRoleType(baseOuGuid);
        List<FrameRole> role4ouList = new ArrayList<FrameRole>();
        // Starts as an empty list so the contains check in the loop works when no base OU is
        // given.
        List<String> role4ou = new ArrayList<>();
        if (StringUtil.isNotBlank(baseOuGuid)) {
            role4ou = roleService.listRole4OUByBaseOuGuid(baseOuGuid);
            if (role4ou != null && !role4ou.isEmpty()) {
                String roleTypeGuid = "role4Ou";
                if (allRoleType != null) {
                    allRoleType.add(0, new FrameRoleType(roleTypeGuid, "\u7ba1\u7406\u5458\u6388\u6743", 9999, baseOuGuid));
                }

                for (String str : role4ou) {
                    FrameRole role = roleService.getRoleByRoleField("roleguid", str);
                    if (role != null) {
                        role.setRoleType(roleTypeGuid);
                        role4ouList.add(role);
                    }
                }

            }
        }

        Collections.sort(role4ouList, new CommonComparator("getOrderNumber", "desc"));

        // Unlike in initRoles, this catch-all type always has a null guid, so it gets isHideCheck
        // and its roles are queried with a null type guid.
        FrameRoleType rol = new FrameRoleType();
        rol.setRoleTypeName("\u672a\u5206\u7c7b");
        allRoleType.add(rol);
        if (allRoleType != null && !allRoleType.isEmpty()) {
            for (FrameRoleType roleType : allRoleType) {
                JSONObject typeJson = new JSONObject();
                typeJson.put("id", roleType.getRoleTypeGuid());
                typeJson.put("title", roleType.getRoleTypeName());
                // When typeState is true, a type with a guid is checked if at least one relation
                // of kind "RoleType" exists between appguid and that type. When typeState is false
                // or null, every type hides its checkbox.
                if (typeState != null && typeState) {
                    typeJson.put("isChecked", false);
                    if (roleType.getRoleTypeGuid() == null) {
                        typeJson.put("isHideCheck", true);
                    } else {
                        IAppInfoManageService appInfoManageService = (IAppInfoManageService) ContainerFactory
                                .getContainInfo().getComponent(IAppInfoManageService.class);

                        List<AppRoleRelation> appRoleRelation = appInfoManageService.listRoleRelation(appguid,
                                "RoleType", roleType.getRoleTypeGuid());
                        if (appRoleRelation != null && !appRoleRelation.isEmpty()) {
                            typeJson.put("isChecked", true);
                        }
                    }

                } else {
                    typeJson.put("isHideCheck", true);
                }

                JSONArray roleArray = new JSONArray();

                // 取角色 三权分立
                List<FrameRole> frameRoles = null;
                // OU-specific roles come from the prepared list. In three-manage mode, the query
                // passes 1 as the extra argument. Otherwise the two-argument query is used.
                if ("role4Ou".equals(roleType.getRoleTypeGuid())) {
                    frameRoles = role4ouList;
                } else if (isThreeManageMode()) {
                    frameRoles = roleService.listRoleByRoleTypeGuid(roleType.getRoleTypeGuid(), baseOuGuid,
                            Integer.valueOf(1));
                } else {
                    frameRoles = roleService.listRoleByRoleTypeGuid(roleType.getRoleTypeGuid(), baseOuGuid);
                }
                if (frameRoles != null && !frameRoles.isEmpty()) {
                    for (FrameRole role : frameRoles) {
                        // In the catch-all group, roles already shown under "role4Ou" are skipped
                        // so they are not listed twice. The group is recognised by its fixed name,
                        // so any type with that same name is filtered the same way.
                        if ("\u672a\u5206\u7c7b".equals(roleType.getRoleTypeName()) && role4ou.contains(role.getRoleGuid())) {
                            continue;
                        }
                        JSONObject roleJson = new JSONObject();
                        roleJson.put("title", role.getRoleName());
                        roleJson.put("id", role.getRoleGuid());
                        roleJson.put("isChecked", false);
                        // A role stays checked if any guid in the list equals its own. Repeated
                        // guids only set the same flag again.
                        if (roleGuids != null && !roleGuids.isEmpty()) {
                            for (String guid : roleGuids) {
                                if (guid.equals(role.getRoleGuid())) {
                                    roleJson.put("isChecked", true);
                                }
                            }
                        }
                        roleArray.add(roleJson);
                    }
                }
                typeJson.put("children", roleArray);
                jsonArray.add(typeJson);
            }
        }
        jsonObject.put("list", jsonArray);
        // The result is fastjson's string form of the object, for example
        // {"roleStatus":true,"isSingle":false,"list":[...]}.
        return jsonObject.toJSONString();
    }

    // 搜索角色数据
    protected String searchRoles(List<String> roleGuids) {
        // Defaults isJobFlag to false.
        return searchRoles(roleGuids, Boolean.valueOf(false));
    }

    protected String searchRoles(List<String> roleGuids, Boolean isJobFlag) {
        IRoleService roleService = (IRoleService) ContainerFactory.getContainInfo().getComponent(IRoleService.class);
        JSONObject jsonObject = new JSONObject();
        // The search term comes from the request parameter "name". When it is blank, the result is
        // "{}" with no list key at all.
        String name = getRequestParameter("name");
        if (StringUtil.isNotBlank(name)) {
            JSONArray jsonArray = new JSONArray();
            List<FrameRole> temList = new ArrayList<FrameRole>();
            // No base OU is passed. The third argument is 1 in three-manage mode and 0 otherwise.
            if (isThreeManageMode()) {
                temList = roleService.listRole(name, null, Integer.valueOf(1), isJobFlag);
            } else {
                temList = roleService.listRole(name, null, Integer.valueOf(0), isJobFlag);
            }
            if (temList != null && !temList.isEmpty()) {
                for (FrameRole role : temList) {
                    JSONObject roleJson = new JSONObject();
                    roleJson.put("title", role.getRoleName());
                    roleJson.put("id", role.getRoleGuid());
                    roleJson.put("isChecked", false);
                    if (roleGuids != null && !roleGuids.isEmpty()) {
                        for (String guid : roleGuids) {
                            if (guid.equals(role.getRoleGuid())) {
                                roleJson.put("isChecked", true);
                            }
                        }
                    }
                    jsonArray.add(roleJson);
                }
            }
            jsonObject.put("list", jsonArray);
        }
        return jsonObject.toJSONString();
    }

    // Defaults isJobFlag to false for the OU-scoped search.
    protected String searchRoles(List<String> roleGuids, String baseOuguid) {
        return searchRoles(roleGuids, baseOuguid, Boolean.valueOf(false));
    }

    // 搜索角色数据
    protected String searchRoles(List<String> roleGuids, String baseOuguid, Boolean isJobFlag) {
        IRoleService roleService = (IRoleService) ContainerFactory.getContainInfo().getComponent(IRoleService.class);
        JSONObject jsonObject = new JSONObject();
        String name = getRequestParameter("name");
        if (StringUtil.isNotBlank(name)) {
            JSONArray jsonArray = new JSONArray();
            // Scoped to the given base OU, and passes -1 whatever the three-manage mode.
            List<FrameRole> temList = roleService.listRole(name, baseOuguid, Integer.valueOf(-1), isJobFlag);
            if (temList != null && !temList.isEmpty()) {
                for (FrameRole role : temList) {
                    JSONObject roleJson = new JSONObject();
                    roleJson.put("title", role.getRoleName());
                    roleJson.put("id", role.getRoleGuid());
                    roleJson.put("isChecked", false);
                    if (roleGuids != null && !roleGuids.isEmpty()) {
                        for (String guid : roleGuids) {
                            if (guid.equals(role.getRoleGuid())) {
                                roleJson.put("isChecked", true);
                            }
                        }
                    }
                    jsonArray.add(roleJson);
                }
            }
            jsonObject.put("list", jsonArray);
        }
        return jsonObject.toJSONString();
    }

    /**
     * 初始化人员树和机构树并回显已选项
     * 
     * @param userGuids
     * @param ouGuids
     * @param recureMsg
     */
    protected void initTreeModule(String userGuids, String ouGuids, boolean recureMsg) {
        // Passing "" leaves the current baseOuGuid field unchanged.
        initTreeModule(userGuids, ouGuids, "", recureMsg);
    }

    /**
     * 初始化人员树和机构树并回显已选项
     * 
     * @param userGuids
     * @param ouGuids
     * @param baseOuguid
     * @param recureMsg
     */
    protected void initTreeModule(String userGuids, String ouGuids, String baseOuguid, boolean recureMsg) {
        // A blank argument keeps the field as it was, which in turn selects the tree handler in
        // initTree.
        if (StringUtil.isNotBlank(baseOuguid)) {
            baseOuGuid = baseOuguid;
        }
        initTree(recureMsg, userGuids, ouGuids);

        // Unlike init, this ignores openAll, builds no role data, and looks each user item up as a
        // whole guid without splitting off a "_gtigepoint_" suffix.
        if (!isPostback()) {

            IUserService userService = (IUserService) ContainerFactory.getContainInfo()
                    .getComponent(IUserService.class);
            if (StringUtil.isNotBlank(userGuids)) {
                String[] users = userGuids.split(";");
                List<SelectItem> userList = new ArrayList<SelectItem>();
                for (String item : users) {
                    FrameUser frameUser = userService.getUserByUserField("userGuid", item);
                    if (frameUser != null) {
                        SelectItem si = new SelectItem(item, frameUser.getDisplayName());
                        userList.add(si);
                    }
                }
                userTreeModal.setSelectNode(userList);
            }

            if (StringUtil.isNotBlank(ouGuids)) {
                IOuService ouService = (IOuService) ContainerFactory.getContainInfo().getComponent(IOuService.class);
                List<SelectItem> ouList = new ArrayList<SelectItem>();
                String[] ous = ouGuids.split(";");
                for (String item : ous) {
                    FrameOu frameOu = ouService.getOuByOuGuid(item);
                    if (frameOu != null) {
                        SelectItem si = new SelectItem(item, frameOu.getOuname());
                        ouList.add(si);
                    }
                }
                // OU guids are seeded exactly as in init, using the OU name as the label.
                ouTreeModal.setSelectNode(ouList);
            }
        }
    }

    /** 岗位角色数据初始化 */
    protected String initJobRoleData(Boolean totalState, Boolean typeState, Boolean isSingle, String appguid,
            String baseOuGuid, List<String> roleGuids) {
        // Same JSON shape as initRoleData, but only roles whose job flag is "Y" are kept, both in
        // the OU-specific list and among each type's children. Each child also carries isJobFlag.
        IRoleService roleService = (IRoleService) ContainerFactory.getContainInfo().getComponent(IRoleService.class);
        if ("admin".equals(baseOuGuid) || "ouadmin".equals(baseOuGuid)) {
            baseOuGuid = UserSession.getInstance().getBaseOUGuid();
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("roleStatus", totalState);
        jsonObject.put("isSingle", isSingle);
        JSONArray jsonArray = new JSONArray();
        List<FrameRoleType> allRoleType = roleService.listRoleType(baseOuGuid);
        List<FrameRole> role4ouList = new ArrayList<FrameRole>();
        List<String> role4ou = new ArrayList<>();
        if (StringUtil.isNotBlank(baseOuGuid)) {
            role4ou = roleService.listRole4OUByBaseOuGuid(baseOuGuid);
            if (role4ou != null && !role4ou.isEmpty()) {
                String roleTypeGuid = "role4Ou";
                if (allRoleType != null) {
                    allRoleType.add(0, new FrameRoleType(roleTypeGuid, "\u7ba1\u7406\u5458\u6388\u6743", 9999, baseOuGuid));
                }

                for (String str : role4ou) {
                    FrameRole role = roleService.getRoleByRoleField("roleguid", str);
                    // OU-specific roles without the job flag "Y" are dropped here, so the
                    // synthetic group may end up with no children.
                    if (role != null && "Y".equals(role.getIsJobFlag())) {
                        role.setRoleType(roleTypeGuid);
                        role4ouList.add(role);
                    }
                }

            }
        }

        Collections.sort(role4ouList, new CommonComparator("getOrderNumber", "desc"));

        FrameRoleType rol = new FrameRoleType();
        rol.setRoleTypeName("\u672a\u5206\u7c7b");
        allRoleType.add(rol);
        if (allRoleType != null && !allRoleType.isEmpty()) {
            for (FrameRoleType roleType : allRoleType) {
                JSONObject typeJson = new JSONObject();
                typeJson.put("id", roleType.getRoleTypeGuid());
                typeJson.put("title", roleType.getRoleTypeName());
                if (typeState != null && typeState) {
                    typeJson.put("isChecked", false);
                    if (roleType.getRoleTypeGuid() == null) {
                        typeJson.put("isHideCheck", true);
                    } else {
                        IAppInfoManageService appInfoManageService = (IAppInfoManageService) ContainerFactory
                                .getContainInfo().getComponent(IAppInfoManageService.class);

                        List<AppRoleRelation> appRoleRelation = appInfoManageService.listRoleRelation(appguid,
                                "RoleType", roleType.getRoleTypeGuid());
                        if (appRoleRelation != null && !appRoleRelation.isEmpty()) {
                            typeJson.put("isChecked", true);
                        }
                    }

                } else {
                    typeJson.put("isHideCheck", true);
                }

                JSONArray roleArray = new JSONArray();

                // 取角色 三权分立
                List<FrameRole> frameRoles = null;
                if ("role4Ou".equals(roleType.getRoleTypeGuid())) {
                    frameRoles = role4ouList;
                } else if (isThreeManageMode()) {
                    frameRoles = roleService.listRoleByRoleTypeGuid(roleType.getRoleTypeGuid(), baseOuGuid,
                            Integer.valueOf(isThreeManageHideOuAdmin() ? 1 : 2), Boolean.valueOf(true));
                } else {
                    frameRoles = roleService.listRoleByRoleTypeGuid(roleType.getRoleTypeGuid(), baseOuGuid,
                            Integer.valueOf(0), Boolean.valueOf(true));
                }
                if (frameRoles != null && !frameRoles.isEmpty()) {
                    for (FrameRole role : frameRoles) {
                        if ("\u672a\u5206\u7c7b".equals(roleType.getRoleTypeName()) && role4ou.contains(role.getRoleGuid())) {
                            continue;
                        }
                        // The query result is filtered again so that only roles with the job flag
                        // "Y" become children.
                        if (role != null && "Y".equals(role.getIsJobFlag())) {
                            JSONObject roleJson = new JSONObject();
                            roleJson.put("title", role.getRoleName());
                            roleJson.put("id", role.getRoleGuid());
                            roleJson.put("isChecked", false);
                            if (roleGuids != null && !roleGuids.isEmpty()) {
                                for (String guid : roleGuids) {
                                    if (guid.equals(role.getRoleGuid())) {
                                        roleJson.put("isChecked", true);
                                    }
                                }
                            }
                            // 添加岗位属性
                            roleJson.put("isJobFlag", role.getIsJobFlag());
                            roleArray.add(roleJson);
                        }

                    }
                }
                typeJson.put("children", roleArray);
                jsonArray.add(typeJson);
            }
        }
        jsonObject.put("list", jsonArray);
        return jsonObject.toJSONString();
    }

    // Null until initRoles runs, which happens only when roleVisible is true.
    public Map<String, Object> getUserRoles() {
        return userRoles;
    }

    public void setUserRoles(Map<String, Object> userRoles) {
        this.userRoles = userRoles;
    }

    // Read by init to decide whether selected nodes are seeded.
    public Boolean getOpenAll() {
        return openAll;
    }

    public void setOpenAll(Boolean openAll) {
        this.openAll = openAll;
    }

    public LazyTreeModal9 getUserTreeModal() {
        return userTreeModal;
    }

    public void setUserTreeModal(LazyTreeModal9 userTreeModal) {
        this.userTreeModal = userTreeModal;
    }

    public void setOuTreeModal(LazyTreeModal9 ouTreeModal) {
        this.ouTreeModal = ouTreeModal;
    }

    public LazyTreeModal9 getOuTreeModal() {
        return ouTreeModal;
    }

    public void setAppTreeModal(LazyTreeModal9 appTreeModal) {
        this.appTreeModal = appTreeModal;
    }

    public LazyTreeModal9 getAppTreeModal() {
        return appTreeModal;
    }

    // Null unless ouJobUserVisible was true when initTree ran.
    public LazyTreeModal9 getOuJobUserTreeModal() {
        return ouJobUserTreeModal;
    }

    public boolean isRoleVisible() {
        return roleVisible;
    }

    public void setRoleVisible(boolean roleVisible) {
        this.roleVisible = roleVisible;
    }

    public boolean isAllUserVisible() {
        return allUserVisible;
    }

    public void setAllUserVisible(boolean allUserVisible) {
        this.allUserVisible = allUserVisible;
    }

    public boolean isOuVisible() {
        return ouVisible;
    }

    public void setOuVisible(boolean ouVisible) {
        this.ouVisible = ouVisible;
    }

    public boolean isAppVisible() {
        return appVisible;
    }

    public void setAppVisible(boolean appVisible) {
        this.appVisible = appVisible;
    }

    public boolean isOuJobUserVisible() {
        return ouJobUserVisible;
    }

    public void setOuJobUserVisible(boolean ouJobUserVisible) {
        this.ouJobUserVisible = ouJobUserVisible;
    }

    public String getRoleSearchCondition() {
        return roleSearchCondition;
    }

    public void setRoleSearchCondition(String roleSearchCondition) {
        this.roleSearchCondition = roleSearchCondition;
    }

    public String getBaseOuGuid() {
        return baseOuGuid;
    }

    // init overwrites this value, but initTreeModule keeps it when given a blank base OU guid.
    public void setBaseOuGuid(String baseOuGuid) {
        this.baseOuGuid = baseOuGuid;
    }
}
