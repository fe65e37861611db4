/*
 * Covers the management screens of the workflow web layer, reusing the case helpers of
 * WorkflowWebTest. It adjusts and takes back the handlers of a step, runs list actions on an
 * instance (unlock, back to start, terminate, delete), and manages a single case's items and steps
 * through two action beans. It also handles a step's attachment upload, download and delete, the
 * archived list of a sample business table, and the demo pages. Steps are often addressed by
 * activity instance guid, which the activityInstance helper reads from workflow_workitem.
 */
package com.quaralia.workflow.controller;

import static com.quaralia.core.dto.DtoTestSupport.comp;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.core.dto.DtoTestSupport;
import com.quaralia.core.utils.code.EncodeUtil;
import com.quaralia.workflow.controller.manage.ProcessVersionInstancelistAction;
import com.quaralia.workflow.service.common.entity.execute.WorkflowPvi;
import com.quaralia.workflow.service.core.api.IWFDefineAPI9;
import com.quaralia.workflow.service.core.api.IWFEngineAPI9;
import com.quaralia.workflow.service.core.api.IWFInitPageAPI9;
import com.quaralia.workflow.service.core.api.IWFInstanceAPI9;
import com.quaralia.workflow.service.core.api.IWFManageAPI9;
import com.quaralia.workflow.service.organ.api.IWFOrganAPI9;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * 调整处理人与收回、实例管理、单个案件的工作项与步骤、材料附件、
 * 已办结业务数据、示例页面与 WFAPI9
 */
class ManageScreensTest extends WorkflowWebTest
{
    /**
     * Handler guid for admin in ou-admin, in the same joined form the handler trees return as ids.
     */
    private static final String ADMIN = "user-admin_gtigepoint_ou-admin";

    /**
     * Joins the given field of each row with a trailing ';', so the order of handlers is part of
     * each assertion.
     */
    private static String names(JSONArray rows, String key)
    {
        StringBuilder s = new StringBuilder();
        rows.forEach(r -> s.append(((JSONObject) r).getString(key)).append(';'));
        return s.toString();
    }

    /**
     * The adjust and manage screens address a step by its activity instance, so this maps a work
     * item to it.
     */
    private static String activityInstance(String workItemGuid)
    {
        return DAO.queryString("select activityinstanceguid from workflow_workitem where workitemguid = ?", workItemGuid);
    }

    @Test
    void adjustTheHandlersOfASentStepAndTakeOneBack() throws Exception
    {
        Case c = create("admin");
        // The sender's item is saved because c.to below moves the case to zhangsan's item.
        String mine = c.item;
        press("admin", c, SEND, null);
        String adj = "commonoperationhandleadjustaction";
        String aq = "?workItemGuid=" + mine + "&operationGuid=" + SEND;
        // Unlike the send page, nextsteplist here is an object wrapping a data array, and each
        // step's guid is the activity instance guid.
        JSONObject page = JSON.parseObject(load("admin", adj, aq).getJSONObject("custom").getString("custom"));
        assertEquals("送审核", page.getString("operationname"));
        JSONObject step = page.getJSONObject("nextsteplist").getJSONArray("data").getJSONObject(0);
        String ai = activityInstance(c.to("user-zhangsan").item);
        assertEquals("部门审核:" + ai, step.getString("stepname") + ":" + step.getString("stepguid"));
        // Adds admin as a second handler of the step that is already running, and the reply is
        // "Success".
        String add = "{\"nextsteplist\":[{\"stepguid\":\"" + ai + "\",\"handlerlist\":[{\"handlerguid\":\"" + ADMIN + "\"}]}]}";
        assertEquals("Success", custom(call("admin", adj, "btnsubmit" + aq, EncodeUtil.encode(add)), "message"));

        String t = "workflowadjusttreeaction";
        String tq = "?stepguid=" + ai;
        assertEquals("张三;管理员;", names(result(call("admin", t, "initData" + tq, "")).getJSONArray("item"), "name"));
        // Taking admin back puts admin's item on that step into status 95 and removes admin from
        // the handler list.
        call("admin", t, "getback" + tq, "{\"ids\":[\"" + ADMIN + "\"]}");
        assertEquals(95, DAO.queryInt("select status from workflow_workitem where activityinstanceguid = ?"
                + " and transactor = 'user-admin'", ai));
        assertEquals("张三;", names(result(call("admin", t, "initData" + tq, "")).getJSONArray("item"), "name"));
        // Expanding ou-admin returns its leaf handlers, with ADMIN first.
        String node = "{\"node\":{\"id\":\"ou-admin\",\"isLeaf\":false,\"ckr\":false}}";
        assertEquals(ADMIN, result(call("admin", t, "getLeafNodes" + tq, node)).getJSONArray("item").getJSONObject(0)
                .getString("id"));
        call("admin", t, "update" + tq, "{\"ids\":[\"" + ADMIN + "\"]}");
        assertEquals("张三;管理员;", names(result(call("admin", t, "initData" + tq, "")).getJSONArray("item"), "name"));
        // Two trees come back from one request. In the current-handler tree, admin is listed first
        // and cannot be clicked, and the tree with id "all" ends at the top unit.
        JSONObject trees = load("admin", t, tq, tree("getTreeOuModel", null), tree("getTreeOuModel1", null).fluentPut("id",
                "all"));
        JSONArray current = data(trees, "tree").getJSONObject(0).getJSONArray("data");
        assertEquals("管理员;张三;", names(current, "text"));
        assertTrue(current.getJSONObject(0).getBooleanValue("noClick"));
        assertTrue(names(data(trees, "all").getJSONObject(0).getJSONArray("data"), "text").endsWith("总部;"));
    }

