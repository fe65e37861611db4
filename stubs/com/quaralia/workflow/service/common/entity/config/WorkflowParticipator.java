// Stand-in for the workflow engine product (outside product): entity WorkflowParticipator over its own table.
package com.quaralia.workflow.service.common.entity.config;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

/**
 * 活动、变迁或操作上配置的参与者：type 10 人员，20 部门，25 岗位角色
 */
@Entity(table = "workflow_participator", id = {"rowguid"})
public class WorkflowParticipator extends BaseEntity
{
    private static final long serialVersionUID = 1L;

    public String getRowGuid()
    {
        return getStr("rowguid");
    }

    public void setRowGuid(String value)
    {
        set("rowguid", value);
    }

    public String getOwnerGuid()
    {
        return getStr("ownerguid");
    }

    public void setOwnerGuid(String value)
    {
        set("ownerguid", value);
    }

    public Integer getType()
    {
        return getInt("type");
    }

    public void setType(Integer value)
    {
        set("type", value);
    }

    public String getDataId()
    {
        return getStr("dataid");
    }

    public void setDataId(String value)
    {
        set("dataid", value);
    }
}
