/*
 * Creates or edits one commission (delegation) setting, held in the fcs field. pageLoad fills fcs
 * with defaults for a new setting or loads it by guid, records "add" in view data and sends
 * department callbacks through hasSeconOu. Three lazily built trees let the user pick the lead
 * user, the commission user and, when the lead user has part-time departments, a department.
 * addCommission and saveCommission read those picks through setDataFromTree, validate them,
 * persist fcs and write a system log entry. The view-data "add" flag decides which of the two may
 * run. authorize limits requests of type "own" to settings led by the current user.
 */
package com.quaralia.basic.controller.sysconf.commission;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.basic.controller.RightRelation;
import com.quaralia.basic.controller.authorize.IAuthorize;
import com.quaralia.basic.controller.authorize.ServiceRightDefense;
import com.quaralia.basic.controller.orga.user.OuUserTree;
import com.quaralia.basic.faces.tree.EpointTreeHandler9;
import com.quaralia.basic.faces.tree.FetchHandler9;
import com.quaralia.basic.faces.tree.LazyTreeModal9;
import com.quaralia.basic.faces.tree.TreeData;
import com.quaralia.core.dto.CoreUtil;
import com.quaralia.core.dto.RequestContext;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.frame.service.OrganLogCode;
import com.quaralia.frame.service.message.commission.api.ICommisssionSetServiceInternal;
import com.quaralia.frame.service.message.commission.entity.FrameCommissionSet;
import com.quaralia.frame.service.organ.ou.api.IOuService;
import com.quaralia.frame.service.organ.ou.entity.FrameOu;
import com.quaralia.frame.service.organ.role.api.IRoleService;
import com.quaralia.frame.service.organ.user.api.IUserService;
import com.quaralia.frame.service.organ.user.entity.FrameUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("mycommissionaction")
@Scope("request")
@RightRelation(MyCommissionListAction.class)

public class MyCommissionAction extends BaseController
{
    /**
     * Lead-user picker; its first selected node becomes the setting's lead user.
     */
    private LazyTreeModal9 userTreeModal;
    /**
     * Commission-user picker; its first selected node becomes the user who acts for the lead user.
     */
    private LazyTreeModal9 userTreeModal2;
    /**
     * Department picker listing the main and part-time departments of the user in userGuid.
     */
    private LazyTreeModal9 ouTreeModal;
    /**
     * The user whose departments the department tree lists. It comes from the request and is
     * replaced on first load by the session user or the loaded lead user.
     */
    private String userGuid;

    @Autowired
    private IOuService ouService;

    @Autowired
    private IUserService userService;
    /**
     * Starts as an empty object so that tree getters and accessors have something to read before
     * pageLoad fills it.
     */
    private FrameCommissionSet fcs = new FrameCommissionSet();

    @Autowired
    private ICommisssionSetServiceInternal commisssionSetService;

    private String commissionGuid;

    @Autowired
    private IRoleService roleService;

    @Override
    public void pageLoad() {
        userGuid = getRequestParameter("userguid");
        commissionGuid = getRequestParameter("commissionGuid");
        addViewData("commissionGuid", commissionGuid);

        // The isAdmin callback is sent only to commission-admin group members who are not on a
        // request of type "own".
        boolean isAdmin = roleService.isExistUserRoleName(userSession.getUserGuid(),
                MyCommissionListAction.commissionAdminGroup());
        if (isAdmin && !"own".equals(getRequestParameter("type"))) {
            addCallbackParam("isAdmin", 1);

        }
        if (!isPostback()) {
            // For a new setting, the session user becomes the lead user and creator, and the
            // setting gets a fresh random guid. Fixed default flags and commission type 20 are
            // also set.
            if (StringUtil.isBlank(commissionGuid)) {
                fcs.setLeadUserName(userSession.getDisplayName());
                fcs.setLeadUserGuid(userSession.getUserGuid());
                fcs.setCommissionGuid(UUID.randomUUID().toString());
                fcs.setCanShowInWaitHandle(1);
                fcs.setCanShowInWaitHandleDone(0);
                fcs.setCanUpdateWorkItemUser(1);
                fcs.setCommissionType(20);
                fcs.setCreateUserGuid(userSession.getUserGuid());
                fcs.setCreatedate(new Date());
                userGuid = userSession.getUserGuid();
                addCallbackParam("add", 1);
                addViewData("add", "true");
            }
            else {
                // When the guid matches no record, fcs becomes an empty object and userGuid keeps
                // its request value.
                fcs = commisssionSetService.getDetail(commissionGuid);
                if (fcs != null) {
                    userGuid = fcs.getLeadUserGuid();
                }
                else {
                    fcs = new FrameCommissionSet();
                }
                addCallbackParam("add", 0);
                addViewData("add", "false");
            }
            // Runs only on the first load, after userGuid has been resolved.
            hasSeconOu(userGuid);
        }
    }

