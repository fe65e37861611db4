/*
 * Base for page tests. It boots a Spring web context that scans the application packages, logs
 * seeded users in through the Shiro filter once per login id, and posts page-style requests in
 * those sessions. post and postAs build the request with DtoTestSupport.request, attach the cached
 * session, run it through a fresh MockMvc and parse the JSON body. tree and grid build components,
 * while data, row and custom read values out of answers. Sessions sit in a static map, so all
 * subclasses in the same JVM share them.
 */
package com.quaralia.basic.controller.orga;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.core.dto.DtoTestSupport;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.context.junit.jupiter.web.SpringJUnitWebConfig;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * 组织机构页面测试：经 Shiro 登录种子用户（admin、zhangsan），再以同一会话像页面一样提交
 */
@SpringJUnitWebConfig(OrgaWebTest.Config.class)
public abstract class OrgaWebTest
{
    /**
     * Empty configuration whose component scan pulls in the listed packages; the shiroFilter bean
     * injected below has to come from them.
     */
    @Configuration
    @ComponentScan({"com.quaralia.authenticator", "com.quaralia.core", "com.quaralia.frame", "com.quaralia.basic",
            "com.quaralia.sso" })
    public static class Config
    {
    }

    /**
     * Maps a login id to its logged-in session. It is filled lazily by session() and never
     * emptied.
     */
    private static final Map<String, MockHttpSession> SESSIONS = new HashMap<>();

    @Autowired
    protected WebApplicationContext wac;

    @Autowired
    @Qualifier("shiroFilter")
    private Filter shiroFilter;

    protected MockMvc mvc()
    {
        // Builds a new MockMvc on each call, always with the Shiro filter in front, so each
        // request is authenticated through its session.
        return MockMvcBuilders.webAppContextSetup(wac).addFilters(shiroFilter).build();
    }

    /** 登录种子用户（admin / zhangsan），会话在本测试进程内复用 */
    protected MockHttpSession session(String loginId) throws Exception
    {
        // Only the first call for a login id logs in; later calls return the cached session.
        MockHttpSession session = SESSIONS.get(loginId);
        if (session == null) {
            session = new MockHttpSession();
            // admin has its own password, and every other login id gets the shared user password.
            String pwd = "admin".equals(loginId) ? "Admin@123" : "User@123";
            // Posts an AJAX-style form login. The body is parsed as JSON, and its status.code must
            // be 307 for the login to count.
            String body = mvc().perform(MockMvcRequestBuilders.post("/login").session(session)
                    .header("X-Requested-With", "XMLHttpRequest").param("username", loginId).param("password", pwd))
                    .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
            assertEquals(307, JSON.parseObject(body).getJSONObject("status").getIntValue("code"), body);
            // The session is cached only after the assert passes, so a failed login leaves no
            // entry.
            SESSIONS.put(loginId, session);
        }
        return session;
    }

    /** 以 admin 提交；cmd 可带查询串 */
    protected JSONObject post(String bean, String cmd, String cmdParams, JSONObject... components) throws Exception
    {
        return postAs("admin", bean, cmd, cmdParams, components);
    }

    protected JSONObject postAs(String loginId, String bean, String cmd, String cmdParams, JSONObject... components)
            throws Exception
    {
        // The request gets the login's session, logging in first when needed.
        MockHttpServletRequestBuilder request = DtoTestSupport.request(bean, cmd, cmdParams, components)
                .session(session(loginId));
        return JSON.parseObject(mvc().perform(request).andReturn().getResponse()
                .getContentAsString(StandardCharsets.UTF_8));
    }

    /** 以 loginId 打开一个下载地址（相对 web 应用根，如 DOWNLOADURL 加 attachGuid） */
    protected MockHttpServletResponse open(String loginId, String link) throws Exception
    {
        // MockMvc requires the servlet path to prefix the request URI, so the link must start with
        // rest/ for this request to be accepted.
        return mvc().perform(MockMvcRequestBuilders.get("/" + link).servletPath("/rest").session(session(loginId)))
                .andReturn().getResponse();
    }

    /** 树组件；node 为要展开的节点 id（null 为首次加载） */
    protected static JSONObject tree(String action, String node)
    {
        // A tree component with the given action. The node is sent as {id: node} only when
        // expanding.
        JSONObject tree = DtoTestSupport.comp("tree", "tree", null, null).fluentPut("action", action);
        return node == null ? tree : tree.fluentPut("node", new JSONObject().fluentPut("id", node));
    }

    /** 表格组件，第 0 页 50 行 */
    protected static JSONObject grid(String action)
    {
        // Always asks for page 0 with 50 rows, so a list longer than 50 rows is cut off in these
        // tests.
        return DtoTestSupport.comp("grid", "datagrid", null, null).fluentPut("action", action)
                .fluentPut("pageIndex", 0).fluentPut("pageSize", 50);
    }

    /** 应答中某控件的 data */
    protected static JSONArray data(JSONObject answer, String id)
    {
        // Null when the answer has no control with that id.
        JSONObject control = DtoTestSupport.control(answer, id);
        return control == null ? null : control.getJSONArray("data");
    }

    /** 行中 userguid 为 userGuid 的一行 */
    protected static JSONObject row(JSONArray rows, String userGuid)
    {
        // Returns the first row with that userguid, and fails with all rows listed when none
        // matches.
        for (Object row : rows) {
            if (userGuid.equals(((JSONObject) row).getString("userguid"))) {
                return (JSONObject) row;
            }
        }
        throw new AssertionError(userGuid + " not in " + rows);
    }

    protected static String custom(JSONObject answer, String key)
    {
        // Reads answer.custom[key]. It throws a NullPointerException when the answer has no custom
        // object.
        return answer.getJSONObject("custom").getString(key);
    }
}
