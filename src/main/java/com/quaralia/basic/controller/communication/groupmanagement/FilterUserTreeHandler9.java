/*
 * Builds the nodes of a lazily loaded selection tree from organisation units, users, jobs, modules
 * and table metadata, with the integer tree type held in tableName choosing which services are
 * asked and how. The constructor fixes that type and may remap it in tenant mode. fetchData,
 * fetchChildCount and fetchTotalData return raw entity lists or SelectItem lists, and
 * changeDBListToTreeDataList turns an entity list into TreeData nodes, keeping only users listed
 * in the application's user setting. These methods share mutable instance state: dealName and
 * select are set by the fetch calls and read by the converter, and otherCondition can be rewritten
 * while a subtree is listed. For type 15, tableName is briefly switched to 10 or 11 and then
 * restored. Services are looked up from the container on first use and cached in their fields.
 */
package com.quaralia.basic.controller.communication.groupmanagement;

import com.quaralia.authenticator.session.OnlineUserHandler;
import com.quaralia.basic.authentication.UserSession;
import com.quaralia.basic.faces.tree.FetchHandler9;
import com.quaralia.basic.faces.tree.TreeData;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.frame.service.metadata.mis.tableinfo.api.ITableBasicInfoService;
import com.quaralia.frame.service.metadata.mis.tableinfo.entity.TableBasicInfo;
import com.quaralia.frame.service.metadata.tablecategory.api.ICategoryService;
import com.quaralia.frame.service.metadata.tablecategory.entity.TableCategory;
import com.quaralia.frame.service.organ.app.api.IAppInfoManageService;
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
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

public class FilterUserTreeHandler9 implements FetchHandler9 {
    /**
     * Each service field starts null and is filled on first use by its getter through
     * ContainerFactory, so code must reach services through the getters and not through these
     * fields.
     */
    private IModuleService moduleService = null;
    private IOuService ouService = null;
    private IUserService userService = null;
    private ICategoryService categoryService = null;
    private ITableBasicInfoService tableBasicInfoService = null;
    private IRoleService roleService = null;
    private IJobService jobService = null;

    /**
     * May be injected by Spring; getAppInfoManageService falls back to a container lookup when the
     * field is still null.
     */
    @Autowired
    private IAppInfoManageService appInfoManageService;

    /**
     * 树的类型
     */
    private int tableName = -1;

    /**
     * For most tree types this is a user filter passed to the user listing and counting calls, for
     * example "ntxFilter:<userGuid>" or "name:<text>". For type 13 it holds the root OU guid
     * instead. getTotalLevelOuUser can overwrite it or set it to null, and that change persists
     * for later calls.
     */
    private String otherCondition = null;
    /**
     * Read only by getOneLevelOuUser: for type 13, the value "need" stops a blank node guid from
     * being replaced with otherCondition.
     */
    private String aotherCondition = null;

    /**
     * Tri-state cache: null means the config has not been read yet, and isShowShort fills it on
     * first use; setShowShort can preset or reset it.
     */
    private Boolean showShort = null;

    /**
     * 为树节点增加额外信息
     */
    private boolean recureMsg = false;
    /**
     * Recomputed on every fetch from whether search text is present; when true, the converter
     * appends the user's OU path from dealUserName to each user title.
     */
    private boolean dealName = false;
    /**
     * Set to true only by a level-2 fetchData, and reset to false after a user list is converted,
     * so relation lookups happen for at most one user conversion after each level-2 fetch.
     */
    private boolean select = false;
    /**
     * When false, getOneLevelOuUser returns no OU children (null), and getTotalLevelOuUser lists
     * users with depth argument 1 instead of 3.
     */
    private boolean recureOu = true;
    /**
     * Filled from the session in tenant mode. It is passed as the tenant argument to user queries
     * and, when no node guid is given, used as the root guid.
     */
    private String tenantGuid = null;
    /**
     * Only consulted for tree type 100, where it makes getTopOu return the user's own OU instead
     * of the service-computed top OU.
     */
    private boolean ownDepartmentOwnTopOu = false;
    /**
     * When true, every converted OU node gets the folder leaf icon.
     */
    private Boolean hasSubTable = false;
    /**
     * "1" makes level-1 OU nodes unclickable, and "2" makes level-1 and level-2 OU nodes
     * unclickable; a blank value disables the check.
     */
    private String forbidOuCheckLevel = "";

    /**
     * appGuid and openAll are passed together to getUserGuidListFromUserSetting to decide which
     * users may appear as nodes.
     */
    private String appGuid = null;
    private boolean openAll;

    /**
     * @param tableName 树的类型
     * @param appGuid 应用标识
     * @param openAll
     */
    public FilterUserTreeHandler9(int tableName, String appGuid, boolean openAll) {
        // Delegating with a null otherCondition still runs the tenant remapping. The 4-argument
        // constructor never assigns appGuid or openAll, so they are set here afterwards.
        this(tableName, null, openAll, null);
        this.appGuid = appGuid;
        this.openAll = openAll;
    }

    /**
     * @param tableName 树的类型
     * @param otherCondition
     * @param openAll
     * @param flag
     */
    public FilterUserTreeHandler9(int tableName, String otherCondition, boolean openAll, String flag) {
        // 租户模式下根据租户标识确定实际的树类型
        if (ConfigUtil.isOpenTenantMode()) {
            // Requires a current UserSession at construction time, because the session is read
            // before any fetch happens.
            tenantGuid = this.getUserSession().getTenantGuid();
            // In tenant mode with a non-blank tenant guid, type 3 becomes 97 for tenant "ouadmin"
            // (case-insensitive) and 95 for "admin" or any other tenant, and type 11 becomes 15.
            // Example: tenant "t1" with type 3 gives 95. A blank tenant, or any other type, keeps
            // the value passed in.
            if (StringUtil.isNotBlank(tenantGuid) && tenantGuid.equalsIgnoreCase("admin")
                    && tableName == 3) {
                this.tableName = 95;
            }
            else if (StringUtil.isNotBlank(tenantGuid) && tenantGuid.equalsIgnoreCase("ouadmin")
                    && tableName == 3) {
                this.tableName = 97;
            }
            else if (StringUtil.isNotBlank(tenantGuid) && tableName == 3) {
                this.tableName = 95;
            }
            else if (StringUtil.isNotBlank(tenantGuid) && tableName == 11) {
                this.tableName = 15;
            }
            else {
                this.tableName = tableName;
            }
        }
        else {
            this.tableName = tableName;
        }
        // Only the exact value "ntxFilter" is expanded, giving for example "ntxFilter:u1" for user
        // u1. The converter later looks for the "ntxFilter:" prefix to choose the branch that
        // shows per-OU user counts.
        if (otherCondition != null && otherCondition.equals("ntxFilter")) {
            otherCondition = otherCondition + ":";
            otherCondition = otherCondition + this.getUserSession().getUserGuid();
        }
        // The flag argument is not read by this constructor.
        this.otherCondition = otherCondition;
    }