    @Override
    public String defense(IAuthorize handler, RequestContext requestContext, String pageUrl) {
        // Only a ServiceRightDefense handler on a request of type "own" gets a non-null value;
        // every other case returns null.
        String result = null;
        if (handler instanceof ServiceRightDefense) {
            if ("own".equals(getRequestParameter("type"))) {
                result += "epoint" + "_" + "personalized" + "_" + "epoint";
            }
        }
        return result;
    }

    public LazyTreeModal9 getUserTreeModal() {
        if (userTreeModal == null) {
            // The preselected node reflects fcs at the time of the first call, so later changes to
            // fcs do not move the selection.
            userTreeModal = new OuUserTree("", "", false, "", true).getTreeModel(isPostback());
            userTreeModal.setRootName((new EpointTreeHandler9()).getUserTreeRootName());
            userTreeModal.setTreeType("radiomulti");
            List<SelectItem> selectNode = new ArrayList<SelectItem>();
            selectNode.add(new SelectItem(fcs.getLeadUserGuid(), fcs.getLeadUserName()));
            userTreeModal.setSelectNode(selectNode);
        }
        return userTreeModal;
    }

    public LazyTreeModal9 getUserTreeModal2() {
        if (userTreeModal2 == null) {
            userTreeModal2 = new OuUserTree("", "", false, "", true).getTreeModel(isPostback());
            userTreeModal2.setTreeType("radiomulti");
            userTreeModal2.setRootName((new EpointTreeHandler9()).getUserTreeRootName());
            // The commission user is preselected only when editing; a new setting starts with
            // nothing chosen.
            if (StringUtil.isNotBlank(commissionGuid)) {
                List<SelectItem> selectNode = new ArrayList<SelectItem>();
                selectNode.add(new SelectItem(fcs.getCommissionUserGuid(), fcs.getCommissionUserName()));
                userTreeModal2.setSelectNode(selectNode);
            }
        }
        return userTreeModal2;
    }

    /**
     * 查询是否存在兼职部门
     * 
     * @param userguid
     */
    public void hasSeconOu(String userguid) {
        // 判断代理人 是否拥有兼职部门
        List<String> strlst = userService.listUserRelation(userguid);
        // With no part-time departments, the first load sets the leader department to the session
        // user's department. On a postback it sends that department back instead, and for
        // commission type 30 it first removes the commission's message items, passing null as the
        // item guid. With part-time departments, a blank ouGuid is sent. The count of related
        // departments is sent in every case.
        if (strlst.isEmpty()) {// 未拥有兼职部门
            if (!isPostback()) {
                fcs.setLeaderOuGuid(userSession.getOuGuid());
            }
            else {
                if (fcs.getCommissionType() == 30) {
                    commisssionSetService.delectMessageItemGuidBycommissionGuid(fcs.getCommissionGuid(), null);
                }
                addCallbackParam("ouGuid", userSession.getOuGuid());
            }
        }
        else {
            addCallbackParam("ouGuid", "");
        }
        addCallbackParam("count", strlst.size());
    }

