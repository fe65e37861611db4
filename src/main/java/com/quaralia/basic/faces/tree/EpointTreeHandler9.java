/*
 * Supplies tree nodes for organization, user, job, module and table-catalog pickers, with the
 * integer tree type given to the constructor and held in tableName choosing the branch in every
 * method. fetchData returns one level of children or a whole subtree, fetchTotalData returns
 * search hits, and fetchChildCount counts children; each one queries organization, user, job,
 * module or table services that are looked up lazily from the container.
 * changeDBListToTreeDataList then turns the returned entity lists into TreeData nodes. Per-call
 * state lives in fields: fetchData and fetchTotalData set dealName and select, which the
 * conversion step reads, and some branches reassign tableName or otherCondition for a while, so
 * overlapping calls on one instance would see each other's values.
 */
package com.quaralia.basic.faces.tree;

import com.quaralia.authenticator.session.OnlineUserHandler;
import com.quaralia.basic.authentication.UserSession;
import com.quaralia.basic.controller.orga.threemanage.ThreeManageConst;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.frame.service.metadata.mis.tableinfo.api.ITableBasicInfoService;
import com.quaralia.frame.service.metadata.mis.tableinfo.entity.TableBasicInfo;
import com.quaralia.frame.service.metadata.tablecategory.api.ICategoryService;
import com.quaralia.frame.service.metadata.tablecategory.entity.TableCategory;
import com.quaralia.frame.service.organ.job.api.IJobService;
import com.quaralia.frame.service.organ.job.entity.FrameJob;
import com.quaralia.frame.service.organ.ou.api.IOuService;
import com.quaralia.frame.service.organ.ou.entity.FrameOu;
import com.quaralia.frame.service.organ.role.api.IRoleService;
import com.quaralia.frame.service.organ.user.api.IUserService;
import com.quaralia.frame.service.organ.user.entity.FrameUser;
import com.quaralia.frame.service.ui.uiset.module.api.IModuleService;
import com.quaralia.frame.service.ui.uiset.module.entity.FrameModule;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Instances are set up through a constructor and the setters before the first fetch; the setters
 * only store flags, and the fetch methods read them again on every call.
 */
public class EpointTreeHandler9 implements FetchHandler9
{

    /**
     * Each service field starts null and is filled on the first call to its getter, which then
     * reuses the same instance.
     */
    private IModuleService moduleService = null;
    private IOuService ouService = null;
    private IUserService userService = null;
    private ICategoryService categoryService = null;
    private ITableBasicInfoService tableBasicInfoService = null;
    private IRoleService roleService = null;
    private IJobService jobService = null;

    /**
     * Tree type code that every switch and tree check reads; the value -1 from the no-argument
     * constructor matches no case, so fetchData returns an empty list or null, fetchChildCount
     * returns 0 and getTopOu falls back to the base organization.
     */
    private int tableName = -1;
    /**
     * Passed as the filter argument to user queries, but tree 13 reads it as an organization guid
     * instead, both in fetchTotalData and when building the root level; getTotalLevelOuUser may
     * clear it or overwrite it with a name filter.
     */
    private String otherCondition = null;
    /**
     * Read only for tree 13 in getOneLevelOuUser: when it equals "need", a blank node guid is left
     * blank instead of being replaced by otherCondition.
     */
    private String aotherCondition = null;
    /**
     * Tri-state cache: null means the config has not been read yet, and isShowShort fills it on
     * first use; setShowShort(null) makes the next lookup read the config again.
     */
    private Boolean showShort = null;
    /**
     * When true, organization nodes carry their own guid through setRecureMsg, and user nodes get
     * their relation list, but only while select is also true.
     */
    private boolean recureMsg = false;
    private boolean dealName = false;// 是否需要处理查询结果的显示名称格式
    /**
     * Set true by fetchData for a whole-subtree request and reset to false after a user list has
     * been converted, so relation data is attached only to the first user list that follows such a
     * request.
     */
    private boolean select = false;// 加载
    /**
     * When false, getOneLevelOuUser returns null for organization levels, and getTotalLevelOuUser
     * asks for users with level 1 instead of 3.
     */
    private boolean recureOu = true;// 递归组织机构

    // 租户id
    private String tenantGuid = null;
    // 本部门列表显示本部门下所有部门树结构
    private boolean ownDepartmentOwnTopOu = false;

    // 增加user只显示本部门的，不递归显示子部门
    private boolean withoutSub = false;
    // 自定义识别是文件夹----带子关系，软件变粗体
    private Boolean hasSubTable = false;
    // 根据密级过滤数据
    private Integer secretLevel = null;
    // 根据授权过滤数据
    private String filterRule = null;
    // 限制组织树禁选到几级
    private String forbidOuCheckLevel = "";
    // 系统机构下用户列表是否需要展示用户所属机构guid
    private boolean userWithOuGuid;

    /**
     * Leaves tableName at -1, so a tree type is needed before the fetch methods return data.
     */
    public EpointTreeHandler9() {
    }

    /**
     * 外部调用系统树
     */
    public EpointTreeHandler9(int tableName) {
        // Delegates with no filter, which leaves secretLevel and filterRule null.
        this(tableName, null);
    }

    /**
     * 外部调用非系统树用户树带过滤条件
     */
    public EpointTreeHandler9(int tableName, String otherCondition) {
        this(tableName, otherCondition, null, null);
    }

    /**
     * 外部调用根据密级过滤
     */
    public EpointTreeHandler9(int tableName, Integer secretLevel, String filterRule) {
        this(tableName, null, secretLevel, filterRule);
    }

    /**
     * 构造函数
     *
     * @param tableName 表名关键参数
     * @param otherCondition 过滤条件
     */
    public EpointTreeHandler9(int tableName, String otherCondition, Integer secretLevel, String filterRule) {
        // The tree type has to be stored before any fetch, because every branch below is chosen
        // from it.
        this.tableName = tableName;
        // A filter equal to "ntxFilter" in any case becomes "<filter>:<current user guid>".
        // Conversion looks for the "ntxFilter:" substring to switch organization nodes to titles
        // that carry a user count. This needs a user session at construction time.
        if ("ntxFilter".equalsIgnoreCase(otherCondition)) {
            otherCondition += ":";
            otherCondition += getUserSession().getUserGuid();
        }
        this.otherCondition = otherCondition;
        this.secretLevel = secretLevel;
        this.filterRule = filterRule;
    }

    private UserSession getUserSession() {
        return UserSession.getInstance();
    }

    /**
     * Search text in the node turns on dealName, which the later conversion reads to add
     * organization names to user titles. Level 2 asks for the whole subtree and sets select, level
     * 1 asks for direct children, and any other level returns null.
     */
    public List fetchData(int level, int parentOrSub, TreeData obj) {
        dealName = StringUtil.isNotBlank(obj.getSearchCondition());
        List tmplist = null;
        if (level == 2) {
            select = true;
            tmplist = getTotalLevelData(parentOrSub, obj);
        }
        else if (level == 1) {
            tmplist = getOneLevelData(parentOrSub, obj);
        }
        return tmplist;
    }

