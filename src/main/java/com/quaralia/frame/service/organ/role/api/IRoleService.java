/*
 * Declares role queries: membership checks for a user, role listings filtered by name or category,
 * by system organisation and by threeManageMode, category listings, and the roles granted to an
 * organisation.
 */
package com.quaralia.frame.service.organ.role.api;

import com.quaralia.frame.service.organ.role.entity.FrameRole;
import com.quaralia.frame.service.organ.role.entity.FrameRoleType;

import java.util.List;

/**
 * 角色查询服务。threeManageMode：0 普通（不含三员角色），1 三员模式且隐藏组织管理员，2 三员模式，-1 不过滤
 */
public interface IRoleService
{
    FrameRole getRoleByRoleField(String fieldName, String fieldValue);

    boolean isAdmin(String userGuid);

    boolean isOuAdmin(String userGuid);

    boolean isExistUserRoleName(String userGuid, String roleName);

    /**
     * The two-argument forms use threeManageMode 0 and apply no job-role filter.
     */
    List<FrameRole> listRole(String roleName, String baseOuGuid);

    List<FrameRole> listRole(String roleName, String baseOuGuid, int threeManageMode);

    /**
     * A null threeManageMode means no kind filter; a null isJobFlag lists job and non-job roles
     * alike.
     */
    List<FrameRole> listRole(String roleName, String baseOuGuid, Integer threeManageMode, Boolean isJobFlag);

    /**
     * 管理员授权给该系统机构的角色 guid
     */
    List<String> listRole4OUByBaseOuGuid(String baseOuGuid);

    /**
     * A blank or "empty" category guid lists uncategorised roles.
     */
    List<FrameRole> listRoleByRoleTypeGuid(String roleTypeGuid, String baseOuGuid);

    List<FrameRole> listRoleByRoleTypeGuid(String roleTypeGuid, String baseOuGuid, int threeManageMode);

    List<FrameRole> listRoleByRoleTypeGuid(String roleTypeGuid, String baseOuGuid, Integer threeManageMode,
            Boolean isJobFlag);

    List<String> listRoleGuidByUserGuid(String userGuid);

    /**
     * A blank base lists every category; otherwise the shared ones plus the base's own.
     */
    List<FrameRoleType> listRoleType(String baseOuGuid);
}
