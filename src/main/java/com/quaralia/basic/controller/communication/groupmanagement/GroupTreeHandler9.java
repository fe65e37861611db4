/*
 * Supplies address-group data to a tree/selection component through the FetchHandler9 callbacks,
 * scoped to the app guid given to the constructor. fetchData dispatches on level: level 1 returns
 * one layer of child groups, and level 2 turns the selected node into SelectItem options,
 * optionally filtered by name. fetchChildCount and changeDBListToTreeDataList answer child-count
 * and leaf questions with further listAddressGroupByParentGuid queries. fetchTotalData filters the
 * top layer by a name substring. The group service is fetched from ContainerFactory when the
 * handler is constructed rather than injected.
 */
package com.quaralia.basic.controller.communication.groupmanagement;

import com.quaralia.basic.faces.tree.FetchHandler9;
import com.quaralia.basic.faces.tree.TreeData;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.frame.service.organ.addressbook.api.IFrameMyAddressGroupServiceInternal;
import com.quaralia.frame.service.organ.addressbook.entity.FrameMyAddressGroup;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class GroupTreeHandler9 implements FetchHandler9
{
    /**
     * 我的地址簿服务
     */
    private IFrameMyAddressGroupServiceInternal frameMyAddressGroupService = (IFrameMyAddressGroupServiceInternal) ContainerFactory
            .getContainInfo().getComponent(IFrameMyAddressGroupServiceInternal.class);
    private String appGuid = null;

    public GroupTreeHandler9(String appGuid) {
        this.appGuid = appGuid;
    }

    /**
     * Any level other than 1 or 2 returns null. Level 1 also returns null unless parentOrSub is 3
     * (see getOneLevelAddress).
     */
    public List<?> fetchData(int level, int parentOrSub, TreeData obj) {
        List<?> tmplist = null;
        if (level == 2) {
            tmplist = this.getTotalLevelAddress(obj);
        }
        else if (level == 1) {
            TreeData data = obj;
            tmplist = this.getOneLevelAddress(parentOrSub, data.getObjectGuid());
        }
        return tmplist;
    }

    /**
     * A null node or null guid is turned into "", the same value used for the top level. Both
     * values of parentOrSub run the same query, so the result is the number of direct children in
     * this app.
     */
    public int fetchChildCount(int parentOrSub, TreeData obj) {
        int count = 0;
        String guid = null;
        if (obj != null) {
            guid = obj.getObjectGuid();
        }
        if (guid == null) {
            guid = "";
        }

        if (parentOrSub == 3) {
            count = frameMyAddressGroupService.listAddressGroupByParentGuid(guid, null, null, appGuid).size();
        }
        else {
            count = frameMyAddressGroupService.listAddressGroupByParentGuid(guid, null, null, appGuid).size();
        }

        return count;
    }

    /**
     * Returns null when hasUser is false. Otherwise it keeps the top-level groups whose name
     * contains condition, using a case-sensitive substring match.
     */
    public List<?> fetchTotalData(String condition, boolean hasUser) {
        List tmplist = null;
        if (hasUser) {
            List<FrameMyAddressGroup> list = new ArrayList<FrameMyAddressGroup>();
            List<FrameMyAddressGroup> groupList = frameMyAddressGroupService.listAddressGroupByParentGuid("", null,
                    null, appGuid);
            for (FrameMyAddressGroup group : groupList) {
                if (group.getGroupName().indexOf(condition) != -1) {
                    list.add(group);
                }
            }
            Set<String> guids = new HashSet<String>();
            for (FrameMyAddressGroup item : list) {
                guids.add(item.getGroupGuid());
            }
            tmplist = list;
        }
        return tmplist;
    }

    /**
     * Converts only when the first element's class is exactly FrameMyAddressGroup. Any other list,
     * and null or empty input, gives an empty result.
     */
    public List<TreeData> changeDBListToTreeDataList(List objlist) {
        List<TreeData> rntlist = new ArrayList<TreeData>();
        if (objlist != null) {
            int length = objlist.size();
            if (length > 0) {
                Object obj = objlist.get(0);
                if ((obj != null) && (obj.getClass() != null)) {
                    TreeData td = null;
                    if (obj.getClass() == FrameMyAddressGroup.class) {
                        for (int i = 0; i < length; i++) {
                            td = new TreeData();
                            FrameMyAddressGroup addressGroup = (FrameMyAddressGroup) objlist.get(i);
                            td.setObjectGuid(addressGroup.getGroupGuid());
                            td.setTitle(addressGroup.getGroupName());
                            td.setLeafIcon("mini-tree-folder");
                            // The type copied here into recureMsg is what getTotalLevelAddress
                            // later reads to decide between a single group and a whole subtree.
                            if (StringUtils.isNotBlank(addressGroup.getCurrentType())) {
                                td.setRecureMsg(addressGroup.getCurrentType());
                            }
                            // 公有、私有节点不设置leaf
                            if (!"1".equals(addressGroup.getGroupGuid()) && !"2".equals(addressGroup.getGroupGuid())) {
                                int count = frameMyAddressGroupService.listAddressGroupByParentGuid(
                                        addressGroup.getGroupGuid(), null, null, appGuid).size();
                                if (count == 0) {
                                    td.setLeaf(true);
                                }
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
     * Only parentOrSub 3 yields a list; otherwise null is returned. A blank guid is queried as "",
     * so null and "" both mean the top level.
     */
    private List getOneLevelAddress(int parentOrSub, String guid) {
        List tmplist = null;
        if (parentOrSub == 3) {
            List<FrameMyAddressGroup> list = new ArrayList<FrameMyAddressGroup>();
            if (StringUtil.isBlank(guid)) {
                list = frameMyAddressGroupService.listAddressGroupByParentGuid("", null, null, appGuid);
            }
            else {
                list = frameMyAddressGroupService.listAddressGroupByParentGuid(guid, null, null, appGuid);
            }
            for (FrameMyAddressGroup group : list) {
                // Tagging each group with type "2" makes changeDBListToTreeDataList set recureMsg
                // "2", which in turn makes a later selection expand the whole subtree.
                group.setCurrentType("2");
            }
            tmplist = list;
        }
        return tmplist;
    }

    /**
     * 获取选中节点对应的分组选项列表，有搜索条件时按名称过滤
     * 
     * @param obj
     * @return
     */
    private List<?> getTotalLevelAddress(TreeData obj) {
        List<SelectItem> list = new ArrayList<SelectItem>();
        List<FrameMyAddressGroup> userList = null;
        // A blank guid selects every top-level group together with all of its descendants, in
        // preorder.
        if (StringUtil.isBlank(obj.getObjectGuid())) {
            List<FrameMyAddressGroup> groupList = frameMyAddressGroupService.listAddressGroupByParentGuid("", null,
                    null, appGuid);
            userList = addSonGroup(userList, groupList);
        }
        else {
            // Nodes tagged "1" or "2" are expanded through recurveSelects into their full subtree,
            // children before parent.
            if ("1".equals(obj.getRecureMsg()) || "2".equals(obj.getRecureMsg())) {// 如果选中了两个虚拟的节点
                userList = new ArrayList<FrameMyAddressGroup>();
                recurveSelects(userList, obj.getObjectGuid());
            }
            else {
                // Any other node yields just itself, rebuilt from the tree data without a service
                // call.
                FrameMyAddressGroup group = new FrameMyAddressGroup();
                group.setGroupName(obj.getTitle());
                group.setGroupGuid(obj.getObjectGuid());
                group.setParentGroupGuid(obj.getObjectParentGuid());
                userList = new ArrayList<FrameMyAddressGroup>();
                userList.add(group);
            }
        }

        // The search filter runs after collection: only names containing the search text,
        // case-sensitive, become options.
        boolean isSearch = StringUtil.isNotBlank(obj.getSearchCondition());
        if (userList != null) {
            int size = userList.size();
            for (int i = 0; i < size; i++) {
                FrameMyAddressGroup item = userList.get(i);
                if (!isSearch || (isSearch && item.getGroupName().indexOf(obj.getSearchCondition()) != -1)) {
                    list.add(new SelectItem(item.getGroupGuid(), item.getGroupName()));
                }
            }
        }
        return list;
    }

    /**
     * 递归，将组及其下面所有子组放到集合内
     * 
     * @param userList
     * @param groupList
     * @return
     */
    private List<FrameMyAddressGroup> addSonGroup(List<FrameMyAddressGroup> userList,
            List<FrameMyAddressGroup> groupList) {
        // Appends in preorder: each group is added before its children are recursed into. The
        // child lookups pass null instead of this handler's appGuid.
        if (userList == null) {
            userList = new ArrayList<FrameMyAddressGroup>();
        }
        for (FrameMyAddressGroup group : groupList) {
            List<FrameMyAddressGroup> sonGroupList = frameMyAddressGroupService
                    .listAddressGroupByParentGuid(group.getGroupGuid(), null, null, null);
            userList.add(group);
            if (sonGroupList != null & sonGroupList.size() > 0) {
                addSonGroup(userList, sonGroupList);
            }
        }
        return userList;
    }

    /**
     * Builds a postorder list: all descendants are appended before the group itself. Example: A
     * with children B and C yields B, C, A.
     */
    private void recurveSelects(List<FrameMyAddressGroup> userList, String groupGuid) {
        if (userList == null) {
            userList = new ArrayList<FrameMyAddressGroup>();
        }
        // Costs one lookup for the group itself and one child listing per visited group.
        FrameMyAddressGroup frameMyAddressGroup = frameMyAddressGroupService.getAddressGroupByGuid(groupGuid);
        List<FrameMyAddressGroup> groupList = frameMyAddressGroupService.listAddressGroupByParentGuid(groupGuid, null,
                null, null);
        if (groupList != null & groupList.size() > 0) {
            for (int i = 0; i < groupList.size(); i++) {
                FrameMyAddressGroup group = groupList.get(i);
                this.recurveSelects(userList, group.getGroupGuid());
            }
            List<FrameMyAddressGroup> resultList = new ArrayList<FrameMyAddressGroup>();
            resultList.add(frameMyAddressGroup);
            userList.addAll(resultList);
        }
        else {
            userList.add(frameMyAddressGroup);
        }

    }

}
