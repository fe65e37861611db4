// Stand-in for the workflow engine product (outside product): handler proposal for one step.
package com.quaralia.workflow.service.common.runtime;

import java.io.Serializable;

/**
 * 步骤的处理人建议：guids 预选的处理人，filterGuids 可选范围（userGuid_gtigepoint_ouGuid），null 表示不限
 */
public class WorkflowParticatorMessage implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String[] guids;

    private String[] filterGuids;

    public String[] getGuids()
    {
        return guids;
    }

    public void setGuids(String[] guids)
    {
        this.guids = guids;
    }

    public String[] getFilterGuids()
    {
        return filterGuids;
    }

    public void setFilterGuids(String[] filterGuids)
    {
        this.filterGuids = filterGuids;
    }
}