    /**
     * Returns SelectItem lists for tables, jobs and modules. For the organization and user trees
     * it returns whatever getTotalLevelOuUser builds, which may be FrameUser entities rather than
     * SelectItems. A tree type without a case yields an empty list.
     */
    public List getTotalLevelData(int parentOrSub, TreeData obj) {
        List list = new ArrayList();
        SelectItem item = null;
        switch (tableName) {
            case 8: {
                // The node's objectcode is used as the category number whose tables are listed.
                List<TableBasicInfo> templist = getTableBasicInfoService().listTableByCategoryNum(obj.getObjectcode());
                if (templist != null && !templist.isEmpty()) {
                    for (TableBasicInfo basicInfo : templist) {
                        item = new SelectItem(String.valueOf(basicInfo.getTableID()), basicInfo.getTableName());
                        list.add(item);
                    }
                }
                break;
            }
            // 岗位树
            case 11: {
                if (StringUtil.isNotBlank(obj.getObjectGuid())) {
                    // A missing job leaves belongUserguid null, so no items are added instead of
                    // reading from a null job.
                    FrameJob frameJob = getFrameJobService().getDetail(obj.getObjectGuid());
                    String belongUserguid = frameJob == null ? null : frameJob.getBelongUserGuid();
                    if (StringUtil.isNotBlank(belongUserguid)) {
                        // Guids and display names are paired by position: "a;b" with "Ann;Bob"
                        // yields items (a, Ann) and (b, Bob), so both strings must hold the same
                        // number of entries.
                        String[] belongUsername = frameJob.getBelongDisplayName().split(";");
                        String[] guidlist = belongUserguid.split(";");
                        for (int i = 0; i < guidlist.length; i++) {
                            SelectItem si = new SelectItem(guidlist[i], belongUsername[i]);
                            list.add(si);
                        }
                    }
                }
                break;
            }
            // 岗位和人员树
            case 15: {
                // 自身是部门
                if (StringUtil.isBlank(obj.getPath())) {
                    // 查询下面的岗位
                    List<FrameJob> job = getFrameJobService().listJobByOu(obj.getObjectGuid(), true);
                    // A blank path marks an organization node, because conversion gives job nodes
                    // in tree 15 a path. Every job of the organization is listed and each job's
                    // assigned users are expanded into items in the same way as for a single job.
                    if (job != null && !job.isEmpty()) {
                        for (FrameJob frameJob : job) {
                            String belongUserguid = frameJob.getBelongUserGuid();
                            if (StringUtil.isNotBlank(belongUserguid)) {
                                String[] belongUsername = frameJob.getBelongDisplayName().split(";");
                                String[] guidlist = belongUserguid.split(";");
                                for (int i = 0; i < guidlist.length; i++) {
                                    SelectItem si = new SelectItem(guidlist[i], belongUsername[i]);
                                    list.add(si);
                                }
                            }
                        }
                    }
                }
                else {
                    // 查询自己
                    tableName = 11;
                    // A node with a path is a job node. tableName is switched to 11 so the
                    // recursive call takes the job branch, then set back to 15 so later calls on
                    // this instance take the combined branch again.
                    list = getTotalLevelData(4, obj);
                    tableName = 15;
                }
                break;
            }
            case 3:
            case 10:
            case 12:
            case 13:
            case 94:
            case 95:
            case 96:
            case 97:
            case 99:
            case 100:
            case 102:
            case 103: {
                // All organization and user trees share one path, where parentOrSub chooses
                // organizations or users.
                list = getTotalLevelOuUser(parentOrSub, obj);
                break;
            }
            case 93: {
                // Lists modules under the node's code that the current user may see, judged from
                // the session's admin flags, organizations, user guid and roles.
                List<FrameModule> tmplist = getFrameModuleService().listModuleByCodeHasRight(getUserSession().isAdmin(),
                        getUserSession().isOuAdmin(), getUserSession().getBaseOUGuid(), getUserSession().getOuGuid(),
                        getUserSession().getUserGuid(), getUserSession().getUserRoleList(), obj.getObjectcode(),
                        3);
                if (tmplist != null) {
                    for (FrameModule module : tmplist) {
                        item = new SelectItem(module.getModuleGuid(), module.getModuleName());
                        list.add(item);
                    }
                }
                break;
            }

        }
        return list;
    }

    /**
     * Returns raw entity lists (organizations, users, jobs, categories, tables or modules) for
     * changeDBListToTreeDataList to convert. A null node becomes an empty TreeData and a null guid
     * becomes "", so later checks need no null handling. Tree types without a case return null.
     */
    public List getOneLevelData(int parentOrSub, TreeData obj) {
        List tmplist = null;// 显示列表
        String guid = null;// 查询条件
        if (obj == null) {
            obj = new TreeData();
        }
        guid = obj.getObjectGuid();

        if (guid == null) {
            guid = "";
        }
        switch (tableName) {
            // 机构和用户
            case 3:
            case 10:
            case 12:
            case 13:
            case 94:
            case 95:
            case 96:
            case 97:
            case 99:
            case 100:
            case 103:
                // 岗位和人员树
            case 15: {
                // Tree 15 shares the organization and user path; getOneLevelOuUser then splits it
                // further into organization and job nodes.
                tmplist = getOneLevelOuUser(parentOrSub, obj);
                break;
            }
            case 8: {

                // parentOrSub 3 lists the categories under the node's code; otherwise tables are
                // listed only for a node with a guid, so the root returns null.
                if (parentOrSub == 3) {
                    tmplist = getTableCategoryService().getTableCategoryList(obj.getObjectcode(), 1);
                }
                else {
                    if (StringUtil.isNotBlank(guid)) {
                        tmplist = getTableBasicInfoService().listTableByCategoryNum(obj.getObjectcode());
                    }
                }
                break;
            }
            // 岗位树
            case 11: {
                // Only the non-organization request yields data: the job's assigned users become
                // FrameUser objects that carry just a guid and a display name, so conversion
                // builds ordinary user nodes for them. A parentOrSub of 3 returns null.
                if (parentOrSub != 3) {
                    tmplist = new ArrayList();
                    if (StringUtil.isNotBlank(guid)) {
                        FrameJob frameJob = getFrameJobService().getDetail(guid);
                        if (frameJob != null) {
                            String belongUserguid = frameJob.getBelongUserGuid();
                            if (StringUtil.isNotBlank(belongUserguid)) {
                                String[] belongUsername = frameJob.getBelongDisplayName().split(";");
                                String[] guidlist = belongUserguid.split(";");
                                for (int i = 0; i < guidlist.length; i++) {
                                    FrameUser user = new FrameUser();
                                    user.setDisplayName(belongUsername[i]);
                                    user.setUserGuid(guidlist[i]);
                                    tmplist.add(user);
                                }
                            }
                        }
                    }
                }
                break;
            }
            case 93: {
                // Same rights-filtered module query as the whole-subtree branch, but with 2 as the
                // last argument.
                tmplist = getFrameModuleService().listModuleByCodeHasRight(getUserSession().isAdmin(),
                        getUserSession().isOuAdmin(), getUserSession().getBaseOUGuid(), getUserSession().getOuGuid(),
                        getUserSession().getUserGuid(), getUserSession().getUserRoleList(), obj.getObjectcode(),
                        2);
                break;
            }
            // 模块树
            case 98: {
                tmplist = getFrameModuleService().listModuleByCode(obj.getObjectcode(), null, null, 2, 0);
                break;
            }
            // 权限树
            case 101: {
                // A blank guid means the root, so the module code is passed as null; both calls
                // scope the list to the session's base organization and the configured show type.
                if (StringUtil.isBlank(guid)) {
                    tmplist = getFrameModuleService().listModuleByCode(null, getUserSession().getBaseOUGuid(),
                            getModuleBaseOuShowType(), 2);
                }
                else {
                    tmplist = getFrameModuleService().listModuleByCode(obj.getObjectcode(),
                            getUserSession().getBaseOUGuid(), getModuleBaseOuShowType(), 2);
                }
                break;
            }
            case 102: {
                tmplist = getFrameModuleService().listModuleByCode(obj.getObjectcode(), null, "module4Ou", 2);
                break;
            }
            case 108: {
                // With no code, each module code in ThreeManageConst.backStageModuleCodeList is
                // looked up and added together with its child modules; codes with no module are
                // skipped. With a code, only that module's children are listed.
                if (StringUtil.isBlank(obj.getObjectcode())) {
                    List<FrameModule> moduleList = new ArrayList<>();
                    for (String moduleCode : ThreeManageConst.backStageModuleCodeList) {
                        FrameModule module = getFrameModuleService().getModuleByCode(moduleCode);
                        if (module != null) {
                            moduleList.add(module);
                            moduleList.addAll(getFrameModuleService().listModuleByCode(module.getModuleCode(), null,
                                    null, 2, 0));
                        }
                    }
                    tmplist = moduleList;
                }
                else {
                    tmplist = getFrameModuleService().listModuleByCode(obj.getObjectcode(), null, null, 2, 0);
                }
                break;

            }
            case 109: {
                // With no code, the whole code list goes to the service in a single call and its
                // result is copied into a new list.
                if (StringUtil.isBlank(obj.getObjectcode())) {
                    tmplist = new ArrayList<>();
                    List<FrameModule> moduleList = getFrameModuleService().listModuleByCode(obj.getObjectcode(), null,
                            null, 2, ThreeManageConst.backStageModuleCodeList);
                    tmplist.addAll(moduleList);
                }
                else {
                    tmplist = getFrameModuleService().listModuleByCode(obj.getObjectcode(), null, null, 2, 0);
                }
                break;
            }
        }
        return tmplist;
    }

