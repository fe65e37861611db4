/*
 * Builds the data behind a permission picker: lazy trees of users, departments, job users and
 * apps, a grouped role panel, and JSON role lists for a client-side picker. init first calls
 * initTree to create the tree model for each visible flag, then initRoles to fill templateList,
 * controlList and controlIds into userRoles. On a first render it also resolves each
 * semicolon-separated guid to pre-select tree nodes. initRoleData, initJobRoleData and the
 * searchRoles overloads return JSON strings instead. Set the visibility flags, ouTreeHideRoot and
 * roleSearchCondition before init, since they decide which trees exist and how roles are grouped.
 */
package com.quaralia.basic.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.basic.authentication.UserSession;
import com.quaralia.basic.controller.BaseController;
import com.quaralia.basic.faces.tree.EpointTreeHandler9;
import com.quaralia.basic.faces.tree.LazyTreeModal9;
import com.quaralia.basic.faces.tree.TreeData;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.core.utils.reflect.CommonComparator;
import com.quaralia.core.utils.security.SafeUtil;
import com.quaralia.core.utils.security.validate.Validate;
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
 *  权限设置组件管理类9
 *  
 */
public class RightSetModel9 extends BaseController {
    /**
     * 为true时不回填已选数据
     */
    protected Boolean openAll = false;

    /**
     * 用户树
     */
    protected LazyTreeModal9 userTreeModal = null;

    /**
     * 部门树
     */
    protected LazyTreeModal9 ouTreeModal = null;

    /**
     * 部门人员树
     */
    protected LazyTreeModal9 ouJobUserTreeModal = null;

    /**
     * 应用树
     */
    protected LazyTreeModal9 appTreeModal = null;

    /**
     * 角色列表
     */
    protected Map<String, Object> userRoles = null;

    /**
     * 角色显示控制
     */
    protected boolean roleVisible = true;

    /**
     * 所有人员显示控制
     */
    protected boolean allUserVisible = true;

    /**
     * 所有部门显示控制
     */
    protected boolean ouVisible = true;

    /**
     * 所有职位人员显示控制
     */
    protected boolean ouJobUserVisible = false;

    /**
     * 所有应用显示控制
     */
    protected boolean appVisible = true;

    /**
     * 角色查询条件
     */
    protected String roleSearchCondition = null;
    
    /**
     * 基础部门GUID（预定义seccode）
     */
    protected String baseOuGuid;
    
    /**
     * 部门树是否隐藏根节点，默认为False
     */
    protected boolean ouTreeHideRoot = false;
    /**
     * 页面初始化
     */
    @Override
    public void pageLoad() {

    }

