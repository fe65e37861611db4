// Stand-in for the workflow engine product (outside product): its organisation API, over the program's organ services.
package com.quaralia.workflow.engine.organ;

import com.quaralia.core.annotation.scan.WorkFlowOrgan;
import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.frame.service.organ.job.api.IJobService;
import com.quaralia.frame.service.organ.job.entity.FrameJob;
import com.quaralia.frame.service.organ.ou.api.IOuService;
import com.quaralia.frame.service.organ.ou.entity.FrameOu;
import com.quaralia.frame.service.organ.role.api.IRoleService;
import com.quaralia.frame.service.organ.role.entity.FrameRole;
import com.quaralia.frame.service.organ.user.api.IUserService;
import com.quaralia.frame.service.organ.user.entity.FrameUser;
import com.quaralia.workflow.service.common.entity.organization.WorkflowOu;
import com.quaralia.workflow.service.common.entity.organization.WorkflowUser;
import com.quaralia.workflow.service.organ.api.IWFOrganAPI9;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * 工作流组织接口：取平台的人员、部门、岗位与角色；也由 UserInvalidDefense 按类名创建，故服务在用时从容器取
 */
@Service
@WorkFlowOrgan
public class WFOrganAPI9Impl implements IWFOrganAPI9
{
    private static <T> T bean(Class<T> type)
    {
        return ContainerFactory.getContainInfo().getComponent(type);
    }

    private static WorkflowUser toWorkflowUser(FrameUser frameUser)
    {
        WorkflowUser user = new WorkflowUser();
        user.setUserGuid(frameUser.getUserGuid());
        user.setDisplayName(frameUser.getDisplayName());
        user.setLoginId(frameUser.getLoginId());
        user.setOuGuid(frameUser.getOuGuid());
        user.setIsEnabled(frameUser.getIsEnabled());
        return user;
    }

    @Override
    public WorkflowOu getOuByOuGuid(String ouGuid)
    {
        FrameOu frameOu = StringUtil.isBlank(ouGuid) ? null : bean(IOuService.class).getOuByOuGuid(ouGuid);
        if (frameOu == null) {
            return null;
        }
        WorkflowOu ou = new WorkflowOu();
        ou.setOuguid(frameOu.getOuguid());
        ou.setOuname(frameOu.getOuname());
        return ou;
    }

    @Override
    public String getRoleNameByRoleGuid(String roleGuid)
    {
        FrameRole role = StringUtil.isBlank(roleGuid) ? null
                : bean(IRoleService.class).getRoleByRoleField("roleguid", roleGuid);
        return role == null || role.getRoleName() == null ? "" : role.getRoleName();
    }

    @Override
    public WorkflowUser getUserByUserField(String fieldName, String value)
    {
        FrameUser frameUser = StringUtil.isBlank(value) ? null
                : bean(IUserService.class).getUserByUserField(fieldName, value);
        return frameUser == null ? null : toWorkflowUser(frameUser);
    }

    @Override
    public WorkflowUser getUserByUserGuid(String userGuid)
    {
        WorkflowUser user = getUserByUserField("userguid", userGuid);
        return user == null ? new WorkflowUser() : user;
    }

    @Override
    public List<WorkflowUser> getUserListByOuGuid(String ouGuid)
    {
        List<WorkflowUser> users = new ArrayList<>();
        for (FrameUser frameUser : bean(IUserService.class).listUserByOuGuid(ouGuid, null, null, null, false, false,
                false, 1)) {
            users.add(toWorkflowUser(frameUser));
        }
        return users;
    }

    @Override
    public List<String> listJobGuid(String userGuid)
    {
        List<String> guids = new ArrayList<>();
        for (FrameJob job : bean(IJobService.class).listJobByBelongUserGuid(userGuid)) {
            guids.add(job.getJobGuid());
        }
        return guids;
    }
}
