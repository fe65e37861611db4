/*
 * Backs the address-book group page with a grid of groups in tree order, a lazy group tree, and
 * add, delete and batch-save commands. authorize runs first and reads the userGuid request
 * parameter; the group queries, ownership checks and SOA guards all depend on it. It must either
 * match the session user, or be "public" and pass a module-right check. The request scope gives
 * each request a fresh instance, so the lazily built models and the accumulated group list start
 * empty every time. Rows are decorated with display keys (sum, id, pid, checked, expanded) when
 * loaded, and saveAll removes those keys again before updating.
 */
package com.quaralia.basic.controller.communication.addressbook;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.basic.controller.RightRelation;
import com.quaralia.basic.controller.authorize.IAuthorize;
import com.quaralia.basic.controller.authorize.VTypeDefense;
import com.quaralia.basic.faces.tree.TreeData;
import com.quaralia.basic.faces.tree.TreeFunction9;
import com.quaralia.basic.soa.SOAService;
import com.quaralia.core.dto.Component;
import com.quaralia.core.dto.RequestContext;
import com.quaralia.core.dto.base.TreeNode;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.dto.model.TreeModel;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.frame.service.OrganLogCode;
import com.quaralia.frame.service.organ.addressbook.api.IFrameMyAddressBookServiceInternal;
import com.quaralia.frame.service.organ.addressbook.api.IFrameMyAddressGroupServiceInternal;
import com.quaralia.frame.service.organ.addressbook.entity.FrameMyAddressGroup;
import com.quaralia.frame.service.ui.frameservcie.entity.FrameService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 我的地址簿 分组属性页面对应的后台
 */
@RestController("addressgrouplistaction")
@Scope("request")
@RightRelation(AddressBookListAction.class)
public class AddressGroupListAction extends BaseController
{
    // 数据model
    private DataGridModel<FrameMyAddressGroup> model;
    /**
     * Owner whose groups this request works on, set by authorize from the request. Either a user
     * guid or the literal "public".
     */
    private String userGuid;
    @Autowired
    private IFrameMyAddressGroupServiceInternal frameMyAddressGroupService;
    @Autowired
    private IFrameMyAddressBookServiceInternal frameMyAddressBookService;
    /**
     * 重新组织分级后的分组数据
     */
    public List<FrameMyAddressGroup> frameMyAddressGroupList = new ArrayList<FrameMyAddressGroup>();
    /**
     * 模糊搜索字段
     */
    private String serarchId;

    /**
     * Built once on first getTreeData call and reused for the rest of the request.
     */
    private TreeModel treeModel;

    @Override
    public void pageLoad() {

    }

    /**
     * Private books must belong to the session user; a null or foreign userGuid is rejected with a
     * message. For the "public" book, the admin-tagged service registered for the address-book
     * page decides access. A non-null return is the denial text.
     */
    @Override
    public String authorize(String cmd) {
        userGuid = getRequestParameter("userGuid");
        if (!"public".equals(userGuid)) {
            if (!userSession.getUserGuid().equals(userGuid)) {
                return "抱歉，您只能操作自己的数据!";
            }
        }
        else {
            // 权限检测
            String rrServiceName = AddressBookListAction.class.getAnnotation(RestController.class).value();
            // Services are found by the RestController name of AddressBookListAction, the page
            // this class shares rights with.
            List<FrameService> rfsList = serviceService.listServiceByName(rrServiceName);
            FrameService rfs = null;
            if (rfsList != null && !rfsList.isEmpty()) {
                // The loop does not break, so when several services carry "type:admin" the last
                // match is the one checked.
                for (FrameService fs : rfsList) {
                    if (fs.getServiceTag() != null && fs.getServiceTag().contains("type:admin")) {
                        rfs = fs;
                    }
                }
            }
            if (rfs != null) {
                boolean hasServiceRight = false;
                // A matching service with a blank module guid leaves hasServiceRight false, so
                // access is denied. If no admin-tagged service exists, no check is made here.
                if (StringUtil.isNotBlank(rfs.getModuleGuid())) {
                    hasServiceRight = moduleService.checkModuleHasRight(userSession.isAdmin(),
                            userSession.isOuAdmin(), userSession.getBaseOUGuid(), userSession.getOuGuid(),
                            userSession.getUserGuid(), userSession.getUserRoleList(), rfs.getModuleGuid());
                }
                if (!hasServiceRight) {
                    // 当前用户无法访问此模块
                    return "抱歉，您无权限访问此功能!";
                }
            }
        }
        // Local checks passed (or did not apply), so the base controller's authorization decides.
        return super.authorize(cmd);
    }

