/*
 * Prepares the data for a participant-selection tree in a workflow operation. pageLoad reads the
 * request, loads the process version instance and operation, and stores the participant message in
 * transactors and any job-role participators of the transition in jobRoleList. getTreeOuModel
 * reads these fields later, as do the filtered-user handler from loadFilterUser and
 * setSelectedTreeNode, so pageLoad must run first for them to hold real data. getTreeOuModel
 * builds one tree model, chosen by the tabKey request parameter, and caches it. On a non-postback
 * request it also preselects the current participants and job roles. Node and selection values
 * identify a user either as a plain user guid or as the user guid joined to an OU guid by
 * "_gtigepoint_".
 */
package com.quaralia.workflow.controller.execute;

import com.quaralia.authenticator.session.OnlineUserHandler;
import com.quaralia.basic.controller.BaseController;
import com.quaralia.basic.controller.communication.addressbook.AddressTreeHandler9;
import com.quaralia.basic.controller.role.JobRoleTreeHandler9;
import com.quaralia.basic.faces.tree.EpointTreeHandler9;
import com.quaralia.basic.faces.tree.FetchHandler9;
import com.quaralia.basic.faces.tree.LazyTreeModal9;
import com.quaralia.basic.faces.tree.TreeData;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.utils.collection.EpointCollectionUtils;
import com.quaralia.core.utils.convert.ChineseToPinyin;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.workflow.service.common.custom.ProcessVersionInstance;
import com.quaralia.workflow.service.common.entity.config.WorkflowActivityOperation;
import com.quaralia.workflow.service.common.entity.config.WorkflowParticipator;
import com.quaralia.workflow.service.common.entity.config.WorkflowTransition;
import com.quaralia.workflow.service.common.entity.organization.WorkflowOu;
import com.quaralia.workflow.service.common.entity.organization.WorkflowUser;
import com.quaralia.workflow.service.common.runtime.WorkflowParticatorMessage;
import com.quaralia.workflow.service.config.api.IWorkflowParticipatorService;
import com.quaralia.workflow.service.config.api.IWorkflowTransitionService;
import com.quaralia.workflow.service.core.api.IWFDefineAPI9;
import com.quaralia.workflow.service.core.api.IWFInstanceAPI9;
import com.quaralia.workflow.service.organ.api.IWFOrganAPI9;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("workflowtreeaction")
@Scope("request")
public class WorkflowTreeAction extends BaseController
{

    /**
     * Starts as an empty message so the tree callbacks have an object before pageLoad replaces it.
     * getGuids supplies the preselected participants, and getFilterGuids limits the users offered
     * on the "workflowou" tab.
     */
    private WorkflowParticatorMessage transactors = new WorkflowParticatorMessage();

    /**
     * Stays empty unless the transition's target transactor source is 20 or 10.
     */
    private List<WorkflowParticipator> jobRoleList = new ArrayList<WorkflowParticipator>();
    @Autowired
    private IWFInstanceAPI9 wfInstanceAPI9;
    @Autowired
    private IWFDefineAPI9 wfDefineAPI9;
    @Autowired
    private IWFOrganAPI9 wfOrganAPI9;

    /**
     * Created on the first getter call and reused for the rest of the request.
     */
    private LazyTreeModal9 categoryModel;
    private LazyTreeModal9 treeOuModel;
    @Autowired
    private IWorkflowParticipatorService workflowParticipatorService;
    @Autowired
    private IWorkflowTransitionService workflowTransitionService;

    /**
     * Only read and written through the accessors below.
     */
    private String treeValue = "";
    private String treeText = "";
    
    /**
     * Default true; a request parameter isShowOuName of exactly "0" turns off adding the OU name
     * to user titles on the filtered tab.
     */
    private boolean isShowOuName = true;

    /**
     * Plain user guids of the current participants, set by setSelectedTreeNode. Nodes whose user
     * guid appears here are rendered as selected.
     */
    private List<String> selected;