    /**
     * 获取树的根部门
     */
    public FrameOu getTopOu() {
        // Trees 95, 103 and 94 ask the service for the top organization of the user's organization
        // within the session's base organization. Tree 100 does the same unless
        // ownDepartmentOwnTopOu is set, and every other tree uses the base organization itself.
        if (tableName == 95 || tableName == 103) {
            return getFrameOuService().getTopOu(getUserSession().getOuGuid(), getUserSession().getBaseOUGuid());
        }
        else if (tableName == 100) {
            if (ownDepartmentOwnTopOu) {
                return getFrameOuService().getOuByOuGuid(getUserSession().getOuGuid());
            }
            else {
                return getFrameOuService().getTopOu(getUserSession().getOuGuid(), getUserSession().getBaseOUGuid());
            }
        }
        else if (tableName == 94) {
            return getFrameOuService().getTopOu(getUserSession().getOuGuid(), getUserSession().getBaseOUGuid());
        }
        else {
            return getFrameOuService().getOuByOuGuid(getUserSession().getBaseOUGuid());
        }

    }

    /**
     * 获取当前登陆人员自己相对顶级部门节点
     */
    public FrameOu getOwnTopOu() {
        // Falls back in order: the computed top organization, then the user's own organization,
        // then an unsaved FrameOu with a fixed code and name. Callers such as getOneLevelOuUser
        // can therefore call getOuguid without a null check.
        FrameOu ou = getTopOu();
        if (ou == null) {
            ou = getFrameOuService().getOuByOuGuid(getUserSession().getOuGuid());
        }
        if (ou == null) {
            ou = new FrameOu();
            ou.setOucode("0013");
            ou.setOuname("系统管理部");
        }
        return ou;
    }

    /**
     * 获取指定guid的父节点的树顶级节点，即由父节点往上递归到第ownOuTreeLevel 个父节点
     */
    public FrameOu getOwnTopParentOu(FrameOu topOu, Integer ownOuTreeLevel) {
        // A level of 0 or less returns topOu unchanged. Otherwise the session user's parent list
        // is searched for the real top, and the entry ownOuTreeLevel-1 places before it is taken.
        // Example: 5 parents, real top at index 3, level 2 gives index 2. If the real top is not
        // found, index 4 is used. A negative result, such as index 1 with level 3, keeps topOu.
        FrameOu result = topOu;
        if (ownOuTreeLevel > 0) {
            FrameOu realTop = getFrameOuService().getTopParentOu(topOu.getOuguid(), getUserSession().getBaseOUGuid());
            // 获取当前用户的父节点
            List<FrameOu> parentOuList = getFrameOuService().listParentOu(getUserSession().getOuGuid(), true);
            if (parentOuList != null && !parentOuList.isEmpty()) {
                int pSize = parentOuList.size();
                int indexTop = pSize - 1;
                for (int i = 0; i < pSize; i++) {
                    FrameOu pOu = parentOuList.get(i);
                    if (pOu.getOuguid().equals(realTop.getOuguid())) {
                        indexTop = i;
                        break;
                    }
                }
                if (indexTop - (ownOuTreeLevel - 1) >= 0) {
                    result = parentOuList.get(indexTop - (ownOuTreeLevel - 1));
                }
            }
        }
        return result;
    }

    /**
     * Returns null when getTopOu finds no organization.
     */
    public String getTopOuCode() {
        FrameOu ou = getTopOu();
        String oucode = null;
        if (ou != null) {
            oucode = ou.getOucode();
        }
        return oucode;
    }

