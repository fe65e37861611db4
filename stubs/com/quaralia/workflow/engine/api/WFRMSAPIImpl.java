// Stand-in for the workflow engine product (outside product): the try/confirm/cancel entry, run as one operate.
package com.quaralia.workflow.engine.api;

import com.quaralia.workflow.service.common.runtime.WorkflowResult9;
import com.quaralia.workflow.service.core.api.IWFEngineAPI9;
import com.quaralia.workflow.service.tcc.api.IWFRMSAPI;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 事务型执行入口：本引擎在调用方的事务中执行同一操作
 */
@Service
public class WFRMSAPIImpl implements IWFRMSAPI
{
    @Autowired
    private IWFEngineAPI9 engineApi;

    @Override
    public WorkflowResult9 operateTCC(String json)
    {
        return engineApi.operate(json);
    }
}