    @Override
    public void pageLoad() {
        String workItemGuid = this.getRequestParameter("workItemGuid");
        String processVersionInstanceGuid = this.getRequestParameter("processVersionInstanceGuid");
        String operationGuid = this.getRequestParameter("operationGuid");
        ProcessVersionInstance pvi = wfInstanceAPI9.getProcessVersionInstance(processVersionInstanceGuid);
        // When transitionGuid is blank it falls back to the "stepguid" parameter. The resulting
        // value is used both for the participant lookup and for the transition details.
        String transitionGuid = this.getRequestParameter("transitionGuid");
        if (StringUtil.isBlank(transitionGuid)) {
            transitionGuid = this.getRequestParameter("stepguid");
        }
        WorkflowActivityOperation opt = wfDefineAPI9.getActOperation(pvi, operationGuid);
        // Only an operation type of 20 passes the operation guid to the participant lookup. A null
        // type or any other value uses the overload without it.
        if (opt.getOperationType() != null && opt.getOperationType() == 20) {
            this.transactors = this.wfInstanceAPI9.getParticatorMessage(pvi, workItemGuid, transitionGuid,
                    userSession.getUserGuid(), opt.getOperationGuid());
        }
        else {
            this.transactors = this.wfInstanceAPI9.getParticatorMessage(pvi, workItemGuid, transitionGuid,
                    userSession.getUserGuid());
        }
        
        String tag = this.getRequestParameter("isShowOuName");
        if (StringUtil.isNotBlank(tag) && "0".equals(tag)) {
            this.isShowOuName = false;
        }
        // 取执行人为岗位
        WorkflowTransition workflowTransition = workflowTransitionService.getDetail(transitionGuid);
        // With source 20, participators are read by the transition guid; with source 10, by the
        // target activity guid. A missing transition, a null source or any other value leaves
        // jobRoleList empty.
        if (workflowTransition != null && workflowTransition.getTargetActivityTransactorSource() != null) {
            if (workflowTransition.getTargetActivityTransactorSource() == 20) {
                jobRoleList = workflowParticipatorService.select(transitionGuid, 0, 0, 25);
            }
            else if (workflowTransition.getTargetActivityTransactorSource() == 10) {
                jobRoleList = workflowParticipatorService.select(workflowTransition.getToActivityGuid(), 0, 0, 25);
            }
        }

    }

    public LazyTreeModal9 getCategoryModel() {
        // Built once; later calls in the same request return the cached model.
        if (this.categoryModel == null) {
            this.categoryModel = new LazyTreeModal9(new EpointTreeHandler9(8));
            this.categoryModel.setRootName("所有子系统");
        }
        return this.categoryModel;
    }