    private UserSession getUserSession() {
        return UserSession.getInstance();
    }

    /**
     * Level 2 returns a whole subtree and sets select, level 1 returns direct children, and any
     * other level returns null.
     */
    @Override
    public List fetchData(int level, int parentOrSub, TreeData obj) {
        // Recomputed on every call, so user-title decoration follows the search text of the
        // current request.
        dealName = StringUtil.isNotBlank(obj.getSearchCondition());
        List tmplist = null;
        if (level == 2) {
            select = true;
            tmplist = this.getTotalLevelData(parentOrSub, obj);
        }
        else if (level == 1) {
            tmplist = this.getOneLevelData(parentOrSub, obj);
        }

        return tmplist;
    }

    /**
     * @param parentOrSub
     * @param obj
     * @return
     */
    public List getTotalLevelData(int parentOrSub, TreeData obj) {
        // For OU and user types the returned list comes from getTotalLevelOuUser and can hold
        // SelectItem or FrameUser entries; the other branches build SelectItem entries; unknown
        // types return an empty list.
        List list = new ArrayList();
        SelectItem item = null;

        switch (this.tableName) {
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
        case 103:
            list = this.getTotalLevelOuUser(parentOrSub, obj);
            break;
        case 8:
            // Type 8 lists the tables of the category whose number is in the node's objectcode,
            // using the table id as a string for the item value.
            List<TableBasicInfo> templist = this.getTableBasicInfoService()
                    .listTableByCategoryNum(obj.getObjectcode());
            if (templist != null && templist.size() > 0) {
                for (TableBasicInfo basicInfo : templist) {
                    item = new SelectItem(String.valueOf(basicInfo.getTableID()), basicInfo.getTableName());
                    list.add(item);
                }
            }
            break;
        case 11:
            // Type 11 pairs the job's ';'-separated belong user guids with its ';'-separated
            // display names by index. Example: "u1;u2" with "A;B" gives items (u1,A) and (u2,B).
            // The names string needs at least as many entries as the guid string.
            if (StringUtil.isNotBlank(obj.getObjectGuid())) {
                FrameJob frameJob = this.getFrameJobService().getDetail(obj.getObjectGuid());

                String belongUserguid = frameJob.getBelongUserGuid();
                if (belongUserguid != null && !belongUserguid.equals("")) {
                    String[] belongUsername = frameJob.getBelongDisplayName().split(";");
                    String[] guidlist = belongUserguid.split(";");
                    for (int i = 0; i < guidlist.length; i++) {
                        SelectItem si = new SelectItem(guidlist[i], belongUsername[i]);
                        list.add(si);
                    }
                }
            }
            break;
        case 15:
            // A blank path means the node is an OU, so belong users are gathered from every job
            // that listJobByOu returns for it. A non-blank path marks a job node: the converter
            // sets it to "NotLastLevel:guidinit" for type 15 jobs.
            if (StringUtil.isBlank(obj.getPath())) {

                List<FrameJob> job = this.getFrameJobService().listJobByOu(obj.getObjectGuid(), true);
                if (job != null && job.size() > 0) {
                    for (FrameJob frameJob : job) {
                        String belongUserguid = frameJob.getBelongUserGuid();
                        if (belongUserguid != null && !belongUserguid.equals("")) {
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
                // Switches to type 11 so the job branch above is reused, then switches back. Every
                // other method reads tableName, so it must be restored afterwards; an exception in
                // between would leave the instance as type 11.
                this.tableName = 11;
                list = this.getTotalLevelData(4, obj);
                this.tableName = 15;
            }
            break;
        case 93:
            // Type 93 lists modules under the node's module code that the session's admin flags,
            // OUs, user and roles may see, with depth argument 3.
            List<FrameModule> tmplist = this.getFrameModuleService().listModuleByCodeHasRight(
                    this.getUserSession().isAdmin(), this.getUserSession().isOuAdmin(),
                    this.getUserSession().getBaseOUGuid(), this.getUserSession().getOuGuid(),
                    this.getUserSession().getUserGuid(), this.getUserSession().getUserRoleList(), obj.getObjectcode(),
                    3);
            if (tmplist != null) {
                for (FrameModule module : tmplist) {
                    item = new SelectItem(module.getModuleGuid(), module.getModuleName());
                    list.add(item);
                }
            }
            break;
        default:
            break;
        }
        return list;
    }

    /**
     * @param parentOrSub
     * @param obj
     * @return
     */
    @SuppressWarnings("unchecked")
    public List getOneLevelData(int parentOrSub, TreeData obj) {

        // Returns raw entities (FrameOu, FrameUser, FrameJob, FrameModule, TableCategory or
        // TableBasicInfo) for changeDBListToTreeDataList, or null when no branch fills the list.
        List tmplist = null;
        String guid = null;
        if (obj != null) {
            guid = obj.getObjectGuid();
        }

        // A missing guid becomes "" so that later blank checks behave the same for null and empty
        // values.
        if (guid == null) {
            guid = "";
        }

        switch (this.tableName) {
        case 3:
        case 10:
        case 12:
        case 13:
        case 15:
        case 94:
        case 95:
        case 96:
        case 97:
        case 99:
        case 100:
        case 103:
            // Here type 15 goes through the OU/user helper, which handles its mix of jobs and
            // users, while type 102 is handled by the module branch below.
            tmplist = this.getOneLevelOuUser(parentOrSub, obj);
            break;
        case 8:
            // Type 8: parentOrSub 3 asks for sub-categories of the node's category number. Any
            // other value lists that category's tables, but only when the node has a guid.
            if (parentOrSub == 3) {
                tmplist = this.getTableCategoryService().getTableCategoryList(obj.getObjectcode(), 1);
            }
            else {
                if (StringUtil.isNotBlank(guid)) {
                    tmplist = this.getTableBasicInfoService().listTableByCategoryNum(obj.getObjectcode());
                }
            }
            break;
        case 11:
            // Type 11 has no folder children, so parentOrSub 3 leaves the result null. Otherwise
            // it builds FrameUser objects holding only a guid and a display name, taken index by
            // index from the job's ';' lists, so that the converter treats them as user nodes.
            if (parentOrSub == 3) {
                break;
            }
            else {
                tmplist = new ArrayList();
                if (StringUtil.isNotBlank(guid)) {
                    FrameJob frameJob = this.getFrameJobService().getDetail(guid);
                    if (frameJob != null) {
                        String belongUserguid = frameJob.getBelongUserGuid();
                        if (belongUserguid != null && !belongUserguid.equals("")) {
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
                break;
            }
        case 93:
            // The same rights-filtered module query as type 93 in getTotalLevelData, but with
            // depth argument 2.
            tmplist = this.getFrameModuleService().listModuleByCodeHasRight(this.getUserSession().isAdmin(),
                    this.getUserSession().isOuAdmin(), this.getUserSession().getBaseOUGuid(),
                    this.getUserSession().getOuGuid(), this.getUserSession().getUserGuid(),
                    this.getUserSession().getUserRoleList(), obj.getObjectcode(), 2);
            break;
        case 98:
            // Type 98 lists child modules by code, with no OU restriction and no show type.
            tmplist = this.getFrameModuleService().listModuleByCode(obj.getObjectcode(), null, null, 2);
            break;
        case 101:
            // For type 101 the root node (blank guid) passes a null module code. Both calls scope
            // to the base OU and use the show type taken from config.
            if (StringUtil.isBlank(guid)) {
                tmplist = this.getFrameModuleService().listModuleByCode(null, this.getUserSession().getBaseOUGuid(),
                        this.getModuleBaseOuShowType(), 2);
            }
            else {
                tmplist = this.getFrameModuleService().listModuleByCode(obj.getObjectcode(),
                        this.getUserSession().getBaseOUGuid(), this.getModuleBaseOuShowType(), 2);
            }
            break;
        case 102:
            // Type 102 uses the fixed show type "module4Ou" and no OU guid.
            tmplist = this.getFrameModuleService().listModuleByCode(obj.getObjectcode(), null, "module4Ou", 2);
            break;
        default:
            break;
        }
        return tmplist;
    }

    /**
     * 获取TopOU
     * 
     * @return
     */
    public FrameOu getTopOu() {
        // Types 95, 103 and 94 ask the OU service for the top OU computed from the user's OU and
        // base OU. Type 100 does the same unless ownDepartmentOwnTopOu is set. Any other type
        // returns the base OU itself.
        if (this.tableName == 95 || tableName == 103) {
            return this.getFrameOuService().getTopOu(this.getUserSession().getOuGuid(),
                    this.getUserSession().getBaseOUGuid());
        }
        else if (tableName == 100) {
            if (this.ownDepartmentOwnTopOu) {
                return this.getFrameOuService().getOuByOuGuid(this.getUserSession().getOuGuid());
            }
            else {
                return this.getFrameOuService().getTopOu(this.getUserSession().getOuGuid(),
                        this.getUserSession().getBaseOUGuid());
            }
        }
        else if (tableName == 94) {
            return this.getFrameOuService().getTopOu(this.getUserSession().getOuGuid(),
                    this.getUserSession().getBaseOUGuid());
        }
        else {
            return this.getFrameOuService().getOuByOuGuid(this.getUserSession().getBaseOUGuid());
        }
    }

    /**
     * 获取展示树用的顶层部门
     * 
     * @return
     */
    public FrameOu getOwnTopOu() {
        // Falls back in order: the top OU, then the user's own OU, then a new unsaved FrameOu that
        // has only a fixed code and name set. The result is therefore never null.
        FrameOu ou = this.getTopOu();
        if (ou == null) {
            ou = this.getFrameOuService().getOuByOuGuid(this.getUserSession().getOuGuid());
        }
        if (ou == null) {
            // 给一个默认的OU
            ou = new FrameOu();
            ou.setOucode("0013");
            ou.setOuname("系统管理部");
        }
        return ou;
    }

    /**
     * 展示树用的顶层部门
     * 
     * @param topOu
     * @param ownOuTreeLevel
     * @return
     */
    public FrameOu getOwnTopParentOu(FrameOu topOu, Integer ownOuTreeLevel) {
        // Walks up the current user's parent OU chain from the data-permission top OU by
        // ownOuTreeLevel - 1 entries. Example: with realTop at index 3 and ownOuTreeLevel 2, the
        // entry at index 2 is returned. A level of 0 or less returns topOu unchanged.
        FrameOu result = topOu;
        if (ownOuTreeLevel > 0) {
            // 后台数据权限的顶层部门
            FrameOu realTop = this.getFrameOuService().getTopParentOu(topOu.getOuguid(),
                    this.getUserSession().getBaseOUGuid());
            List<FrameOu> parentOuList = this.getFrameOuService().listParentOu(this.getUserSession().getOuGuid(),
                    true);
            if (parentOuList != null && parentOuList.size() > 0) {
                int pSize = parentOuList.size();
                // If realTop is not found in the chain, the last entry is treated as the top.
                int indexTop = parentOuList.size() - 1;
                for (int i = 0; i < pSize; i++) {
                    FrameOu pOu = parentOuList.get(i);
                    if (pOu.getOuguid().equals(realTop.getOuguid())) {
                        indexTop = i;
                        break;
                    }
                }
                // When the step would go below index 0, the given topOu is kept. Example: realTop
                // at index 0 and level 3 gives -2, so topOu is returned.
                if (indexTop - (ownOuTreeLevel - 1) >= 0) {
                    result = parentOuList.get(indexTop - (ownOuTreeLevel - 1));
                }
                return result;
            }
        }
        return result;
    }

    /**
     * 获取TopOU的ouCode
     * 
     * @return
     */
    public String getTopOuCode() {
        // Returns null when getTopOu finds no OU.
        FrameOu ou = this.getTopOu();
        String oucode = null;
        if (ou != null) {
            oucode = ou.getOucode();
        }
        return oucode;
    }

    @SuppressWarnings("unchecked")
    public List<TreeData> changeDBListToTreeDataList(List objlist) {
        // Null or empty input gives an empty list. The node kind is chosen from the class of the
        // first element only, and every later element is cast to that class, so the list must hold
        // a single entity type.
        List<TreeData> rntlist = new ArrayList<TreeData>();
        TreeData td = null;
        if (objlist != null) {
            // Fetched whenever objlist is non-null, before the element type is known, so non-user
            // lists also trigger this call.
            List<String> userGuidList = this.getAppInfoManageService().getUserGuidListFromUserSetting(appGuid,
                    openAll);
            int length = objlist.size();
            if (length > 0) {
                Object obj = objlist.get(0);
                if (obj != null && obj.getClass() != null) {
                    if (obj.getClass() == FrameUser.class) {
                        // When config key "tree_username_distinguish" is "1" (case-insensitive),
                        // the login id is appended to each user title.
                        boolean enable = "1".equalsIgnoreCase(
                                ConfigUtil.getFrameConfigPropertiesPrior("tree_username_distinguish"));
                        // Online status is decided by whether the user's login id is in this list,
                        // which sets the online or offline leaf icon.
                        List<String> onlineList = OnlineUserHandler.getOnlineUser();
                        for (int i = 0; i < length; i++) {
                            td = new TreeData();
                            FrameUser user = (FrameUser) objlist.get(i);
                            // 只保留应用用户设置中的人员
                            if(!userGuidList.contains(user.getUserGuid())){
                            	continue;
                            }
                            td.setObjectGuid(user.getUserGuid());
                            if (dealName) {
                                // dealUserName gives "(Parent-Ou)", "(Ou)" or "" when the user has
                                // no OU.
                                String title = dealUserName(user.getUserGuid());
                                td.setTitle(user.getDisplayName() + title);
                            }
                            else {
                                td.setTitle(user.getDisplayName());
                            }
                            // Type 99 appends the mobile number in parentheses, or "(无)" when it
                            // is null or empty. Title parts are added in this order: name, OU
                            // path, mobile, login id. Example: "Ann(HQ-Sales)(无)(ann)".
                            if (this.tableName == 99) {
                                td.setTitle(td.getTitle() + ((user.getMobile() != null && !user.getMobile().equals(""))
                                        ? "(" + user.getMobile() + ")"
                                        : "(无)"));
                            }
                            if (enable) {
                                td.setTitle(td.getTitle() + "(" + user.getLoginId() + ")");
                            }
                            // Relations are loaded per user only on the first user conversion
                            // after a level-2 fetch, and only when recureMsg is on.
                            if (recureMsg && select) {
                                td.setExtraMsg(this.getFrameUserService().listUserRelation(user.getUserGuid()));
                            }
                            td.setObjectParentGuid(user.getOuGuid());
                            td.setOrderNumber(user.getOrderNumber());
                            td.setIsSubNode("true");
                            if (onlineList.contains(user.getLoginId())) {
                                td.setLeafIcon("mini-tree-user-online");
                            }
                            else {
                                td.setLeafIcon("mini-tree-user-offline");
                            }
                            rntlist.add(td);
                        }

                        // Clearing select limits relation loading to one user conversion per
                        // level-2 fetch; the method returns here, so none of the OU or other
                        // branches run.
                        select = false;
                        return rntlist;
                    }

                    if (obj.getClass() == FrameOu.class) {
                        // OU nodes are built plainly unless the type is 12 or otherCondition
                        // carries an "ntxFilter:" filter. In those cases each OU needs a user
                        // count to decide its title.
                        if (this.tableName != 12 && (otherCondition == null
                                || otherCondition.indexOf("ntxFilter:") == -1)) {
                            for (int i = 0; i < length; i++) {
                                td = new TreeData();
                                FrameOu ou = (FrameOu) objlist.get(i);

                                // 非独立单位节点不可选
                                if (((96 == tableName)
                                        || (97 == tableName))
                                        && !ou.getOuguid().equals(ou.getBaseOuguid())) {
                                    td.setNoClick(true);
                                }

                                if (StringUtil.isNotBlank(forbidOuCheckLevel)) {
                                    boolean noClick = false;
                                    // Example: forbidOuCheckLevel "2" with an OU of level 2 gives
                                    // noClick true; with "1", only level 1 is blocked.
                                    noClick = ("1".equals(forbidOuCheckLevel) && ou.getOuLevel() == 1)
                                            || ("2".equals(forbidOuCheckLevel) && (ou.getOuLevel() == 1 || ou.getOuLevel() == 2));
                                    if (noClick) {
                                        td.setNoClick(true);
                                    }
                                }
                                td.setObjectGuid(ou.getOuguid());
                                td.setTitle(this.getOuName(ou));
                                td.setObjectParentGuid(ou.getParentOuguid());
                                td.setObjectcode(ou.getOucode());
                                td.setOrderNumber(ou.getOrderNumber());
                                if (hasSubTable) {
                                    td.setLeafIcon("mini-tree-folder");
                                }
                                // With recureMsg on, the OU guid is stored as the node's recure
                                // message.
                                if (recureMsg) {
                                    td.setRecureMsg(ou.getOuguid());
                                }
                                rntlist.add(td);
                            }
                        }
                        else {
                            for (int i = 0; i < length; i++) {
                                td = new TreeData();
                                FrameOu ou = (FrameOu) objlist.get(i);
                                int onLineUserCount = 0;
                                // This makes one count call per OU. Type 12 passes true as the
                                // fifth argument and no filter; other types pass otherCondition as
                                // the filter, for example "ntxFilter:u1".
                                if (tableName == 12) {
                                    onLineUserCount = this.getFrameUserService().getUserCountByOuGuid(ou.getOuguid(),
                                            null, this.tenantGuid, null, true, true, false, 3);
                                }
                                else {
                                    onLineUserCount = this.getFrameUserService().getUserCountByOuGuid(ou.getOuguid(),
                                            null, this.tenantGuid, otherCondition, false, true, false, 3);
                                }

                                td.setObjectGuid(ou.getOuguid());
                                // Type 12 drops OUs whose count is 0. Other types keep every OU
                                // and append "(n)" only when n > 0. Example: "Sales(4)".
                                if ((tableName == 12 && onLineUserCount > 0)
                                        || tableName != 12) {
                                    String ouname = this.getOuName(ou);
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
                                    if (hasSubTable) {
                                        td.setLeafIcon("mini-tree-folder");
                                    }
                                    rntlist.add(td);
                                }
                            }
                        }
                    }
                    else if (obj.getClass() == TableCategory.class) {
                        for (int i = 0; i < length; i++) {
                            td = new TreeData();

                            TableCategory tc = (TableCategory) objlist.get(i);
                            // Category id becomes the node guid and category number becomes
                            // objectcode, because the category branches of getOneLevelData and
                            // fetchChildCount read getObjectcode.
                            td.setObjectGuid(String.valueOf(tc.getCategoryID()));
                            td.setTitle(tc.getCategoryName());
                            td.setObjectcode(tc.getCategoryNum());

                            rntlist.add(td);
                        }
                    }
                    else if (obj.getClass() == TableBasicInfo.class) {
                        TableBasicInfo tbi = null;
                        for (int i = 0; i < length; i++) {
                            tbi = (TableBasicInfo) objlist.get(i);
                            td = new TreeData();

                            // Table nodes carry only a title and the table id as their guid.
                            td.setTitle(tbi.getTableName());
                            td.setObjectGuid(String.valueOf(tbi.getTableID()));
                            rntlist.add(td);
                        }
                    }
                    else if (obj.getClass() == FrameModule.class) {
                        FrameModule fm = null;
                        for (int i = 0; i < length; i++) {
                            td = new TreeData();
                            fm = (FrameModule) objlist.get(i);
                            // Module code goes into objectcode, because the module queries for
                            // child modules read getObjectcode.
                            td.setObjectcode(fm.getModuleCode());
                            td.setObjectGuid(fm.getModuleGuid());
                            td.setTitle(fm.getModuleName());
                            rntlist.add(td);
                        }
                    }
                    else if (obj.getClass() == FrameJob.class) {
                        FrameJob fm = null;
                        for (int i = 0; i < length; i++) {
                            td = new TreeData();
                            fm = (FrameJob) objlist.get(i);
                            // Job nodes store the base OU guid in objectcode and the job's OU as
                            // the parent guid.
                            td.setObjectcode(fm.getBaseOuGuid());
                            td.setObjectGuid(fm.getJobGuid());
                            td.setObjectParentGuid(fm.getOuGuid());
                            td.setTitle(fm.getJobName());
                            // The non-blank path set here is what getTotalLevelData and
                            // getOneLevelOuUser check to recognise a type 15 node as a job. "(职位)"
                            // is appended to the title.
                            if (tableName == 15) {
                                td.setPath("NotLastLevel:guidinit");
                                td.setTitle(td.getTitle() + "(职位)");
                            }
                            else if (otherCondition == null) {
                            }
                            // Type 10 job nodes are marked as sub-nodes.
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
     * @param td
     * @param anotherList
     */
    public void setOnlineOrNot(TreeData td, List anotherList) {
        // Only sets the sub-node flag on td.
        td.setIsSubNode("true");
    }

    /**
     * Whole-tree search. For OU and user types it returns FrameUser entities when hasUser is true
     * and name-matched FrameOu entities otherwise; type 101 returns name-matched modules; other
     * types return null.
     */
    @SuppressWarnings("unchecked")
    public List fetchTotalData(String condition, boolean hasUser) {
        // Set the same way as in fetchData, so users found by a search show their OU path.
        dealName = StringUtil.isNotBlank(condition);
        List list = null;
        switch (this.tableName) {
        case 3:
        case 10:
        case 12:
        case 13:
        case 15:
        case 94:
        case 95:
        case 96:
        case 97:
        case 99:
        case 100:
        case 103:
            String ouguid = null;
            FrameOu ou = null;
            // Types 100, 95 and 94 limit the search to the top OU. When search text is given and
            // config "tree_usersearch_ownou" is "0", the root becomes null so the search is not
            // limited.
            if (this.tableName == 100 || tableName == 95 || tableName == 94) {
                ou = this.getTopOu();
                if (ou != null) {
                    ouguid = ou.getOuguid();
                    if (StringUtil.isNotBlank(condition)) {
                        String limit = ConfigUtil.getFrameConfigPropertiesPrior("tree_usersearch_ownou");
                        if ("0".equalsIgnoreCase(limit)) {
                            ouguid = null;
                        }
                    }
                }
            }
            else if (this.tableName == 13 || this.tableName == 95 || this.tableName == 94) {
                // For type 13, otherCondition holds the root OU guid, so it becomes the search
                // root.
                ouguid = otherCondition;
            }
            // The search text is passed as "name:<text>", for example "name:Li". Type 97 uses the
            // base OU guid as the scope argument, while other types pass tenantGuid.
            if (hasUser) {
                if (this.tableName == 97) {
                    list = this.getFrameUserService().listUserByOuGuid(ouguid, null, this.getUserSession().getBaseOUGuid(), "name:" + condition, false, true, false, 3);
                } else {
                    list = this.getFrameUserService().listUserByOuGuid(ouguid, null, tenantGuid, "name:" + condition, false, true, false, 3);
                }
            }
            else {
                List<FrameOu> ouList = new ArrayList<FrameOu>();
                // OU candidates are chosen by type: 96 uses dependent OUs from the root, 97 and
                // the default use listOu under the resolved root, 95 also puts the top OU first,
                // and 103 uses the user's own and secondary OUs with their descendants.
                if (this.tableName == 96) {
                    ouList = this.getFrameOuService().listDependOuByParentGuid("", condition, 2);
                }
                else if (this.tableName == 97) {
                    ouList = this.getFrameOuService().listOu(condition, null, ouguid, null, null,
                            this.getUserSession().getBaseOUGuid(), false);
                }
                else if (this.tableName == 95) {
                    if (ou != null) {
                        ouList.add(ou);
                    }
                    ouList.addAll(this.getFrameOuService().listOu(condition, null, ouguid, null, null,
                            this.getUserSession().getBaseOUGuid(), false));
                }
                else if (this.tableName == 103) {
                    ouList = this.getAllLevelSelfTreeWithSecOu(condition);
                }
                else {
                    ouList = this.getFrameOuService().listOu(condition, null, ouguid, null, null, null, false);
                }

                // Keeps only OUs whose full name contains the text. Blank text or no candidates
                // leaves the result null, so an OU search without text returns null.
                if (ouList != null && ouList.size() > 0 && StringUtil.isNotBlank(condition)) {
                    list = new ArrayList();
                    for (FrameOu item : ouList) {
                        if (item.getOuname().indexOf(condition) != -1) {
                            list.add(item);
                        }
                    }
                }
            }
            break;
        case 101:
            List<FrameModule> moduleList = this.getFrameModuleService().listModuleByCode(null,
                    this.getUserSession().getBaseOUGuid(), this.getModuleBaseOuShowType(), 3);
            // Type 101 keeps modules whose name contains the text; blank text leaves the result
            // null.
            if (moduleList != null && StringUtil.isNotBlank(condition)) {
                list = new ArrayList();
                for (FrameModule item : moduleList) {
                    if (item.getModuleName().indexOf(condition) != -1) {
                        list.add(item);
                    }
                }
            }
            break;
        default:
            break;
        }
        return list;
    }

    /**
     * Builds the title suffix from the user's OU and its parent name. Example: parent "HQ" and OU
     * "Sales" give "(HQ-Sales)". A blank parent name gives "(Sales)", and a user with no OU gives
     * "".
     */
    private String dealUserName(String userGuid) {
        String title = "(";
        FrameOu ou = this.getFrameOuService().getOuByUserGuid(userGuid);
        if (ou == null) {
            return "";
        }

        String parentOuName = this.getFrameOuService().getParentOuName(ou.getParentOuguid(), true);
        if (StringUtil.isNotBlank(parentOuName)) {
            title += parentOuName + "-";
        }

        title += ou.getOuname() + ")";
        return title;
    }

    /**
     * parentOrSub 3 counts child OUs; other values count users, or for type 11 report whether the
     * job has belong users. Types not listed, including 15 and the module types, report 0.
     */
    @Override
    public int fetchChildCount(int parentOrSub, TreeData obj) {
        int count = 0;
        String guid = null;
        if (obj != null) {
            guid = obj.getObjectGuid();
        }
        if (guid == null) {
            guid = "";
        }

        switch (this.tableName) {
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
        case 103:
            if (parentOrSub == 3) {
                // Types 96 and 97 count dependent OUs with depth argument 4, using obj's guid
                // directly rather than the normalised guid; all other OU types use
                // getOuCountByOuguid.
                if (this.tableName == 96) {
                    count = this.getFrameOuService()
                            .listDependOuByParentGuid(obj.getObjectGuid(), null, 4).size();
                }
                else if (this.tableName == 97) {
                    count = this.getFrameOuService()
                            .listDependOuByParentGuid(obj.getObjectGuid(), null, 4).size();
                }
                else {
                    count = this.getFrameOuService().getOuCountByOuguid(null, null, guid, null, true);
                }
            }
            else {
                // Type 11 reports 1 whenever the job has any belong user, however many there are,
                // which marks the node as having children.
                if (this.tableName == 11) {
                    FrameJob frameJob = this.getFrameJobService().getDetail(guid);

                    String belongUserguid = frameJob.getBelongUserGuid();
                    if (belongUserguid != null && !belongUserguid.equals("")) {
                        count = 1;
                    }
                    else {
                        count = 0;
                    }
                }
                else {
                    // Counts users of the OU with depth argument 1, scoped by tenantGuid and with
                    // no extra filter.
                    count = this.getFrameUserService().getUserCountByOuGuid(guid, null, this.tenantGuid, null, false,
                            true, false, 1);
                }

            }
            break;
        case 8:
            // Type 8 counts sub-categories or tables by the node's category number.
            if (parentOrSub == 3) {
                count = this.getTableCategoryService().getTableCategoryCount(obj.getObjectcode());
            }
            else {
                count = this.getTableBasicInfoService().countTable(null, null, null, obj.getObjectcode());
            }
            break;
        default:
            break;
        }
        return count;
    }

    @SuppressWarnings("unchecked")
    private List getOneLevelOuUser(int parentOrSub, TreeData obj) {
        List tmplist = null;
        String guid = obj.getObjectGuid();
        if (parentOrSub == 3) {
            // With recureOu off, OU children are never listed and the result stays null.
            if (recureOu) {
                // A blank node guid is a root request, and the root set depends on the type: 100
                // uses the subtree of getOwnTopOu, 103 the user's own and secondary OUs, 13 the
                // subtree of otherCondition, 95 and 94 a single top OU (or an empty list), 96
                // dependent OUs from "", 97 dependent OUs from the base OU, and otherwise
                // tenantGuid or "".
                if (obj.getObjectGuid() == null || obj.getObjectGuid().equals("")) {
                    if (this.tableName == 100) {
                        tmplist = this.getFrameOuService().listOUByGuid(this.getOwnTopOu().getOuguid(), 5);
                    }
                    else if (tableName == 103) {
                        tmplist = this.getFirstLevelSelfTreeWithSecOu();
                    }
                    else if (this.tableName == 13) {
                        tmplist = this.getFrameOuService().listOUByGuid(otherCondition, 5);
                    }
                    else if (this.tableName == 95 || this.tableName == 94) {
                        FrameOu ou = this.getTopOu();
                        tmplist = new ArrayList<Object>();
                        if (ou != null) {
                            tmplist.add(ou);
                        }
                    }
                    else if (this.tableName == 96) {
                        tmplist = this.getFrameOuService().listDependOuByParentGuid("", null, 3);
                    }
                    else if (this.tableName == 97) {
                        tmplist = this.getFrameOuService().listDependOuByParentGuid(
                                this.getUserSession().getBaseOUGuid(), null, 3);
                    }
                    else {
                        if (ConfigUtil.isOpenTenantMode()) {
                            tmplist = this.getFrameOuService().listOUByGuid(tenantGuid, 5);
                        }
                        else {
                            tmplist = this.getFrameOuService().listOUByGuid("", 5);
                        }
                    }
                }
                else {
                    // For a concrete node, 96 and 97 list dependent OUs, and every other type uses
                    // listOUByGuid with depth argument 5.
                    if (this.tableName == 96) {
                        tmplist = this.getFrameOuService().listDependOuByParentGuid(guid, null, 3);
                    }
                    else if (this.tableName == 97) {
                        tmplist = this.getFrameOuService().listDependOuByParentGuid(guid, null, 3);
                    }
                    else if (this.tableName == 94) {
                        tmplist = new ArrayList<Object>();
                        List<FrameOu> ouList = this.getFrameOuService().listOUByGuid(guid, 5);
                        tmplist = ouList;
                    }
                    else {
                        tmplist = this.getFrameOuService().listOUByGuid(guid, 5);
                    }
                }
            }
        }
        else {
            // Type 10 lists the OU's jobs. A null guid becomes tenantGuid in tenant mode or ""
            // otherwise; an empty guid is passed unchanged.
            if (this.tableName == 10) {
                if (ConfigUtil.isOpenTenantMode()) {
                    if (guid == null) {
                        guid = tenantGuid;
                    }
                }
                else {
                    if (guid == null) {
                        guid = "";
                    }
                }

                tmplist = this.getFrameJobService().listJobByOu(guid, false);
            }
            else if (this.tableName == 15) {
                // Type 15 mixes jobs and users: job nodes (non-blank path) list their belong users
                // through type 11 in getOneLevelData, and OU nodes list their jobs through type 10
                // here. tableName is restored after each call because other methods read it.
                if (obj.getPath() != null && !obj.getPath().equals("")) {
                    this.tableName = 11;
                    tmplist = this.getOneLevelData(4, obj);
                    this.tableName = 15;
                }
                else {
                    this.tableName = 10;
                    tmplist = this.getOneLevelOuUser(4, obj);
                    this.tableName = 15;
                }
            }
            else {
                // Blank node guid: type 100 uses the guid of getOwnTopOu, type 13 uses
                // otherCondition unless aotherCondition is "need", and everything else uses "".
                if ((guid == null) || (guid.equals(""))) {
                    if (this.tableName == 100) {
                        guid = this.getOwnTopOu().getOuguid();
                    }
                    else if (this.tableName == 13 && !"need".equals(aotherCondition)) {
                        guid = otherCondition;
                    }
                    else {
                        guid = (guid == null) ? "" : guid;
                    }
                }
                // Type 12 passes true as the fifth argument; type 13 passes no filter because its
                // otherCondition holds the root guid; the others pass otherCondition as the
                // filter. All use depth argument 1.
                if (tableName == 12) {
                    tmplist = this.getFrameUserService().listUserByOuGuid(guid, null, tenantGuid, otherCondition, true,
                            true, false, 1);
                }
                else if (this.tableName == 13) {
                    tmplist = this.getFrameUserService().listUserByOuGuid(guid, null, tenantGuid, null, false, true,
                            false, 1);
                }
                else {
                    tmplist = this.getFrameUserService().listUserByOuGuid(guid, null, tenantGuid, otherCondition,
                            false, true, false, 1);
                }
            }
        }
        return tmplist;
    }

    /**
     * 获取自己所在部门和所有副岗所在部门
     * 
     * @return
     */
    private List<FrameOu> getFirstLevelSelfTreeWithSecOu() {
        // The user's own OU is always the first entry. It is followed by the OU of each guid from
        // listUserRelation that resolves to an OU, in the order the relations are returned.
        List<FrameOu> fList = new ArrayList<FrameOu>();
        // 本部门
        FrameOu selfOu = this.getFrameOuService().getOuByUserGuid(this.getUserSession().getUserGuid());
        fList.add(selfOu);

        // 副岗所在部门
        List<String> ouguids = this.getFrameUserService().listUserRelation(this.getUserSession().getUserGuid());
        List<String> dealedGuids = new ArrayList<String>();
        if (ouguids != null && ouguids.size() > 0) {
            for (String ouguid : ouguids) {
                if (!dealedGuids.contains(ouguid)) {
                    FrameOu ou = this.getFrameOuService().getOuByOuGuid(ouguid);
                    if (ou != null) {
                        fList.add(ou);
                    }
                }
            }
        }
        return fList;
    }

    /**
     * 获取自己所在部门和所有副岗所在部门，包括其下各级部门
     * 
     * @param condition
     * @return
     */
    private List<FrameOu> getAllLevelSelfTreeWithSecOu(String condition) {
        // For each first-level OU, adds that OU and then every OU listOu returns under it for the
        // condition. The order is each first-level OU followed by its matches, and fetchTotalData
        // filters the result by name afterwards.
        List<FrameOu> allList = new ArrayList<FrameOu>();
        Set<String> ouguids = new HashSet<String>();
        List<FrameOu> firstLevelList = this.getFirstLevelSelfTreeWithSecOu();
        if (firstLevelList != null && firstLevelList.size() > 0) {
            for (FrameOu firstOu : firstLevelList) {
                if (!ouguids.contains(firstOu.getOuguid())) {
                    allList.add(firstOu);
                }

                List<FrameOu> ouList = this.getFrameOuService().listOu(condition, null, firstOu.getOuguid(), null,
                        null, null, false);
                if (ouList != null && ouList.size() > 0) {
                    for (FrameOu ou : ouList) {
                        if (!ouguids.contains(ou.getOuguid())) {
                            allList.add(ou);
                        }
                    }
                }
            }
        }
        return allList;
    }

    /**
     * @param parentOrSub
     * @param obj
     * @return
     */
    @SuppressWarnings("unchecked")
    private List getTotalLevelOuUser(int parentOrSub, TreeData obj) {
        // Level-2 helper: OU mode returns SelectItem(guid, name), job mode (type 10) returns
        // SelectItem(jobGuid, jobName), and user mode returns FrameUser entities.
        List list = new ArrayList();
        String ouguid = obj.getObjectGuid();
        // A blank node guid is resolved by type. Type 13 moves otherCondition into ouguid and
        // clears the field, so it no longer acts as a filter in this or later calls. Type 100 uses
        // getOwnTopOu, 95 and 94 use the top OU (empty result if none), and the rest use
        // tenantGuid.
        if (ouguid == null || ouguid.equals("")) {
            if (this.tableName == 13) {
                ouguid = otherCondition;
                otherCondition = null;
            }
            else if (this.tableName == 100) {
                ouguid = this.getOwnTopOu().getOuguid();
            }
            else if (tableName == 95 || this.tableName == 94) {
                FrameOu ou = this.getTopOu();
                if (ou == null) {
                    return list;
                }
                ouguid = ou.getOuguid();
            }
            else {
                ouguid = tenantGuid;
            }
        }
        if (parentOrSub == 3) {
            List<FrameOu> ouList = null;
            // Types 96 and 97 list dependent OUs (97 from the base OU with depth argument 4 when
            // no root is known); the others use listOUByGuid with depth argument 4.
            if (this.tableName == 96) {
                ouList = this.getFrameOuService().listDependOuByParentGuid(ouguid, null, 2);
            }
            else if (this.tableName == 97) {
                if (StringUtil.isBlank(ouguid)) {
                    ouList = this.getFrameOuService().listDependOuByParentGuid(this.getUserSession().getBaseOUGuid(),
                            null, 4);
                }
                else {
                    ouList = this.getFrameOuService().listDependOuByParentGuid(ouguid, null, 2);
                }
            }
            else {
                ouList = this.getFrameOuService().listOUByGuid(ouguid, 4);
            }

            int size = ouList.size();
            // Without search text every OU is returned; with it, only OUs whose full name contains
            // the text.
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
            if (this.tableName == 10) {
                List<FrameJob> job = this.getFrameJobService().listJobByOu(ouguid, true);
                int size = job.size();
                for (int i = 0; i < size; i++) {
                    FrameJob item = job.get(i);
                    list.add(new SelectItem(item.getJobGuid(), item.getJobName()));
                }
            }
            else {
                /**
                 * 当成name:xxx 传给下面的listUserByOuguid（）去查询
                 */
                boolean conditonOK = false;
                // When there is no filter and search text is present, the text is stored as
                // "name:<text>" so the service does the filtering, and conditonOK skips the local
                // name filter below. The field keeps this value, so later calls on this instance
                // reuse it as their filter.
                if (StringUtil.isBlank(otherCondition) && StringUtil.isNotBlank(obj.getSearchCondition())) {
                    otherCondition = "name:" + obj.getSearchCondition();
                    conditonOK = true;
                }
                List<FrameUser> userList = new ArrayList<FrameUser>();
                // Depth argument 3 when recureOu is on, 1 when it is off.
                int level = 3;
                if (!recureOu) {
                    level = 1;
                }
                if (tableName == 97) {
                    userList = this.getFrameUserService().listUserByOuGuid(ouguid, null,
                            this.getUserSession().getBaseOUGuid(), otherCondition, false, true, false, level);
                    // For types 97 and 94 at an unresolved root, the current user's own entry is
                    // removed; only the first match is removed.
                    if (StringUtil.isBlank(ouguid)) {
                        for (FrameUser user : userList) {
                            if (user.getUserGuid().equals(this.getUserSession().getUserGuid())) {
                                userList.remove(user);
                                break;
                            }
                        }
                    }
                }
                else if (tableName == 94) {
                    // Type 94 differs from 97 by passing true as the seventh argument.
                    userList = this.getFrameUserService().listUserByOuGuid(ouguid, null,
                            this.getUserSession().getBaseOUGuid(), otherCondition, false, true, true, level);
                    if (StringUtil.isBlank(ouguid)) {
                        for (FrameUser user : userList) {
                            if (user.getUserGuid().equals(this.getUserSession().getUserGuid())) {
                                userList.remove(user);
                                break;
                            }
                        }
                    }
                }
                else if (tableName == 103 && StringUtil.isBlank(ouguid)) {
                    List<FrameUser> allUserList = new ArrayList<FrameUser>();
                    List<FrameOu> ouList = this.getFirstLevelSelfTreeWithSecOu();
                    if (ouList != null && ouList.size() > 0) {
                        for (FrameOu ou : ouList) {
                            List<FrameUser> tList = this.getFrameUserService().listUserByOuGuid(ou.getOuguid(), null,
                                    null, otherCondition, false, true, false, level);
                            allUserList.addAll(tList);
                        }
                    }

                    String userGuids = "";
                    list = new ArrayList();
                    if (allUserList != null && allUserList.size() > 0) {
                        for (FrameUser user : allUserList) {
                            if (!userGuids.contains(user.getUserGuid())) {
                                list.add(user);
                                userGuids += user.getUserGuid() + ";";
                            }
                        }
                    }
                }
                else {
                    if (tableName == 12) {
                        userList = this.getFrameUserService().listUserByOuGuid(ouguid, null, null, otherCondition, true,
                                true, false, level);
                    }
                    else if (this.tableName == 13) {
                        // Type 13 passes an empty filter because its otherCondition is used as a
                        // root guid, not as a user filter.
                        userList = this.getFrameUserService().listUserByOuGuid(ouguid, null, tenantGuid, "", false, true,
                                false, level);
                    }
                    else {
                        userList = this.getFrameUserService().listUserByOuGuid(ouguid, null, tenantGuid,
                                otherCondition, false, true, false, level);
                    }
                }

                int size = userList.size();
                // Local name filtering runs only when search text exists and was not already
                // passed to the service as "name:<text>".
                if (StringUtil.isBlank(obj.getSearchCondition()) || conditonOK) {
                    list.addAll(userList);
                }
                else {
                    for (int i = 0; i < size; i++) {
                        FrameUser item = userList.get(i);
                        if (item.getDisplayName().indexOf(obj.getSearchCondition()) != -1) {
                            list.add(item);
                        }
                    }
                }
            }
        }
        return list;
    }

    /**
     * Sets the marker read by getOneLevelOuUser for type 13; the value "need" stops otherCondition
     * from being used as the root guid.
     */
    public void setAotherCondition(String aotherCondition) {
        this.aotherCondition = aotherCondition;
    }

    public IUserService getFrameUserService() {
        // Looked up from the container once and then reused from the field for the lifetime of
        // this handler; the other service getters below follow the same pattern.
        if (this.userService == null) {
            this.userService = ContainerFactory.getContainInfo().getComponent(IUserService.class);
        }
        return userService;
    }

    public IOuService getFrameOuService() {
        if (this.ouService == null) {
            this.ouService = ContainerFactory.getContainInfo().getComponent(IOuService.class);
        }
        return ouService;
    }

    public IJobService getFrameJobService() {
        if (this.jobService == null) {
            this.jobService = ContainerFactory.getContainInfo().getComponent(IJobService.class);
        }
        return jobService;
    }

    public IModuleService getFrameModuleService() {
        if (this.moduleService == null) {
            this.moduleService = ContainerFactory.getContainInfo().getComponent(IModuleService.class);
        }
        return moduleService;
    }

    public IRoleService getFrameRoleService() {
        if (this.roleService == null) {
            this.roleService = ContainerFactory.getContainInfo().getComponent(IRoleService.class);
        }
        return roleService;
    }

    public ITableBasicInfoService getTableBasicInfoService() {
        if (this.tableBasicInfoService == null) {
            this.tableBasicInfoService = ContainerFactory.getContainInfo()
                    .getComponent(ITableBasicInfoService.class);
        }
        return tableBasicInfoService;
    }

    public ICategoryService getTableCategoryService() {
        if (this.categoryService == null) {
            this.categoryService = ContainerFactory.getContainInfo().getComponent(ICategoryService.class);
        }
        return categoryService;
    }

    public IAppInfoManageService getAppInfoManageService() {
        // The Spring-injected instance is used when present; otherwise it is taken from the
        // container and kept in the field.
        if (appInfoManageService == null) {
            appInfoManageService = (IAppInfoManageService) ContainerFactory.getContainInfo()
                    .getComponent(IAppInfoManageService.class);
        }
        return appInfoManageService;
    }

    /**
     * 根据配置，返回要显示的在树上显示的组织名称
     * 
     * @param ou
     *            组织对象
     * @return String 组织名称，简称或名称
     */
    private String getOuName(FrameOu ou) {
        String result = null;
        // The short name is used only when config enables it and the OU has a non-blank short
        // name; in every other case the full name is used.
        if (isShowShort()) {
            result = ou.getOushortName();
        }
        if (StringUtil.isBlank(result)) {
            result = ou.getOuname();
        }
        return result;
    }

    /**
     * 是否显示组织简称
     * 
     * @return
     */
    private Boolean isShowShort() {
        // Reads config "usermanage_tree_ouname_showshot" only on first use, and only "1" enables
        // short names. The answer stays cached until setShowShort changes it.
        if (this.showShort == null) {
            this.showShort = false;
            String show = ConfigUtil.getFrameConfigPropertiesPrior("usermanage_tree_ouname_showshot");
            if (StringUtil.isNotBlank(show) && "1".equalsIgnoreCase(show)) {
                this.showShort = true;
            }
        }
        return showShort;
    }

    /**
     * 用户管理-功能树 获取模块对应部门展示类型
     * 
     * @return 模块对应部门展示方式
     */
    private String getModuleBaseOuShowType() {
        String moduleBaseOuShowType = "";

        // Read on every call: "1" gives "module4OuWithParent" and any other value, including a
        // missing one, gives "all". The result is passed as the show-type argument of
        // listModuleByCode.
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
     * Presetting a value skips the config lookup; passing null makes isShowShort read the config
     * again on its next call.
     */
    public void setShowShort(Boolean showShort) {
        this.showShort = showShort;
    }

    /**
     * Together with select, controls whether user nodes load relations; on OU nodes it also stores
     * the guid as the recure message.
     */
    public void setRecureMsg(boolean recureMsg) {
        this.recureMsg = recureMsg;
    }

    /**
     * Turning this off stops OU children from being listed and reduces user listing depth to 1.
     */
    public void setRecureOu(boolean recureOu) {
        this.recureOu = recureOu;
    }

    public String getTenantGuid() {
        return tenantGuid;
    }

    /**
     * Replaces the tenant guid taken from the session; the new value applies to every later count,
     * listing and root lookup.
     */
    public void setTenantGuid(String tenantGuid) {
        this.tenantGuid = tenantGuid;
    }

    public boolean isOwnDepartmentOwnTopOu() {
        return ownDepartmentOwnTopOu;
    }

    /**
     * Affects only tree type 100, through getTopOu and the methods that call it.
     */
    public void setOwnDepartmentOwnTopOu(boolean ownDepartmentOwnTopOu) {
        this.ownDepartmentOwnTopOu = ownDepartmentOwnTopOu;
    }

    public Boolean getHasSubTable() {
        return hasSubTable;
    }

    /**
     * A non-null value is expected, because the converter unboxes it for every OU node.
     */
    public void setHasSubTable(Boolean hasSubTable) {
        this.hasSubTable = hasSubTable;
    }

    public String getForbidOuCheckLevel() {
        return forbidOuCheckLevel;
    }

    /**
     * Expects "1", "2" or a blank value; any other value disables no OU nodes.
     */
    public void setForbidOuCheckLevel(String forbidOuCheckLevel) {
        this.forbidOuCheckLevel = forbidOuCheckLevel;
    }

}
