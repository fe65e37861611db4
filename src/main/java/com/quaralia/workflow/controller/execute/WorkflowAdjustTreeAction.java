/*
 * Backs a page that changes who handles one running workflow activity instance. pageLoad gathers
 * that activity's work items with status 80 or 20 into itemlst, and every later handler reads this
 * list to report, copy, withdraw or disable people. initData lists the current handlers; update
 * adds selected users, either by copying an existing work item or by adding a new one to the
 * activity; getback withdraws status-20 items. getLeafNodes and the two lazily built tree models
 * turn units and users into tree nodes whose ids join a user guid and a unit guid with
 * "_gtigepoint_". The bean is request scoped, so itemlst lives for one request only, and the
 * handlers treat a null list as empty.
 */
package com.quaralia.workflow.controller.execute;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.basic.controller.BaseController;
import com.quaralia.basic.faces.tree.EpointTreeHandler9;
import com.quaralia.basic.faces.tree.FetchHandler9;
import com.quaralia.basic.faces.tree.LazyTreeModal9;
import com.quaralia.basic.faces.tree.TreeData;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.frame.service.organ.ou.api.IOuServiceInternal;
import com.quaralia.frame.service.organ.ou.entity.FrameOu;
import com.quaralia.frame.service.organ.user.api.IUserServiceInternal;
import com.quaralia.frame.service.organ.user.entity.FrameUser;
import com.quaralia.workflow.service.common.custom.ProcessVersionInstance;
import com.quaralia.workflow.service.common.entity.execute.WorkflowActivityInstance;
import com.quaralia.workflow.service.common.entity.execute.WorkflowPvi;
import com.quaralia.workflow.service.common.entity.execute.WorkflowWorkItem;
import com.quaralia.workflow.service.common.entity.organization.WorkflowOu;
import com.quaralia.workflow.service.common.entity.organization.WorkflowUser;
import com.quaralia.workflow.service.common.runtime.WorkflowParameter9;
import com.quaralia.workflow.service.common.runtime.WorkflowParticatorMessage;
import com.quaralia.workflow.service.core.api.IWFEngineAPI9;
import com.quaralia.workflow.service.core.api.IWFInstanceAPI9;
import com.quaralia.workflow.service.core.api.IWFManageAPI9;
import com.quaralia.workflow.service.organ.api.IWFOrganAPI9;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 调整环节办理人员的树动作
 */
@RestController("workflowadjusttreeaction")
@Scope("request")
public class WorkflowAdjustTreeAction extends BaseController implements Serializable {
    private static final long serialVersionUID = 1281922122814877622L;
    /**
     * Single-check tree over the current unit or the filtered transactor list, built once by
     * getTreeOuModel from loadCurrentOu.
     */
    private LazyTreeModal9 treeOuModel;
    /**
     * Multi-check tree over all units, built once by getTreeOuModel1 from loadAllOu.
     */
    private LazyTreeModal9 treeOuModel1;
    /**
     * 当前可调人人员列表（正在执行和初始化状态）
     */
    private List<WorkflowWorkItem> itemlst;

    /**
     * 转发人员范围对象
     */
    private WorkflowParticatorMessage transactors = new WorkflowParticatorMessage();
    @Autowired
    private IWFInstanceAPI9 wFInstanceAPI9;
    @Autowired
    private IWFOrganAPI9 wFOrganAPI9;
    @Autowired
    private IWFEngineAPI9 wFEngineAPI9;
    @Autowired
    private IWFManageAPI9 wFManageAPI9;
    @Autowired
    private IUserServiceInternal userService;
    @Autowired
    private IOuServiceInternal ouService;

    private String treeValue = "";
    private String treeText = "";
    /**
     * When true, user node titles get the unit name appended in parentheses; it starts false.
     */
    private boolean activityCancelFanWei = false;
    /**
     * 当前提交调整的进行中的环节
     */
    private String targetActInstGuid;