    private FrameMyAddressGroup frameMyAddressGroup;
    private String groupName;

    /**
     * datagrid数据
     * 
     * @return
     */
    public DataGridModel<FrameMyAddressGroup> getDataGridData() {
        // Built lazily so that saveAll and the page read the same model and its changed rows.
        if (model == null) {
            model = new DataGridModel<FrameMyAddressGroup>()
            {

                // The paging and sort arguments are ignored. Every group of userGuid is returned
                // in one page, ordered so each parent comes right before its whole subtree.
                @Override
                public List<FrameMyAddressGroup> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    // 取全部的分组数据
                    List<FrameMyAddressGroup> resultList = getGroupList(null);

                    // The row count is the total number of groups, measured before the list is
                    // reordered.
                    setRowCount(resultList.size());
                    // 按层级重新排列分组
                    for (FrameMyAddressGroup group : resultList) {

                        // Only top-level groups (blank parent) start a branch. deal then appends
                        // that group's descendants depth-first beneath it.
                        if (StringUtil.isBlank(group.getParentGroupGuid())) {
                            frameMyAddressGroupList.add(group);// 先把自己加下来，再一级一级的加子集
                            deal(group, resultList);
                        }

                    }
                    // Decorates each row for the tree grid. pid is the parent guid, or "f9root"
                    // for top-level rows. sum is the group's address-book count from the service.
                    for (FrameMyAddressGroup group : frameMyAddressGroupList) {
                        Integer sum = frameMyAddressGroupService.getAddressBookSum(group.getGroupGuid());
                        group.put("sum", sum);
                        group.put("id", group.getGroupGuid());
                        if (StringUtil.isBlank(group.getParentGroupGuid())) {
                            group.put("pid", "f9root");
                        }
                        else {
                            group.put("pid", group.getParentGroupGuid());
                        }
                        group.put("checked", false);
                        group.put("expanded", false);
                    }
                    return frameMyAddressGroupList;
                }

            };
        }
        return model;
    }

    /**
     * Depth-first walk from parentguid, where null means top level. Each group is followed at once
     * by all its descendants, so with A holding A1, plus B, the result is [A, A1, B]. One service
     * query is made per group visited.
     */
    public List<FrameMyAddressGroup> getGroupList(String parentguid) {
        List<FrameMyAddressGroup> resultList = new ArrayList<FrameMyAddressGroup>();
        List<FrameMyAddressGroup> groupList = frameMyAddressGroupService
                .listAddressGroupByParentGuid(parentguid, userGuid, "empty", null);
        for (FrameMyAddressGroup group : groupList) {
            resultList.add(group);
            resultList.addAll(getGroupList(group.getGroupGuid()));
        }
        return resultList;
    }

    // 把所有的子集全都加进去
    public void deal(FrameMyAddressGroup group, List<FrameMyAddressGroup> groupList) {

        // Scans the full list for direct children of group and recurses into each one. The output
        // order is therefore a pre-order traversal matching the tree.
        for (FrameMyAddressGroup g : groupList) {

            if (g.getParentGroupGuid() != null && g.getParentGroupGuid().equals(group.getGroupGuid())) {

                frameMyAddressGroupList.add(g);
                deal(g, groupList);
            }
        }
    }

    /**
     * 新增分组
     */
    public void add() {
        // soa启用时，地址簿按照统一支撑平台处理作为主数据
        if (SOAService.isEnableSOA() && SOAService.getIsSoaSyncAddress() && "public".equals(userGuid)) {
            addCallbackParam("msg", "当前系统启用了soa模式，无法进行此操作，请到统一支撑平台中进行处理！");
            return;
        }
        // Public and personal books are blocked separately, each by its own SOA sync switch. Both
        // blocks return before any validation.
        if (SOAService.isEnableSOA() && SOAService.getIsSoaSyncPersonalAddress() && !"public".equals(userGuid)) {
            addCallbackParam("msg", "当前系统启用了soa模式，无法进行此操作，请到统一支撑平台中进行处理！");
            return;
        }
        String groupNameItem = frameMyAddressGroup.getGroupName();
        // The name must be non-blank and contain no single or double quote. Anything else only
        // sets the illegal-character message.
        if ((groupNameItem.indexOf('\'') < 0) && (groupNameItem.indexOf('\"') < 0)
                && !StringUtil.isBlank(groupNameItem)) {
            // Duplicate names are checked for this owner before inserting, with empty strings for
            // the other filters.
            if (frameMyAddressGroupService.isExistSameGroup(groupNameItem, "", userGuid, "")) {
                addCallbackParam("msg", "存在重复的分组名称，请重新填写！");
                return;
            }
            // Gets a fresh random UUID as its guid. A missing order number is stored as 0, and the
            // submitted parent guid is kept as is.
            frameMyAddressGroupService.insert(UUID.randomUUID().toString(), groupNameItem, userGuid, null,
                    frameMyAddressGroup.getOrderNumber() == null ? 0 : frameMyAddressGroup.getOrderNumber(),
                    frameMyAddressGroup.getParentGroupGuid(), null, null, null);
            insertSystemLog("增加", OrganLogCode.getInstance().getSubSystemType(), "新增分组" + groupNameItem,
                    "Frame_MyAddressGroup");
            addCallbackParam("msg", l("新增成功"));
            addCallbackParam("success", "success");
        }
        else {
            addCallbackParam("msg", "分组名称有非法字符，请重新填写！");
        }

    }

    /**
     * Guards run in order (SOA switches, then ownership), and each one stops with a message. On
     * success, three records go in sequence: the group row, its address-book entries, and the
     * rights attached to the group.
     */
    public void delete(String groupGuid) {
        // soa启用时，地址簿按照统一支撑平台处理作为主数据
        if (SOAService.isEnableSOA() && SOAService.getIsSoaSyncAddress() && "public".equals(userGuid)) {
            addCallbackParam("msg", "当前系统启用了soa模式，无法进行此操作，请到统一支撑平台中进行处理！");
            return;
        }
        if (SOAService.isEnableSOA() && SOAService.getIsSoaSyncPersonalAddress() && !"public".equals(userGuid)) {
            addCallbackParam("msg", "当前系统启用了soa模式，无法进行此操作，请到统一支撑平台中进行处理！");
            return;
        }
        // A guid that is not in userGuid's group tree is refused, so a caller cannot delete
        // another owner's group by its guid.
        if (!isOwnGroup(groupGuid)) {
            addCallbackParam("msg", "抱歉，您只能操作自己的数据!");
            return;
        }
        // 删除分组
        frameMyAddressGroupService.delete(groupGuid);
        // 删除所有此分组下的地址簿项目
        frameMyAddressBookService.deleteAddressBook(groupGuid, false);
        // 删除地址簿下随组权限
        frameMyAddressGroupService.deleteAddressGroupRightByGroupGuid(groupGuid);
        insertSystemLog("删除", OrganLogCode.getInstance().getSubSystemType(), "删除分组" + groupGuid, "Frame_MyAddressGroup");
        addCallbackParam("msg", l("删除成功"));
    }

    /**
     * Ownership is decided by a linear search over the full recursive tree of userGuid. A blank
     * guid is never owned.
     */
    private boolean isOwnGroup(String groupGuid) {
        if (StringUtil.isBlank(groupGuid)) {
            return false;
        }
        for (FrameMyAddressGroup group : getGroupList(null)) {
            if (groupGuid.equals(group.getGroupGuid())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts direct child groups with no owner filters. The message is set only when children
     * exist; otherwise the callback stays empty.
     */
    public void getCount(String groupGuid) {
        int count = frameMyAddressGroupService.countAddressGroupsByParentGuid(groupGuid, null, null, null);
        if (count > 0) {
            addCallbackParam("msg", l("该群组下面存在子分组!"));

        }
    }

    /**
     * Only VTypeDefense handlers are replaced, here by a variant that relaxes required fields for
     * batch saves.
     */
    @Override
    public String defense(IAuthorize handler, RequestContext requestContext, String pageUrl) {
        String result = null;
        if (handler instanceof VTypeDefense) {
            result += "epoint_personalized_epoint";
            new VTypeDefense()
            {

                @Override
                public boolean checkRequiredMapAllInRequest(RequestContext requestContext,
                        Map<String, String> requiredMap, List<Component> comList) {
                    // The required map is copied so that removing keys does not change the
                    // caller's map.
                    Map<String, String> rMap = new HashMap<String, String>(requiredMap);

                    // Grid saves have no single group-name field in the request, so both
                    // group-name keys are dropped from the required check for the saveAll command.
                    if ("saveAll".equals(requestContext.getCmd())) {
                        rMap.remove("groupName");
                        rMap.remove("frameMyAddressGroup.groupName");
                    }
                    return super.checkRequiredMapAllInRequest(requestContext, rMap, comList);
                }
            }.defense(requestContext, userSession, this, pageUrl);
        }
        return result;
    }

    /**
     * Checks every changed row first and stops at the first failure, keeping its message. Every
     * row of the grid is written only when no failure was found.
     */
    public void saveAll() {
        // soa启用时，地址簿按照统一支撑平台处理作为主数据
        if (SOAService.isEnableSOA() && SOAService.getIsSoaSyncAddress() && "public".equals(userGuid)) {
            addCallbackParam("msg", "当前系统启用了soa模式，无法进行此操作，请到统一支撑平台中进行处理！");
            return;
        }
        if (SOAService.isEnableSOA() && SOAService.getIsSoaSyncPersonalAddress() && !"public".equals(userGuid)) {
            addCallbackParam("msg", "当前系统启用了soa模式，无法进行此操作，请到统一支撑平台中进行处理！");
            return;
        }
        String message = "";
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < getDataGridData().getChangedData().size(); i++) {
            FrameMyAddressGroup group = getDataGridData().getChangedData().get(i);
            // Rows with a guid already exist. They must be owned, and are then reloaded from the
            // service with the grid values copied over, so fields the grid did not send keep their
            // stored values.
            if (StringUtil.isNotBlank(group.getGroupGuid())) {
                if (!isOwnGroup(group.getGroupGuid())) {
                    message = "抱歉，您只能操作自己的数据!";
                    break;
                }
                FrameMyAddressGroup content = frameMyAddressGroupService
                        .getAddressGroupByGuid(group.getGroupGuid());
                for (Map.Entry<String, Object> entry : group.entrySet()) {
                    content.set(entry.getKey(), entry.getValue());
                }
                // The merged row replaces the submitted one at the same index, which keeps index i
                // pointing at it for the rest of the loop.
                getDataGridData().getChangedData().remove(group);
                getDataGridData().getChangedData().add(i, content);
                group = content;
            }
            // The name checks run in order: blank, then any of ' " 、, then a name already seen
            // earlier in this batch. For example, two changed rows both named "Friends" fail on
            // the second one.
            if (StringUtil.isBlank(group.getGroupName())) {
                message = l("地址组名称不能为空") + "！";
                break;
            }
            else if ((group.getGroupName().indexOf('\'') >= 0) || (group.getGroupName().indexOf('\"') >= 0)
                    || (group.getGroupName().indexOf('、') >= 0)) {
                message = l("分组名称有非法字符") + "！";
                break;
            }
            else if (names.contains(group.getGroupName())) {
                message = l("分组名称有重复") + "！";
                break;
            }
            else {
                names.add(group.getGroupName());
            }
        }
        // Updates every wrapped row, not only the changed ones, and numbers them for the log, e.g.
        // "  1.Family  2.Work".
        if (StringUtil.isBlank(message)) {
            List<FrameMyAddressGroup> addressGroupList = getDataGridData().getWrappedData();
            StringBuffer allName = new StringBuffer();
            int i = 1;
            for (FrameMyAddressGroup group : addressGroupList) {
                // These are the display keys added in fetchData. They are removed so that update
                // receives only the entity's own fields.
                group.remove("sum");
                group.remove("pid");
                group.remove("expanded");
                group.remove("checked");
                group.remove("id");
                frameMyAddressGroupService.update(group);
                allName.append("  " + i + "." + group.getGroupName());
                i++;
            }
            // The log entry is skipped when the grid had no rows.
            if (StringUtil.isNotBlank(allName.toString())) {
                insertSystemLog("修改", OrganLogCode.getInstance().getSubSystemType(),
                        "更新分组:" + allName.toString(), "Frame_MyAddressGroup");
            }
        }
        if (StringUtil.isBlank(message)) {
            message = l("保存成功");
        }

        addCallbackParam("msg", message);
    }

    /**
     * 树形结构
     * 
     * @return
     */
    public TreeModel getTreeData() {
        // Built once per request and reused by later calls.
        if (treeModel == null) {
            treeModel = new TreeModel()
            {
                @Override
                public List<TreeNode> fetch(TreeNode treeNode) {
                    // A null tree data marks the first load. In that case a synthetic root with an
                    // empty id is created, and its children are fetched through the same method.
                    TreeData treeData = TreeFunction9.getData(treeNode);
                    List<TreeNode> list = new ArrayList<TreeNode>();
                    if (treeData != null) {
                        String objectGuid = treeData.getObjectGuid();
                        List<FrameMyAddressGroup> listRoot = frameMyAddressGroupService
                                .listAddressGroupByParentGuid(objectGuid, userGuid, "empty", null);

                        for (FrameMyAddressGroup addressGroup : listRoot) {
                            TreeNode node = new TreeNode();
                            node.setId(addressGroup.getGroupGuid());
                            node.setText(addressGroup.getGroupName());
                            node.setPid(objectGuid);
                            // A node is a leaf when it has no child groups for this owner. Each
                            // node costs one count query.
                            int count = frameMyAddressGroupService.countAddressGroupsByParentGuid(
                                    addressGroup.getGroupGuid(), userGuid, "empty", null);
                            node.setLeaf(count == 0);
                            list.add(node);
                        }
                        return list;
                    }
                    else {
                        TreeNode root = new TreeNode();
                        root.setText("根");
                        root.setId("");
                        root.setPid("-1");
                        list.add(root);
                        root.setExpanded(true);
                        // The children are listed after the root, so the first load returns the
                        // root plus its top-level groups.
                        List<TreeNode> listRoot = fetch(root);

                        list.addAll(listRoot);
                        return list;
                    }
                }
            };
        }
        return treeModel;
    }

    /**
     * Created on demand so that form binding and add always find an object to read and write.
     */
    public FrameMyAddressGroup getFrameMyAddressGroup() {
        if (frameMyAddressGroup == null) {
            frameMyAddressGroup = new FrameMyAddressGroup();
        }
        return frameMyAddressGroup;
    }

    public void setFrameMyAddressGroup(FrameMyAddressGroup frameMyAddressGroup) {
        this.frameMyAddressGroup = frameMyAddressGroup;
    }

    public String getSerarchId() {
        return serarchId;
    }

    public void setSerarchId(String serarchId) {
        this.serarchId = serarchId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }
}
