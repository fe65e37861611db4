/*
 * Backs the address-book group management page: a request-scoped Spring controller whose pageLoad
 * reads the appGuid request parameter, which then scopes group listing, duplicate checks, inserts
 * and the app sync flag. getDataGridData builds a grid model whose fetchData loads the whole
 * hierarchy through getGroupList, orders it depth-first with deal into the shared
 * frameMyAddressGroupList, and adds display keys to each row. add, delete and saveAll report
 * results to the page through callback parameters, and delete removes a group's whole subtree,
 * children first. getTreeData feeds a lazily expanded left-hand tree that starts from a synthetic
 * root node.
 */
package com.quaralia.basic.controller.communication.groupmanagement;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.basic.faces.tree.TreeData;
import com.quaralia.basic.faces.tree.TreeFunction9;
import com.quaralia.core.dto.base.TreeNode;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.dto.model.TreeModel;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.frame.service.OrganLogCode;
import com.quaralia.frame.service.am.app.api.IAppInfoService;
import com.quaralia.frame.service.am.app.entity.AppInfo;
import com.quaralia.frame.service.organ.addressbook.api.IFrameMyAddressBookServiceInternal;
import com.quaralia.frame.service.organ.addressbook.api.IFrameMyAddressGroupServiceInternal;
import com.quaralia.frame.service.organ.addressbook.entity.FrameMyAddressGroup;
import com.quaralia.frame.service.organ.app.api.IAppInfoManageService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 我的地址簿分组管理列表页面对应的后台
 */
@RestController("groupmanagelistaction")
@Scope("request")
public class GroupManageListAction extends BaseController
{
    /**
     * 分组列表
     */
    private DataGridModel<FrameMyAddressGroup> model;

    @Autowired
    private IFrameMyAddressGroupServiceInternal frameMyAddressGroupService;
    @Autowired
    private IFrameMyAddressBookServiceInternal frameMyAddressBookService;

    @Autowired
    private IAppInfoService appInfoService;
    @Autowired
    IAppInfoManageService appInfoManageService;
    /**
     * 搜索参数
     */
    private String serarchId;
    /**
     * 左侧树
     */
    private TreeModel treeModel;
    /**
     * 我的地址簿分组实体对象
     */
    private FrameMyAddressGroup frameMyAddressGroup;
    /**
     * 分组名称
     */
    private String groupName;
    /**
     * 应用guid
     */
    public String appGuid;

    /**
     * Output of fetchData: fetchData and deal append to it, in tree order, and fetchData returns
     * it as the grid rows.
     */
    public List<FrameMyAddressGroup> frameMyAddressGroupList = new ArrayList<>();

    @Override
    public void pageLoad() {
        // The listing, duplicate-check, insert and sync calls below pass this value, so it needs
        // to be set before they run.
        appGuid = getRequestParameter("appGuid");
    }

