/*
 * Drives the workflow handling screens end to end through the web helpers inherited from
 * WorkflowWebTest; each test starts a fresh case of the demo process with create and advances it
 * with press. The first test follows one case through the handling page, its material tree, the
 * control bar and lock, the send page and handler trees, the send itself, and the refusal of the
 * now-foreign item. The second returns a case to its first step and then runs it to the end, and
 * the third covers links, opinion templates, history, flow charts, browsing and the mobile start.
 * Screens are addressed by action bean name plus method and query, and replies are read as
 * fastjson objects.
 */
package com.quaralia.workflow.controller;

import static com.quaralia.core.dto.DtoTestSupport.control;
import static com.quaralia.core.dto.DtoTestSupport.viewData;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.dto.security.EpointSecurity;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.code.EncodeUtil;

import org.junit.jupiter.api.Test;

/**
 * 办理：发起、处理页与材料、控制栏与锁、发送页与选人、
 * 返回第一步、办结；案件的链接、意见、历史与流程图、浏览与手机发起
 */
class HandleScreensTest extends WorkflowWebTest
{
    /**
     * Send body naming step tr-demo-1 with one handler. Its handler guid has the same form as the
     * candidate the send page preselects.
     */
    private static final String NEXT = "{\"opinion\":\"请审核\",\"nextsteplist\":[{\"stepguid\":\"tr-demo-1\","
            + "\"handlerlist\":[{\"handlerguid\":\"user-zhangsan_gtigepoint_ou-admin\"}]}]}";

    /**
     * Joins each node's text with a trailing ';', so two nodes give "a;b;" and an empty array
     * gives "".
     */
    private static String texts(JSONArray nodes)
    {
        StringBuilder s = new StringBuilder();
        nodes.forEach(n -> s.append(((JSONObject) n).getString("text")).append(';'));
        return s.toString();
    }