    /**
     * 根据部门删除委托的办件
     */
    public void deleteByOU(String ouguid) {
        // The session user is passed as the user, so the deletion is scoped to the current user
        // and the given department for this commission.
        commisssionSetService.delectMessageItemGuidByOU(fcs.getCommissionGuid(), userSession.getUserGuid(), ouguid);
    }

    /**
     * 获取部门表
     * 
     * @return
     */
    public LazyTreeModal9 getOuTreeModal() {
        if (ouTreeModal == null) {
            // The tree is built from plain department guids. At the root, with userGuid set, it
            // returns the user's main department followed by the related ones. Non-root levels
            // return an empty list, so the tree stays one level deep. Without userGuid, the node's
            // own guid is returned.
            FetchHandler9 handler = new FetchHandler9() {
                @Override
                public List fetchData(int level, int ID, TreeData obj) {
                    // 获取兼职部门
                    List<String> list = new ArrayList<String>();
                    if (StringUtil.isNotBlank(userGuid)) {
                        if (StringUtil.isBlank(obj.getObjectGuid())) {
                            List<String> strlst = userService.listUserRelation(userGuid);
                            FrameUser user = userService.getUserByUserField("userguid", userGuid);
                            String ouguid = user.getOuGuid();
                            list.add(ouguid);
                            if (strlst != null) {
                                for (String guid : strlst) {
                                    list.add(guid);
                                }
                            }
                            else {
                                return list;
                            }
                        }
                        else {
                            return list;
                        }
                    }
                    else {
                        list.add(obj.getObjectGuid());
                    }
                    return list;
                }

                @Override
                public int fetchChildCount(int ID, TreeData obj) {
                    // Reports one child for every node, so each node shows as expandable until it
                    // is fetched.
                    return 1;
                }

                @Override
                public List fetchTotalData(String condition, boolean hasUser) {
                    return null;
                }

                @Override
                public List<TreeData> changeDBListToTreeDataList(List objlist) {
                    // Converts guid strings to leaf nodes titled with their ancestor path and
                    // silently drops guids that match no department. Lists that are null, empty or
                    // already TreeData are returned unchanged.
                    if (objlist != null && !objlist.isEmpty() && (!(objlist.get(0) instanceof TreeData))) {
                        List TreeDataList = new ArrayList();
                        for (int i = 0; i < objlist.size(); i++) {
                            TreeData td = new TreeData();
                            String obj = (String) objlist.get(i);
                            FrameOu ou = ouService.getOuByOuGuid(obj);
                            if (ou != null) {
                                td.setObjectGuid(obj);
                                td.setTitle(getOuName(ou.getOuguid()));
                                td.setLeaf(true);
                                TreeDataList.add(td);
                            }
                        }
                        return TreeDataList;
                    }

                    else {
                        return objlist;
                    }

                }
            };
            ouTreeModal = new LazyTreeModal9(handler);
            ouTreeModal.setRootName("所属部门");
            // The leader department is preselected only when it resolves to an existing
            // department.
            if (StringUtil.isNotBlank(fcs.getLeaderOuGuid())) {
                FrameOu ou = ouService.getOuByOuGuid(fcs.getLeaderOuGuid());
                if (ou != null) {
                    List<SelectItem> selectNode = new ArrayList<SelectItem>();
                    selectNode.add(new SelectItem(ou.getOuguid(), ou.getOuname()));
                    ouTreeModal.setSelectNode(selectNode);
                }
            }
        }
        return ouTreeModal;
    }