    @Override
    public List<TreeData> changeDBListToTreeDataList(List objlist) {
        List<TreeData> rntlist = new ArrayList<TreeData>();
        TreeData td;
        if (objlist != null) {
            int length = objlist.size();
            if (length > 0) {
                Object obj = objlist.get(0);
                if (obj != null && obj.getClass() != null) {
                    // 用户类
                    if (obj.getClass() == FrameUser.class) {
                        // Config value "1" appends the login ID to every user title, to tell apart
                        // users with the same display name.
                        boolean enable = "1".equalsIgnoreCase(
                                ConfigUtil.getFrameConfigPropertiesPrior("tree_username_distinguish"));
                        // The online login list is read once per conversion and then checked for
                        // each user.
                        List<String> onlineList = OnlineUserHandler.getOnlineUser();
                        for (int i = 0; i < length; i++) {
                            td = new TreeData();
                            FrameUser user = (FrameUser) objlist.get(i);
                            String objectGuid = user.getUserGuid();
                            // Example: user "u1" whose current second organization is "o2" gets
                            // the ID "u1_gtigepoint_o2"; without a second organization, the user's
                            // own organization guid follows the separator.
                            if (userWithOuGuid) {
                                if (StringUtil.isNotBlank(user.getCurrentSecondOu())) {
                                    objectGuid += "_gtigepoint_" + user.getCurrentSecondOu();
                                }
                                else {
                                    objectGuid += "_gtigepoint_" + user.getOuGuid();
                                }
                            }
                            td.setObjectGuid(objectGuid);
                            td.setDataType("user");
                            // dealName is set when the request carried search text; the title then
                            // gets a "(parent-organization)" suffix from dealUserName, which makes
                            // two organization lookups per user.
                            if (dealName) {
                                String title = dealUserName(user.getUserGuid());
                                td.setTitle(user.getDisplayName() + title);
                            }
                            else {
                                td.setTitle(user.getDisplayName());
                            }

                            // Tree 99 appends the mobile number in parentheses, or the literal
                            // "(无)" when the user has none.
                            if (tableName == 99) {
                                td.setTitle(td.getTitle() + (StringUtil.isBlank(user.getMobile()) ? "(无)"
                                        : "(" + user.getMobile() + ")"));
                            }
                            if (enable) {
                                td.setTitle(td.getTitle() + "(" + user.getLoginId() + ")");
                            }
                            // Relation data is attached only when recureMsg is enabled and this
                            // conversion follows a whole-subtree fetchData.
                            if (recureMsg && select) {
                                td.setExtraMsg(getFrameUserService().listUserRelation(user.getUserGuid()));
                            }
                            td.setObjectParentGuid(user.getOuGuid());
                            td.setOrderNumber(user.getOrderNumber());
                            td.setIsSubNode("true");
                            // Online status is matched by login ID. Tree 12 skips offline users
                            // entirely, so only online users reach the result there.
                            if (onlineList.contains(user.getLoginId())) {
                                td.setLeafIcon("mini-tree-user-online");
                            }
                            else {
                                if (tableName == 12) {
                                    continue;
                                }
                                else {
                                    td.setLeafIcon("mini-tree-user-offline");
                                }
                            }
                            rntlist.add(td);
                        }
                        // Resets the flag set by fetchData, so later conversions of user lists
                        // attach no relation data until the next whole-subtree request.
                        select = false;
                    }
                    // 机构类
                    else if (obj.getClass() == FrameOu.class) {
                        // Tree 12, or a filter built from "ntxFilter" by the constructor, gets
                        // organization titles that carry a user count. Example: 4 counted users
                        // gives "Name(4)". Tree 12 also drops organizations whose count is 0.
                        if (tableName == 12 || (otherCondition != null
                                && otherCondition.indexOf("ntxFilter:") != -1)) {
                            for (int i = 0; i < length; i++) {
                                td = new TreeData();
                                td.setDataType("ou");
                                FrameOu ou = (FrameOu) objlist.get(i);
                                int onLineUserCount = 0;
                                // Tree 12 counts with the fifth argument set to true and no
                                // filter; the other path passes otherCondition and false, matching
                                // the arguments that the user lists of these trees use.
                                if (tableName == 12) {
                                    onLineUserCount = getFrameUserService().getUserCountByOuGuid(ou.getOuguid(), null,
                                            tenantGuid, null, true, true, false, 3);
                                }
                                else {
                                    onLineUserCount = getFrameUserService().getUserCountByOuGuid(ou.getOuguid(), null,
                                            tenantGuid, otherCondition, false, true, false, 3);
                                }
                                td.setObjectGuid(ou.getOuguid());
                                if ((tableName == 12 && onLineUserCount > 0)
                                        || (tableName != 12)) {
                                    String ouname = getOuName(ou);
                                    if (onLineUserCount > 0) {
                                        td.setTitle(ouname + "(" + onLineUserCount + ")");
                                    }
                                    else {
                                        td.setTitle(ouname);
                                    }

                                    td.setObjectParentGuid(ou.getParentOuguid());
                                    td.setObjectcode(ou.getOucode());
                                    td.setObjectGuid(ou.getOuguid());
                                    td.setOrderNumber(ou.getOrderNumber());
                                    // 软件粗体显示
                                    if (hasSubTable) {
                                        td.setLeafIcon("mini-tree-folder");
                                    }
                                    rntlist.add(td);
                                }
                            }
                        }
                        else {
                            for (int i = 0; i < length; i++) {
                                td = new TreeData();
                                td.setDataType("ou");
                                FrameOu ou = (FrameOu) objlist.get(i);
                                // In trees 96 and 97 only base organizations (guid equal to base
                                // guid) stay clickable; all others are shown but disabled.
                                if ((96 == tableName || 97 == tableName)
                                        && !ou.getOuguid().equals(ou.getBaseOuguid())) {
                                    td.setNoClick(true);
                                }
                                if (StringUtil.isNotBlank(forbidOuCheckLevel)) {
                                    boolean noClick = false;
                                    // Example: "1" disables only level-1 organizations, and "2"
                                    // disables levels 1 and 2. The flag only adds a block, so it
                                    // never clears one already set by the check above.
                                    noClick = ("1".equals(forbidOuCheckLevel) && ou.getOuLevel() == 1)
                                            || ("2".equals(forbidOuCheckLevel)
                                                    && (ou.getOuLevel() == 1 || ou.getOuLevel() == 2));
                                    if (noClick) {
                                        td.setNoClick(true);
                                    }

                                }
                                td.setObjectGuid(ou.getOuguid());
                                td.setTitle(getOuName(ou));
                                td.setObjectParentGuid(ou.getParentOuguid());
                                td.setObjectcode(ou.getOucode());
                                td.setOrderNumber(ou.getOrderNumber());
                                // 软件粗体显示
                                if (hasSubTable) {
                                    td.setLeafIcon("mini-tree-folder");
                                }
                                // The organization's own guid is stored so the client can request
                                // its members later.
                                if (recureMsg) {
                                    td.setRecureMsg(ou.getOuguid());
                                }
                                rntlist.add(td);
                            }
                        }
                    }
                    // 数据库对象表分类类
                    else if (obj.getClass() == TableCategory.class) {
                        for (int i = 0; i < length; i++) {
                            td = new TreeData();
                            TableCategory tc = (TableCategory) objlist.get(i);
                            // Category nodes use the numeric ID as guid and the category number as
                            // code; the code is what the catalog branches query by.
                            td.setObjectGuid(String.valueOf(tc.getCategoryID()));
                            td.setTitle(tc.getCategoryName());
                            td.setObjectcode(tc.getCategoryNum());
                            rntlist.add(td);
                        }
                    }
                    // 数据库对象表类
                    else if (obj.getClass() == TableBasicInfo.class) {
                        for (int i = 0; i < length; i++) {
                            TableBasicInfo tbi = (TableBasicInfo) objlist.get(i);
                            td = new TreeData();
                            td.setTitle(tbi.getTableName());
                            td.setObjectGuid(String.valueOf(tbi.getTableID()));
                            rntlist.add(td);
                        }
                    }
                    // 模块类
                    else if (obj.getClass() == FrameModule.class) {
                        for (int i = 0; i < length; i++) {
                            td = new TreeData();
                            FrameModule fm = (FrameModule) objlist.get(i);
                            td.setObjectcode(fm.getModuleCode());
                            td.setObjectGuid(fm.getModuleGuid());
                            td.setTitle(fm.getModuleName());
                            rntlist.add(td);
                        }
                    }
                    // 岗位类
                    else if (obj.getClass() == FrameJob.class) {
                        for (int i = 0; i < length; i++) {
                            td = new TreeData();
                            FrameJob fm = (FrameJob) objlist.get(i);
                            // Job nodes keep the base organization guid as their code and the
                            // job's organization as their parent.
                            td.setObjectcode(fm.getBaseOuGuid());
                            td.setObjectGuid(fm.getJobGuid());
                            td.setObjectParentGuid(fm.getOuGuid());
                            td.setTitle(fm.getJobName());
                            // 岗位和人员树中岗位
                            if (tableName == 15) {
                                td.setPath("NotLastLevel:guidinit");
                                td.setTitle(td.getTitle() + "(职位)");
                            }
                            // In tree 10 jobs are leaves; in tree 15 they stay expandable so their
                            // assigned users can be loaded.
                            if (tableName == 10) {
                                td.setIsSubNode("true");
                            }
                            rntlist.add(td);
                        }
                    }
                }
            }
        }
        return rntlist;
    }

    /**
     * Ignores anotherList and marks every node as a leaf.
     */
    public void setOnlineOrNot(TreeData td, List anotherList) {
        td.setIsSubNode("true");
    }