    @Test
    void instanceListFiltersUnlocksSendsBackTerminatesAndDeletes() throws Exception
    {
        Case c = create("admin");
        press("admin", c, SEND, null);
        String l = "processversioninstancelistaction";
        // The textbox filter on the instance guid makes this case the first row of the grid.
        JSONObject byGuid = comp("v", "textbox", "pviguid", c.pvi);
        JSONObject row = data(postAs("admin", l, "getDefaultDataModel", null, byGuid, grid("getDefaultDataModel")), "grid")
                .getJSONObject(0);
        assertEquals("请示报告:管理员:运行中", row.getString("pviName") + ":" + row.getString("sendName") + ":"
                + row.getString("pviStatus"));
        // The lock flag is forced on so that unlockPvi has something to clear back to 0.
        DAO.execute("update workflow_pvi set lockstatus = 1 where processversioninstanceguid = ?", c.pvi);
        assertEquals("解锁成功", custom(call("admin", l, "unlockPvi", c.pvi), "msg"));
        assertEquals(0, DAO.queryInt("select lockstatus from workflow_pvi where processversioninstanceguid = ?", c.pvi));

        // selectKeys picks this instance as the target of the bulk actions below.
        JSONObject selected = grid("getDefaultDataModel").fluentPut("selectKeys", List.of(c.pvi));
        String zs = c.to("user-zhangsan").item;
        // Back to start sets zhangsan's item to status 95 and opens a new draft item for admin.
        assertEquals("回退成功", custom(postAs("admin", l, "backToStart", null, byGuid, selected), "msg"));
        assertEquals(95, status(zs));
        assertEquals("act-demo-draft", DAO.queryString("select activityguid from workflow_workitem where workitemguid = ?",
                c.to("user-admin").item));
        assertEquals("终止成功", custom(postAs("admin", l, "terminatePVI", null, byGuid, selected), "msg"));
        // After terminating, the row is found only with the state filter 90 and has a 19-character
        // end date.
        JSONObject ended = comp("s", "combobox", "processversionstate", "90");
        row = data(postAs("admin", l, "getDefaultDataModel", null, byGuid, ended, grid("getDefaultDataModel")), "grid")
                .getJSONObject(0);
        assertEquals("已终止", row.getString("pviStatus"));
        assertTrue(row.getString("endDate").length() == 19);
        assertEquals("删除成功", custom(postAs("admin", l, "delete", null, byGuid, selected), "msg"));
        assertEquals(0, DAO.queryInt("select count(*) from workflow_workitem where processversioninstanceguid = ?", c.pvi));
        // The actions above each leave a log row mentioning the instance guid, so at least three
        // are expected.
        assertTrue(DAO.queryInt("select count(*) from frame_log where content like ?", "%" + c.pvi + "%") >= 3);

        // 列表动作（由列表组件在服务端回调）：-2 回第一步，-1 终止，-3 删除
        Case other = create("admin");
        // operateList is called straight on the bean. The order matters: -1 terminates the
        // instance (status 90), -2 then reopens it at the first step (status 10), and -3 removes
        // the instance row.
        ProcessVersionInstancelistAction list = wac.getBean(ProcessVersionInstancelistAction.class);
        WorkflowPvi pvi = DAO.find(WorkflowPvi.class, other.pvi);
        list.operateList(0, -1, pvi, null);
        assertEquals(90, DAO.find(WorkflowPvi.class, other.pvi).getStatus());
        list.operateList(0, -2, pvi, null);
        assertEquals(10, DAO.find(WorkflowPvi.class, other.pvi).getStatus());
        list.operateList(0, -3, pvi, null);
        assertNull(DAO.find(WorkflowPvi.class, other.pvi));
    }