    /**
     * 添加委托代理人
     * 
     */
    public void addCommission() {
        // The flag is written by pageLoad on first load. A missing value parses as false, which
        // blocks adding.
        boolean isAdd = Boolean.parseBoolean(getViewData("add"));
        if (!isAdd) {
            addCallbackParam("msg", l("当前页面不允许这么操作"));
            return;
        }
        String value = CoreUtil.getComponentAttr(getRequestContext(), "userTree", "value");
        // Non-admins may name only themselves as the lead user. A blank tree value passes this
        // check.
        if (!userSession.isAdmin() && StringUtil.isNotBlank(value) && !value.equals(userSession.getUserGuid())) {
            addCallbackParam("msg", l("您不是管理员，没有权限!"));
            return;
        }
        // Must run before the duplicate check, which reads the user guids from fcs.
        setDataFromTree();
        // 代理设置存在判定
        if (commisssionSetService.checkHasExistCommission(fcs.getCommissionUserGuid(), fcs.getLeadUserGuid(),
                fcs.getCommissionType(), fcs.getCommissionFromDate(), fcs.getCommissionToDate())) {
            addCallbackParam("msg", l("此代办设置已存在，请添加其他代办设置") + "！");
            return;
        }
        // Throws when no lead user guid was resolved, because equals is called on it.
        if (fcs.getLeadUserGuid().equals(fcs.getCommissionUserGuid())) {
            addCallbackParam("msg", l("不能授权给自己") + "！");
            return;
        }
        // Type 30 settings are stored without a date range. The duplicate check above still ran
        // with whatever dates fcs held.
        if (fcs.getCommissionType() == 30) {
            fcs.setCommissionFromDate(null);
            fcs.setCommissionToDate(null);
        }

        // This replaces any leader department chosen in setDataFromTree with the raw value of the
        // ouTree component.
        String leadOuGuidValue = CoreUtil.getComponentAttr(getRequestContext(), "ouTree", "value");
        fcs.setLeaderOuGuid(leadOuGuidValue);
        commisssionSetService.addFrameCommissionSet(fcs);
        insertSystemLog("增加", OrganLogCode.getInstance().getSubSystemType(), "新增代理人" + fcs);
        addCallbackParam("success", "success");
        addCallbackParam("msg", l("添加成功"));

    }

    /**
     * 修改委托代理人
     * 
     */
    public void saveCommission() {
        // Mirrors addCommission, but runs only when the page was opened on an existing setting.
        // Its duplicate check also receives the setting's own guid.
        boolean isAdd = Boolean.parseBoolean(getViewData("add"));
        if (isAdd) {
            addCallbackParam("msg", l("当前页面不允许这么操作"));
            return;
        }
        String value = CoreUtil.getComponentAttr(getRequestContext(), "userTree", "value");
        if (!userSession.isAdmin() && StringUtil.isNotBlank(value) && !value.equals(userSession.getUserGuid())) {
            addCallbackParam("msg", l("您不是管理员，没有权限!"));
            return;
        }
        setDataFromTree();
        // 代理设置存在判定
        if (commisssionSetService.checkHasExistCommission(fcs.getCommissionUserGuid(), fcs.getLeadUserGuid(),
                fcs.getCommissionGuid(), fcs.getCommissionType(), fcs.getCommissionFromDate(),
                fcs.getCommissionToDate())) {
            addCallbackParam("msg", l("此代办设置已存在，请添加其他代办设置") + "！");
            return;
        }
        if (fcs.getLeadUserGuid().equals(fcs.getCommissionUserGuid())) {
            addCallbackParam("msg", l("不能授权给自己") + "！");
            return;
        }
        // Beyond clearing the dates, an edit to type 30 also resets the show-in-done-list flag to
        // 0.
        if (fcs.getCommissionType() == 30) {
            fcs.setCommissionFromDate(null);
            fcs.setCommissionToDate(null);
            fcs.setCanShowInWaitHandleDone(0);
        }
        String leadOuGuidValue = CoreUtil.getComponentAttr(getRequestContext(), "ouTree", "value");
        fcs.setLeaderOuGuid(leadOuGuidValue);
        commisssionSetService.updateFrameCommissionSet(fcs);
        insertSystemLog("修改", OrganLogCode.getInstance().getSubSystemType(), "更新代理人" + fcs);
        addCallbackParam("msg", l("保存成功"));
        addCallbackParam("success", "success");
    }