    @Test
    void startOpenChooseTheNextHandlerAndSend() throws Exception
    {
        Case c = create("admin");
        String h = "handlemainaction";
        JSONObject page = load("admin", h, c.q());
        // getMap returns a JSON string that maps each material guid to its page url, with the
        // case's instance and work item guids embedded.
        assertEquals("frame/pages/epointworkflow/client/activityattachlist?materialGuid=mat-demo-attach"
                + "&processVersionInstanceGuid=" + c.pvi + "&workItemGuid=" + c.item,
                JSON.parseObject(postAs("admin", h, "getMap", "[]", viewData(page)).getString("result"))
                        .getString("mat-demo-attach"));
        assertEquals("frame/pages/epointworkflow/demo/demoform", call("admin", h, "getPageUrl" + c.q(), "mat-demo-form")
                .getString("result"));
        // Without a node id, the tree returns only the root with its two category nodes, which are
        // not leaves. Passing the node ids "10" and "20" then loads the materials under each
        // category.
        JSONObject root = data(post(h, "getTreeModal", null, viewData(page), tree("getTreeModal", null)), "tree")
                .getJSONObject(0);
        assertEquals("所有材料:表单材料;附件材料;", root.getString("text") + ":" + texts(root.getJSONArray("data")));
        assertFalse(root.getJSONArray("data").getJSONObject(0).getBooleanValue("leaf"));
        assertEquals("请示单;", texts(data(post(h, "getTreeModal", null, viewData(page), tree("getTreeModal", "10")), "tree")));
        assertEquals("正文附件;其他附件;", texts(data(post(h, "getTreeModal", null, viewData(page), tree("getTreeModal", "20")),
                "tree")));

        // 控制栏：当前步骤的按钮；首次阅读并锁定；刷新锁
        JSONObject ctrl = result(call("admin", h, "handleCtrl" + c.q(), new JSONObject())).getJSONObject("custom");
        assertEquals("送审核", ctrl.getJSONArray("operations").getJSONObject(0).getString("operationname"));
        // Clearing locktime first means the non-null locktime asserted below must have been
        // written by LockFresh and not by case creation.
        DAO.execute("update workflow_workitem set locktime = null where workitemguid = ?", c.item);
        call("admin", h, "workItem_LockFresh" + c.q(), c.pvi, c.item);
        Record item = DAO.find("select * from workflow_workitem where workitemguid = ?", Record.class, c.item);
        assertNotNull(item.get("firstreaddate"));
        assertNotNull(item.get("locktime"));
        assertEquals("user-admin", item.getStr("lockeruserguid"));

        // 送审核要先选下一步与处理人：给出发送页地址
        JSONObject op = new JSONObject().fluentPut("operationguid", SEND).fluentPut("workitemguid", c.item);
        // The operation JSON is encoded with EncodeUtil before it is posted, and the
        // batchHandleGuid from the query is expected to be carried to the end of the page url.
        JSONObject url = result(call("admin", h, "getPageUrlOfOperate" + c.q() + "&batchHandleGuid=b1",
                EncodeUtil.encode(op.toJSONString())));
        // Send is not a default operation, so the client gets a page url to open instead of
        // running it directly.
        assertEquals(false, url.getBoolean("isdefoperation"));
        assertEquals(10, url.getIntValue("operationtype"));
        assertTrue(url.getString("pageurl").startsWith("frame/pages/epointworkflow/client/commonoperationhandle?WorkItemGuid="
                + c.item) && url.getString("pageurl").endsWith("&batchHandleGuid=b1"), url.getString("pageurl"));

        // 发送页：下一步、候选处理人、一步的详情；提交时带回我的 guid；批量签批只给意见部分
        String d = "commonoperationhandleaction";
        String dq = "?workItemGuid=" + c.item + "&processVersionInstanceGuid=" + c.pvi + "&operationGuid=" + SEND;
        // The send page nests its data: custom.custom is a JSON string, and its parsed custom
        // object holds nextsteplist.
        JSONObject step = JSON.parseObject(load("admin", d, dq).getJSONObject("custom").getString("custom"))
                .getJSONObject("custom").getJSONArray("nextsteplist").getJSONObject(0);
        assertEquals("tr-demo-1", step.getString("stepguid"));
        assertEquals("user-zhangsan_gtigepoint_ou-admin", step.getJSONArray("handlerlist").getJSONObject(0)
                .getString("handlerguid"));
        assertEquals("部门审核", result(call("admin", d, "getStepInfo" + dq + "&stepguid=tr-demo-1", "tr-demo-1"))
                .getJSONObject("custom").getString("stepname"));
        // In batch-sign mode the page is loaded with no case parameters and comes back with an
        // empty opinion template list.
        assertTrue(load("admin", d, "?operatetype=batchsign").getJSONObject("custom").getString("custom")
                .contains("\"opiniontemplate\":[]"));
        // The submit reply's message is encoded; once decoded, it is JSON carrying the submitting
        // user's guid.
        String echo = EncodeUtil.decode(custom(call("admin", d, "btnsubmit", NEXT), "message"));
        assertEquals("user-admin", JSON.parseObject(echo).getString("userguid"));

        // 选人树：可选用户（预选张三）与本部门；子系统树
        String tq = dq + "&transitionGuid=tr-demo-1";
        // The workflowou tab lists the allowed handler with his department and already checked.
        // Without the tab key, the tree starts at the user's own department, and its value is the
        // preselected handler guid.
        JSONObject allowed = data(load("admin", "workflowtreeaction", tq + "&tabKey=workflowou",
                tree("getTreeOuModel", null)), "tree").getJSONObject(0).getJSONArray("data").getJSONObject(0);
        assertEquals("张三(系统管理部)", allowed.getString("text"));
        assertTrue(allowed.getBooleanValue("checked"));
        JSONObject own = control(load("admin", "workflowtreeaction", tq, tree("getTreeOuModel", null)), "tree");
        assertEquals("本部门", own.getJSONArray("data").getJSONObject(0).getString("text"));
        assertEquals("user-zhangsan_gtigepoint_ou-admin", own.getString("value"));
        JSONObject category = data(load("admin", "workflowtreeaction", tq, tree("getCategoryModel", null)), "tree")
                .getJSONObject(0);
        assertEquals("所有子系统:平台业务表;", category.getString("text") + ":" + texts(category.getJSONArray("data")));

        // 执行发送：张三有了待办，在他的待办列表中；解锁自己的工作项
        assertEquals("{\"operationtype\":10,\"message\":\"\"}", press("admin", c, SEND, NEXT).getString("result"));
        assertEquals(80, status(c.item));
        assertEquals("refresh", call("admin", h, "workItem_Unlock" + c.q(), "norm").getString("result"));
        // The to-do grid is filtered to this case through the clientIdentifier parameter.
        JSONObject todo = data(postAs("zhangsan", "waithandlelistaction", "getDataGridData?clientIdentifier=" + c.pvi,
                null, grid("getDataGridData")), "grid").getJSONObject(0);
        assertEquals("请示报告", todo.getString("title"));
        // c.to moves the case to the new handler's item, so from here on c.item and c.q() refer to
        // zhangsan's item.
        String zs = c.to("user-zhangsan").item;
        assertTrue(todo.getString("handleurl").endsWith("WorkItemGuid=" + zs));
        // 别人的待办打不开
        JSONObject refused = load("admin", h, c.q());
        assertEquals(403, refused.getJSONObject("status").getIntValue("code"));
        assertEquals("错误！您不是本待办事项的处理者！", refused.getJSONObject("status").getString("text"));
        assertEquals(403, load("admin", h, c.q() + "&actionName=nosuchaction").getJSONObject("status").getIntValue("code"));

        // 配置 UseProduceCreatePVI=1 时按给定的 guid 产生实例与首个工作项
        DAO.execute("update frame_config set configvalue = '1' where configname = 'UseProduceCreatePVI'");
        try {
            assertEquals("FirstWorkItem", DAO.queryString("select workitemtype from workflow_workitem where workitemguid = ?",
                    create("admin").item));
        }
        finally {
            DAO.execute("update frame_config set configvalue = '0' where configname = 'UseProduceCreatePVI'");
        }
    }

