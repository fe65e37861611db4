// Stand-in for the workflow engine product (outside product): the engine's view of a user.
package com.quaralia.workflow.service.common.entity.organization;

import java.io.Serializable;

/**
 * 工作流组织接口给出的人员；isEnabled 1 为启用
 */
public class WorkflowUser implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String userGuid;

    private String displayName;

    private String loginId;

    private String ouGuid;

    private Integer isEnabled;

    public String getUserGuid()
    {
        return userGuid;
    }

    public void setUserGuid(String userGuid)
    {
        this.userGuid = userGuid;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public void setDisplayName(String displayName)
    {
        this.displayName = displayName;
    }

    public String getLoginId()
    {
        return loginId;
    }

    public void setLoginId(String loginId)
    {
        this.loginId = loginId;
    }

    public String getOuGuid()
    {
        return ouGuid;
    }

    public void setOuGuid(String ouGuid)
    {
        this.ouGuid = ouGuid;
    }

    public Integer getIsEnabled()
    {
        return isEnabled;
    }

    public void setIsEnabled(Integer isEnabled)
    {
        this.isEnabled = isEnabled;
    }
}
