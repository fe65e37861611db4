/*
 * Serves the address group page: it lists groups as a tree grid, shows them as a lazy tree, and
 * adds, deletes and batch-saves groups. The grid's fetchData gathers all groups through recursive
 * getGroupList, reorders them with deal so each root is followed by its descendants, and tags each
 * row with a member count and tree keys. saveAll reads the edited rows back from that same grid
 * model, validates them, then updates every row. Listing, duplicate checks and inserts are scoped
 * by the userGuid set in pageLoad and by the session's base OU. add, delete and saveAll each
 * refuse to run while SOA address sync is enabled.
 */
package com.quaralia.basic.controller.communication.addressbook.sub;

import com.quaralia.basic.controller.RightRelation;
import com.quaralia.basic.controller.orga.FrameOrganBaseNoIsSubController;
import com.quaralia.basic.faces.tree.TreeData;
import com.quaralia.basic.faces.tree.TreeFunction9;
import com.quaralia.basic.soa.SOAService;
import com.quaralia.core.dto.base.TreeNode;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.dto.model.TreeModel;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.frame.service.OrganLogCode;
import com.quaralia.frame.service.organ.addressbook.api.IFrameMyAddressBookServiceInternal;
import com.quaralia.frame.service.organ.addressbook.api.IFrameMyAddressGroupServiceInternal;
import com.quaralia.frame.service.organ.addressbook.entity.FrameMyAddressGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 *
 * 我的地址本分组控制
 */
@RestController("subaddressgrouplistaction")
@Scope("request")
@RightRelation(SubAddressBookListAction.class)
public class SubAddressGroupListAction extends FrameOrganBaseNoIsSubController
{
    /**
     * Built once per request by getDataGridData; saveAll reads its changed and wrapped data, so
     * both must go through this one instance.
     */
    private DataGridModel<FrameMyAddressGroup> model;

    /**
     * Owner value passed to the group listing, the duplicate checks and the insert in this class.
     */
    private String userGuid;
    /**
     * 地址本分组数据操作
     */
    @Autowired
    private IFrameMyAddressGroupServiceInternal frameMyAddressGroupService;
    /**
     * 地址本数据操作
     */
    @Autowired
    private IFrameMyAddressBookServiceInternal frameMyAddressBookService;
    /**
     * 按层次排好序的分组列表
     */
    public List<FrameMyAddressGroup> frameMyAddressGroupList = new ArrayList<FrameMyAddressGroup>();

    private String serarchId;

    /**
     * 树形表格
     */
    private TreeModel treeModel;

    /**
     * 新增/修改的分组信息
     */
    private FrameMyAddressGroup frameMyAddressGroup;

    private String groupName;

    /**
     * 地址本分组页面初使化
     */
    @Override
    public void pageLoad() {
        // Fixes the owner scope for the rest of the request, so lists, duplicate checks and
        // inserts work on groups owned by "public" rather than by the session user.
        userGuid = "public";
    }

    /**
     * 获得TreeGrid的数据
     */
    public DataGridModel<FrameMyAddressGroup> getDataGridData() {
        // Built lazily so repeated getter calls in one request share one model and its changed-row
        // state.
        if (model == null) {
            model = new DataGridModel<FrameMyAddressGroup>() {

                @Override
                public List<FrameMyAddressGroup> fetchData(int first, int pageSize, String sortField,
                        String sortOrder) {
                    // Null starts at the top level, so this is every group of this owner and base
                    // OU, each followed by its subtree; the paging and sort arguments are ignored.
                    List<FrameMyAddressGroup> resultList_d = getGroupList(null);
                    // Row count is the full group count, because the whole tree is returned as a
                    // single page.
                    this.setRowCount(resultList_d.size());
                    for (FrameMyAddressGroup g : resultList_d) {
                        // Only groups with a blank parent start a branch, and deal appends their
                        // descendants, so root A with child B and grandchild C yields A, B, C.
                        if (StringUtil.isBlank(g.getParentGroupGuid())) {
                            frameMyAddressGroupList.add(g);
                            deal(g, resultList_d);
                        }
                    }
                    Integer sum;
                    for (FrameMyAddressGroup fr : frameMyAddressGroupList) {
                        // One count query per row fills the sum value, so 10 groups mean 10
                        // service calls.
                        sum = frameMyAddressGroupService.getAddressBookSum(fr.getGroupGuid());
                        fr.put("sum", sum);
                        fr.put("id", fr.getGroupGuid());
                        // Top-level rows hang under the fixed pid f9root so the tree grid has one
                        // common parent; other rows point at their parent's guid.
                        if (StringUtil.isBlank(fr.getParentGroupGuid())) {
                            fr.put("pid", "f9root");
                        }
                        else {
                            fr.put("pid", fr.getParentGroupGuid());
                        }
                        // Every row is sent unchecked and collapsed.
                        fr.put("checked", false);
                        fr.put("expanded", false);
                    }
                    return frameMyAddressGroupList;
                }
            };
        }

        return model;
    }