    /**
     * Search entry point. With hasUser, users are queried with a "name:" filter; otherwise
     * organizations are queried and then kept only if their name contains the condition. A blank
     * condition leaves the organization result null, and trees without a case return null.
     */
    public List fetchTotalData(String condition, boolean hasUser) {
        dealName = StringUtil.isNotBlank(condition);
        List list = null;
        switch (tableName) {
            // 机构和用户
            case 3:
            case 10:
            case 12:
            case 13:
            case 94:
            case 95:
            case 96:
            case 97:
            case 99:
            case 100:
            case 103:
                // 岗位和人员树
            case 15: {
                String ouguid = null;// 机构guid
                FrameOu ou = null;
                // Trees 100, 95 and 94 limit the search to their top organization. For tree 100,
                // config value "0" of tree_usersearch_ownou drops that limit for non-blank
                // searches. Tree 13 searches under the organization guid held in otherCondition,
                // and the other trees pass null.
                if (tableName == 100
                        || tableName == 95
                        || tableName == 94) {
                    ou = getTopOu();
                    if (ou != null) {
                        ouguid = ou.getOuguid();
                        if (StringUtil.isNotBlank(condition) && tableName == 100) {
                            String limit = ConfigUtil.getFrameConfigPropertiesPrior("tree_usersearch_ownou");
                            if ("0".equalsIgnoreCase(limit)) {
                                ouguid = null;
                            }
                        }
                    }
                }
                else if (tableName == 13) {
                    ouguid = otherCondition;
                }

                if (hasUser) {
                    // Trees 97 and 94 pass the session's base organization where the other trees
                    // pass tenantGuid.
                    if (tableName == 97
                            || tableName == 94) {
                        list = getFrameUserService().listUserByOuGuid(ouguid, null, getUserSession().getBaseOUGuid(),
                                "name:" + condition, false, true, false, 3, secretLevel, filterRule);
                    }
                    else {
                        list = getFrameUserService().listUserByOuGuid(ouguid, null, tenantGuid, "name:" + condition,
                                false, true, false, 3, secretLevel, filterRule);
                    }

                }
                else {
                    List<FrameOu> ouList = new ArrayList<>();
                    if (tableName == 96) {
                        ouList = getFrameOuService().listDependOuByParentGuid("", condition, 2);
                    }
                    else if (tableName == 97) {
                        ouList = getFrameOuService().listOu(condition, null, ouguid, null, null,
                                getUserSession().getBaseOUGuid(), false);
                        // 只保留系统机构
                        List<FrameOu> result = new ArrayList<>();
                        // Tree 97 keeps only organizations that are their own base organization.
                        for (FrameOu frameOu : ouList) {
                            if (frameOu.getOuguid().equals(frameOu.getBaseOuguid())) {
                                result.add(frameOu);
                            }
                        }
                        ouList = result;
                    }
                    else if (tableName == 95) {
                        // Tree 95 adds the top organization first, so it can match the name filter
                        // as well as its descendants.
                        if (ou != null) {
                            ouList.add(ou);
                        }
                        ouList.addAll(getFrameOuService().listOu(condition, null, ouguid, null, null,
                                getUserSession().getBaseOUGuid(), false));
                    }
                    else if (tableName == 103) {
                        ouList = getAllLevelSelfTreeWithSecOu(condition);
                    }
                    else {
                        ouList = getFrameOuService().listOu(condition, null, ouguid, null, null, null, false);
                    }
                    // Final case-sensitive substring filter on the full name: condition "Fin"
                    // keeps "Finance" but not "finance".
                    if (ouList != null && !ouList.isEmpty() && StringUtil.isNotBlank(condition)) {
                        list = new ArrayList<>();
                        for (FrameOu item : ouList) {
                            if (item.getOuname().indexOf(condition) != -1) {
                                list.add(item);
                            }
                        }
                    }
                }
                break;
            }
            // 模块树
            case 98: {
                // The name filter runs only when the condition is non-blank; otherwise list stays
                // null.
                List<FrameModule> frameModules = getFrameModuleService().listModuleByCode(null, null, null, 3);
                if (frameModules != null && StringUtil.isNotBlank(condition)) {
                    list = new ArrayList<>();
                    for (FrameModule item : frameModules) {
                        if (item.getModuleName().indexOf(condition) != -1) {
                            list.add(item);
                        }
                    }
                }
                break;
            }
            // 权限树
            case 101: {
                // Same search as the module tree, but the modules are scoped to the session's base
                // organization and the configured show type.
                List<FrameModule> moduleList = getFrameModuleService().listModuleByCode(null,
                        getUserSession().getBaseOUGuid(), getModuleBaseOuShowType(), 3);
                if (moduleList != null && StringUtil.isNotBlank(condition)) {
                    list = new ArrayList<>();
                    for (FrameModule item : moduleList) {
                        if (item.getModuleName().indexOf(condition) != -1) {
                            list.add(item);
                        }
                    }
                }
                break;
            }
        }
        return list;
    }

    // 处理用户名/区别重名
    private String dealUserName(String userGuid) {
        // Example: organization "Sales" under parent "East" gives "(East-Sales)"; with a blank
        // parent name it gives "(Sales)"; a user with no organization gets "" so the title stays
        // as it was.
        String title = "(";
        FrameOu ou = getFrameOuService().getOuByUserGuid(userGuid);
        if (ou == null) {
            return "";
        }
        String parentOuName = getFrameOuService().getParentOuName(ou.getParentOuguid(), true);
        if (StringUtil.isNotBlank(parentOuName)) {
            title += parentOuName + "-";
        }
        title += ou.getOuname() + ")";
        return title;
    }

    /**
     * parentOrSub 3 counts child organizations; otherwise it counts users, or for tree 11 whether
     * the job has any assigned users. A null node or guid is normalized to "" in the same way as
     * in getOneLevelData.
     */
    public int fetchChildCount(int parentOrSub, TreeData obj) {
        int count = 0;
        if (obj == null) {
            obj = new TreeData();
        }
        String guid = obj.getObjectGuid();
        if (guid == null) {
            guid = "";
        }
        switch (tableName) {
            // 树
            case 3:
            case 10:
            case 11:
            case 12:
            case 13:
            case 94:
            case 95:
            case 96:
            case 97:
            case 99:
            case 100:
            case 103: {
                if (parentOrSub == 3) {
                    if (tableName == 96) {
                        count = getFrameOuService().listDependOuByParentGuid(obj.getObjectGuid(), null, 4).size();
                    }
                    else if (tableName == 97) {
                        count = getFrameOuService().listDependOuByParentGuid(obj.getObjectGuid(), null, 4).size();
                    }
                    else if (tableName == 94
                            || tableName == 95) {
                        // Config value "0" of usermanage_baseou_operatechild excludes child base
                        // organizations from the count; this matches the filter getOneLevelOuUser
                        // applies when listing them.
                        String canOperateChildBaseOu = ConfigUtil
                                .getFrameConfigPropertiesPrior("usermanage_baseou_operatechild");
                        boolean isChildBaseOu = true;
                        if (StringUtil.isNotBlank(canOperateChildBaseOu) && "0".equals(canOperateChildBaseOu)) {
                            isChildBaseOu = false;
                        }
                        count = getFrameOuService().getOuCountByOuguid(null, null, guid,
                                getUserSession().getBaseOUGuid(), true, isChildBaseOu);
                    }
                    else {
                        count = getFrameOuService().getOuCountByOuguid(null, null, guid,
                                getUserSession().getBaseOUGuid(), true, true);
                    }
                }
                else {
                    // 岗位树返回人员
                    if (tableName == 11) {
                        // For tree 11 the count is a flag only: "a;b;c" gives 1, not 3, which is
                        // enough to mark the node as expandable.
                        FrameJob frameJob = getFrameJobService().getDetail(guid);
                        String belongUserguid = frameJob.getBelongUserGuid();
                        if (StringUtil.isNotBlank(belongUserguid)) {
                            count = 1;
                        }
                        else {
                            count = 0;
                        }
                    }
                    else {
                        // All other trees count users directly under the node, level 1, with no
                        // filter.
                        count = getFrameUserService().getUserCountByOuGuid(guid, null, tenantGuid, null, false, true, false, 1);
                    }
                }
                break;
            }
            // 表分类，表名
            case 8: {
                // Categories are counted under the node's code; otherwise tables of that category
                // number are counted.
                if (parentOrSub == 3) {
                    count = getTableCategoryService().getTableCategoryCount(obj.getObjectcode());
                }
                else {
                    count = getTableBasicInfoService().countTable(null, null, null, obj.getObjectcode());
                }
                break;
            }
        }
        return count;
    }

