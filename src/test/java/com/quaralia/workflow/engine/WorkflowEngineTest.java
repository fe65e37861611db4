package com.quaralia.workflow.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.frame.service.message.impl.MessagesCenterServiceImpl;
import com.quaralia.frame.spring.util.SpringContextUtil;
import com.quaralia.workflow.service.common.custom.ProcessVersionInstance;
import com.quaralia.workflow.service.common.entity.execute.WorkflowWorkItem;
import com.quaralia.workflow.service.common.runtime.WorkflowParameter9;
import com.quaralia.workflow.service.common.runtime.WorkflowResult9;
import com.quaralia.workflow.service.core.api.IWFEngineAPI9;
import com.quaralia.workflow.service.core.api.IWFInstanceAPI9;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

/**
 * 工作流引擎替身在示例流程（拟稿 → 部门审核 zhangsan → 领导审批 admin → 结束）上的规则
 */
@SpringJUnitConfig(WorkflowEngineTest.Config.class)
class WorkflowEngineTest
{
    @Configuration
    @ComponentScan({"com.quaralia.workflow.engine", "com.quaralia.frame.service.organ" })
    @Import({MessagesCenterServiceImpl.class, SpringContextUtil.class })
    static class Config
    {
    }

    @Autowired
    private IWFEngineAPI9 engine;

    @Autowired
    private IWFInstanceAPI9 instances;

    private final CommonDao dao = CommonDao.getInstance();

    private WorkflowParameter9 param(String pviGuid, String workItemGuid, String user, int type)
    {
        WorkflowParameter9 param = new WorkflowParameter9();
        param.setProcessGuid("process-demo");
        param.setProcessVersionInstanceGuid(pviGuid);
        param.setWorkItemGuid(workItemGuid);
        param.setSendGuid(user);
        param.setOperateType(type);
        return param;
    }

    /** 新建一个案件，给出发起人的首个工作项 */
    private WorkflowWorkItem create(String initiator)
    {
        WorkflowResult9 result = engine.operate(param(null, null, initiator, 9).ConvertToJson());
        return ((WorkflowResult9) result.getChildContext().get(0)).getNextActIstanceList().get(0).getAddWorkItemList()
                .get(0);
    }

    private List<WorkflowWorkItem> waiting(String pviGuid)
    {
        ProcessVersionInstance pvi = instances.getProcessVersionInstance(pviGuid);
        return instances.getWorkItemListByPVIGuidAndStatus(pvi, List.of(20));
    }

    private int toDos(String user, String pviGuid)
    {
        return dao.queryInt("select count(*) from messages_center where userguid = ? and clientidentifier = ?"
                + " and messagetype = '办理'", user, pviGuid);
    }

    private WorkflowWorkItem send(WorkflowWorkItem item, String user)
    {
        engine.operate("{\"workitemguid\":\"" + item.getWorkItemGuid() + "\",\"userguid\":\"" + user
                + "\",\"operatetype\":10,\"opinion\":\"同意\"}");
        return instances.getWorkItem(null, item.getWorkItemGuid());
    }

    @Test
    void createSendsAlongTheRouteToTheEnd()
    {
        WorkflowWorkItem first = create("user-admin");
        String pviGuid = first.getProcessVersionInstanceGuid();
        assertEquals("FirstWorkItem", first.getWorkItemType());
        assertEquals(20, first.getStatus());
        assertEquals("user-admin", first.getTransactor());
        assertTrue(first.getHandleUrl().contains("?ProcessVersionInstanceGuid=" + pviGuid + "&WorkItemGuid="));
        assertEquals(1, toDos("user-admin", pviGuid));
        assertEquals(1, instances.getPviMatListByMatGuid(instances.getProcessVersionInstance(pviGuid),
                "mat-demo-attach").size());

        // 按配置送部门审核：首个工作项 80，张三的工作项 20 并有待办
        assertEquals(80, send(first, "user-admin").getStatus());
        assertEquals(0, toDos("user-admin", pviGuid));
        WorkflowWorkItem check = waiting(pviGuid).get(0);
        assertEquals("user-zhangsan", check.getTransactor());
        assertEquals("部门审核", check.getActivityName());
        assertEquals(1, toDos("user-zhangsan", pviGuid));

        // 发送页给出的下一步与处理人
        engine.operate("{\"workitemguid\":\"" + check.getWorkItemGuid() + "\",\"userguid\":\"user-zhangsan\","
                + "\"operationguid\":\"op-demo-check-send\",\"nextsteplist\":[{\"stepguid\":\"tr-demo-2\","
                + "\"handlerlist\":[{\"handlerguid\":\"user-admin_gtigepoint_ou-admin\"}]}]}");
        WorkflowWorkItem approve = waiting(pviGuid).get(0);
        assertEquals("领导审批", approve.getActivityName());
        assertEquals("user-admin", approve.getTransactor());
        assertEquals("user-zhangsan", approve.getSenderGuid());

        send(approve, "user-admin");
        ProcessVersionInstance pvi = instances.getProcessVersionInstance(pviGuid);
        assertEquals(80, pvi.getPvi().getStatus());
        assertNotNull(pvi.getPvi().getEndTime());
        assertTrue(waiting(pviGuid).isEmpty());
    }

    @Test
    void backToFirstStepCancelsOpenItemsAndReopensTheStartForTheInitiator()
    {
        WorkflowWorkItem first = create("user-zhangsan");
        String pviGuid = first.getProcessVersionInstanceGuid();
        send(first, "user-zhangsan");
        WorkflowWorkItem pending = waiting(pviGuid).get(0);

        WorkflowParameter9 param = param(pviGuid, null, "user-admin", 2);
        param.setProcessVersionGuid("pv-demo-1");
        engine.operate(param.ConvertToJson());

        assertEquals(95, instances.getWorkItem(null, pending.getWorkItemGuid()).getStatus());
        List<WorkflowWorkItem> open = waiting(pviGuid);
        assertEquals(1, open.size());
        assertEquals("act-demo-draft", open.get(0).getActivityGuid());
        assertEquals("user-zhangsan", open.get(0).getTransactor());
    }

    @Test
    void onlyAWaitingItemCanBeTakenBack()
    {
        WorkflowWorkItem first = create("user-admin");
        String pviGuid = first.getProcessVersionInstanceGuid();
        send(first, "user-admin");
        WorkflowWorkItem check = waiting(pviGuid).get(0);

        engine.operate(param(pviGuid, check.getWorkItemGuid(), "user-admin", 3).ConvertToJson());
        assertEquals(95, instances.getWorkItem(null, check.getWorkItemGuid()).getStatus());
        assertEquals(0, toDos("user-zhangsan", pviGuid));

        RuntimeException handled = assertThrows(RuntimeException.class,
                () -> engine.operate(param(pviGuid, first.getWorkItemGuid(), "user-admin", 3).ConvertToJson()));
        assertTrue(handled.getMessage().startsWith("工作流："));
    }

    @Test
    void terminateEndsTheCase()
    {
        WorkflowWorkItem first = create("user-admin");
        String pviGuid = first.getProcessVersionInstanceGuid();
        engine.operate(param(pviGuid, null, "user-admin", 45).ConvertToJson());

        ProcessVersionInstance pvi = instances.getProcessVersionInstance(pviGuid);
        assertEquals(90, pvi.getPvi().getStatus());
        assertNotNull(pvi.getPvi().getEndTime());
        assertTrue(waiting(pviGuid).isEmpty());
        assertEquals(0, toDos("user-admin", pviGuid));
    }
}
