// Stand-in for the workflow engine product (outside product): entity WorkflowPvMaterial over its own table.
package com.quaralia.workflow.service.common.entity.config;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

/**
 * 流程版本上定义的材料：type 10 表单，20 附件
 */
@Entity(table = "workflow_pv_material", id = {"materialguid"})
public class WorkflowPvMaterial extends BaseEntity
{
    private static final long serialVersionUID = 1L;

    public String getMaterialGuid()
    {
        return getStr("materialguid");
    }

    public String getProcessVersionGuid()
    {
        return getStr("processversionguid");
    }

    public String getMaterialName()
    {
        return getStr("materialname");
    }

    public Integer getType()
    {
        return getInt("type");
    }

    public String getPageUrlReadAndWrite()
    {
        return getStr("pageurlreadandwrite");
    }

    public Integer getEnabled()
    {
        return getInt("enabled");
    }
}