    /**
     * Builds one level for the organization and user trees: parentOrSub 3 lists organizations,
     * either the root level for a blank guid or the children of the node, and any other value
     * lists jobs or users of the node.
     */
    private List getOneLevelOuUser(int parentOrSub, TreeData obj) {
        List tmplist = null;
        String guid = obj.getObjectGuid();
        if (parentOrSub == 3) {
            if (recureOu) {
                // A blank guid means the first request, so each tree type supplies its own root
                // level.
                if (StringUtil.isBlank(obj.getObjectGuid())) {
                    // 初始化 制造顶层节点
                    if (tableName == 100) {
                        // 获取当前顶级部门项，并获取下级
                        tmplist = getFrameOuService().listOUByGuid(getOwnTopOu().getOuguid(), 5);
                    }
                    else if (tableName == 103) {
                        // Tree 103 starts from the user's own organization plus the other
                        // organizations linked to the user.
                        tmplist = getFirstLevelSelfTreeWithSecOu();
                    }
                    else if (tableName == 13) {
                        // For tree 13 otherCondition holds the root organization guid. With
                        // withoutSub, organizations that are their own base (guid equal to base
                        // guid, ignoring case) are removed and the list is returned at once.
                        tmplist = getFrameOuService().listOUByGuid(otherCondition, 5);
                        if (tmplist != null && !tmplist.isEmpty() && withoutSub) {
                            Iterator<FrameOu> it = tmplist.iterator();
                            while (it.hasNext()) {
                                FrameOu temp = it.next();
                                String baseOuguid = temp.getBaseOuguid();
                                if (StringUtil.isNotBlank(baseOuguid) && temp.getOuguid().equalsIgnoreCase(baseOuguid)) {
                                    it.remove();
                                }
                            }
                            return tmplist;
                        }
                    }
                    else if (tableName == 95
                            || tableName == 94) {
                        // Trees 95 and 94 show the single top organization, or an empty list when
                        // there is none.
                        FrameOu ou = getTopOu();
                        tmplist = new ArrayList<>();
                        if (ou != null) {
                            tmplist.add(ou);
                        }
                    }
                    else if (tableName == 96) {
                        tmplist = getFrameOuService().listDependOuByParentGuid("", null, 3);
                    }
                    else if (tableName == 97) {
                        tmplist = getFrameOuService().listDependOuByParentGuid(getUserSession().getBaseOUGuid(), null,
                                3);
                    }
                    else {
                        tmplist = getFrameOuService().listOUByGuid("", 5);
                    }
                }
                else {
                    if (tableName == 96) {
                        tmplist = getFrameOuService().listDependOuByParentGuid(guid, null, 3);
                    }
                    else if (tableName == 97) {
                        tmplist = getFrameOuService().listDependOuByParentGuid(guid, null, 3);
                    }
                    else if (tableName == 94
                            || tableName == 95) {
                        tmplist = new ArrayList<>();
                        List<FrameOu> ouList = getFrameOuService().listOUByGuid(guid, 5);
                        String canOperateChildBaseOu = ConfigUtil
                                .getFrameConfigPropertiesPrior("usermanage_baseou_operatechild");
                        // Config value "0" of usermanage_baseou_operatechild keeps only children
                        // with no base guid or with the session's base guid; any other value keeps
                        // them all.
                        if (StringUtil.isNotBlank(canOperateChildBaseOu) && "0".equals(canOperateChildBaseOu)) {
                            String baseOuGuid = getUserSession().getBaseOUGuid();
                            for (FrameOu ou : ouList) {
                                if (StringUtil.isBlank(ou.getBaseOuguid())
                                        || baseOuGuid.equals(ou.getBaseOuguid())) {
                                    tmplist.add(ou);
                                }
                            }

                        }
                        else {
                            tmplist = ouList;
                        }
                    }
                    else {
                        tmplist = getFrameOuService().listOUByGuid(guid, 5);
                    }
                }
            }
        }
        else {
            // 岗位和人员树中岗位
            if (tableName == 10) {
                // Tree 10 lists the jobs of the organization as its child nodes.
                if (guid == null) {
                    guid = "";
                }
                tmplist = getFrameJobService().listJobByOu(guid, false);

            }
            else if (tableName == 15) {
                // 部门节点
                if (StringUtil.isBlank(obj.getPath())) {
                    // 查询岗位
                    tableName = 10;
                    // Tree 15 reuses other branches by switching tableName: an organization node
                    // gets its jobs through the tree 10 branch, and a job node gets its assigned
                    // users through the tree 11 branch of getOneLevelData. The value 15 is
                    // restored afterwards.
                    tmplist = getOneLevelOuUser(4, obj);
                    tableName = 15;
                }
                else {
                    // 岗位节点
                    tableName = 11;
                    tmplist = getOneLevelData(4, obj);
                    tableName = 15;
                }
            }
            else {
                if (guid == null) {
                    guid = "";
                }
                // At the root, tree 100 lists users of its own top organization, and tree 13 uses
                // the guid held in otherCondition unless aotherCondition is "need"; other trees
                // query with "".
                if (StringUtil.isBlank(guid)) {
                    if (tableName == 100) {
                        guid = getOwnTopOu().getOuguid();
                    }
                    else if (tableName == 13) {
                        if (!"need".equals(aotherCondition)) {// 获取非系统用户树
                            guid = otherCondition;
                        }
                    }
                }
                // Tree 12 passes true as the fifth argument, unlike the others, and tree 13 passes
                // no filter because its otherCondition holds an organization guid.
                if (tableName == 12) {
                    tmplist = getFrameUserService().listUserByOuGuid(guid, null, tenantGuid, otherCondition, true,
                            true, false, 1, secretLevel, filterRule);
                }
                else if (tableName == 13) {
                    tmplist = getFrameUserService().listUserByOuGuid(guid, null, tenantGuid, null, false, true, false,
                            1, secretLevel, filterRule);
                }
                else {
                    tmplist = getFrameUserService().listUserByOuGuid(guid, null, tenantGuid, otherCondition, false,
                            true, false, 1, secretLevel, filterRule);
                }

            }

        }
        return tmplist;
    }

    /**
     * Puts the user's own organization first, then adds each related organization once, skipping
     * guids that no longer resolve. Only the related guids are checked for repeats, so the own
     * organization may appear again; getAllLevelSelfTreeWithSecOu removes such repeats with its
     * guid set.
     */
    private List<FrameOu> getFirstLevelSelfTreeWithSecOu() {
        List<FrameOu> fList = new ArrayList<>();
        FrameOu selfOu = getFrameOuService().getOuByUserGuid(getUserSession().getUserGuid());
        fList.add(selfOu);
        List<String> ouguids = getFrameUserService().listUserRelation(getUserSession().getUserGuid());
        List<String> dealedGuids = new ArrayList<>();
        if (ouguids != null && !ouguids.isEmpty()) {
            for (String ouguid : ouguids) {
                if (!dealedGuids.contains(ouguid)) {
                    dealedGuids.add(ouguid);
                    FrameOu ou = getFrameOuService().getOuByOuGuid(ouguid);
                    if (ou != null) {
                        fList.add(ou);
                    }
                }
            }
        }
        return fList;
    }

    /**
     * Collects every first-level organization and the organizations that listOu finds under each
     * for the condition, keeping the first occurrence of each guid so that overlapping subtrees
     * are listed once, in the order found.
     */
    private List<FrameOu> getAllLevelSelfTreeWithSecOu(String condition) {
        List<FrameOu> allList = new ArrayList<>();
        Set<String> ouguids = new HashSet<>();
        List<FrameOu> firstLevelList = getFirstLevelSelfTreeWithSecOu();
        if (firstLevelList != null && !firstLevelList.isEmpty()) {
            for (FrameOu firstOu : firstLevelList) {
                if (!ouguids.contains(firstOu.getOuguid())) {
                    ouguids.add(firstOu.getOuguid());
                    allList.add(firstOu);
                }
                List<FrameOu> ouList = getFrameOuService().listOu(condition, null, firstOu.getOuguid(), null, null,
                        null, false);
                if (ouList != null && !ouList.isEmpty()) {
                    for (FrameOu ou : ouList) {
                        if (!ouguids.contains(ou.getOuguid())) {
                            ouguids.add(ou.getOuguid());
                            allList.add(ou);
                        }
                    }
                }
            }
        }
        return allList;
    }