    public LazyTreeModal9 getTreeOuModel() {
        if (this.treeOuModel == null) {
            // Set to true only for the "ownou" and "ou" tabs. Preselected values then carry the
            // "_gtigepoint_" OU suffix, matching the node values those trees use.
            boolean userWithOuGuid = false;
            String tabKey = this.getRequestParameter("tabKey");
            // A blank tabKey is handled the same as "ownou": a multi-select tree rooted at the
            // session user's OU.
            if (StringUtils.isBlank(tabKey) || tabKey.equals("ownou")) {
                EpointTreeHandler9 fetchHandler = new EpointTreeHandler9(100);
                fetchHandler.setOwnDepartmentOwnTopOu(true);
                fetchHandler.setRecureMsg(true);
                fetchHandler.setUserWithOuGuid(true);
                this.treeOuModel = new LazyTreeModal9(fetchHandler);
                this.treeOuModel.setTreeType("checkmulti");
                this.treeOuModel.setRootName("本部门");
                this.treeOuModel.setRootGuid(userSession.getOuGuid());
                this.treeOuModel.setRecureMsg(true);
                userWithOuGuid = true;
            }
            else if (StringUtils.isNotBlank(tabKey) && tabKey.equals("ou")) {
                EpointTreeHandler9 handler = new EpointTreeHandler9(3);
                handler.setRecureMsg(true);
                handler.setUserWithOuGuid(true);
                this.treeOuModel = new LazyTreeModal9(handler);
                this.treeOuModel.setTreeType("checkmulti");
                this.treeOuModel.setRootName(handler.getUserTreeRootName());
                this.treeOuModel.setRecureMsg(true);
                userWithOuGuid = true;
            }
            else if (StringUtils.isNotBlank(tabKey) && tabKey.equals("workflowou")) {
                // Single-select tree whose users come only from transactors' filter guids, through
                // the handler below.
                FetchHandler9 fetchHandler = this.loadFilterUser();
                this.treeOuModel = new LazyTreeModal9(fetchHandler);
                this.treeOuModel.setTreeType("checksingle");
                this.treeOuModel.setRootName("可选用户");
            }
            else if (StringUtils.isNotBlank(tabKey) && tabKey.equals("subwebflowou")) {
                EpointTreeHandler9 fetchHandler = new EpointTreeHandler9(100);
                this.treeOuModel = new LazyTreeModal9(fetchHandler);
                this.treeOuModel.setTreeType("checkmulti");
                // Rooted at the session user's base OU instead of the user's own OU.
                this.treeOuModel.setRootGuid(userSession.getBaseOUGuid());
                this.treeOuModel.setRootName("本单位");
            }
            else if (StringUtils.isNotBlank(tabKey) && tabKey.equals("address")) {
                this.treeOuModel = new LazyTreeModal9(new AddressTreeHandler9(null));
                this.treeOuModel.setTreeType("checkmulti");
                this.treeOuModel.setRootName("所有群组");
            }
            else if (StringUtils.isNotBlank(tabKey) && tabKey.equals("jobrole")) {
                this.treeOuModel = new LazyTreeModal9(new JobRoleTreeHandler9());
                this.treeOuModel.setTreeType("checkmulti");
                this.treeOuModel.setRootName("所有岗位");
            }
            // Preselection is applied only on the first request, so on a postback it does not
            // overwrite what the user has picked.
            if (!this.isPostback()) {
                this.setSelectedTreeNode(userWithOuGuid);
            }

        }
        return this.treeOuModel;

    }

