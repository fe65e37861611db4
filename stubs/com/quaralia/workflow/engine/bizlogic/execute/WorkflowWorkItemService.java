// Stand-in for the workflow engine product (outside product): work-item writes called by class name.
package com.quaralia.workflow.engine.bizlogic.execute;

import com.quaralia.core.dao.CommonDao;

import java.util.Date;

/**
 * 工作项服务；WaitReadListAction 按类名创建并反射调用
 */
public class WorkflowWorkItemService
{
    /**
     * 待办在消息中心处理后，把对应工作项记为已处理：operatorGuid 为空时取处理人，释放锁
     */
    public int update_ByWaitHandleGuid(String waitHandleGuid, String operatorGuid, Date firstReadDate, Date lockTime,
            String opinion, Date endDate, String operationType)
    {
        return CommonDao.getInstance().execute("update workflow_workitem set status = " + WorkflowRuntime.ITEM_HANDLED + ","
                + " operatorguid = coalesce(nullif(?, ''), transactor), firstreaddate = coalesce(firstreaddate, ?),"
                + " lockeruserguid = null, locktime = ?, opinion = ?, enddate = ?, operationtype = ?"
                + " where waithandleguid = ? and status = " + WorkflowRuntime.ITEM_WAITING, operatorGuid, firstReadDate,
                lockTime, opinion, endDate, operationType, waitHandleGuid);
    }
}