    /**
     * 初始化，设置回填数据
     * 
     * @param roleGuids
     *            角色guid字符串
     * @param userGuids
     *            用户guid字符串
     * @param ouGuids
     *            部门guid字符串
     * @param baseOuGuid
     *            基础部门GUID（预定义seccode）
     * @param ouJobUserGuids
     *            职位人员guid字符串
     * @param appGuids
     *            应用guid字符串
     * @param recureMsg
     *            是否最终递归选择
     */
    @SuppressWarnings("unchecked")
    protected void init(List<String> roleGuids, String userGuids, String ouGuids, String baseOuGuid,
            String ouJobUserGuids, String appGuids, boolean recureMsg) {
        // Stored before anything else because initTree reads this field to choose each tree
        // handler, and initRoles reads it to scope the role queries.
        this.baseOuGuid = baseOuGuid;
        // Trees are built before the pre-selection below, because setSelectNode is called on the
        // models created here. A tree whose visibility flag is false is not rebuilt, so its field
        // keeps its previous value, which is null by default.
        initTree(recureMsg, userGuids, ouGuids);
        // When roleVisible is false, userRoles and the panel lists are left as they were.
        if (roleVisible) {
            initRoles(roleGuids);
        }

        // Pre-selection runs only on the first render and only when openAll is false. On postback
        // this whole block is skipped.
        if (!isPostback() && openAll == false) {
            IUserService userService = ContainerFactory.getContainInfo().getComponent(IUserService.class);
            if (StringUtil.isNotBlank(userGuids)) {
                // 回填数据
                String[] users = userGuids.split(";");
                // Each semicolon-separated guid is looked up one at a time, and guids with no
                // matching user are dropped. For "a;b" where only a exists, only a is selected.
                // Labels come from the user's display name.
                List<SelectItem> userList = new ArrayList<SelectItem>();
                for (String item : users) {
                    FrameUser frameUser = (FrameUser) userService.getUserByUserField("userGuid", item);
                    if (frameUser != null) {
                        SelectItem si = new SelectItem(item, frameUser.getDisplayName());
                        userList.add(si);
                    }
                }
                // Hands the resolved guid and display-name pairs to the user tree as its selected
                // nodes.
                userTreeModal.setSelectNode(userList);
            }
            if (StringUtil.isNotBlank(ouGuids)) {
                IOuService ouService = ContainerFactory.getContainInfo().getComponent(IOuService.class);
                // Same pattern for departments, labelled with the department name. Unknown guids
                // are skipped.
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
            // Job-user selections are resolved only when that tree is enabled, because
            // ouJobUserTreeModal is created only under the same flag.
            if (ouJobUserVisible && StringUtil.isNotBlank(ouJobUserGuids)) {
                // 回填数据
                String[] users = ouJobUserGuids.split(";");
                List<SelectItem> jobList = new ArrayList<SelectItem>();
                for (String item : users) {
                    // Only the display name is fetched by guid. A null result, or one equal to the
                    // literal 未知, counts as no match and is skipped.
                    String displayName = userService.getUserNameByUserGuid(item);
                    if (displayName != null && !"未知".equals(displayName)) {
                        SelectItem si = new SelectItem(item, displayName);
                        jobList.add(si);
                    }
                }
                ouJobUserTreeModal.setSelectNode(jobList);
            }

            // appGuids is null when called through the six-argument overload, so no app node is
            // pre-selected there.
            if (StringUtil.isNotBlank(appGuids)) {
                IAppInfoService appInfoService = ContainerFactory.getContainInfo().getComponent(IAppInfoService.class);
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
     * 初始化，设置回填数据
     * 
     * @param roleGuids
     *            角色guid字符串
     * @param userGuids
     *            用户guid字符串
     * @param ouGuids
     *            部门guid字符串
     * @param baseOuGuid
     *            基础部门GUID（预定义seccode）
     * @param ouJobUserGuids
     *            职位人员guid字符串
     * @param recureMsg
     *            是否最终递归选择
     */
    protected void init(List<String> roleGuids, String userGuids, String ouGuids, String baseOuGuid,
            String ouJobUserGuids, boolean recureMsg) {
        // Forwards with a null appGuids, so this overload never pre-selects apps.
        init(roleGuids, userGuids, ouGuids, baseOuGuid, ouJobUserGuids, null, recureMsg);
    }

    /**
     * 根据角色guid字符串，初始化角色列表
     * 
     * @param roleGuids
     *            已选角色guid列表
     */
    @SuppressWarnings("unchecked")
    protected void initRoles(List<String> roleGuids) {
        // Resolves the effective base department, groups roles by type (or by the search
        // condition), and appends one panel per non-empty group through initOneRole.
        IRoleService roleService = ContainerFactory.getContainInfo().getComponent(IRoleService.class);
        String baseouguid = baseOuGuid;
        // The keywords admin and ouadmin are replaced with the session's base department guid. The
        // match is case-sensitive, and any other value, blank included, is used as is.
        if ("admin".equals(baseOuGuid) || "ouadmin".equals(baseOuGuid)) {
            baseouguid = UserSession.getInstance().getBaseOUGuid();
        }
        int selectLength = 0;
        if (roleGuids != null) {
            selectLength = roleGuids.size();
        }
        List<FrameRole> temList = null;
        String roleName = null;
        // With no search condition, roles are grouped by role type. Otherwise a single group holds
        // every role the condition matches within the base department.
        if (!StringUtil.isNotBlank(roleSearchCondition)) {
            List<FrameRoleType> allRoleType = roleService.listRoleType(baseouguid);
            List<FrameRole> role4ouList = new ArrayList<FrameRole>();

            // 根据baseOuGuid,获得管理员授权列表，并添加到RoleType中做为一个新的roleType
            if (StringUtil.isNotBlank(baseouguid)) {
                // Roles granted to the base department form a synthetic type with guid role4Ou. It
                // is inserted at index 0, so its panel comes first.
                List<String> role4ou = roleService.listRole4OUByBaseOuGuid(baseouguid);
                if (role4ou != null && !role4ou.isEmpty()) {
                    String roleTypeGuid = "role4Ou";
                    if (allRoleType != null) {
                        allRoleType.add(0, new FrameRoleType(roleTypeGuid, "管理员授权", 9999, baseouguid));
                    }
                    for (String str : role4ou) {
                        // The fetched role is relabelled with the synthetic type guid; guids that
                        // resolve to no role are skipped.
                        FrameRole role = (FrameRole) roleService.getRoleByRoleField("roleguid", str);
                        if (role != null) {
                            role.setRoleType(roleTypeGuid);
                            role4ouList.add(role);
                        }
                    }
                }
            }

            // Sorted by getOrderNumber descending; for example, order numbers 1, 5, 3 become 5, 3,
            // 1.
            Collections.sort(role4ouList, new CommonComparator("getOrderNumber", "desc"));
            // A trailing unclassified type catches roles without a type. Its guid is set to empty
            // only when a base department is present; otherwise the guid is left as the
            // constructor sets it.
            FrameRoleType rol = new FrameRoleType();
            rol.setRoleTypeName("未分类");
            if (StringUtil.isNotBlank(baseouguid)) {
                rol.setRoleTypeGuid("empty");
            }
                
            // Added last, so the unclassified panel always follows every real type.
            allRoleType.add(rol);

            // The role4Ou type reuses the sorted list gathered above instead of querying again.
            // Every other type queries its roles by type guid within the base department.
            for (FrameRoleType roleType : allRoleType) {
                temList = null;
                // 管理员授权
                if ("role4Ou".equals(roleType.getRoleTypeGuid())) {
                    temList = role4ouList;
                } else {
                    temList = roleService.listRoleByRoleTypeGuid(roleType.getRoleTypeGuid(), baseouguid);
                }
                initOneRole(roleGuids, selectLength, roleType.getRoleTypeName(), roleType.getRoleTypeGuid(), temList);
            }
        } else {
            roleName = "满足条件的角色";
            // Search mode passes a null type guid, so initOneRole keys this single panel as empty.
            temList = roleService.listRole(roleSearchCondition, baseouguid);
            initOneRole(roleGuids, selectLength, roleName, null, temList);
        }

        // A new map is built on each call, but it holds the same templateList and controlList
        // instances. Those keep entries from earlier calls until clear() runs.
        userRoles = new HashMap<String, Object>();

        userRoles.put("template", templateList);
        userRoles.put("control", controlList);
        // Removes the trailing comma initOneRole leaves; for example, "role4Ou,empty," becomes
        // "role4Ou,empty".
        if (controlIds.endsWith(",")) {
            controlIds = controlIds.substring(0, controlIds.length() - 1);
        }
        userRoles.put("controlIds", controlIds);
    }

    /**
     * One map per panel holding its HTML-validated title and its key under roleType. The order
     * follows the order of the initOneRole calls.
     */
    protected List<Map<String, Object>> templateList = new ArrayList<Map<String, Object>>();
    /**
     * One map per panel, from the panel key to a map holding the role items under data and the
     * comma-joined selected guids under value.
     */
    protected List<Map<String, Object>> controlList = new ArrayList<Map<String, Object>>();
    /**
     * Panel keys joined by commas, in panel order. initRoles removes the final comma.
     */
    protected String controlIds = "";

    /**
     * 将一个角色分类及其角色加入角色面板数据
     * 
     * @param roleGuids
     *            已选角色guid列表
     * @param selectLength
     *            已选角色数量
     * @param roleType
     *            分类名称
     * @param roleTypeGuid
     *            分类guid，为空时使用empty
     * @param temList
     *            该分类下的角色
     */
    private void initOneRole(List<String> roleGuids, int selectLength, String roleType, String roleTypeGuid,
            List<FrameRole> temList) {
        // A group with no roles produces no panel, so an empty type leaves nothing in
        // templateList, controlList or controlIds.
        if (!temList.isEmpty()) {
            Map<String, Object> panelMap = new HashMap<String, Object>();
            Map<String, Object> dataMap = new HashMap<String, Object>();
            Map<String, Object> controlMap = new HashMap<String, Object>();
            // showLinkGuid is the panel key shared by controlMap, the template entry and
            // controlIds.
            String showLinkGuid = roleTypeGuid;
            StringBuffer sb = new StringBuffer();
            List<SelectItem> dataList = new ArrayList<SelectItem>();
            for (int i = 0; i < temList.size(); i++) {

                String gguid = temList.get(i).getRoleGuid();
                // The role name passes through SafeUtil's HTML validation before display, while
                // the guid is used unchanged as the item value.
                String nname = (String) SafeUtil.getValidInput(temList.get(i).getRoleName(),
                        Validate.ValidateType.HTML);
                dataList.add(new SelectItem(gguid, nname));
                // Every selected guid equal to this role's guid appends it. So if a guid is listed
                // twice in roleGuids, it appears twice; selections [r1, r1] against role r1 give
                // "r1,r1,".
                if (roleGuids != null) {
                    for (int j = 0; j < roleGuids.size(); j++) {
                        String guid = roleGuids.get(j);
                        if (StringUtil.isNotBlank(guid) && guid.equals(gguid)) {
                            sb.append(gguid + ",");
                        }
                    }

                }
            }
            String valueStr = sb.toString();
            // Trims the trailing comma, so "r1,r2," becomes "r1,r2". With no match the value stays
            // an empty string.
            if (StringUtil.isNotBlank(valueStr) && valueStr.endsWith(",")) {
                valueStr = valueStr.substring(0, valueStr.length() - 1);
            }
            dataMap.put("data", dataList);
            dataMap.put("value", valueStr);
            // A blank type guid, as in search mode, becomes the key empty.
            if (StringUtil.isBlank(roleTypeGuid)) {
                showLinkGuid = "empty";
            }
            // controlMap holds just this one panel's data under its key.
            controlMap.put(showLinkGuid, dataMap);

            // The panel title is HTML-validated like the role names.
            panelMap.put("title", SafeUtil.getValidInput(roleType, Validate.ValidateType.HTML));
            panelMap.put("roleType", showLinkGuid);
            templateList.add(panelMap);
            controlList.add(controlMap);

            // Each key is followed by a comma, which initRoles trims after the last panel.
            controlIds = controlIds + showLinkGuid + ",";
        }
    }

    /**
     * 初始化树
     * 
     * @param recureMsg
     *            是否最终递归选择
     * @param userGuids
     *            已选用户guid字符串
     * @param ouGuids
     *            已选部门guid字符串
     */
    private void initTree(boolean recureMsg, String userGuids, String ouGuids) {
        // Shared by the user and department branches. The department branch assigns a fresh
        // handler in every case, so it never reuses the user tree's handler.
        EpointTreeHandler9 handler = null;

        // For the user tree, admin and any other non-blank base department share one handler
        // constant, and ouadmin gets another. These checks ignore case, unlike the exact matches
        // in initRoles.
        if (allUserVisible) {
        		if (StringUtil.isNotBlank(baseOuGuid) && baseOuGuid.equalsIgnoreCase("admin")) {
    				handler = new EpointTreeHandler9(95);
    				
    			} else if (StringUtil.isNotBlank(baseOuGuid) && baseOuGuid.equalsIgnoreCase("ouadmin")) {
    				handler = new EpointTreeHandler9(97);
    				
            } else if (StringUtil.isNotBlank(baseOuGuid)) {
				handler = new EpointTreeHandler9(95);
			} else {
                    // With no base department, an anonymous handler overrides
                    // changeDBListToTreeDataList. It converts department rows itself and checks
                    // the departments that contain selected users.
                    handler = new EpointTreeHandler9(3) {
                        @SuppressWarnings({ "unchecked", "rawtypes" })
                        @Override
                        public List<TreeData> changeDBListToTreeDataList(List objlist) {
                            List<TreeData> rntlist = new ArrayList<TreeData>();
                            if (objlist != null) {
                                int length = objlist.size();
                                if (length > 0) {
                                    Object obj = objlist.get(0);
                                    // The row type is judged from the first element only. If it is
                                    // a FrameOu, every row is cast as one; otherwise the whole
                                    // list goes to the inherited conversion.
                                    if (obj != null && obj.getClass() != null) {
                                        TreeData td = null;
                                        if (obj.getClass() == FrameOu.class) {
                                            for (int i = 0; i < length; i++) {
                                                td = new TreeData();
                                                FrameOu ou = (FrameOu) objlist.get(i);
                                                td.setObjectGuid(ou.getOuguid());
                                                // getOuName comes from EpointTreeHandler9 and
                                                // supplies the node title.
                                                td.setTitle(getOuName(ou));
                                                td.setObjectParentGuid(ou.getParentOuguid());
                                                td.setObjectcode(ou.getOucode());
                                                td.setOrderNumber(ou.getOrderNumber());
                                                
                                                //赋值已选人员的部门选中状态 使用全路径编码判断
                                                if(StringUtil.isNotBlank(userGuids)){
                                                    // A department is checked when any selected user's
                                                    // department full code starts with this department's
                                                    // full code. For example, a user in department
                                                    // 001002 checks nodes coded 001 and 001002, but not
                                                    // 002.
                                                    String[] selectUserArray= userGuids.split(";");
                                                    // The services, and every selected user and
                                                    // department, are looked up again for each
                                                    // department row. The cost therefore grows with rows
                                                    // times selected users.
                                                    IUserService userService = ContainerFactory.getContainInfo().getComponent(IUserService.class);
                                                    IOuService ouService = ContainerFactory.getContainInfo().getComponent(IOuService.class);
        
                                                    for (String selectUser : selectUserArray) {
                                                             FrameUser user = userService.getUserByUserField("userGuid", selectUser);
                                                             String ouGuidByUser="";
                                                             // A missing user or a blank department guid leaves
                                                             // ouGuidByUser blank, and that user marks nothing.
                                                             if (user!=null) {
                                                                 ouGuidByUser=user.getOuGuid();        
                                                            }
                                                             if(StringUtil.isNotBlank(ouGuidByUser)){
                                                                 FrameOu frameOu=ouService.getOuByOuGuid(ouGuidByUser);
                                                                 String ouCodeFull="";
                                                                 if (frameOu!=null) {
                                                                       ouCodeFull= frameOu.getOuCodeFull();
                                                                    }
                                                                 if(ouCodeFull!=null && ou!=null && StringUtil.isNotBlank(ou.getOuCodeFull()) && ouCodeFull.startsWith(ou.getOuCodeFull())){
                                                                     td.setSelected(true);
                                                                     // The first match is enough; the remaining users are
                                                                     // not examined for this node.
                                                                     break;
                                                                    }
                                                            }
                                                    }
                                                }
                                             rntlist.add(td);
                                            }
                                        } else {
                                            // Delegates non-department rows, such as user rows, to
                                            // EpointTreeHandler9's own conversion.
                                            rntlist = super.changeDBListToTreeDataList(objlist);
                                        }
                                    }
                                }
                            }
                            return rntlist;
                        }
                    };
                }

            // recureMsg is set on both the handler and the model.
            handler.setRecureMsg(recureMsg);
            userTreeModal = new LazyTreeModal9(handler);
            // The user tree allows several checks, and its root name comes from whichever handler
            // was chosen.
            userTreeModal.setTreeType("checkmulti");
            userTreeModal.setRootName(handler.getUserTreeRootName());
            userTreeModal.setTreeId("userTree");
            userTreeModal.setRecureMsg(recureMsg);
        }

        if (ouVisible) {
        	// The same three-way choice as the user tree, except that admin maps to its own
        	// constant here while other non-blank values keep the shared one.
        	if (StringUtil.isNotBlank(baseOuGuid) && baseOuGuid.equalsIgnoreCase("admin")) {
				handler = new EpointTreeHandler9(96);
			} else if (StringUtil.isNotBlank(baseOuGuid) && baseOuGuid.equalsIgnoreCase("ouadmin")) {
				handler = new EpointTreeHandler9(97);
			} else if (StringUtil.isNotBlank(baseOuGuid)) {
				handler = new EpointTreeHandler9(95);
			} else {
                // Like the user tree's handler, but a node is lit from the selected departments
                // rather than from users' departments.
                handler = new EpointTreeHandler9(3) {
                    @SuppressWarnings({ "unchecked", "rawtypes" })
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
                                            // 设置已选部门点亮操作
                                            if (StringUtil.isNotBlank(ouGuids)) {
                                                // A node is lit when a selected department's full
                                                // code starts with its own. Selecting 001002
                                                // therefore lights 001 and 001002.
                                                String[] selectOuArray = ouGuids.split(";");
                                                IOuService ouService = ContainerFactory.getContainInfo()
                                                        .getComponent(IOuService.class);
                                                for (String selectOu : selectOuArray) {
                                                    FrameOu frameOu = ouService.getOuByOuGuid(selectOu);
                                                    if (frameOu != null) {
                                                        String ouCodeFull = frameOu.getOuCodeFull();
                                                        // A blank full code on either side never matches, so
                                                        // such departments are never lit through this rule.
                                                        if (StringUtil.isNotBlank(ouCodeFull) && StringUtil.isNotBlank(ou.getOuCodeFull())
                                                                && ouCodeFull.startsWith(ou.getOuCodeFull())) {
                                                            td.setSelected(true);
                                                            break;
                                                        }
                                                    }
                                                }
                                            }

                                            rntlist.add(td);
                                        }
                                    } else {
                                        rntlist = super.changeDBListToTreeDataList(objlist);
                                    }
                                }
                            }
                        }
                        return rntlist;
                    }
                };
			}
            // The department tree allows a single check. Its hideRoot comes from ouTreeHideRoot,
            // which must be set before this call to take effect.
            ouTreeModal = new LazyTreeModal9(handler);
            ouTreeModal.setTreeType("checksingle");
            ouTreeModal.setRootName(handler.getOuTreeRootName());
            ouTreeModal.setHideRoot(this.ouTreeHideRoot);
            ouTreeModal.setTreeId("ouTree");
        }

        if (ouJobUserVisible) {
            // Job-user and app trees use fixed handlers regardless of baseOuGuid, and neither
            // receives recureMsg.
            ouJobUserTreeModal = new LazyTreeModal9(new EpointTreeHandler9(15));
            ouJobUserTreeModal.setRootName("所有职位人员");
            ouJobUserTreeModal.setTreeType("checkmulti");
            ouJobUserTreeModal.setTreeId("ouJobUserTree");
        }

        if (appVisible) {
            appTreeModal = new LazyTreeModal9(new EpointTreeHandler9(16));
            appTreeModal.setRootName("所有应用");
            appTreeModal.setTreeType("checksingle");
            appTreeModal.setTreeId("appTree");
        }
    }

    /**
     * 清空角色列表的右侧对象，方便功能模块重复使用组件
     */
    protected void clear() {
        // Empties the panel lists and controlIds so the next initRoles starts fresh. userRoles
        // starts null, so initRoles must have run before this is called.
        templateList.clear();
        controlList.clear();
        userRoles.clear();
        controlIds = "";
    }

    /**
     * 按角色分类组装角色列表json字符串
     */
    @SuppressWarnings("unchecked")
    protected String initRoleData(Boolean totalState, Boolean typeState, Boolean isSingle, String appguid,
            String baseOuGuid, List<String> roleGuids) {
        // Returns JSON of the form {roleStatus, isSingle, list}. Each list entry is a role type
        // with id, title, check flags and a children array of roles with title, id and isChecked.
        IRoleService roleService = ContainerFactory.getContainInfo().getComponent(IRoleService.class);
        // As in initRoles, admin and ouadmin resolve to the session base department; here the
        // parameter changes, not the field.
        if ("admin".equals(baseOuGuid) || "ouadmin".equals(baseOuGuid)) {
            baseOuGuid = UserSession.getInstance().getBaseOUGuid();
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("roleStatus", totalState);
        jsonObject.put("isSingle", isSingle);
        JSONArray jsonArray = new JSONArray();
        List<FrameRole> temList = null;
        List<FrameRoleType> allRoleType = roleService.listRoleType(baseOuGuid);

        List<FrameRole> role4ouList = new ArrayList<FrameRole>();
        List<String> role4ou = new ArrayList<String>();
        // 根据baseOuGuid,获得管理员授权列表，并添加到RoleType中做为一个新的roleType
        if (StringUtil.isNotBlank(baseOuGuid)) {
            // role4ou keeps the granted guids so the unclassified group can skip them below, which
            // keeps such a role from being listed twice.
            role4ou = roleService.listRole4OUByBaseOuGuid(baseOuGuid);
            if (role4ou != null && !role4ou.isEmpty()) {
                String roleTypeGuid = "role4Ou";
                if (allRoleType != null) {
                    allRoleType.add(0, new FrameRoleType(roleTypeGuid, "管理员授权", 9999, baseOuGuid));
                }
                for (String str : role4ou) {
                    FrameRole role = (FrameRole) roleService.getRoleByRoleField("roleguid", str);
                    if (role != null) {
                        role.setRoleType(roleTypeGuid);
                        role4ouList.add(role);
                    }
                }
            }
        }

        Collections.sort(role4ouList, new CommonComparator("getOrderNumber", "desc"));
        // The unclassified type is built without setting a guid, and typeState mode hides the
        // checkbox of any type whose guid is null.
        FrameRoleType rol = new FrameRoleType();
        rol.setRoleTypeName("未分类");
        allRoleType.add(rol);
        if (allRoleType != null && !allRoleType.isEmpty()) {
            for (FrameRoleType roleType : allRoleType) {
                JSONObject typeJson = new JSONObject();
                typeJson.put("id", roleType.getRoleTypeGuid());
                typeJson.put("title", roleType.getRoleTypeName());

                // With typeState true, a type starts checked when the app service returns any
                // RoleType relation between appguid and that type guid. With typeState false or
                // null, every type hides its checkbox.
                if (typeState != null && typeState) {
                    typeJson.put("isChecked", false);
                    if (roleType.getRoleTypeGuid() == null) {
                        typeJson.put("isHideCheck", true);
                    } else {
                        IAppInfoManageService appInfoManageService = ContainerFactory.getContainInfo()
                                .getComponent(IAppInfoManageService.class);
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
                if ("role4Ou".equals(roleType.getRoleTypeGuid())) {
                    temList = role4ouList;
                } else {
                    // In three-manage mode the query gets an extra argument: 1 when
                    // isThreeManageHideOuAdmin is true, otherwise 2.
                    if (isThreeManageMode()) {
                        temList = roleService.listRoleByRoleTypeGuid(roleType.getRoleTypeGuid(), baseOuGuid,
                                isThreeManageHideOuAdmin() ? 1 : 2);
                    } else {
                        temList = roleService.listRoleByRoleTypeGuid(roleType.getRoleTypeGuid(), baseOuGuid);
                    }
                }

            // 分类下有属于其他应用的角色时，不输出该分类
            boolean needPut = true;  
            // A type is emitted only if it has roles and none of them carries a non-blank appGuid
            // different from appguid. One such role drops the whole type, though the loop keeps
            // going. A blank value on either side excludes nothing.
            if (temList != null && !temList.isEmpty()) {
                    for (FrameRole role : temList) {
                        if(StringUtil.isNotBlank(role.getAppGuid()) && StringUtil.isNotBlank(appguid) && !role.getAppGuid().equals(appguid)) {
                        	needPut = false;
                        	continue;
                        }    
                    	// Roles already listed under the role4Ou type are skipped when the type
                    	// name equals the unclassified label set above.
                    	if ("未分类".equals(roleType.getRoleTypeName()) && role4ou.contains(role.getRoleGuid())) {
                            continue;
                        }
                        JSONObject roleJson = new JSONObject();
                        roleJson.put("title", role.getRoleName());
                        roleJson.put("id", role.getRoleGuid());
                        roleJson.put("isChecked", false);
                        // isChecked becomes true when any entry in roleGuids equals the role guid;
                        // duplicates only set it again.
                        if (roleGuids != null && !roleGuids.isEmpty()) {
                            for (String guid : roleGuids) {
                                if (guid.equals(role.getRoleGuid())) {
                                    roleJson.put("isChecked", true);
                                }
                            }
                        }
                        roleArray.add(roleJson);
                    }
            } else {	
            	needPut = false;
            }
                // A type that has no roles, or that has a role from another app, is left out
                // entirely with its children.
                if(needPut) { 
           	 typeJson.put("children", roleArray);
                jsonArray.add(typeJson);
            } 
               
            }
        }
        jsonObject.put("list", jsonArray);
        return jsonObject.toJSONString();
    }

    /**
     * 按角色分类组装职位角色列表json字符串
     */
    @SuppressWarnings("unchecked")
    protected String initJobRoleData(Boolean totalState, Boolean typeState, Boolean isSingle, String appguid,
            String baseOuGuid, List<String> roleGuids) {
        // Same output shape as initRoleData, but limited to roles whose isJobFlag is Y, each
        // tagged isJobFlag Y. There is no app filter, and every type is emitted even when its
        // children array is empty.
        IRoleService roleService = ContainerFactory.getContainInfo().getComponent(IRoleService.class);
        if ("admin".equals(baseOuGuid) || "ouadmin".equals(baseOuGuid)) {
            baseOuGuid = UserSession.getInstance().getBaseOUGuid();
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("roleStatus", totalState);
        jsonObject.put("isSingle", isSingle);
        JSONArray jsonArray = new JSONArray();
        List<FrameRole> temList = null;
        List<FrameRoleType> allRoleType = roleService.listRoleType(baseOuGuid);

        List<FrameRole> role4ouList = new ArrayList<FrameRole>();
        List<String> role4ou = new ArrayList<String>();
        // 根据baseOuGuid,获得管理员授权列表，并添加到RoleType中做为一个新的roleType
        if (StringUtil.isNotBlank(baseOuGuid)) {
            role4ou = roleService.listRole4OUByBaseOuGuid(baseOuGuid);
            if (role4ou != null && !role4ou.isEmpty()) {
                String roleTypeGuid = "role4Ou";
                if (allRoleType != null) {
                    allRoleType.add(0, new FrameRoleType(roleTypeGuid, "管理员授权", 9999, baseOuGuid));
                }
                for (String str : role4ou) {
                    FrameRole role = (FrameRole) roleService.getRoleByRoleField("roleguid", str);
                    // Only granted roles flagged as job roles join the role4Ou group, so a type
                    // with no job roles can still be listed.
                    if (role != null && "Y".equals(role.getIsJobFlag())) {
                        role.setRoleType(roleTypeGuid);
                        role4ouList.add(role);
                    }
                }
            }
        }

        Collections.sort(role4ouList, new CommonComparator("getOrderNumber", "desc"));
        FrameRoleType rol = new FrameRoleType();
        rol.setRoleTypeName("未分类");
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
                        IAppInfoManageService appInfoManageService = ContainerFactory.getContainInfo()
                                .getComponent(IAppInfoManageService.class);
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
                if ("role4Ou".equals(roleType.getRoleTypeGuid())) {
                    temList = role4ouList;
                } else {
                    // Both modes use the four-argument query with a trailing true. Outside
                    // three-manage mode the mode argument is 0, and inside it is 1 or 2 as in
                    // initRoleData.
                    if (isThreeManageMode()) {
                        temList = roleService.listRoleByRoleTypeGuid(roleType.getRoleTypeGuid(), baseOuGuid,
                                isThreeManageHideOuAdmin() ? 1 : 2, true);
                    } else {
                        temList = roleService.listRoleByRoleTypeGuid(roleType.getRoleTypeGuid(), baseOuGuid, 0, true);
                    }
                }

                if (temList != null && !temList.isEmpty()) {
                    for (FrameRole role : temList) {
                        if ("未分类".equals(roleType.getRoleTypeName()) && role4ou.contains(role.getRoleGuid())) {
                            continue;
                        }
                        // Null roles and non-job roles are skipped, so a type can end up with an
                        // empty children array.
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
                            roleJson.put("isJobFlag", "Y");
                            roleArray.add(roleJson);
                        }
                    }
                }

                // The type is added whether or not any role passed the filters.
                typeJson.put("children", roleArray);
                jsonArray.add(typeJson);
            }
        }
        jsonObject.put("list", jsonArray);
        return jsonObject.toJSONString();
    }

    /**
     * 按请求参数name搜索角色
     */
    @SuppressWarnings("unchecked")
    protected String searchRoles(List<String> roleGuids) {
        // Forwards isJobFlag false, so every matching role is returned.
        return searchRoles(roleGuids, false);
    }

    /**
     * 按请求参数name搜索角色，isJobFlag为true时只返回职位角色
     */
    @SuppressWarnings("unchecked")
    protected String searchRoles(List<String> roleGuids, Boolean isJobFlag) {
        // Returns {} when the name request parameter is blank. Otherwise it returns {list: [...]}
        // with each matching role's title, id and isChecked, and the list may be empty.
        IRoleService roleService = ContainerFactory.getContainInfo().getComponent(IRoleService.class);
        List<FrameRole> temList = null;
        JSONObject jsonObject = new JSONObject();
        String name = getRequestParameter("name");
        if (StringUtil.isNotBlank(name)) {
            JSONArray jsonArray = new JSONArray();
            temList = new ArrayList<FrameRole>();
            // The search passes no base department. Three-manage mode passes 1, otherwise 0.
            if (isThreeManageMode()) {
                temList = roleService.listRole(name, null, 1);
            } else {
                temList = roleService.listRole(name, null, 0);
            }
            if (temList != null && !temList.isEmpty()) {
                for (FrameRole role : temList) {
                    // isJobFlag is unboxed here, so it must not be null. When it is true, roles
                    // whose isJobFlag is not Y are omitted.
                    if (isJobFlag && !"Y".equals(role.getIsJobFlag())) {
                        continue;
                    }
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
     * 搜索角色
     * 
     * @param roleGuids
     *            已选角色
     * @param baseOuguid
     *            授权部门
     * 
     * @return 角色列表json字符串
     */
    @SuppressWarnings("unchecked")
    protected String searchRoles(List<String> roleGuids, String baseOuguid) {
        // Same output as the other overloads, but the search is scoped to baseOuguid, with no mode
        // argument and no job filter.
        IRoleService roleService = ContainerFactory.getContainInfo().getComponent(IRoleService.class);
        List<FrameRole> temList = null;
        JSONObject jsonObject = new JSONObject();
        String name = getRequestParameter("name");
        if (StringUtil.isNotBlank(name)) {
            JSONArray jsonArray = new JSONArray();
            temList = roleService.listRole(name, baseOuguid);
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
     * 仅仅初始化树结构，不加载角色相关内容
     * 
     * @param userGuids
     *            已选用户guid字符串
     * @param ouGuids
     *            已选部门guid字符串
     * @param recureMsg
     *            是否最终递归选择
     */
    protected void initTreeModule(String userGuids, String ouGuids, boolean recureMsg) {
        // Passes an empty base department, which keeps the current baseOuGuid.
        initTreeModule(userGuids, ouGuids, "", recureMsg);
    }

    /**
     * 仅仅初始化树结构，不加载角色相关内容
     * 
     * @param userGuids
     *            已选用户guid字符串
     * @param ouGuids
     *            已选部门guid字符串
     * @param baseOuguid
     *            基础部门GUID，为空时沿用当前值
     * @param recureMsg
     *            是否最终递归选择
     */
    protected void initTreeModule(String userGuids, String ouGuids, String baseOuguid, boolean recureMsg) {
    	// A blank argument keeps the field, so the trees use whatever baseOuGuid was set earlier.
    	if (StringUtil.isNotBlank(baseOuguid)) {
			baseOuGuid = baseOuguid;
		}
		// Unlike init, this builds no role panel, pre-selects only users and departments, and
		// ignores openAll.
		initTree(recureMsg, userGuids, ouGuids);
        // As in init, pre-selection happens only on the first render, and guids with no matching
        // record are dropped.
        if (!isPostback()) {
            IUserService userService = ContainerFactory.getContainInfo().getComponent(IUserService.class);
            if (StringUtil.isNotBlank(userGuids)) {
                // 回填数据
                String[] users = userGuids.split(";");
                List<SelectItem> userList = new ArrayList<SelectItem>();
                for (String item : users) {
                    FrameUser frameUser = (FrameUser) userService.getUserByUserField("userGuid", item);
                    if (frameUser != null) {
                        SelectItem si = new SelectItem(item, frameUser.getDisplayName());
                        userList.add(si);
                    }
                }
                userTreeModal.setSelectNode(userList);
            }
            if (StringUtil.isNotBlank(ouGuids)) {
                IOuService ouService = ContainerFactory.getContainInfo().getComponent(IOuService.class);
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
        }
    }

    /**
     * 取得 userRoles 属性
     * 
     * @return userRoles 属性值
     */
    public Map<String, Object> getUserRoles() {
        // Null until initRoles has run at least once.
        return userRoles;
    }

    /**
     * 设置 userRoles 属性
     * 
     * @param userRoles
     *            属性值
     */
    public void setUserRoles(Map<String, Object> userRoles) {
        this.userRoles = userRoles;
    }

    /**
     * 取得 openAll 属性
     * 
     * @return openAll 属性值
     */
    public Boolean getOpenAll() {
        return openAll;
    }

    /**
     * 设置 openAll 属性
     * 
     * @param openAll
     *            属性值
     */
    public void setOpenAll(Boolean openAll) {
        // Read by init on its next call; true suppresses all pre-selection there.
        this.openAll = openAll;
    }

    /**
     * 取得 userTreeModal 属性
     * 
     * @return userTreeModal 属性值
     */
    public LazyTreeModal9 getUserTreeModal() {
        return userTreeModal;
    }

    /**
     * 设置 userTreeModal 属性
     * 
     * @param userTreeModal
     *            属性值
     */
    public void setUserTreeModal(LazyTreeModal9 userTreeModal) {
        this.userTreeModal = userTreeModal;
    }

    /**
     * 设置 ouTreeModal 属性
     * 
     * @param ouTreeModal
     *            属性值
     */
    public void setOuTreeModal(LazyTreeModal9 ouTreeModal) {
        this.ouTreeModal = ouTreeModal;
    }

    /**
     * 取得 ouTreeModal 属性
     * 
     * @return ouTreeModal 属性值
     */
    public LazyTreeModal9 getOuTreeModal() {
        return ouTreeModal;
    }

    /**
     * 设置 appTreeModal 属性
     * 
     * @param appTreeModal
     *            属性值
     */
    public void setAppTreeModal(LazyTreeModal9 appTreeModal) {
        this.appTreeModal = appTreeModal;
    }

    /**
     * 取得 appTreeModal 属性
     * 
     * @return appTreeModal 属性值
     */
    public LazyTreeModal9 getAppTreeModal() {
        return appTreeModal;
    }

    /**
     * 取得 ouJobUserTreeModal 属性
     * 
     * @return ouJobUserTreeModal 属性值
     */
    public LazyTreeModal9 getOuJobUserTreeModal() {
        // Null unless ouJobUserVisible was true when the trees were built.
        return ouJobUserTreeModal;
    }

    /**
     * 取得 roleVisible 属性
     * 
     * @return roleVisible 属性值
     */
    public boolean isRoleVisible() {
        return roleVisible;
    }

    /**
     * 设置 roleVisible 属性
     * 
     * @param roleVisible
     *            属性值
     */
    public void setRoleVisible(boolean roleVisible) {
        // Read by init to decide whether initRoles runs at all.
        this.roleVisible = roleVisible;
    }

    /**
     * 取得 allUserVisible 属性
     * 
     * @return allUserVisible 属性值
     */
    public boolean isAllUserVisible() {
        return allUserVisible;
    }

    /**
     * 设置 allUserVisible 属性
     * 
     * @param allUserVisible
     *            属性值
     */
    public void setAllUserVisible(boolean allUserVisible) {
        // Read by initTree; false leaves userTreeModal unbuilt.
        this.allUserVisible = allUserVisible;
    }

    /**
     * 取得 ouVisible 属性
     * 
     * @return ouVisible 属性值
     */
    public boolean isOuVisible() {
        return ouVisible;
    }

    /**
     * 设置 ouVisible 属性
     * 
     * @param ouVisible
     *            属性值
     */
    public void setOuVisible(boolean ouVisible) {
        // Read by initTree; false leaves ouTreeModal unbuilt.
        this.ouVisible = ouVisible;
    }

    /**
     * 取得 appVisible 属性
     * 
     * @return appVisible 属性值
     */
    public boolean isAppVisible() {
        return appVisible;
    }

    /**
     * 设置 appVisible 属性
     * 
     * @param appVisible
     *            属性值
     */
    public void setAppVisible(boolean appVisible) {
        // Read by initTree; false leaves appTreeModal unbuilt.
        this.appVisible = appVisible;
    }

    /**
     * 取得 ouJobUserVisible 属性
     * 
     * @return ouJobUserVisible 属性值
     */
    public boolean isOuJobUserVisible() {
        return ouJobUserVisible;
    }

    /**
     * 设置 ouJobUserVisible 属性
     * 
     * @param ouJobUserVisible
     *            属性值
     */
    public void setOuJobUserVisible(boolean ouJobUserVisible) {
        // Gates both the job-user tree in initTree and its pre-selection in init.
        this.ouJobUserVisible = ouJobUserVisible;
    }

    /**
     * 取得 roleSearchCondition 属性
     * 
     * @return roleSearchCondition 属性值
     */
    public String getRoleSearchCondition() {
        return roleSearchCondition;
    }

    /**
     * 设置 roleSearchCondition 属性
     * 
     * @param roleSearchCondition
     *            属性值
     */
    public void setRoleSearchCondition(String roleSearchCondition) {
        // A non-blank value makes initRoles build a single search panel instead of one panel per
        // role type.
        this.roleSearchCondition = roleSearchCondition;
    }

    /**
     * 取得 baseOuGuid 属性
     * 
     * @return baseOuGuid属性值
     */
    public String getBaseOuGuid() {
        return baseOuGuid;
    }

    /**
     * 设置 baseOuGuid 属性
     * 
     * @param baseOuGuid
     *            属性值
     */
    public void setBaseOuGuid(String baseOuGuid) {
        // Affects trees and roles only if set before they are built. init overwrites it with its
        // own argument, and initTreeModule overwrites it only with a non-blank value.
        this.baseOuGuid = baseOuGuid;
    }
}