    public FetchHandler9 loadFilterUser() {
        // The anonymous handler reads transactors, isShowOuName and selected when each callback
        // runs, not when it is created.
        FetchHandler9 fetchHandler = new FetchHandler9() {

            @Override
            public <T> List<T> fetchData(int level, int ID, TreeData obj) {
                List<WorkflowUser> users = new ArrayList<WorkflowUser>();

                // The condition below reduces to a non-blank objectGuid other than "f9root". Such
                // a node is resolved back to one user; for example, "u1_gtigepoint_o2" loads user
                // u1 and sets its OU to o2. The user is returned only if it has a non-blank guid
                // and isEnabled equals 1.
                if (obj == null) {
                    return (List<T>) users;
                }
                else if (!StringUtils.isBlank(obj.getObjectGuid())
                        && (!StringUtils.isNotBlank(obj.getObjectGuid()) || !obj.getObjectGuid().equals("f9root"))) {
                    // 展开具体用户节点
                    String objectGuid = obj.getObjectGuid();
                    WorkflowUser user = wfOrganAPI9.getUserByUserGuid(objectGuid.split("_gtigepoint_")[0]);
                    if (StringUtil.isNotBlank(user.getUserGuid()) && 1 == user.getIsEnabled()) {
                        if (objectGuid.split("_gtigepoint_").length > 1) {
                            user.setOuGuid(objectGuid.split("_gtigepoint_")[1]);
                        }
                        users.add(user);
                    }
                    return (List<T>) users;
                }
                else if (StringUtil.isNotBlank(obj.getSearchCondition())) {
                    return this.fetchTotalData(obj.getSearchCondition(), false);
                }
                else {
                    // For the root, the list holds one entry per non-blank filter guid whose user
                    // has a guid and is enabled. A value without the separator keeps the user's
                    // own OU. Without filter guids the tree is empty.
                    if (transactors != null && transactors.getFilterGuids() != null
                            && transactors.getFilterGuids().length > 0) {
                        for (String guid : transactors.getFilterGuids()) {
                            if (StringUtil.isNotBlank(guid)) {
                                WorkflowUser user = wfOrganAPI9.getUserByUserGuid(guid.split("_gtigepoint_")[0]);
                                if (StringUtil.isNotBlank(user.getUserGuid()) && 1 == user.getIsEnabled()) {
                                    if (guid.split("_gtigepoint_").length > 1) {
                                        user.setOuGuid(guid.split("_gtigepoint_")[1]);
                                    }
                                    users.add(user);
                                }
                                
                            }
                        }
                        return (List<T>) users;
                    }
                    else {
                        return (List<T>) users;
                    }
                }
            }

            @Override
            public int fetchChildCount(int ID, TreeData obj) {
                // Every node is reported to have no children, so all users sit directly under the
                // root as leaves.
                return 0;
            }

            @Override
            public <T> List<T> fetchTotalData(String condition, boolean hasUser) {

                if (transactors != null && transactors.getFilterGuids() != null
                        && transactors.getFilterGuids().length > 0) {
                    List<WorkflowUser> users = new ArrayList<WorkflowUser>();
                    for (String guid : transactors.getFilterGuids()) {
                        WorkflowUser user = wfOrganAPI9.getUserByUserGuid(guid.split("_gtigepoint_")[0]);
                        if (1 == user.getIsEnabled()) {
                            if (guid.split("_gtigepoint_").length > 1) {
                                user.setOuGuid(guid.split("_gtigepoint_")[1]);
                            }
                            if (StringUtil.isNotBlank(user.getUserGuid()) && user.getDisplayName().contains(condition)) {
                                users.add(user);
                            }
                            // 通过拼音模糊查询添加用户
                            else if (ChineseToPinyin.getPingYin(user.getDisplayName()).contains(condition)) {
                                users.add(user);
                            }
                            // 通过拼音首字母查询用户
                            else if (ChineseToPinyin.getPinYinHeadChar(user.getDisplayName()).contains(condition)) {
                                users.add(user);
                            }
                        }
                        

                    }
                    return (List<T>) users;
                }

                return null;
            }

            @Override
            public List<TreeData> changeDBListToTreeDataList(List<?> objlist) {
                // An empty or null input gives an empty list. Each user with a guid becomes a leaf
                // whose objectGuid is userGuid + "_gtigepoint_" + ouGuid, which fetchData can
                // split back into the two parts. The icon is online or offline depending on
                // whether the login id is in the online-user list.
                List<TreeData> list = new ArrayList<TreeData>();
                if (objlist == null || objlist.isEmpty()) {
                    return list;
                }
                List<WorkflowUser> frameUsers = (List<WorkflowUser>) objlist;
                List<String> onlineList = OnlineUserHandler.getOnlineUser();
                for (WorkflowUser user : frameUsers) {
                    if (StringUtil.isNotBlank(user.getUserGuid())) {
                        TreeData treeData = new TreeData();
                        StringBuilder objectGuid = new StringBuilder(String.valueOf(user.getUserGuid()));
                        objectGuid.append("_gtigepoint_");
                        objectGuid.append(user.getOuGuid());
                        treeData.setObjectGuid(objectGuid.toString());
                        if (onlineList.contains(user.getLoginId())) {
                            treeData.setLeafIcon("mini-tree-user-online");
                        }
                        else {
                            treeData.setLeafIcon("mini-tree-user-offline");
                        }
                        // 标题中附加部门名称
                        if(isShowOuName && transactors != null && transactors.getFilterGuids() != null
                                && transactors.getFilterGuids().length > 0) {
                            WorkflowOu ou = wfOrganAPI9.getOuByOuGuid(user.getOuGuid());
                            if (ou != null) {
                                treeData.setTitle(user.getDisplayName() + "(" + ou.getOuname() + ")");
                            }
                            else {
                                treeData.setTitle(user.getDisplayName());
                            }
                        }
                        else {
                            treeData.setTitle(user.getDisplayName());
                        }
                        treeData.setLeaf(true);
                        // The comparison uses the plain user guid, so a user is marked selected on
                        // every node for that user, whatever the OU.
                        if (EpointCollectionUtils.isNotEmpty(selected)) {
                            for (String userguid : selected) {
                                if (userguid.equals(user.getUserGuid())) {
                                    treeData.setSelected(true);
                                }
                            }
                        }
                        list.add(treeData);
                    }
                }
                return list;
            }
        };
        return fetchHandler;
    }