    /** processoa9manageaction 与 workitemlistnewaction 同样的管理动作 */
    private void manageOneCase(String bean) throws Exception
    {
        Case c = create("admin");
        // The draft step's activity instance is read before sending, while c.item is still the
        // draft item.
        String draft = activityInstance(c.item);
        press("admin", c, SEND, "{\"opinion\":\"请审核\"}");
        String ai = activityInstance(c.to("user-zhangsan").item);
        String mq = "?processVersionInstanceGuid=" + c.pvi + "&mode=manage";
        // The full list shows admin's send with its opinion and zhangsan's item marked unsigned;
        // the second list model is empty for this case.
        JSONArray all = data(postAs("admin", bean, "getResultListModel" + mq, null, grid("getResultListModel")), "grid");
        assertEquals("管理员;张三;", names(all, "username"));
        assertEquals("送审核:请审核", all.getJSONObject(0).getString("operationname") + ":"
                + all.getJSONObject(0).getString("handleopinion"));
        assertTrue(all.getJSONObject(1).getString("handleopinion").contains("[未签署]"));
        assertEquals(0, data(postAs("admin", bean, "getResultListModel1" + mq, null, grid("getResultListModel1")), "grid")
                .size());

        String aq = mq + "&activityInstanceGuid=" + ai;
        // The single-step view is active and lists only zhangsan, and fireSearch with
        // user-admin_SPLIT_管理员 adds admin to it.
        JSONObject one = load("admin", bean, aq, grid("getResultListModel2"));
        assertEquals(true, one.getJSONObject("custom").getBoolean("active"));
        assertEquals("张三;", names(data(one, "grid"), "username"));
        call("admin", bean, "fireSearch" + aq, "user-admin_SPLIT_管理员");
        assertEquals("张三;管理员;", names(data(postAs("admin", bean, "getResultListModel2" + aq, null,
                grid("getResultListModel2")), "grid"), "username"));
        // Terminating the step leaves none of its items in status 20.
        assertEquals("终止成功", call("admin", bean, "terminate" + aq).getString("result"));
        assertEquals(0, DAO.queryInt("select count(*) from workflow_workitem where activityinstanceguid = ? and status = 20",
                ai));
        // 重新激活已结束的拟稿步骤：原处理人再得一个待办
        assertEquals(true, load("admin", bean, mq + "&activityInstanceGuid=" + draft).getJSONObject("custom")
                .getBoolean("reactive"));
        // Reactivating the finished draft step gives admin a new item on it.
        call("admin", bean, "reActive" + mq + "&activityInstanceGuid=" + draft);
        assertEquals("act-demo-draft", DAO.queryString("select activityguid from workflow_workitem where workitemguid = ?",
                c.to("user-admin").item));
        // 启动未到达的领导审批，再删掉它的工作项
        call("admin", bean, "unactive" + mq + "&activityGuid=act-demo-approve");
        String approve = DAO.queryString("select workitemguid from workflow_workitem where processversioninstanceguid = ?"
                + " and activityguid = 'act-demo-approve'", c.pvi);
        assertEquals(20, status(approve));
        call("admin", bean, "deleteItem" + mq, approve);
        assertEquals(0, DAO.queryInt("select count(*) from workflow_workitem where workitemguid = ?", approve));
        JSONArray chart = result(call("admin", bean, "readJson" + mq)).getJSONObject("custom").getJSONArray("activities");
        // Only the first three chart activities are checked, in the chart's own order.
        assertEquals("20;90;80;", names(new JSONArray(chart.subList(0, 3)), "status"));
    }