    @Test
    void controlsReturnToTheFirstStepAndEndTheCase() throws Exception
    {
        Case c = create("admin");
        // A null body sends to the default next step and handler, which the next line picks up as
        // zhangsan's item.
        press("admin", c, SEND, null);
        c.to("user-zhangsan");
        String hc = "handlecontrolsaction";
        JSONObject ctrl = result(call("zhangsan", hc, "handleCtrl" + c.q(), new JSONObject())).getJSONObject("custom");
        // The names are concatenated in the order returned, which puts send before
        // return-to-first-step.
        assertEquals("送审批返回第一步", ctrl.getJSONArray("operations").stream()
                .map(o -> ((JSONObject) o).getString("operationname")).reduce("", String::concat));
        DAO.execute("update workflow_workitem set locktime = null where workitemguid = ?", c.item);
        // Unlike the first test, no query string is given; the instance and item guids are passed
        // as arguments instead.
        call("zhangsan", hc, "workItem_LockFresh", c.pvi, c.item);
        assertNotNull(DAO.queryString("select locktime from workflow_workitem where workitemguid = ?", c.item));
        // admin's unlock returns an empty message, but the lock still belongs to zhangsan. Only
        // zhangsan's own unlock clears lockeruserguid.
        assertEquals("", custom(call("admin", hc, "workItem_Unlock", c.pvi, c.item, ""), "message"));
        assertEquals("user-zhangsan", DAO.queryString("select lockeruserguid from workflow_workitem where workitemguid = ?",
                c.item));
        assertEquals("", custom(call("zhangsan", hc, "workItem_Unlock", c.pvi, c.item, ""), "message"));
        assertNull(DAO.queryString("select lockeruserguid from workflow_workitem where workitemguid = ?", c.item));
        // With empty page type, action and params, the url carries only the instance guid; the
        // third test shows them appended when given.
        assertEquals("frame/pages/epointworkflow/client/processoa9browser?processVersionInstanceGuid=" + c.pvi,
                custom(call("zhangsan", hc, "processClient", c.pvi, "", "", ""), "url"));
        assertEquals("frame/pages/epointworkflow/client/browser/browserenter?ProcessVersionInstanceGuid=" + c.pvi,
                custom(call("zhangsan", hc, "processBrowserClient", c.pvi), "url"));

        // 张三返回第一步：按钮直接执行，发起人重新拟稿，张三的待办转为已办
        JSONObject back = new JSONObject().fluentPut("operationguid", "op-demo-check-back").fluentPut("workitemguid", c.item);
        // Return-to-first-step is a default operation, so it runs straight from the button without
        // a send page.
        JSONObject direct = result(call("zhangsan", "handlemainaction", "getPageUrlOfOperate" + c.q(),
                EncodeUtil.encode(back.toJSONString())));
        assertEquals("返回第一步", direct.getString("operationname"));
        assertTrue(direct.getBooleanValue("isdefoperation"));
        // Afterwards zhangsan's item has status 80 and his to-do list is empty, and admin has a
        // new item on the draft step.
        press("zhangsan", c, "op-demo-check-back", null);
        assertEquals(80, status(c.item));
        assertEquals(0, data(postAs("zhangsan", "waithandlelistaction", "getDataGridData?clientIdentifier=" + c.pvi, null,
                grid("getDataGridData")), "grid").size());
        assertEquals("act-demo-draft", DAO.queryString("select activityguid from workflow_workitem where workitemguid = ?",
                c.to("user-admin").item));

        // 再送审核；张三在单步发送页选领导审批，管理员办结
        press("admin", c, SEND, null);
        c.to("user-zhangsan");
        String sq = "?workItemGuid=" + c.item + "&processVersionInstanceGuid=" + c.pvi + "&operationGuid=op-demo-check-send";
        // The single-step send page offers the approval step as its first next step, and its
        // submit echoes zhangsan's guid.
        JSONObject single = JSON.parseObject(load("zhangsan", "commonoperationhandlesingleaction", sq)
                .getJSONObject("custom").getString("custom")).getJSONObject("custom");
        assertEquals("领导审批", single.getJSONArray("nextsteplist").getJSONObject(0).getString("stepname"));
        String echo = custom(call("zhangsan", "commonoperationhandlesingleaction", "btnsubmit",
                EncodeUtil.encode("{\"opinion\":\"同意\"}")), "message");
        assertEquals("user-zhangsan", JSON.parseObject(EncodeUtil.decode(echo)).getString("userguid"));
        press("zhangsan", c, "op-demo-check-send", "{\"opinion\":\"同意\"}");
        c.to("user-admin");
        JSONObject end = new JSONObject().fluentPut("operationguid", "op-demo-approve-end").fluentPut("workitemguid", c.item);
        // Ending is a default operation. Once pressed, the instance reaches status 80 and gets an
        // end time.
        assertTrue(result(call("admin", "handlemainaction", "getPageUrlOfOperate" + c.q(),
                EncodeUtil.encode(end.toJSONString()))).getBooleanValue("isdefoperation"));
        press("admin", c, "op-demo-approve-end", null);
        Record pvi = DAO.find("select * from workflow_pvi where processversioninstanceguid = ?", Record.class, c.pvi);
        assertEquals(80, pvi.getInt("status"));
        assertNotNull(pvi.get("endtime"));
    }

