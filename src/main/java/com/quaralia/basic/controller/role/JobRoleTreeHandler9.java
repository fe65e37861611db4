/*
 * Serves a job-role tree to the lazy tree framework. Role types form the first level, plus a
 * pseudo-type "empty" labelled 未分类 for roles without a type, and roles are their leaves. fetchData
 * and fetchTotalData set the shared dealName flag from the search condition, and
 * changeDBListToTreeDataList later reads it to decide whether role titles get a unit suffix. The
 * conversion therefore depends on a fetch call having run first on the same instance. Wherever a
 * role type guid is used for a query, "empty" is mapped to "" so the query returns untyped roles.
 */
package com.quaralia.basic.controller.role;

import com.quaralia.basic.faces.tree.FetchHandler9;
import com.quaralia.basic.faces.tree.TreeData;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.frame.service.organ.ou.api.IOuServiceInternal;
import com.quaralia.frame.service.organ.ou.entity.FrameOu;
import com.quaralia.frame.service.organ.role.api.IRoleService;
import com.quaralia.frame.service.organ.role.api.IRoleServiceInternal;
import com.quaralia.frame.service.organ.role.entity.FrameRole;
import com.quaralia.frame.service.organ.role.entity.FrameRoleType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 岗位树Handler9
 */
public class JobRoleTreeHandler9 implements FetchHandler9
{
    private IOuServiceInternal ouService = ContainerFactory.getContainInfo().getComponent(IOuServiceInternal.class);
    private IRoleService roleService = ContainerFactory.getContainInfo().getComponent(IRoleService.class);
    // 内部接口
    private IRoleServiceInternal roleServiceInternal = ContainerFactory.getContainInfo().getComponent(
            IRoleServiceInternal.class);
    /**
     * Shared between calls: set by the fetch methods and read during conversion.
     */
    private boolean dealName = false;

    /**
     * 查询数据列表
     * 
     * @param level 树的等级
     * @param parentOrSub 查询父类或者子类
     * @param obj 树节点对象
     * @return
     */
    @Override
    public List<?> fetchData(int level, int parentOrSub, TreeData obj) {
        // Any non-blank search condition enables both the name filter below and the title suffix
        // in conversion.
        dealName = StringUtil.isNotBlank(obj.getSearchCondition());
        List<?> tmplist = null;
        // 处理查询功能
        if (level == 2) {
            tmplist = getTotalLevelAddress(obj);
        }
        else if (level == 1) {
            TreeData data = obj;
            tmplist = getOneLevelAddress(parentOrSub, data.getObjectGuid());
        }
        // 查询条件是否进行处理
        if (dealName) {
            List tmplist2 = new ArrayList();
            // Each item is kept when its type-specific name contains the condition, for example
            // condition "Fin" keeps "Finance clerk". Items with a blank name are dropped.
            for (Object temp : tmplist) {
                if (temp instanceof FrameRole) {// 岗位VO
                    FrameRole role = (FrameRole) temp;
                    if (StringUtil.isNotBlank(role.getRoleName())) {
                        if (role.getRoleName().contains(obj.getSearchCondition())) {
                            tmplist2.add(temp);
                        }
                    }
                }
                else if (temp instanceof FrameRoleType) {// 岗位类型VO
                    FrameRoleType roleType = (FrameRoleType) temp;
                    if (StringUtil.isNotBlank(roleType.getRoleTypeName())) {
                        if (roleType.getRoleTypeName().contains(obj.getSearchCondition())) {
                            tmplist2.add(temp);
                        }
                    }
                }
                else if (temp instanceof SelectItem) {// 地点
                    SelectItem address = (SelectItem) temp;
                    if (StringUtil.isNotBlank(address.getText())) {
                        if (address.getText().contains(obj.getSearchCondition())) {
                            tmplist2.add(temp);
                        }
                    }
                }
            }
            return tmplist2;
        }
        return tmplist;
    }

    /**
     * 查询子类的数量
     * 
     * @param parentOrSub 查询父类或者子类
     * @param obj 树节点对象
     * @return
     */
    @Override
    public int fetchChildCount(int parentOrSub, TreeData obj) {
        int count = 0;
        String guid = null;
        // A null node or a null guid is treated as the root guid "".
        if (obj != null) {
            guid = obj.getObjectGuid();
        }
        if (guid == null) {
            guid = "";
        }
        // For parentOrSub 3, the count is the number of role types plus one for the pseudo-type.
        // For example, 4 types from the service give 5.
        if (parentOrSub == (byte) 3) {
            List<FrameRoleType> sonGroupList = roleServiceInternal.getRoleType("", -1, -1);
            FrameRoleType wflType = new FrameRoleType();
            wflType.setRoleTypeGuid("empty");
            wflType.setRoleTypeName("未分类");
            sonGroupList.add(wflType);
            count = sonGroupList.size();
        }
        else {
            // The pseudo-type maps to "", so it counts roles that have no type.
            if ("empty".equals(guid)) {
                guid = "";
            }
            List<FrameRole> list = roleService.listRoleByRoleTypeGuid(guid, null, 0, true);
            if (list != null && !list.isEmpty()) {
                count = list.size();
            }
            else {
                count = 0;
            }
        }

        return count;
    }