    @Test
    void manageOneCaseItemsAndSteps() throws Exception
    {
        // Each call creates its own case, so the two beans run the same sequence without sharing
        // state.
        manageOneCase("processoa9manageaction");
        manageOneCase("workitemlistnewaction");
    }

    @Test
    void materialAttachmentsOfAStep() throws Exception
    {
        Case c = create("admin");
        String a = "activityattachlistaction";
        String aq = "?processVersionInstanceGuid=" + c.pvi + "&materialGuid=mat-demo-attach&workItemGuid=" + c.item;
        // The attachment page offers add, delete and download while the draft step is open, and
        // "none" once the case has been sent.
        assertEquals("addanddelanddown", custom(load("admin", a, aq), "type"));
        // The multipart body is built by hand with boundary b0 and carries one file part,
        // j385.docx, whose content is "hello". The up_action parameter selects the upload branch.
        MockHttpServletRequestBuilder upload = DtoTestSupport.request(a, "getFileUploadModel" + aq, null,
                comp("up", "webuploader", null, null).fluentPut("action", "getFileUploadModel")).param("up_action", "upload")
                .contentType("multipart/form-data; boundary=b0").content(("--b0\r\nContent-Disposition: form-data; "
                        + "name=\"file\"; filename=\"j385.docx\"\r\nContent-Type: application/vnd.openxmlformats-officedocument"
                        + ".wordprocessingml.document\r\n\r\nhello\r\n--b0--\r\n")
                        .getBytes(StandardCharsets.UTF_8));
        JSONObject up = JSON.parseObject(mvc().perform(upload.session(session("admin"))).andReturn().getResponse()
                .getContentAsString(StandardCharsets.UTF_8));
        assertEquals("上传成功", DtoTestSupport.control(up, "up").getJSONObject("data").getString("msg"));
        String material = "select status from workflow_pvi_material where processversioninstanceguid = ?"
                + " and materialguid = 'mat-demo-attach'";
        // Uploading moves the material's status from 10 to 20, and deleting the only file moves it
        // back to 10.
        assertEquals(20, DAO.queryInt(material, c.pvi));
        JSONObject file = data(postAs("admin", a, "getDataGridData" + aq, null, grid("getDataGridData")), "grid")
                .getJSONObject(0);
        assertEquals("j385.docx", file.getString("attachfilename"));
        String guid = file.getString("attachguid");
        // The download url is opened in admin's session, and the bytes must match the uploaded
        // text.
        assertEquals("hello", open("admin", custom(call("admin", a, "getDownLoadUrl" + aq, guid), "url"))
                .getContentAsString());
        assertEquals("删除成功", custom(postAs("admin", a, "delete" + aq, null, grid("getDataGridData")
                .fluentPut("selectKeys", List.of(guid))), "msg"));
        assertEquals(10, DAO.queryInt(material, c.pvi));
        press("admin", c, SEND, null);
        assertEquals("none", custom(load("admin", a, aq), "type"));
    }