    @Test
    void caseLinksOpinionsHistoryChartsAndBrowsing() throws Exception
    {
        Case c = create("admin");
        press("admin", c, SEND, NEXT);
        String b = "commonoperationhandleaction";
        String q = c.q();
        // The send page's unlock also answers "refresh" for the "norm" mode.
        assertEquals("refresh", custom(call("admin", b, "workItem_Unlock" + q, c.pvi, c.item, "norm"), "message"));
        // The three extra arguments come back in the url as pageType, actionName and params.
        assertEquals("frame/pages/epointworkflow/client/processoa9browser?processVersionInstanceGuid=" + c.pvi
                + "&pageType=2&actionName=a&params=x", custom(call("admin", b, "processClient" + q, c.pvi, "2", "a", "x"), "url"));
        assertEquals("frame/pages/epointworkflow/client/browser/browserenter?ProcessVersionInstanceGuid=" + c.pvi,
                custom(call("admin", b, "processBrowserClient" + q, c.pvi), "url"));
        JSONObject type = call("admin", b, "getCustomType" + q, c.pvi);
        assertEquals("1:1", custom(type, "flag") + ":" + custom(type, "newCustomProcess"));
        assertEquals("请示单正文附件", result(call("admin", b, "attachCtrl" + q, new JSONObject())).getJSONObject("custom")
                .getJSONArray("materiallist").stream().map(m -> ((JSONObject) m).getString("materialname"))
                .reduce("", String::concat));
        assertEquals("请审核", result(call("admin", b, "opinionCtrlForOperationPage" + q, "all")).getJSONObject("custom")
                .getJSONArray("opinionlist").getJSONObject(0).getString("opinion"));

        // 个人意见模板（发送页的覆盖版限 50 字；意见页限 500 字），浮动意见框列出
        assertEquals("添加成功", custom(call("admin", "handlemainaction", "addintoopinion" + q, "同意J35"), "message"));
        assertEquals("该意见模版已经存在", custom(call("admin", "handlemainaction", "addintoopinion" + q, "同意J35"), "message"));
        assertEquals("意见名称太长，请小于五十字", custom(call("admin", b, "addintoopinion" + q, "长".repeat(51)), "message"));
        assertEquals("意见名称太长", custom(call("admin", "workflowopinionaction", "addintoopinion", "长".repeat(501)),
                "message"));
        assertEquals("添加成功", custom(call("admin", "workflowopinionaction", "addintoopinion", "长".repeat(60)),
                "message"));
        assertTrue(result(call("admin", b, "floatOpinionCtrl" + q, new JSONObject().fluentPut("showmode", "splitmycommon")))
                .toJSONString().contains("同意J35"));
        assertTrue(result(call("admin", "workflowopinionaction", "floatOpinionCtrl" + q, new JSONObject())).toJSONString()
                .contains("长".repeat(60)));
        assertEquals("请审核", result(call("admin", "workflowopinionaction", "opinionCtrl" + q, new JSONObject()))
                .getJSONObject("custom").getJSONArray("opinionlist").getJSONObject(0).getString("opinion"));
        // The admin's templates are deleted directly at the end, so a rerun gets "添加成功" again
        // instead of the duplicate message.
        CommonDao.getInstance().execute("delete from frame_opinion where userguid = ?", "user-admin");

        // 办理过程；浏览步骤（无工作项）取最近的工作项
        JSONArray history = result(call("admin", b, "historyCtrl" + q, new JSONObject())).getJSONObject("custom")
                .getJSONArray("workitemlist");
        assertEquals("拟稿:80 部门审核:20", history.getJSONObject(0).getString("activityname") + ":"
                + history.getJSONObject(0).getString("status") + " " + history.getJSONObject(1).getString("activityname")
                + ":" + history.getJSONObject(1).getString("status"));
        // Opening the browse step, which has no work item, and the separate history action both
        // give exactly the same list.
        assertEquals(history, result(call("zhangsan", b, "historyCtrl?ProcessVersionInstanceGuid=" + c.pvi
                + "&activityGuid=act-demo-browse", new JSONObject())).getJSONObject("custom").getJSONArray("workitemlist"));
        assertEquals(history, result(call("admin", "workflowsdhistoryaction", "historyCtrl" + q, new JSONObject()))
                .getJSONObject("custom").getJSONArray("workitemlist"));

        // 流程图：实例带各步状态，版本不带；信息框地址
        JSONArray chart = result(call("admin", b, "readJson" + q + "&processVersionInstanceGuid=" + c.pvi))
                .getJSONObject("custom").getJSONArray("activities");
        assertEquals("拟稿:80 部门审核:20", chart.getJSONObject(0).getString("activityname") + ":"
                + chart.getJSONObject(0).getString("status") + " " + chart.getJSONObject(1).getString("activityname") + ":"
                + chart.getJSONObject(1).getString("status"));
        assertNull(result(call("admin", b, "readJson?processVersionGuid=pv-demo-1")).getJSONObject("custom")
                .getJSONArray("activities").getJSONObject(0).get("status"));
        String f = "processinstanceflowchartbrowseraction";
        String fq = "?processVersionInstanceGuid=" + c.pvi;
        // The flow-chart browser action returns the same activities, and its BodyUrl is the info
        // page with the same query.
        assertEquals(chart, result(call("admin", f, "readJson" + fq)).getJSONObject("custom").getJSONArray("activities"));
        assertEquals("processvesrioninstanceinfobrowser" + fq, call("admin", f, "BodyUrl" + fq).getString("result"));

        // 浏览：转到首个表单的只读页；手机发起给出首个工作项的手机地址
        String browse = EpointSecurity.decodeUrl(load("admin", "browserenteraction", "?ProcessVersionInstanceGuid=" + c.pvi)
                .getJSONObject("status").getString("url"));
        assertTrue(browse.contains("/frame/pages/epointworkflow/demo/demoform?activityGuid=act-demo-browse&handleType=2"
                + "&ProcessVersionInstanceGuid=" + c.pvi), browse);
        String mobile = custom(load("admin", "mobileprocesscreateinstanceaction", "?ProcessGuid=process-demo&from=app"),
                "url");
        // The regex needs non-empty instance, work item and message item guids, and from=app must
        // come back unchanged.
        assertTrue(mobile.matches("/frame/pages/epointworkflow/client/mobilehandlemain\\?ProcessVersionInstanceGuid=.+"
                + "&WorkItemGuid=.+&MessageItemGuid=.+&from=app"), mobile);
    }
}