    /**
     * 查询所有数据
     */
    @Override
    public List<?> fetchTotalData(String condition, boolean hasUser) {
        List<?> tmplist = null;
        dealName = StringUtil.isNotBlank(condition);
        // 处理查询功能
        if (hasUser) {
            List<FrameRole> list = new ArrayList<FrameRole>();
            // 加载完整树结构，处理检索或者只显示岗位信息
            List<FrameRole> searchlist = roleService.listRole(condition, null, 0, true);
            List<String> typeGuids = new ArrayList<String>();
            List<FrameRoleType> roleTypeList = roleServiceInternal.getRoleType(null, -1, -1);
            FrameRoleType wflType = new FrameRoleType();
            wflType.setRoleTypeGuid("empty");
            wflType.setRoleTypeName("未分类");
            roleTypeList.add(wflType);

            // typeGuids always ends up containing "empty", because the pseudo-type is appended
            // above.
            for (FrameRoleType type : roleTypeList) {
                if (!typeGuids.contains(type.getRoleTypeGuid())) {
                    typeGuids.add(type.getRoleTypeGuid());
                }
            }
            for (FrameRole role : searchlist) {
                // This is evaluated as (blank type AND "empty" present) OR type known. Since
                // "empty" is always present, untyped roles are always kept, and typed roles only
                // when their type is listed.
                if (StringUtil.isBlank(role.getRoleType()) && typeGuids.contains("empty") || typeGuids.contains(role.getRoleType())) {
                    list.add(role);
                }
            }
            // Duplicates are removed by role guid, keeping the first occurrence. A list of size 0
            // or 1 is returned as is.
            if (list != null && list.size() > 1) {
                List<FrameRole> result = new ArrayList<FrameRole>();
                Set<String> guids = new HashSet<String>();
                for (FrameRole item : list) {
                    if (!guids.contains(item.getRoleGuid())) {
                        result.add(item);
                        guids.add(item.getRoleGuid());
                    }
                }
                tmplist = result;
            }
            else {
                tmplist = list;
            }

        }
        return tmplist;
    }