    /**
     * 查询出指定层次的所有分组
     * 
     * @param parentguid
     * @return
     */
    public List<FrameMyAddressGroup> getGroupList(String parentguid) {
        List<FrameMyAddressGroup> resultList = new ArrayList<FrameMyAddressGroup>();
        List<FrameMyAddressGroup> groupList = frameMyAddressGroupService.listAddressGroupByParentGuid(parentguid,
                userGuid, userSession.getBaseOUGuid(), null);
        // Depth-first: each group at this level is added and is immediately followed by its whole
        // subtree, at the cost of one service call per group visited plus one for the starting
        // level.
        for (FrameMyAddressGroup group : groupList) {
            resultList.add(group);
            resultList.addAll(getGroupList(group.getGroupGuid()));
        }
        return resultList;
    }

    /**
     * 排序数据
     * 
     * @param fa
     * @param resultList_d
     */
    public void deal(FrameMyAddressGroup fa, List<FrameMyAddressGroup> resultList_d) {
        // Scans the whole list for children of fa, appending each one and recursing before the
        // next, so the order is pre-order; work grows with the group count times the list size.
        for (FrameMyAddressGroup f : resultList_d) {
            // A null parent marks a top-level group, which is never treated as a child here.
            if (f.getParentGroupGuid() != null) {
                if (f.getParentGroupGuid().equals(fa.getGroupGuid())) {
                    frameMyAddressGroupList.add(f);
                    deal(f, resultList_d);
                }
            }
        }
    }

    /**
     * 获取父节点下子分组的数量
     * 
     * @param groupGuid
     */
    public void getCount(String groupGuid) {
        // Counts children with no owner or OU filter; msg is set only when at least one child
        // exists, so an empty callback means the group has none.
        int count = frameMyAddressGroupService.countAddressGroupsByParentGuid(groupGuid, null, null, null);
        if (count > 0) {
            addCallbackParam("msg", l("该群组下面存在子分组!"));
        }
    }

    /**
     * 新增分组
     */
    public void add() {
        // The SOA check comes first, so nothing is read or written while sync is on.
        if (SOAService.isEnableSOA() && SOAService.getIsSoaSyncAddress()) {
            this.addCallbackParam("msg", "当前系统启用了soa模式，无法进行此操作，请到统一支撑平台中进行处理！");
            return;
        }
        String groupNameItem = frameMyAddressGroup.getGroupName();
        // The name must be non-blank and contain neither character 39 nor 34; otherwise only the
        // illegal-character message is returned and nothing is written.
        if (!StringUtil.isBlank(groupNameItem) && groupNameItem.indexOf(39) < 0 && groupNameItem.indexOf(34) < 0) {
            // 进行重名判定
            if (frameMyAddressGroupService.isExistSameGroup(groupNameItem, "", userGuid, userSession.getBaseOUGuid())) {
                this.addCallbackParam("msg", "存在重复的分组名称，请重新填写！");
                return;
            }
            // New groups get a random UUID, and a null order number is stored as 0.
            frameMyAddressGroupService.insert(UUID.randomUUID().toString(), groupNameItem, userGuid,
                    userSession.getBaseOUGuid(),
                    frameMyAddressGroup.getOrderNumber() == null ? 0 : frameMyAddressGroup.getOrderNumber().intValue(),
                    frameMyAddressGroup.getParentGroupGuid(), null, null, null);
            insertSystemLog("增加", OrganLogCode.getInstance().getSubSystemType(), "新增分组" + groupNameItem,
                    "Frame_MyAddressGroup");
            addCallbackParam("msg", l("新增成功"));
            addCallbackParam("success", "success");
        }
        else {
            this.addCallbackParam("msg", "分组名称有非法字符，请重新填写！");
        }
    }

