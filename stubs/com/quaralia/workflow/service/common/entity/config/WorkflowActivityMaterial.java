// Stand-in for the workflow engine product (outside product): entity WorkflowActivityMaterial over its own table.
package com.quaralia.workflow.service.common.entity.config;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

/**
 * 活动上配置的材料：type 10 表单，20 附件
 */
@Entity(table = "workflow_activity_material", id = {"rowguid"})
public class WorkflowActivityMaterial extends BaseEntity
{
    private static final long serialVersionUID = 1L;

    public String getRowGuid()
    {
        return getStr("rowguid");
    }

    public String getActivityGuid()
    {
        return getStr("activityguid");
    }

    public String getMaterialGuid()
    {
        return getStr("materialguid");
    }

    public Integer getType()
    {
        return getInt("type");
    }
}