    /**
     * Whole-subtree version of getOneLevelOuUser: it chooses a starting organization when the node
     * has no guid, then returns organizations as SelectItems, jobs as SelectItems, or users as
     * FrameUser objects.
     */
    private List getTotalLevelOuUser(int parentOrSub, TreeData obj)
    {
        // 搜索所在部门下所有用户或机构列表
        List list = new ArrayList<>();
        String ouguid = obj.getObjectGuid();
        if (StringUtil.isBlank(ouguid)) {
            if (tableName == 13) {
                // Tree 13 moves the guid out of otherCondition and clears the field, so it is not
                // also passed as a user filter; the field stays null for later calls on this
                // instance.
                ouguid = otherCondition;
                otherCondition = null;
            }
            else if (tableName == 100) {
                // For tree 100, config value "0" of tree_usersearch_ownou searches with no
                // organization; otherwise the search is limited to the user's own top
                // organization.
                String limit = ConfigUtil.getFrameConfigPropertiesPrior("tree_usersearch_ownou");
                if ("0".equalsIgnoreCase(limit)) {
                    ouguid = null;
                }
                else {
                    ouguid = getOwnTopOu().getOuguid();
                }
            }
            else if (tableName == 95
                    || tableName == 94) {
                FrameOu ou = getTopOu();
                if (ou == null) {
                    // With no top organization, trees 95 and 94 return an empty list rather than
                    // search everywhere.
                    return list;
                }
                ouguid = ou.getOuguid();
            }
            else {
                // Other trees start from tenantGuid, which may be null.
                ouguid = tenantGuid;
            }
        }
        if (parentOrSub == 3) {
            List<FrameOu> ouList = null;
            if (tableName == 96) {
                ouList = getFrameOuService().listDependOuByParentGuid(ouguid, null, 2);
            }
            else if (tableName == 97) {
                if (StringUtil.isBlank(ouguid)) {
                    ouList = getFrameOuService().listDependOuByParentGuid(getUserSession().getBaseOUGuid(), null,
                            4);
                }
                else {
                    ouList = getFrameOuService().listDependOuByParentGuid(ouguid, null, 2);
                }
            }
            else {
                ouList = getFrameOuService().listOUByGuid(ouguid, 4);
            }
            int size = ouList.size();
            // Without search text every organization becomes an item; with text, only names
            // containing it do, compared case-sensitively.
            if (StringUtil.isBlank(obj.getSearchCondition())) {
                for (int i = 0; i < size; i++) {
                    FrameOu item = ouList.get(i);
                    list.add(new SelectItem(item.getOuguid(), item.getOuname()));
                }
            }
            else {
                for (int i = 0; i < size; i++) {
                    FrameOu item = ouList.get(i);
                    if (item.getOuname().indexOf(obj.getSearchCondition()) != -1) {
                        list.add(new SelectItem(item.getOuguid(), item.getOuname()));
                    }
                }
            }
        }
        else {
            // 岗位和人员树中岗位
            if (tableName == 10) {
                // Tree 10 returns the jobs under the organization as SelectItems.
                List<FrameJob> job = getFrameJobService().listJobByOu(ouguid, true);
                int size = job.size();
                for (int i = 0; i < size; i++) {
                    FrameJob item = job.get(i);
                    list.add(new SelectItem(item.getJobGuid(), item.getJobName()));
                }
            }
            else {
                boolean conditonOK = false;
                // When no filter is set, the search text becomes a service-side "name:" filter,
                // and conditonOK skips the display-name filter at the end. The value stays in the
                // field, so later calls on this instance reuse it.
                if (StringUtil.isBlank(otherCondition) && StringUtil.isNotBlank(obj.getSearchCondition())) {
                    otherCondition = "name:" + obj.getSearchCondition();
                    conditonOK = true;
                }
                List<FrameUser> userList = new ArrayList<>();
                // 1 查询一级 3查询递归
                int level = 3;
                if (!recureOu) {
                    level = 1;
                }
                if (tableName == 97) {
                    userList = getFrameUserService().listUserByOuGuid(ouguid, null, getUserSession().getBaseOUGuid(),
                            otherCondition, false, true, false, level, secretLevel, filterRule);
                    // At the root, trees 97 and 94 drop the current user from the list; the loop
                    // stops after removing the user, so the iteration does not go on over the
                    // changed list.
                    if (StringUtil.isBlank(ouguid)) {
                        for (FrameUser user : userList) {
                            if (user.getUserGuid().equals(getUserSession().getUserGuid())) {
                                userList.remove(user);
                                break;
                            }
                        }
                    }
                }
                else if (tableName == 94) {
                    // Same as tree 97 except the seventh argument is true.
                    userList = getFrameUserService().listUserByOuGuid(ouguid, null, getUserSession().getBaseOUGuid(),
                            otherCondition, false, true, true, level, secretLevel, filterRule);
                    if (StringUtil.isBlank(ouguid)) {
                        for (FrameUser user : userList) {
                            if (user.getUserGuid().equals(getUserSession().getUserGuid())) {
                                userList.remove(user);
                                break;
                            }
                        }
                    }
                }
                // 查询自身
                else if (tableName == 103 && StringUtil.isBlank(ouguid)) {
                    // Tree 103 at the root merges the users of the user's own and related
                    // organizations. A user is added only while its guid does not yet appear in
                    // the semicolon-joined buffer. The merged users go straight into list, and
                    // userList stays empty, so the final step below adds nothing.
                    List<FrameUser> allUserList = new ArrayList<>();
                    List<FrameOu> ouList = getFirstLevelSelfTreeWithSecOu();
                    if (ouList != null && !ouList.isEmpty()) {
                        for (FrameOu ou : ouList) {
                            List<FrameUser> tList = getFrameUserService().listUserByOuGuid(ou.getOuguid(), null, null,
                                    otherCondition, false, true, false, level, secretLevel, filterRule);
                            allUserList.addAll(tList);
                        }
                    }
                    StringBuffer userGuids = new StringBuffer();
                    list = new ArrayList<>();
                    if (allUserList != null && !allUserList.isEmpty()) {
                        for (FrameUser user : allUserList) {
                            if (!(userGuids.indexOf(user.getUserGuid()) >= 0)) {
                                list.add(user);
                                userGuids.append(user.getUserGuid() + ";");
                            }
                        }
                    }
                }
                else if (tableName == 12) {
                    // Tree 12 passes null as tenant and true as the fifth argument, as its other
                    // user queries do.
                    userList = getFrameUserService().listUserByOuGuid(ouguid, null, null, otherCondition, true, true,
                            false, level, secretLevel, filterRule);
                }
                else if (tableName == 13) {
                    // A non-blank filter without a colon is cleared, so only filters such as the
                    // "name:" one built above reach the service.
                    if (StringUtil.isNotBlank(otherCondition) && !otherCondition.contains(":")) {
                        otherCondition = "";
                    }
                    userList = getFrameUserService().listUserByOuGuid(ouguid, null, tenantGuid, otherCondition, false,
                            true, false, level, secretLevel, filterRule);
                    // With withoutSub, a user from another organization is kept only when that
                    // organization has the same base organization as the requested one. Example:
                    // requested base B, user organization with base C, so the user is removed. The
                    // check runs only when the requested organization has a base guid.
                    if (userList != null && !userList.isEmpty() && withoutSub) {
                        FrameOu baseOu = getFrameOuService().getOuByOuGuid(ouguid);
                        if (StringUtil.isNotBlank(baseOu.getBaseOuguid())) {
                            Iterator<FrameUser> it = userList.iterator();
                            while (it.hasNext()) {
                                FrameUser temp = it.next();
                                if (!temp.getOuGuid().equals(ouguid)) {
                                    FrameOu tempOu = getFrameOuService().getOuByOuGuid(temp.getOuGuid());
                                    if (!baseOu.getBaseOuguid().equals(tempOu.getBaseOuguid())) {
                                        it.remove();
                                    }
                                }
                            }
                        }
                    }
                }
                else {
                    userList = getFrameUserService().listUserByOuGuid(ouguid, null, tenantGuid, otherCondition, false,
                            true, false, level, secretLevel, filterRule);
                }
                if (userList != null) {
                    // The search text is applied here only if it was not already sent as a service
                    // filter; otherwise the service result is used as it is.
                    if (!StringUtil.isBlank(obj.getSearchCondition()) && !conditonOK) {
                        for (FrameUser item : userList) {
                            if (item.getDisplayName().indexOf(obj.getSearchCondition()) != -1) {
                                list.add(item);
                            }
                        }
                    }
                    else {
                        list.addAll(userList);
                    }
                }
            }
        }
        return list;
    }