    /**
     * 删除分组
     * 
     * @param groupGuid
     */
    public void delete(String groupGuid) {
        // Once past the SOA check, the group row, its address book entries and its rights are
        // removed in that order.
        if (SOAService.isEnableSOA() && SOAService.getIsSoaSyncAddress()) {
            this.addCallbackParam("msg", "当前系统启用了soa模式，无法进行此操作，请到统一支撑平台中进行处理！");
            return;
        }
        // 删除群组
        frameMyAddressGroupService.delete(groupGuid);
        // 删除群组下所有地址本成员
        frameMyAddressBookService.deleteAddressBook(groupGuid, false);
        // 删除群组所有权限
        frameMyAddressGroupService.deleteAddressGroupRightByGroupGuid(groupGuid);
        // The log entry records the guid, because the group's name is never loaded here.
        insertSystemLog("删除", OrganLogCode.getInstance().getSubSystemType(), "删除分组" + groupGuid,
                "Frame_MyAddressGroup");
        addCallbackParam("msg", l("删除成功"));
    }

    /**
     * 保存所有的修改项
     */
    public void saveAll() {
        if (SOAService.isEnableSOA() && SOAService.getIsSoaSyncAddress()) {
            this.addCallbackParam("msg", "当前系统启用了soa模式，无法进行此操作，请到统一支撑平台中进行处理！");
            return;
        }
        String message = "";
        List<String> names = new ArrayList<String>();
        // Each changed row that has a guid is merged onto its stored record so unedited columns
        // keep their saved values, then it is validated; the first failure sets message and stops
        // the loop.
        for (int i = 0; i < this.getDataGridData().getChangedData().size(); i++) { // 遍历所有变化的行
            FrameMyAddressGroup addressGroup = (FrameMyAddressGroup) this.getDataGridData().getChangedData().get(i);
            if (StringUtil.isNotBlank(addressGroup.getGroupGuid())) {
                FrameMyAddressGroup content = frameMyAddressGroupService.getAddressGroupByGuid(addressGroup
                        .getGroupGuid());
                for (Map.Entry<String, Object> entry : addressGroup.entrySet()) {
                    content.set(entry.getKey(), entry.getValue()); // 将addressGroup中的修改项复制到content中
                }
                // The merged record takes the edited row's place at the same index i, keeping the
                // list aligned with the loop counter.
                this.getDataGridData().getChangedData().remove(addressGroup);
                this.getDataGridData().getChangedData().add(i, content);
                addressGroup = content;
            }
            if (StringUtil.isBlank(addressGroup.getGroupName())) {
                message = l("地址组名称不能为空") + "！";
                break;
            }
            else if (addressGroup.getGroupName().indexOf(39) >= 0 || addressGroup.getGroupName().indexOf(34) >= 0
                    || addressGroup.getGroupName().indexOf(12289) >= 0) {
                // Rejects characters 39, 34 and 12289, one more than add checks.
                message = l("分组名称有非法字符") + "！";
                break;
            }
            // 进行重名判定
            else if (this.frameMyAddressGroupService.isExistSameGroup(addressGroup.getGroupName(),
                    addressGroup.getGroupGuid(), userGuid, userSession.getBaseOUGuid())) {
                message = l("分组名称有重复") + "！";
                break;
            }
            else if (names.contains(addressGroup.getGroupName())) { // 在本次操作内判断是否重名
                // Catches duplicates among rows in this same save, which the stored-data check
                // cannot see: if two edited rows are both renamed to Sales, the first passes and
                // the second lands here.
                message = l("分组名称有重复") + "！";
                break;
            }
            names.add(addressGroup.getGroupName());
        }
        if (StringUtil.isBlank(message)) { // 判断页面输入项的正确性;

            // Runs only when every changed row passed, and then updates every row in the grid's
            // data, edited or not.
            List<FrameMyAddressGroup> addressGroupList = this.getDataGridData().getWrappedData();

            StringBuffer allName = new StringBuffer();
            int i = 1;
            for (FrameMyAddressGroup group : addressGroupList) {
                // sum was added by fetchData as a display value and is removed before the row is
                // written.
                group.remove("sum");
                frameMyAddressGroupService.update(group);
                // Builds a numbered list such as "  1.Sales  2.Support" for the log.
                allName.append("  " + i + "." + group.getGroupName());
                i++;
            }
            if (StringUtil.isNotBlank(allName.toString())) {
                insertSystemLog("修改", OrganLogCode.getInstance().getSubSystemType(), "更新分组:" + allName.toString(),
                        "Frame_MyAddressGroup");
            }
        }
        // The success text is used only when validation produced no message.
        if (StringUtil.isBlank(message)) {
            message = l("保存成功");
        }
        this.addCallbackParam("msg", message);
    }