    @Override
    public List<TreeData> changeDBListToTreeDataList(List objlist) {
        @SuppressWarnings({ "rawtypes", "unchecked" })
        List<TreeData> rntlist = new ArrayList<TreeData>();
        if (objlist != null) {
            int length = objlist.size();
            if (length > 0) {
                // The first element's exact class decides how the whole list is converted. A list
                // headed by any other class, such as SelectItem, yields an empty result.
                Object obj = objlist.get(0);
                if (obj != null && obj.getClass() != null) {
                    TreeData td = null;
                    if (obj.getClass() == FrameRole.class) {
                        for (int i = 0; i < length; i++) {
                            td = new TreeData();
                            FrameRole role = (FrameRole) objlist.get(i);
                            td.setObjectGuid(role.getRoleGuid());
                            td.setTitle(role.getRoleName());
                            // While a search is active, the title gets the suffix that
                            // dealUserName builds from the role's guid.
                            if (dealName) {
                                String title = dealUserName(role.getRoleGuid());
                                td.setTitle(role.getRoleName() + title);
                            }
                            else {
                                td.setTitle(role.getRoleName());
                            }

                            // An untyped role gets parent "empty", so it hangs under the 未分类 node.
                            String roleType = role.getRoleType();
                            if (StringUtil.isBlank(roleType)) {
                                roleType = "empty";
                            }
                            td.setObjectParentGuid(roleType);
                            td.setIsSubNode("true");
                            td.setLeaf(true);
                            td.setDataType("JobRole");
                            rntlist.add(td);
                        }
                    }
                    else if (obj.getClass() == FrameRoleType.class) {
                        for (int i = 0; i < length; i++) {
                            td = new TreeData();
                            FrameRoleType roleType = (FrameRoleType) objlist.get(i);
                            td.setObjectGuid(roleType.getRoleTypeGuid());
                            td.setTitle(roleType.getRoleTypeName());
                            td.setLeafIcon("mini-tree-folder");
                            String guid = roleType.getRoleTypeGuid();
                            if ("empty".equals(guid)) {
                                guid = "";
                            }
                            // One role query per type marks types with no roles as leaves. For the
                            // pseudo-type, the query uses "" and so finds untyped roles.
                            List<FrameRole> roleList = roleService.listRoleByRoleTypeGuid(guid, null, 0, true);
                            if (roleList == null || roleList.isEmpty()) {
                                td.setLeaf(true);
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
     * 获取树的第一层数据
     * 
     * @param parentOrSub 查询父类或者子类
     * @param guid 节点标志
     * @return
     */
    private List getOneLevelAddress(int parentOrSub, String guid) {
        List tmplist = null;
        // 获取树的第一层数据
        if (parentOrSub == (byte) 3) {
            // A blank guid means the root, which gets all role types plus the pseudo-type.
            // Otherwise the roles of the given type are listed through the internal service.
            if (StringUtil.isBlank(guid)) {
                List<FrameRoleType> list = roleServiceInternal.getRoleType("", -1, -1);
                tmplist = list;
                FrameRoleType wflType = new FrameRoleType();
                wflType.setRoleTypeGuid("empty");
                wflType.setRoleTypeName("未分类");
                tmplist.add(wflType);
            }
            else {
                if ("empty".equals(guid)) {
                    guid = "";
                }
                tmplist = roleServiceInternal.listRoleByRoleTypeGuid(guid, null, 0, true);
            }

        }
        return tmplist;
    }

    /**
     * 查询所有数据
     * 
     * @param obj 查询条件
     */
    private List<?> getTotalLevelAddress(final TreeData obj) {
        List<SelectItem> list = new ArrayList<SelectItem>();
        List<FrameRole> roleList = new ArrayList<FrameRole>();
        // At the root, roles of every type, including untyped ones, are gathered and de-duplicated
        // by role guid, keeping the first occurrence.
        if (StringUtil.isBlank(obj.getObjectGuid())) {
            List<FrameRole> rList = new ArrayList<FrameRole>();
            List<String> guids = new ArrayList<String>();
            List<FrameRoleType> typeList = roleServiceInternal.getRoleType(null, -1, -1);
            FrameRoleType wflType = new FrameRoleType();
            wflType.setRoleTypeGuid("empty");
            wflType.setRoleTypeName("未分类");
            typeList.add(wflType);
            for (FrameRoleType type : typeList) {
                String guid = type.getRoleTypeGuid();
                if ("empty".equals(guid)) {
                    guid = "";
                }
                rList = roleService.listRoleByRoleTypeGuid(guid, null, 0, true);
                for (FrameRole role : rList) {
                    if (!guids.contains(role.getRoleGuid())) {
                        guids.add(role.getRoleGuid());
                        roleList.add(role);
                    }
                }
            }
        }
        else {
            // 添加无岗位类型岗位查询功能
            FrameRoleType type = roleServiceInternal.getFrameRoleType(obj.getObjectGuid());
            // A guid that is neither a known type nor "empty" is treated as a role node. A
            // FrameRole is rebuilt from the node's own fields instead of being queried.
            if (type == null && !"empty".equals(obj.getObjectGuid())) {
                FrameRole role = new FrameRole();
                role.setRoleName(obj.getTitle());
                role.setRoleGuid(obj.getObjectGuid());
                role.setRoleType(obj.getObjectParentGuid());
                role.setIsJobFlag("Y");
                roleList = new ArrayList<FrameRole>();
                roleList.add(role);
            }
            else {
                String guid = "";
                if (!"empty".equals(obj.getObjectGuid())) {
                    guid = obj.getObjectGuid();
                }
                roleList = roleService.listRoleByRoleTypeGuid(guid, null, 0, true);
            }
        }
        if (roleList != null) {
            int size = roleList.size();
            for (int i = 0; i < size; i++) {
                FrameRole item = roleList.get(i);
                // Each role becomes a row whose value is its guid, whose text is its name, and
                // whose fourth argument is "JobRole".
                list.add(new SelectItem(item.getRoleGuid(), item.getRoleName(), null, "JobRole"));
            }
        }
        return list;
    }

    /**
     * 获取所属部门名称，格式为(上级部门-部门)
     * 
     * @param userGuid 用户guid
     * @return 部门名称后缀，找不到部门时为空串
     */
    private String dealUserName(String userGuid) {
        //得到用户所属部门
        String title = "(";
        // With no unit found, the suffix is empty. For example, parent name "HQ" and unit "Sales"
        // give "(HQ-Sales)", and a blank parent name gives "(Sales)".
        FrameOu ou = ouService.getOuByUserGuid(userGuid);
        if (ou == null) {
            return "";
        }
        //得到其上级部门的所有姓名
        String parentOuName = ouService.getParentOuName(ou.getParentOuguid(), true);
        if (StringUtil.isNotBlank(parentOuName)) {
            title += parentOuName + "-";
        }
        title += ou.getOuname() + ")";
        return title;
    }
}
