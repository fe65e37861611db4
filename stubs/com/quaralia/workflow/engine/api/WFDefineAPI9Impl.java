// Stand-in for the workflow engine product (outside product): definition reads on database rows.
package com.quaralia.workflow.engine.api;

import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.workflow.engine.bizlogic.execute.WorkflowRuntime;
import com.quaralia.workflow.service.common.custom.ProcessVersionInstance;
import com.quaralia.workflow.service.common.entity.config.WorkflowActivity;
import com.quaralia.workflow.service.common.entity.config.WorkflowActivityMaterial;
import com.quaralia.workflow.service.common.entity.config.WorkflowActivityOperation;
import com.quaralia.workflow.service.common.entity.config.WorkflowPvMaterial;
import com.quaralia.workflow.service.common.entity.execute.WorkflowPvi;
import com.quaralia.workflow.service.core.api.IWFDefineAPI9;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 流程定义接口：定义保存在 workflow_* 定义表中，实例临时加入的步骤带实例 guid
 */
@Service
public class WFDefineAPI9Impl implements IWFDefineAPI9
{
    @Autowired
    private WorkflowRuntime runtime;

    private String version(ProcessVersionInstance pvi)
    {
        WorkflowPvi row = runtime.pvi(pvi);
        return row == null ? null : row.getProcessVersionGuid();
    }

    @Override
    public void WorkflowDefine(ProcessVersionInstance pvi)
    {
        // 定义每次从表中读取，没有要预先载入的
    }

    @Override
    public List<WorkflowActivity> getActListByActType(ProcessVersionInstance pvi, int activityType)
    {
        return runtime.activities(version(pvi), WorkflowRuntime.pviGuid(pvi), " and activitytype = ?", activityType);
    }

    @Override
    public WorkflowActivityOperation getActOperation(ProcessVersionInstance pvi, String operationGuid)
    {
        if (StringUtil.isBlank(operationGuid)) {
            return new WorkflowActivityOperation();
        }
        return runtime.dao().find(WorkflowActivityOperation.class, operationGuid);
    }

    @Override
    public WorkflowActivity getActivity(ProcessVersionInstance pvi, String activityGuid)
    {
        return runtime.activity(activityGuid);
    }

    @Override
    public List<WorkflowActivityMaterial> getActivityMaterialForm(ProcessVersionInstance pvi, String activityGuid)
    {
        return runtime.dao().findList("select * from workflow_activity_material where activityguid = ? and type = 10",
                WorkflowActivityMaterial.class, activityGuid);
    }

    @Override
    public List<WorkflowPvMaterial> getAllEnablePvMaterialList(ProcessVersionInstance pvi)
    {
        return runtime.dao().findList("select * from workflow_pv_material where processversionguid = ? and enabled = 1"
                + " order by ordernumber", WorkflowPvMaterial.class, version(pvi));
    }

    @Override
    public List<Record> getOnePageActMaterial(ProcessVersionInstance pvi, int first, int pageSize,
            String activityGuid, boolean onlyConfigured)
    {
        String sql = "select materialguid, materialname, ordernumber from workflow_pv_material where processversionguid = ?"
                + " and type = 20 and enabled = 1";
        if (onlyConfigured) {
            sql += " and materialguid in (select materialguid from workflow_activity_material where activityguid = ?"
                    + " and type = 20)";
            return runtime.dao().findPageList(sql, Record.class, first, pageSize, "ordernumber", "asc", version(pvi),
                    activityGuid);
        }
        return runtime.dao().findPageList(sql, Record.class, first, pageSize, "ordernumber", "asc", version(pvi));
    }

    @Override
    public WorkflowPvMaterial getPvMaterial(ProcessVersionInstance pvi, String materialGuid)
    {
        return StringUtil.isBlank(materialGuid) ? null : runtime.dao().find(WorkflowPvMaterial.class, materialGuid);
    }
}