    @Override
    public void pageLoad() {
        // The "stepguid" parameter is used as the activity instance guid, and it is kept in
        // targetActInstGuid for update.
        String transitionGuid = getRequestParameter("stepguid");
        this.targetActInstGuid = transitionGuid;
        itemlst = new ArrayList<>();
        List<WorkflowWorkItem> temlst = wFInstanceAPI9.getWorkItemListByAIGuidAndStatus(null, transitionGuid, null);
        String senderguid = this.getRequestParameter("senderguid");
        // Keeps only items with status 80 or 20. A blank senderguid keeps all of them, otherwise
        // only items from that sender; e.g. statuses 80, 20, 40 with a blank sender leave two
        // items.
        for (WorkflowWorkItem item : temlst) {
            if (item.getStatus() == 80
                    || item.getStatus() == 20) {
                if (StringUtil.isBlank(senderguid) || item.getSenderGuid().equals(senderguid)) {
                    itemlst.add(item);
                }
            }
        }
    }

    /**
     * 初始化调整已选中的人
     * 
     * @param obj
     * @return
     */
    public String initData(String obj) {
        JSONObject data = new JSONObject();
        JSONArray array = new JSONArray();
        try {
            if (itemlst != null && !itemlst.isEmpty()) {
                for (WorkflowWorkItem item : itemlst) {
                    if (item.getStatus() == 80
                            || item.getStatus() == 20) {
                        JSONObject json = new JSONObject();
                        // Status 80 is reported as state "1" and status 20 as state "2"; the
                        // filter above admits no other status.
                        if (item.getStatus() == 80) {
                            json.put("state", "1");
                        } else {
                            json.put("state", "2");
                        }
                        WorkflowUser user = wFOrganAPI9.getUserByUserGuid(item.getTransactor());
                        json.put("name", item.getTransactorName());
                        // Same id form as the tree nodes, so the page can match these entries to
                        // tree selections; e.g. user "u1" in unit "o1" becomes "u1_gtigepoint_o1".
                        json.put("guid", user.getUserGuid() + "_gtigepoint_" + user.getOuGuid());
                        array.add(json);
                    }
                }
            }
            // With a null or empty itemlst the result is {"item":[]}.
            data.put("item", array);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return data.toString();
    }

    /**
     * 提交调整的人员
     * 
     * @param ids
     * @return
     */
    public String update(String ids) {
        JSONObject json = new JSONObject();
        try {
            // Expects a body like {"ids":["u1_gtigepoint_o1", ...]}; only the user guid before the
            // separator is used below.
            JSONObject obj = JSONObject.parseObject(ids);
            JSONArray array = obj.getJSONArray("ids");
            for (int i = 0; i < array.size(); i++) {
                String[] guid = array.get(i).toString().split("_gtigepoint_");
                WorkflowUser user = wFOrganAPI9.getUserByUserGuid(guid[0]);
                // Existing items decide the path: when some exist, each selected user gets a copy
                // of an item; when none exist, a new item is added to the target activity.
                if (itemlst != null && !itemlst.isEmpty()) {
                    // 复制当前环节的工作项给选中的人员
                    ProcessVersionInstance pvi = new ProcessVersionInstance();
                    WorkflowPvi wpvi = new WorkflowPvi();
                    // The first collected item serves as the template for every selected user, and
                    // its process version instance guid scopes the copy.
                    wpvi.setProcessVersionInstanceGuid(itemlst.get(0).getProcessVersionInstanceGuid());
                    pvi.setPvi(wpvi);
                    wFManageAPI9.copyWorkItem(pvi, itemlst.get(0).getWorkItemGuid(), guid[0], user.getDisplayName(),
                            true);

                } else {
                    // 添加给当前环节未来提交的人员
                    WorkflowActivityInstance wai = new WorkflowActivityInstance();
                    // The activity instance is looked up only when a target guid is present; its
                    // process version instance guid then scopes the new item.
                    if (StringUtil.isNotBlank(this.targetActInstGuid)) {
                        wai = wFInstanceAPI9.getActivityInstance(null, this.targetActInstGuid);
                    }
                    ProcessVersionInstance pvi = new ProcessVersionInstance();
                    WorkflowPvi wpvi = new WorkflowPvi();
                    wpvi.setProcessVersionInstanceGuid(wai.getProcessVersionInstanceGuid());
                    pvi.setPvi(wpvi);
                    // The session user is passed as the one adding the item, before the chosen
                    // user's guid and display name.
                    wFManageAPI9.addWorkItem(pvi, targetActInstGuid, userSession.getUserGuid(), userSession.getDisplayName(), guid[0], user.getDisplayName(), true);

                }
            }
            // An empty msg signals success; a JSON parse failure is rethrown unchecked instead of
            // being reported in the result.
            json.put("msg", "");
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return json.toString();
    }

    /**
     * 抽回原有人员
     * 
     * @param ids
     * @return
     */
    public String getback(String ids) {
        JSONObject json = new JSONObject();
        try {
            JSONObject obj = JSONObject.parseObject(ids);
            JSONArray array = obj.getJSONArray("ids");
            for (int i = 0; i < array.size(); i++) {
                // Each id is split so that its user guid can be compared with each item's
                // transactor.
                String[] guid = array.get(i).toString().split("_gtigepoint_");
                if (itemlst != null && !itemlst.isEmpty()) {
                    for (WorkflowWorkItem item : itemlst) {
                        // Only status-20 items are withdrawn; status-80 items for the same user
                        // are left alone. For ids ["u2_gtigepoint_o1"] and itemlst holding u2 at
                        // 20 and u2 at 80, exactly one operate call is made.
                        if (item.getStatus() == 20
                                && item.getTransactor().equals(guid[0])) {
                            WorkflowParameter9 param = new WorkflowParameter9();
                            param.setProcessVersionInstanceGuid(item.getProcessVersionInstanceGuid());
                            param.setWorkItemGuid(item.getWorkItemGuid());
                            // Operate type 3 is sent together with the item's process version
                            // instance and work item guids, serialised by ConvertToJson.
                            param.setOperateType(3);
                            wFEngineAPI9.operate(param.ConvertToJson());
                        }
                    }
                }
            }
            json.put("msg", "");
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return json.toString();
    }

    /**
     * 获取树的所有叶子节点，树节点增加额外属性，记录是否可用
     */
    public String getLeafNodes(String obj) {
        JSONObject result = new JSONObject();
        try {
            JSONObject json = JSONObject.parseObject(obj);
            json = json.getJSONObject("node");
            JSONArray array = new JSONArray();
            // The request carries {"node":{...}}; for the "f9root" node its children are
            // processed, and for any other node the node itself is.
            if ("f9root".equals(json.getString("id"))) {
                array = json.getJSONArray("children");
            } else {
                array.add(json);
            }
            JSONArray array1 = new JSONArray();
            // calculateLeaf appends the selectable users found under these nodes into array1.
            calculateLeaf(array, array1);
            result.put("item", array1);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return result.toString();
    }

    /**
     * Walks nodes depth first. A non-leaf node is treated as a unit id and expanded into its users
     * and child units, which are recursed into. A leaf with ckr true is appended to the shared
     * array1 as {id, text} unless its user already holds a status 80/20 item or cannot be
     * resolved. For unit A with u1 (status 20) and u2, and child unit B with u3, array1 ends as
     * [u2, u3].
     */
    private void calculateLeaf(JSONArray array, JSONArray array1) {
        for (int i = 0; i < array.size(); i++) {
            boolean tag = false;// 是否已是当前办理人
            try {
                JSONObject json1 = (JSONObject) array.get(i);
                // Nodes whose isLeaf is false are expanded; the unboxed Boolean is compared
                // directly.
                if (json1.getBoolean("isLeaf") == false) {
                    List<FrameUser> tmplist = userService.listUserByOuGuid(json1.getString("id"), null, "", "",
                            false, true, false, 1);
                    JSONArray array2 = new JSONArray();
                    if (tmplist != null && !tmplist.isEmpty()) {
                        for (FrameUser user : tmplist) {
                            JSONObject json2 = new JSONObject();
                            // User children get the joined user/unit id and are marked as leaves,
                            // so the recursive call can emit them.
                            json2.put("id", user.getUserGuid() + "_gtigepoint_" + user.getOuGuid());

                            json2.put("isLeaf", true);
                            WorkflowOu ou = wFOrganAPI9.getOuByOuGuid(user.getOuGuid());
                            if (ou != null && this.activityCancelFanWei == true) {
                                json2.put("text", user.getDisplayName() + "(" + ou.getOuname() + ")");
                            } else {
                                json2.put("text", user.getDisplayName());
                            }

                            // ckr marks a user as selectable; it turns false as soon as itemlst
                            // holds a status 80/20 item for that user.
                            json2.put("ckr", true);
                            if (itemlst != null) {
                                for (WorkflowWorkItem item : itemlst) {
                                    if ((item.getStatus() == 80
                                            || item.getStatus() == 20)
                                            && item.getTransactor().equals(user.getUserGuid())) {
                                        // 此人员不可再选择，已经添加过了
                                        json2.put("ckr", false);
                                        break;
                                    }
                                }
                            }
                            array2.add(json2);
                        }
                    }
                    // Child units are added with isLeaf false and ckr false, so the recursion
                    // expands them but never emits them.
                    List<FrameOu> oulst = ouService.listOUByGuid(json1.getString("id"), 5);
                    if (oulst != null && !oulst.isEmpty()) {
                        for (FrameOu ou : oulst) {
                            JSONObject json2 = new JSONObject();
                            json2.put("id", ou.getOuguid());

                            json2.put("isLeaf", false);
                            json2.put("text", ou.getOuname());

                            json2.put("ckr", false);
                            array2.add(json2);
                        }
                    }
                    // The recursion writes into the same array1, so users from nested units follow
                    // those of their parent in depth-first order.
                    calculateLeaf(array2, array1);
                }

                // 叶子节点判断是否可用
                if (json1.getBoolean("ckr") && json1.getBoolean("isLeaf")) {
                    String id = json1.getString("id");
                    if (StringUtil.isNotBlank(id)) {
                        String[] guid = id.split("_gtigepoint_");
                        if (itemlst != null && !itemlst.isEmpty()) {
                            for (WorkflowWorkItem item : itemlst) {
                                if ((item.getStatus() == 80
                                        || item.getStatus() == 20)
                                        && item.getTransactor().equals(guid[0])) {
                                    // 此人员不可再选择，已经添加过了
                                    tag = true;
                                    break;
                                }
                            }
                        }

                        // Only users that still resolve to a non-blank guid are emitted, with the
                        // text taken from the node.
                        if (tag == false) {
                            WorkflowUser user = wFOrganAPI9.getUserByUserGuid(guid[0]);
                            if (user != null && !StringUtil.isBlank(user.getUserGuid())) {
                                JSONObject json2 = new JSONObject();
                                json2.put("id", id);
                                json2.put("text", json1.getString("text"));
                                array1.add(json2);
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public LazyTreeModal9 getTreeOuModel() {

        // Built once per bean; every later call in the request returns the same model.
        if (treeOuModel == null) {

            // 要显示的节点
            FetchHandler9 fetchHandler = loadCurrentOu();

            treeOuModel = new LazyTreeModal9(fetchHandler);
            // 树的初始选项
            treeOuModel.setTreeType("checksingle");
            treeOuModel.setInitType("guidinit");
            treeOuModel.setRootName("本部门");
            // 选中已有人员
            if (!isPostback()) {
                this.setSelectedTreeNode();
            }
        }
        return treeOuModel;

    }

    public LazyTreeModal9 getTreeOuModel1() {
        if (treeOuModel1 == null) {

            // Both getters preselect through setSelectedTreeNode, which fills whichever models
            // already exist at that moment.
            FetchHandler9 fetchHandler = loadAllOu();
            treeOuModel1 = new LazyTreeModal9(fetchHandler);
            // 树的初始选项
            treeOuModel1.setTreeType("checkmulti");
            treeOuModel1.setRootName("所有用户");

            // 选中已有人员
            if (!isPostback()) {
                setSelectedTreeNode();

            }

        }
        return treeOuModel1;

    }

    /**
     * Adapts the base tree handler so that user nodes carry joined ids and are disabled when the
     * user already holds an item.
     */
    public FetchHandler9 loadAllOu() {

        EpointTreeHandler9 handler = new EpointTreeHandler9(3)

        {
            @SuppressWarnings({ "rawtypes", "unchecked" })
            @Override
            public List fetchData(int level, int parentOrSub, TreeData obj) {
                List list = new ArrayList<>();
                if (StringUtils.isNotBlank(obj.getObjectGuid())) {
                    String objguid = obj.getObjectGuid();
                    // A guid with the separator after its first character is a user node and
                    // yields just that user; unit guids and blank guids defer to the base handler.
                    if (objguid.indexOf("_gtigepoint_") > 0) {
                        String userguid = objguid.split("_gtigepoint_")[0];
                        FrameUser user = userService.getUserByUserField("userguid", userguid);
                        if (StringUtil.isNotBlank(user.getUserGuid())) {
                            list.add(user);
                        }
                    } else {

                        list = super.fetchData(level, parentOrSub, obj);

                    }
                } else {

                    list = super.fetchData(level, parentOrSub, obj);

                }

                return list;
            }

            @SuppressWarnings({ "rawtypes", "unchecked" })
            @Override
            public List<TreeData> changeDBListToTreeDataList(List objlist) {

                List<TreeData> treeList = new ArrayList<>();

                if (objlist != null && !objlist.isEmpty()) {

                    Object oneitem = objlist.get(0);
                    // The first element decides the conversion: a FrameUser-first list is
                    // converted as users, any other list by the base handler.
                    if (oneitem instanceof FrameUser) {

                        List<FrameUser> userList = objlist;
                        for (FrameUser user : userList) {
                            if (StringUtil.isNotBlank(user.getUserGuid())) {
                                WorkflowOu ou = wFOrganAPI9.getOuByOuGuid(user.getOuGuid());
                                TreeData treeData = new TreeData();
                                // Same joined id as getLeafNodes and initData, so selections from
                                // either tree line up with those results.
                                String objectGuid = user.getUserGuid() + "_gtigepoint_" + user.getOuGuid();
                                treeData.setObjectGuid(objectGuid);
                                if (ou != null && activityCancelFanWei == true) {
                                    treeData.setTitle(user.getDisplayName() + "(" + ou.getOuname() + ")");
                                } else {
                                    treeData.setTitle(user.getDisplayName());
                                }

                                // Users holding a status 80 or 20 item become unclickable; all
                                // others stay clickable.
                                treeData.setNoClick(false);
                                if (itemlst != null) {
                                    for (WorkflowWorkItem item : itemlst) {
                                        if ((item.getStatus() == 80
                                                || item.getStatus() == 20)
                                                && item.getTransactor().equals(user.getUserGuid())) {
                                            // 此人员不可再选择，已经添加过了
                                            treeData.setNoClick(true);
                                            break;
                                        }
                                    }
                                }

                                // Every converted user is a leaf, so the tree never asks to expand
                                // it.
                                treeData.setLeaf(true);
                                treeList.add(treeData);
                            }
                        }
                    } else {
                        treeList = super.changeDBListToTreeDataList(objlist);
                    }
                }
                return treeList;
            }
        };
        handler.setHasSubTable(true);

        return handler;
    }

    public FetchHandler9 loadCurrentOu() {

        // Handler for the current-unit tree, where all nodes are users listed flat under the root.
        return new FetchHandler9() {

            @Override
            public <T> List<T> fetchData(int level, int id, TreeData obj) {
                List users = new ArrayList<>();
                if (obj != null) {

                    // 根节点或空节点加载人员范围，否则加载对应人员
                    if (StringUtils.isBlank(obj.getObjectGuid()) || obj.getObjectGuid().equals("f9root")) {
                        if (transactors == null || transactors.getFilterGuids() == null
                                || transactors.getFilterGuids().length <= 0) {
                            users = wFOrganAPI9.getUserListByOuGuid(userSession.getOuGuid());
                        } else {
                            for (String guid : transactors.getFilterGuids()) {
                                if (StringUtil.isNotBlank(guid)) {
                                    WorkflowUser user = wFOrganAPI9.getUserByUserGuid(guid);
                                    users.add(user);
                                }
                            }
                        }
                    } else {
                        String objectGuid = obj.getObjectGuid();
                        // Any other node id is cut at the separator, and its user guid is resolved
                        // to that single user.
                        objectGuid = objectGuid.split("_gtigepoint_")[0];
                        WorkflowUser user = wFOrganAPI9.getUserByUserGuid(objectGuid);
                        users.add(user);
                    }
                }
                return users;
            }

            @Override
            public int fetchChildCount(int id, TreeData obj) {
                // Reports no children for any node, which matches the flat user list.
                return 0;
            }

            @Override
            public <T> List<T> fetchTotalData(String condition, boolean hasUser) {
                List list = null;

                if (transactors == null || transactors.getFilterGuids() == null
                        || transactors.getFilterGuids().length <= 0) {
                    list = new ArrayList<>();
                    for (Object o : wFOrganAPI9.getUserListByOuGuid(userSession.getOuGuid())) {
                        WorkflowUser user = (WorkflowUser) o;
                        if (StringUtil.isBlank(condition) || user.getDisplayName().contains(condition)) {
                            list.add(user);
                        }
                    }

                } else {
                    // With filter guids, the matches are collected in a separate list and returned
                    // directly.
                    List users = new ArrayList<>();
                    for (String guid : transactors.getFilterGuids()) {
                        WorkflowUser user = wFOrganAPI9.getUserByUserGuid(guid);
                        if (user.getDisplayName().contains(condition)) {
                            users.add(user);
                        }
                    }
                    return users;
                }

                return list;
            }

            @Override
            public List<TreeData> changeDBListToTreeDataList(List<?> objlist) {

                List<TreeData> list = new ArrayList<>();
                if (objlist == null || objlist.isEmpty()) {

                    return list;
                }

                // The list is cast to WorkflowUser, which is the type that fetchData and
                // fetchTotalData put into it.
                List<WorkflowUser> frameUsers = (List<WorkflowUser>) objlist;

                for (WorkflowUser user : frameUsers) {

                    // Users with a blank guid are dropped; the rest get the same joined id, title
                    // rule and disabling check as in loadAllOu.
                    if (StringUtil.isNotBlank(user.getUserGuid())) {
                        WorkflowOu ou = wFOrganAPI9.getOuByOuGuid(user.getOuGuid());
                        TreeData treeData = new TreeData();
                        String objectGuid = user.getUserGuid() + "_gtigepoint_" + user.getOuGuid();
                        treeData.setObjectGuid(objectGuid);
                        if (ou != null && activityCancelFanWei == true) {
                            treeData.setTitle(user.getDisplayName() + "(" + ou.getOuname() + ")");
                        } else {
                            treeData.setTitle(user.getDisplayName());
                        }
                        treeData.setNoClick(false);
                        if (itemlst != null) {
                            for (WorkflowWorkItem item : itemlst) {
                                if ((item.getStatus() == 80
                                        || item.getStatus() == 20)
                                        && item.getTransactor().equals(user.getUserGuid())) {
                                    // 此人员不可再选择，已经添加过了
                                    treeData.setNoClick(true);
                                    break;
                                }
                            }
                        }

                        treeData.setLeaf(true);
                        list.add(treeData);
                    }
                }
                return list;
            }
        };
    }

    /**
     * Builds select items from transactors.getGuids in the joined id form, so they match node ids
     * in both trees, and applies the same list to each model that has been built.
     */
    public void setSelectedTreeNode() {
        // 把已有的人员添加到树控件上
        List<SelectItem> list = new ArrayList<>();
        if (transactors != null && transactors.getGuids() != null && transactors.getGuids().length > 0) {
            for (String guid : transactors.getGuids()) {
                WorkflowUser user = wFOrganAPI9.getUserByUserGuid(guid);
                list.add(new SelectItem(user.getUserGuid() + "_gtigepoint_" + user.getOuGuid(), user.getDisplayName()));
            }
        }
        if (treeOuModel != null) {
            treeOuModel.setSelectNode(list);
        }
        if (treeOuModel1 != null) {
            treeOuModel1.setSelectNode(list);
        }

    }

    /**
     * treeValue and treeText are read and written only through these accessors.
     */
    public String getTreeValue() {
        return treeValue;
    }

    public void setTreeValue(String treeValue) {
        this.treeValue = treeValue;
    }

    public String getTreeText() {
        return treeText;
    }

    public void setTreeText(String treeText) {
        this.treeText = treeText;
    }

}