    /**
     * 判断当前传过来的事项中有你没有数据权限,数据权限需要手动触发判断
     */
    @Override
    public String authorize(String cmd) {
        // For type "own" with a commission guid, the view-data guid written by pageLoad must
        // belong to a setting led by the current user. Otherwise, a denial message is returned
        // instead of running the command.
        String receiveType = getRequestParameter("type");
        if ("own".equals(receiveType)) {
            String receiveCommissionGuid = getRequestParameter("commissionGuid");
            if (StringUtil.isNotBlank(receiveCommissionGuid)) {

                List<FrameCommissionSet> commissionSets = commisssionSetService
                        .selectCommissionByLeadUserGuid(userSession.getUserGuid());
                for (FrameCommissionSet frameCommissionSet : commissionSets) {
                    if (frameCommissionSet.getCommissionGuid().equals(getViewData("commissionGuid"))) {
                        return super.authorize(cmd);
                    }
                }
                return "抱歉您没有权限操作此项";
            }
            else {
                return super.authorize(cmd);
            }
        }
        else {
            return super.authorize(cmd);
        }
    }

    /**
     * 从tree中设置数据
     */
    public void setDataFromTree() {
        // Each user tree must have at least one selected node, because only the first one is read
        // and get(0) on an empty list throws.
        List<SelectItem> leaderItems = getUserTreeModal().getSelectNode();// 委托人
        fcs.setLeadUserGuid(leaderItems.get(0).getValue().toString());
        fcs.setLeadUserName(leaderItems.get(0).getText());

        // The department tree's selection is read only when the chosen lead user has part-time
        // departments; otherwise the earlier leader department stays.
        if (!userService.listUserRelation(fcs.getLeadUserGuid()).isEmpty()) {
            // 如果是具有兼职部门的，获取兼职部门数据
            List<SelectItem> ouItems = getOuTreeModal().getSelectNode();
            if (ouItems != null && !ouItems.isEmpty()) {
                fcs.setLeaderOuGuid(ouItems.get(0).getValue().toString());
            }

        }

        List<SelectItem> userItems = getUserTreeModal2().getSelectNode();// 代办人
        fcs.setCommissionUserGuid(userItems.get(0).getValue().toString());
        fcs.setCommissionUserName(userItems.get(0).getText());
    }

    /**
     * 获取包含上级组织的部门名称
     * 
     * @param ouguid
     * @return
     */
    public String getOuName(String ouguid) {
        // The department must exist, because it is dereferenced unchecked. For example, department
        // C under B under top-level A yields "(A-B-)C", while a top-level department yields just
        // its own name.
        String ouName = "";
        FrameOu ou = ouService.getOuByOuGuid(ouguid);
        if (StringUtil.isNotBlank(ou.getParentOuguid())) {
            ouName = "(" + getParentOuName(ou.getParentOuguid(), true, 0, 1) + "-)" + ou.getOuname();
        }
        else {
            ouName = ou.getOuname();
        }
        return ouName;
    }

    /**
     * 递归获取上级部门名称
     */
    public String getParentOuName(String parentOuGuid, boolean recure, int lastCount, int limitCount) {
        // The recursion continues while count is at most limitCount. With lastCount 0 and
        // limitCount 1, up to three ancestor names are joined, outermost first.
        String ouName = "";
        int count = lastCount;
        if (StringUtil.isNotBlank(parentOuGuid)) {
            FrameOu parentOu = ouService.getOuByOuGuid(parentOuGuid);
            if (parentOu != null) {
                ouName += "-" + parentOu.getOuname();
                if (recure && count <= limitCount) {
                    count++;
                    ouName = getParentOuName(parentOu.getParentOuguid(), recure, count, limitCount) + ouName;
                }
            }
        }
        // Nested calls return names with a leading dash. Stripping it here keeps a chain like A
        // then B as "A-B" rather than "-A-B".
        if (ouName.startsWith("-")) {
            ouName = ouName.substring(1);
        }
        return ouName;
    }

    public FrameCommissionSet getFcs() {
        return fcs;
    }

    public void setFcs(FrameCommissionSet fcs) {
        this.fcs = fcs;
    }

}