    /** 获得树对象 */
    public TreeModel getTreeData() {
        if (treeModel == null) {
            treeModel = new TreeModel() {

                @Override
                public List<TreeNode> fetch(TreeNode parent) {
                    // When TreeFunction9 yields no data for parent, an expanded root node with an
                    // empty id is built and the result of fetching that node is appended after it.
                    TreeData data = TreeFunction9.getData(parent);
                    List<TreeNode> list = new ArrayList<TreeNode>();
                    if (data != null) {
                        // Children are the groups whose parent is this node's object guid, within
                        // the same owner and base OU.
                        String parentDeptGuid = data.getObjectGuid();
                        // 查询父节点下的子分组
                        List<FrameMyAddressGroup> listRoot = frameMyAddressGroupService
                                .listAddressGroupByParentGuid(parentDeptGuid, userGuid, userSession.getBaseOUGuid(),
                                        null);
                        // 子节点为分组节点
                        for (FrameMyAddressGroup addressGroup : listRoot) {
                            TreeNode node = new TreeNode();
                            node.setId(addressGroup.getGroupGuid());
                            node.setText(addressGroup.getGroupName());
                            node.setPid(parentDeptGuid);
                            int count = frameMyAddressGroupService.countAddressGroupsByParentGuid(
                                    addressGroup.getGroupGuid(), userGuid, userSession.getBaseOUGuid(), null);
                            // A node is a leaf when it has no children, which costs one count
                            // query per child node.
                            node.setLeaf(count == 0 ? true : false);
                            list.add(node);
                        }
                        return list;
                    }
                    else {
                        TreeNode node = new TreeNode();
                        node.setText("根");
                        node.setId("");
                        node.setPid("-1");
                        list.add(node);
                        node.setExpanded(true);
                        list.addAll(fetch(node));
                    }
                    return list;
                }
            };
        }
        return treeModel;
    }

    public FrameMyAddressGroup getFrameMyAddressGroup() {
        // Created on demand so the page always has an object to bind the new group's fields into.
        if (frameMyAddressGroup == null) {
            frameMyAddressGroup = new FrameMyAddressGroup();
        }
        return frameMyAddressGroup;
    }

    /**
     * 设置
     * 
     * @param frameMyAddressGroup值
     *            为
     *            frameMyAddressGroup
     */
    public void setFrameMyAddressGroup(FrameMyAddressGroup frameMyAddressGroup) {
        this.frameMyAddressGroup = frameMyAddressGroup;
    }

    public String getSerarchId() {
        return serarchId;
    }

    /**
     * 设置
     * 
     * @param serarchId值
     *            为
     *            serarchId
     */
    public void setSerarchId(String serarchId) {
        this.serarchId = serarchId;
    }

    public String getGroupName() {
        return groupName;
    }

    /**
     * 设置
     * 
     * @param groupName值
     *            为
     *            groupName
     */
    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

}
