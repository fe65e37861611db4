// Stand-in for the workflow engine product (outside product): the engine's view of an OU.
package com.quaralia.workflow.service.common.entity.organization;

import java.io.Serializable;

/**
 * 工作流组织接口给出的部门
 */
public class WorkflowOu implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String ouguid;

    private String ouname;

    public String getOuguid()
    {
        return ouguid;
    }

    public void setOuguid(String ouguid)
    {
        this.ouguid = ouguid;
    }

    public String getOuname()
    {
        return ouname;
    }

    public void setOuname(String ouname)
    {
        this.ouname = ouname;
    }
}
