/*
 * Adds internal role lookups: a category by guid, the organisations a role is granted to, a user's
 * role guid and name pairs, a guid by name, and a paged category search.
 */
package com.quaralia.frame.service.organ.role.api;

import com.quaralia.frame.service.organ.role.entity.FrameRoleType;

import java.util.List;

/**
 * 角色内部服务
 */
public interface IRoleServiceInternal extends IRoleService
{
    FrameRoleType getFrameRoleType(String roleTypeGuid);

    /**
     * Guids of the organisations the role is granted to through Frame_Role4Ou.
     */
    List<String> getRole4OuGuidList(String roleGuid);

    /**
     * 每个角色一项：{roleGuid, roleName}
     */
    List<Object[]> getRoleGuidAndRoleNameByUserGuid(String userGuid);

    String getRoleGuidByRoleName(String roleName);

    /**
     * roleKind 3 为三员角色
     */
    String getRoleGuidByRoleName(String roleName, int roleKind);

    /**
     * first、pageSize 为 -1 时返回全部
     */
    List<FrameRoleType> getRoleType(String roleTypeName, int first, int pageSize);
}