    @Test
    void archivedRowsOfTheSampleBusinessTable() throws Exception
    {
        // Table 11 defines three columns. Its first archived row shows the title, urgency, state
        // and operate date, and an unknown table id gives a message instead of an error.
        JSONArray columns = JSON.parseObject(custom(load("admin", "allendlistaction", "?TableID=11"), "columns"))
                .getJSONArray("columns");
        assertEquals("序;标题;是否紧急;", names(columns, "header"));
        JSONObject row = data(postAs("admin", "allendlistaction", "getDefaultModel?TableID=11", null,
                grid("getDefaultModel")), "grid").getJSONObject(0);
        assertEquals("关于购置办公设备的请示:是:已办结:2026-01-05 10:00:00", row.getString("title") + ":"
                + row.getString("urgent") + ":" + row.getString("state") + ":" + row.getString("operatedate"));
        assertEquals("系统中不存在该表", custom(load("admin", "allendlistaction", "?TableID=999"), "msg"));
    }

    @Test
    void demoPagesAndTheApiHolder() throws Exception
    {
        // 接口演示页：以固定 guid 发起接口测试流程，其余接口以空参数调用
        int before = DAO.queryInt("select count(*) from workflow_pvi where processguid = 'process-apitest'");
        assertEquals(200, load("admin", "workflowrestapitestaction", "").getJSONObject("status").getIntValue("code"));
        assertEquals(before + 1, DAO.queryInt("select count(*) from workflow_pvi where processguid = 'process-apitest'"));
        String test = "workflowrestapitestaction";
        assertTrue(call("admin", test, "testOperate").getString("result").contains("workitemguid"));
        assertEquals("[]", result(call("admin", test, "testGetOperationHandlePageInfo")).getString("nextsteplist"));
        assertEquals("[]", result(call("admin", test, "testGetHandleControlInfo")).getString("operations"));
        assertEquals("[]", result(call("admin", test, "testGetWorkItemList")).getString("workitemlist"));

        // 自定义处理页：按钮地址、执行（出错时给出引擎的提示）、加签
        Case c = create("admin");
        String cu = "customhandlemainaction";
        assertEquals(200, load("admin", cu, c.q()).getJSONObject("status").getIntValue("code"));
        assertEquals(true, call("admin", cu, "saveForm" + c.q()).getBoolean("result"));
        String op = new JSONObject().fluentPut("operationguid", SEND).fluentPut("workitemguid", c.item).toJSONString();
        assertTrue(result(call("admin", cu, "getPageUrlOfOperate" + c.q() + "&batchHandleGuid=b2", op)).getString("pageurl")
                .endsWith("&batchHandleGuid=b2"));
        // The first call sends the item with an empty message. The second call on the same item is
        // refused with the engine's message that it was already handled.
        assertEquals("", result(call("admin", cu, "getoperate" + c.q(), op)).getString("message"));
        assertEquals("该待办已处理或不存在，不能发送", result(call("admin", cu, "getoperate" + c.q(), op)).getString("message"));
        c.to("user-zhangsan");
        // zhangsan adds a step for user-admin_SPLIT_管理员; the new item admin receives carries the
        // activity name 管理员审核.
        assertEquals(10, result(call("zhangsan", cu, "addActivity" + c.q(), "user-admin_SPLIT_管理员")).getIntValue(
                "operationtype"));
        assertEquals("管理员审核", DAO.queryString("select activityname from workflow_workitem where workitemguid = ?",
                c.to("user-admin").item));

        // WFAPI9 给出容器中的六个工作流接口
        WFAPI9 api = new WFAPI9();
        // assertSame shows that each getter of a freshly constructed WFAPI9 returns the
        // container's own bean instance.
        assertSame(wac.getBean(IWFEngineAPI9.class), api.getEngineAPI());
        assertSame(wac.getBean(IWFInstanceAPI9.class), api.getInstanceAPI());
        assertSame(wac.getBean(IWFInitPageAPI9.class), api.getInitPageAPI());
        assertSame(wac.getBean(IWFDefineAPI9.class), api.getDefineAPI());
        assertSame(wac.getBean(IWFManageAPI9.class), api.getManageAPI());
        assertSame(wac.getBean(IWFOrganAPI9.class), api.getOrganAPI());
    }
}