    /**
     * Stores the flag read by the tree 13 root branch of getOneLevelOuUser.
     */
    public void setAotherCondition(String aotherCondition) {
        this.aotherCondition = aotherCondition;
    }

    /**
     * Looks up the user service on first use and keeps it for later calls; the other service
     * getters follow the same pattern.
     */
    public IUserService getFrameUserService() {
        if (userService == null) {
            userService = (IUserService) ContainerFactory.getContainInfo().getComponent(IUserService.class);
        }
        return userService;
    }

    public IOuService getFrameOuService() {
        if (ouService == null) {
            ouService = ContainerFactory.getContainInfo().getComponent(IOuService.class);
        }
        return ouService;
    }

    public IJobService getFrameJobService() {
        if (jobService == null) {
            jobService = (IJobService) ContainerFactory.getContainInfo().getComponent(IJobService.class);
        }
        return jobService;
    }

    public IModuleService getFrameModuleService() {
        if (moduleService == null) {
            moduleService = (IModuleService) ContainerFactory.getContainInfo().getComponent(IModuleService.class);
        }
        return moduleService;
    }

    public IRoleService getFrameRoleService() {
        if (roleService == null) {
            roleService = ContainerFactory.getContainInfo().getComponent(IRoleService.class);
        }
        return roleService;
    }

    public ITableBasicInfoService getTableBasicInfoService() {
        if (tableBasicInfoService == null) {
            tableBasicInfoService = (ITableBasicInfoService) ContainerFactory.getContainInfo()
                    .getComponent(ITableBasicInfoService.class);
        }
        return tableBasicInfoService;
    }

    public ICategoryService getTableCategoryService() {
        if (categoryService == null) {
            categoryService = ContainerFactory.getContainInfo().getComponent(ICategoryService.class);
        }
        return categoryService;
    }

    /**
     * Uses the short name when enabled and non-blank; otherwise, or when the short name is blank,
     * the full name.
     */
    protected String getOuName(FrameOu ou) {
        String result = null;
        if (isShowShort()) {
            result = ou.getOushortName();
        }
        if (StringUtil.isBlank(result)) {
            result = ou.getOuname();
        }

        return result;
    }

    /**
     * Reads usermanage_tree_ouname_showshot once: only "1" enables short names. The result is
     * cached in showShort until a setter replaces it.
     */
    private Boolean isShowShort() {
        if (showShort == null) {
            showShort = false;
            String show = ConfigUtil.getFrameConfigPropertiesPrior("usermanage_tree_ouname_showshot");
            if (StringUtil.isNotBlank(show) && "1".equalsIgnoreCase(show)) {
                showShort = true;
            }
        }
        return showShort;
    }

    /**
     * Read from config on every call: "1" gives "module4OuWithParent", and any other value,
     * including a missing one, gives "all".
     */
    private String getModuleBaseOuShowType() {
        String moduleBaseOuShowType = "";
        String module4OuShowWithParent = ConfigUtil
                .getFrameConfigPropertiesPrior("usermanage_tree_module4oushowwithparent");
        if ("1".equals(module4OuShowWithParent)) {
            moduleBaseOuShowType = "module4OuWithParent";
        }
        else {
            moduleBaseOuShowType = "all";
        }
        return moduleBaseOuShowType;
    }

    /**
     * Passing null makes isShowShort read the config again on its next call.
     */
    public void setShowShort(Boolean showShort) {
        this.showShort = showShort;
    }

    /**
     * Affects the node IDs produced by later conversions of user lists.
     */
    public void setUserWithOuGuid(boolean userWithOuGuid) {
        this.userWithOuGuid = userWithOuGuid;
    }

    public void setRecureMsg(boolean recureMsg) {
        this.recureMsg = recureMsg;
    }

    /**
     * Set to false to stop organization listing in getOneLevelOuUser and to query users with level
     * 1.
     */
    public void setRecureOu(boolean recureOu) {
        this.recureOu = recureOu;
    }

    public String getTenantGuid() {
        return tenantGuid;
    }

    /**
     * Used as the tenant argument of user queries and counts, and as the start organization in
     * getTotalLevelOuUser for trees without a special case.
     */
    public void setTenantGuid(String tenantGuid) {
        this.tenantGuid = tenantGuid;
    }

    public boolean isOwnDepartmentOwnTopOu() {
        return ownDepartmentOwnTopOu;
    }

    /**
     * Takes effect only for tree 100 in getTopOu.
     */
    public void setOwnDepartmentOwnTopOu(boolean ownDepartmentOwnTopOu) {
        this.ownDepartmentOwnTopOu = ownDepartmentOwnTopOu;
    }

    public Boolean getHasSubTable() {
        return hasSubTable;
    }

    public void setHasSubTable(Boolean hasSubTable) {
        this.hasSubTable = hasSubTable;
    }

    public String getForbidOuCheckLevel() {
        return forbidOuCheckLevel;
    }

    /**
     * Only "1" and "2" have an effect when organization nodes are built.
     */
    public void setForbidOuCheckLevel(String forbidOuCheckLevel) {
        this.forbidOuCheckLevel = forbidOuCheckLevel;
    }

    public boolean getWithoutSub() {
        return withoutSub;
    }

    /**
     * Read only for tree 13.
     */
    public void setWithoutSub(boolean withoutSub) {
        this.withoutSub = withoutSub;
    }

    public Integer getSecretLevel() {
        return secretLevel;
    }

    public void setSecretLevel(Integer secretLevel) {
        this.secretLevel = secretLevel;
    }

    public String getFilterRule() {
        return filterRule;
    }

    public void setFilterRule(String filterRule) {
        this.filterRule = filterRule;
    }

    /**
     * Config usermanage_ou_tree_rootname overrides the root label; a blank value falls back to
     * "所有部门".
     */
    public String getOuTreeRootName() {
        // 增加配置项，用于自定义机构树节点名称，缺省为所有部门
        String rootName = ConfigUtil.getFrameConfigPropertiesPrior("usermanage_ou_tree_rootname");
        return StringUtil.isNotBlank(rootName) ? rootName : "所有部门";
    }

    /**
     * Config usermanage_user_tree_rootname overrides the root label; a blank value falls back to
     * "所有用户".
     */
    public String getUserTreeRootName() {
        // 增加配置项，用于自定义用户树节点名称，缺省为所有用户
        String rootName = ConfigUtil.getFrameConfigPropertiesPrior("usermanage_user_tree_rootname");
        return StringUtil.isNotBlank(rootName) ? rootName : "所有用户";
    }
}