    private void setSelectedTreeNode(boolean userWithOuGuid) {
        // For each participant guid, the user is looked up by the part before the separator. Any
        // user found has its guid added to guidList even if it is disabled, but only users with a
        // guid and isEnabled equal to 1 become select items. Example with userWithOuGuid true:
        // "u1_gtigepoint_o2" gives the value "u1_gtigepoint_o2", and "u1" gives "u1_gtigepoint_"
        // plus u1's own OU guid. With userWithOuGuid false, both give "u1".
        List<SelectItem> list = new ArrayList<SelectItem>();
        List<String> guidList = new ArrayList<String>();
        if (transactors != null && transactors.getGuids() != null && transactors.getGuids().length > 0) {
            for (String guid : transactors.getGuids()) {
                WorkflowUser user = new WorkflowUser();
                String ouguid = null;
                if (guid.split("_gtigepoint_").length > 1) {
                    user = wfOrganAPI9.getUserByUserGuid(guid.split("_gtigepoint_")[0]);
                    ouguid = guid.split("_gtigepoint_")[1];
                    
                }
                else {
                    user = wfOrganAPI9.getUserByUserGuid(guid);
                }
                if (user != null) {
                    guidList.add(user.getUserGuid());
                }
                if (user == null || StringUtil.isBlank(user.getUserGuid()) || 1 != user.getIsEnabled()) {
                    continue;
                }
                StringBuffer value = new StringBuffer(user.getUserGuid());
                if (userWithOuGuid) {
                    if (StringUtil.isNotBlank(ouguid)) {
                        value.append("_gtigepoint_" + ouguid);
                    }
                    else {
                        value.append("_gtigepoint_" + user.getOuGuid());
                    }
                }
                list.add(new SelectItem(value.toString(), user.getDisplayName()));
            }
            // Replaced only when transactors has guids; otherwise selected keeps its earlier
            // value.
            this.setSelected(guidList);
        }
        // Job roles are added after the users, using the role's data id as value and the type
        // "JobRole". A role whose name resolves blank is skipped.
        for (WorkflowParticipator participator : jobRoleList) {
            String roleName = wfOrganAPI9.getRoleNameByRoleGuid(participator.getDataId());
            if (StringUtil.isNotBlank(roleName)) {
                SelectItem item = new SelectItem(participator.getDataId(), roleName, null, "JobRole");
                list.add(item);
            }
        }
        // Users and job roles together become the model's preselected nodes.
        treeOuModel.setSelectNode(list);
    }

    /**
     * 获取 树的值
     */
    public String getTreeValue() {
        return treeValue;
    }

    /**
     * 设置 树的值
     */
    public void setTreeValue(String treeValue) {
        this.treeValue = treeValue;
    }

    /**
     * 获取 树的text
     */
    public String getTreeText() {
        return treeText;
    }

    public void setTreeText(String treeText) {
        this.treeText = treeText;
    }

    public void setSelected(List<String> selected) {
        // Replaces the list used when marking tree nodes as selected.
        this.selected = selected;
    }

}