    /**
     * 获取分组列表
     * 
     * @return
     */
    public DataGridModel<FrameMyAddressGroup> getDataGridData() {
        // Built once per bean; because the bean is request-scoped, each request gets its own model
        // and fetch.
        if (model == null) {
            model = new DataGridModel<FrameMyAddressGroup>() {

                @Override
                public List<FrameMyAddressGroup> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    // first, pageSize and the sort arguments are not used. The whole hierarchy
                    // comes back as one page, and rowCount is the total across all levels.
                    List<FrameMyAddressGroup> resultList = getGroupList(null, appGuid);
                    setRowCount(resultList.size());
                    //首先添加所有的顶级分组及其下级分组
                    for (FrameMyAddressGroup group : resultList) {
                        // Only groups with a blank parent start a branch, and deal appends that
                        // group's descendants right after it. Example: top-level A with child B,
                        // plus top-level C, yields A, B, C.
                        if (StringUtil.isBlank(group.getParentGroupGuid())) {
                            frameMyAddressGroupList.add(group);
                            deal(group, resultList);
                        }
                    }

                    for (FrameMyAddressGroup group : frameMyAddressGroupList) {
                        // One count query per row. The sum key is for display only, and saveAll
                        // strips it again before update.
                        Integer sum = frameMyAddressGroupService.getAddressBookSum(group.getGroupGuid());
                        group.put("sum", sum);
                        group.put("id", group.getGroupGuid());

                        if (StringUtil.isBlank(group.getParentGroupGuid())) {
                            // Top-level rows point at the fixed id f9root so every branch hangs
                            // from one common parent in the grid's tree column.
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
     * 查出所有目录
     * 
     * @param parentguid
     * @param appGuid
     * @return
     */
    public List<FrameMyAddressGroup> getGroupList(String parentguid, String appGuid) {
        // Depth-first preorder: each group is followed at once by all its descendants. A hierarchy
        // of N groups costs N+1 service queries.
        List<FrameMyAddressGroup> resultList = new ArrayList<>();
        List<FrameMyAddressGroup> groupList = frameMyAddressGroupService.listAddressGroupByParentGuid(parentguid, null,
                null, appGuid);
        for (FrameMyAddressGroup group : groupList) {
            resultList.add(group);
            resultList.addAll(getGroupList(group.getGroupGuid(), appGuid));
        }
        return resultList;
    }

    /**
     * 递归处理多层级
     * 
     * @param group
     * @param groupList
     */
    public void deal(FrameMyAddressGroup group, List<FrameMyAddressGroup> groupList) {
        for (FrameMyAddressGroup g : groupList) {
            // Rows whose parent guid is null are skipped. Each match is appended and then recursed
            // into, so its own children follow it before the next sibling.
            if (g.getParentGroupGuid() != null && g.getParentGroupGuid().equals(group.getGroupGuid())) {
                frameMyAddressGroupList.add(g);
                deal(g, groupList);
            }
        }
    }

    /**
     * 新增群组
     */
    public void add() {
        // Reads the bound form object. A name that is blank or contains a single or double quote
        // is rejected before any service call.
        String groupName = frameMyAddressGroup.getGroupName();

        // 验证规则
        if (StringUtil.isBlank(groupName) || groupName.indexOf("'") >= 0 || groupName.indexOf("\"") >= 0) {
            addCallbackParam("msg", "分组名称有非法字符，请重新填写！");
            return;
        }

        // The three empty-string arguments leave the group-guid slot empty, so any existing group
        // with this name in the app counts as a duplicate.
        if (frameMyAddressGroupService.isExistSameGroup(groupName, "", "", "", appGuid)) {
            addCallbackParam("msg", "分组名称重复，请重新填写！");
            return;
        }
        // A fresh random UUID becomes the new group's guid.
        String groupGuid = UUID.randomUUID().toString();

        // The group is stored with type "public". A missing order number becomes 0 and a missing
        // isFilter becomes "0". The form's parent guid is passed through as given.
        frameMyAddressGroupService.insert(groupGuid, groupName, "public", null,
                frameMyAddressGroup.getOrderNumber() == null ? 0 : frameMyAddressGroup.getOrderNumber(),
                frameMyAddressGroup.getParentGroupGuid(), null, appGuid,
                frameMyAddressGroup.getIsFilter() == null ? "0" : frameMyAddressGroup.getIsFilter());
        addCallbackParam("msg", l("新增成功"));
        // Validation failures also set msg, so the separate success key is what tells the page the
        // insert went through.
        addCallbackParam("success", "success");
    }

    /**
     * 删除群组，并连带子群组，联系人
     * 
     * @param groupGuid
     */
    public void delete(String groupGuid) {
        deleteWithNoCallback(groupGuid);
        addCallbackParam("msg", l("删除成功"));
    }

    public void deleteWithNoCallback(String groupGuid) {
        // Children are deleted before their parent. Example: A with child B deletes B's group,
        // address book entries and rights first, then A's. Each group writes three log entries.
        List<FrameMyAddressGroup> childList = frameMyAddressGroupService.listAddressGroupByParentGuid(groupGuid, "", "",
                appGuid);
        if (childList != null && childList.size() > 0) {
            for (FrameMyAddressGroup g : childList) {
                deleteWithNoCallback(g.getGroupGuid());
            }
        }
        frameMyAddressGroupService.delete(groupGuid);
        insertSystemLog("删除", OrganLogCode.getInstance().getSubSystemType(), "删除群组,群组guid" + groupGuid);

        frameMyAddressBookService.deleteAddressBook(groupGuid, false);
        insertSystemLog("删除", OrganLogCode.getInstance().getSubSystemType(), "删除地址簿,关联群组guid" + groupGuid);

        frameMyAddressGroupService.deleteAddressGroupRightByGroupGuid(groupGuid);
        insertSystemLog("删除", OrganLogCode.getInstance().getSubSystemType(), "清空授权记录,关联群组guid" + groupGuid);
    }

    /**
     * 保存所有数据
     */
    public void saveAll() {
        // Rows are validated and updated one at a time. If a later row fails, its message is
        // returned, and the rows before it are already updated.
        List<FrameMyAddressGroup> addressGroupList = getDataGridData().getWrappedData();
        for (FrameMyAddressGroup group : addressGroupList) {
            // 验证规则
            if (StringUtil.isBlank(group.getGroupName())) {
                addCallbackParam("msg", "分组名称不允许为空，请重新填写！");
                return;
            }
            // sum was added by fetchData for display, so it is removed before the row is handed to
            // update.
            group.remove("sum");

            // Unlike add, the row's own guid is passed here alongside its name.
            if (frameMyAddressGroupService.isExistSameGroup(group.getGroupName(), group.getGroupGuid(), "", "",
                    appGuid)) {
                addCallbackParam("msg", "分组名称重复，请重新填写！");
                return;
            }

            // A missing order number is saved as 0.
            if (StringUtil.isBlank(group.getOrderNumber())) {
                group.setOrderNumber(0);
            }

            insertSystemLog("修改", OrganLogCode.getInstance().getSubSystemType(), group);
            frameMyAddressGroupService.update(group);
        }
        // 更新应用同步标识，以便同步数据
        AppInfo appInfo = appInfoService.getAppInfoByGuid(appGuid);
        // Reached only when every row passed. A new random UUID is written as the app's sync flag,
        // so the value changes on every save.
        appInfoManageService.updateAppSyncFlag(appInfo.getAppkey(), UUID.randomUUID().toString());
        addCallbackParam("msg", l("保存成功"));
    }

    /**
     * 左侧树的树形结构
     * 
     * @return
     */
    public TreeModel getTreeData() {
        // Built once per request. Each expand calls fetch with the clicked node.
        if (treeModel == null) {
            treeModel = new TreeModel() {
                @Override
                public List<TreeNode> fetch(TreeNode treeNode) {

                    // A null result marks the first load. A synthetic root with id "" and pid "-1"
                    // is built, and fetch calls itself with it so the first level arrives in the
                    // same response.
                    TreeData treeData = TreeFunction9.getData(treeNode);
                    List<TreeNode> list = new ArrayList<TreeNode>();
                    if (treeData == null) {
                        TreeNode root = new TreeNode();
                        root.setText("根");
                        root.setId("");
                        root.setPid("-1");
                        list.add(root);
                        root.setExpanded(true);
                        List<TreeNode> nodes = fetch(root);
                        list.addAll(nodes);
                    }
                    else {
                        String objectGuid = treeData.getObjectGuid();

                        // Lists the direct children of the node's guid; the root's empty id asks
                        // for the top level.
                        List<FrameMyAddressGroup> listRoot = frameMyAddressGroupService
                                .listAddressGroupByParentGuid(objectGuid, "", null, appGuid);
                        for (FrameMyAddressGroup addressGroup : listRoot) {
                            TreeNode node = new TreeNode();
                            node.setId(addressGroup.getGroupGuid());
                            node.setText(addressGroup.getGroupName());
                            node.setPid(objectGuid);
                            // 根据子节点数目设置是否为叶子节点
                            int count = frameMyAddressGroupService.countAddressGroupsByParentGuid(
                                    addressGroup.getGroupGuid(), "", null, appGuid);
                            if (count != 0) {
                                node.setLeaf(false);
                            }
                            else {
                                node.setLeaf(true);
                            }
                            list.add(node);
                        }
                    }
                    return list;
                }

                @Override
                public List<SelectItem> onLazyNodeSelect(TreeNode item) {
                    return super.onLazyNodeSelect(item);
                }

                @Override
                public List<SelectItem> initSelect() {
                    return super.initSelect();
                }
            };
        }
        return treeModel;
    }

    /**
     * Creates an empty entity on first access so form binding always has an object to fill.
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

    public String getAppGuid() {
        return appGuid;
    }

    public void setAppGuid(String appGuid) {
        this.appGuid = appGuid;
    }
}
