/*
 * Lets tests drive the workflow pages as a browser would: create opens process creation as a
 * login, checks the 307 redirect and keeps the instance and first work item guids in a Case. Tests
 * then move the Case to the next transactor's pending item with to, submit handle page buttons
 * with press, which sends its form JSON through call, and read work item status from the database.
 */
package com.quaralia.workflow.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.basic.controller.orga.OrgaWebTest;
import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.dto.security.EpointSecurity;
import com.quaralia.core.utils.code.EncodeUtil;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.test.context.junit.jupiter.web.SpringJUnitWebConfig;

/**
 * 工作流页面测试：登录种子用户，在示例流程（拟稿 → 部门审核 zhangsan → 领导审批 admin → 结束）上像页面一样提交
 */
@SpringJUnitWebConfig(WorkflowWebTest.Config.class)
public abstract class WorkflowWebTest extends OrgaWebTest
{
    @Configuration
    @ComponentScan("com.quaralia.workflow")
    public static class Config
    {
    }

    protected static final String SEND = "op-demo-draft-send";

    protected static final CommonDao DAO = CommonDao.getInstance();

    /** 一个案件：实例与当前工作项 */
    protected static class Case
    {
        final String pvi;

        /**
         * Not final, because to replaces it each time the case passes to another transactor, while
         * pvi stays fixed for the whole instance.
         */
        String item;

        Case(String pvi, String item)
        {
            this.pvi = pvi;
            this.item = item;
        }

        /** 处理页的请求参数 */
        String q()
        {
            return "?ProcessVersionInstanceGuid=" + pvi + "&WorkItemGuid=" + item;
        }

        /** 换到 userGuid 待处理的工作项 */
        Case to(String userGuid)
        {
            // Filters on status 20 and sorts by createdate descending, so after a send the item
            // just created for this user is the one chosen.
            item = DAO.queryString("select workitemguid from workflow_workitem where processversioninstanceguid = ?"
                    + " and transactor = ? and status = 20 order by createdate desc", pvi, userGuid);
            return this;
        }
    }

    /** 发起示例流程，跟随跳转到首个工作项的处理页（其他请求参数一并带上） */
    protected Case create(String loginId) throws Exception
    {
        JSONObject answer = load(loginId, "processcreateinstanceaction", "?ProcessGuid=process-demo&from=portal");
        assertEquals(307, answer.getJSONObject("status").getIntValue("code"), answer.toJSONString());
        // The redirect URL comes back encoded and must be decoded before both the pattern check
        // and the param reads that take the guids from it.
        String url = EpointSecurity.decodeUrl(answer.getJSONObject("status").getString("url"));
        assertTrue(url.matches(".*/frame/pages/epointworkflow/client/handlemain\\?ProcessVersionInstanceGuid=.+"
                + "&WorkItemGuid=.+&from=portal"), url);
        return new Case(param(url, "ProcessVersionInstanceGuid"), param(url, "WorkItemGuid"));
    }

    private static String param(String url, String name)
    {
        // Skips the name and its '=': for
        // ...?ProcessVersionInstanceGuid=p1&WorkItemGuid=w1&from=portal and the name WorkItemGuid,
        // v is w1&from=portal, and the cut at '&' leaves w1.
        String v = url.substring(url.indexOf(name + "=") + name.length() + 1);
        return v.contains("&") ? v.substring(0, v.indexOf('&')) : v;
    }

    /** 以 loginId 调用 cmd；args 为 cmd 的参数（cmd 可带查询串） */
    protected JSONObject call(String loginId, String bean, String cmd, Object... args) throws Exception
    {
        // The arguments become one JSON array, so call(id, bean, cmd, "x", 1) posts ["x",1].
        return postAs(loginId, bean, cmd, JSON.toJSONString(args));
    }

    /** 以 loginId 打开页面（page_Load），query 为请求参数 */
    protected JSONObject load(String loginId, String bean, String query, JSONObject... components) throws Exception
    {
        return postAs(loginId, bean, "page_Load" + query, "{\"pageUrl\":\"\"}", components);
    }

    /** cmd 返回的 JSON 文本 */
    protected static JSONObject result(JSONObject answer)
    {
        // The command output sits as JSON text inside the answer's result field, so it has to be
        // parsed a second time.
        return JSON.parseObject(answer.getString("result"));
    }

    /** 处理页按钮：operationguid 加上 extra 中的字段（nextsteplist、opinion…），经 URL 编码提交 */
    protected JSONObject press(String loginId, Case c, String operationGuid, String extra) throws Exception
    {
        // The three guid fields are put after extra is parsed, so they override any keys of the
        // same name in it; a null extra yields only these three fields.
        JSONObject data = JSON.parseObject(extra == null ? "{}" : extra).fluentPut("operationguid", operationGuid)
                .fluentPut("workitemguid", c.item).fluentPut("processversioninstanceguid", c.pvi);
        // The encoded JSON is the single argument, so the body that call posts is a one-element
        // array.
        return call(loginId, "handlemainaction", "getoperate" + c.q(), EncodeUtil.encode(data.toJSONString()));
    }

    protected static int status(String workItemGuid)
    {
        return DAO.queryInt("select status from workflow_workitem where workitemguid = ?", workItemGuid);
    }
}
