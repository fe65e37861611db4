/*
 * Checks page controllers reached through routing, BaseController and aspects, plus plain REST
 * controllers under /rest, in a web context built from PageTestConfig. Page requests go through
 * the DtoTestSupport helpers perform, post and request. Plain GETs go through get, which builds a
 * new MockMvc on each call and returns the body as UTF-8 text.
 */
package com.quaralia.basic.controller;

import static com.quaralia.core.dto.DtoTestSupport.perform;
import static com.quaralia.core.dto.DtoTestSupport.post;
import static com.quaralia.core.dto.DtoTestSupport.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.dto.DtoTestSupport;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.context.junit.jupiter.web.SpringJUnitWebConfig;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * 页面控制器经路由、BaseController 与切面应答；/rest 下的普通 REST 控制器
 */
@SpringJUnitWebConfig(PageTestConfig.class)
class PageControllerTest
{
    @Autowired
    private WebApplicationContext wac;

    private String get(String uri) throws Exception
    {
        // No session or cookies carry over between get calls.
        return MockMvcBuilders.webAppContextSetup(wac).build()
                .perform(MockMvcRequestBuilders.get(uri).servletPath("/rest")).andReturn().getResponse()
                .getContentAsString(StandardCharsets.UTF_8);
    }

    @Test
    void errorPageShowsThePendingMessageOnce() throws Exception
    {
        MockHttpSession session = new MockHttpSession();
        // A pending error message is placed in the session before the error page loads.
        session.setAttribute("Epoint_Error_Message", "出错了");
        MockHttpServletResponse res = perform(wac,
                request("errorpageaction", "page_Load", "{\"pageUrl\":\"\"}").session(session));
        JSONObject answer = JSON.parseObject(res.getContentAsString(StandardCharsets.UTF_8));
        assertEquals(200, answer.getJSONObject("status").getIntValue("code"));
        assertEquals("出错了", answer.getJSONObject("custom").getString("text"));
        // Loading the page shows the message and removes it from the session, so it is shown only
        // once.
        assertEquals(null, session.getAttribute("Epoint_Error_Message"));
        // Another page bean still loads with code 200.
        assertEquals(200, post(wac, "metrodataaction", "page_Load", "{\"pageUrl\":\"\"}").getJSONObject("status")
                .getIntValue("code"));
    }

    @Test
    void baseControllerMethodWithoutIgnoreMarkIsRefused() throws Exception
    {
        // getVisitUrl, called as a cmd on this bean, is refused with 403, while the bean's own
        // save works with a textbox component titled abc.
        JSONObject answer = post(wac, "defensetestaction", "getVisitUrl", "[]");
        assertEquals(403, answer.getJSONObject("status").getIntValue("code"));
        assertEquals("saved:abc", post(wac, "defensetestaction", "save", "[]",
                DtoTestSupport.comp("title", "textbox", "title", "abc")).getString("result"));
    }

    @Test
    void getIsRefusedUnlessTheMethodAllowsIt() throws Exception
    {
        // Through GET, save is refused with 403 while read answers normally.
        JSONObject refused = JSON.parseObject(get("/rest/defensetestaction/save?isCommondto=true"));
        assertEquals(403, refused.getJSONObject("status").getIntValue("code"));
        assertEquals("read", JSON.parseObject(get("/rest/defensetestaction/read?isCommondto=true")).getString("result"));
    }

    @Test
    void systemMonitorCounts() throws Exception
    {
        // The registered-user count must equal the frame_user row count; the other counters are
        // checked only for status "1" and a non-negative value.
        int users = CommonDao.getInstance().queryInt("select count(*) from frame_user");
        JSONObject registered = JSON.parseObject(get("/rest/systemmonitor/registerusercount"));
        assertEquals("1", registered.getString("epointSysStatus"));
        assertEquals(String.valueOf(users), registered.getString("result"));
        for (String path : new String[] {"onlineusercount", "onlinepersoncount", "totalonlineperson",
                "daliyvisitscount" }) {
            JSONObject answer = JSON.parseObject(get("/rest/systemmonitor/" + path));
            assertEquals("1", answer.getString("epointSysStatus"), path);
            assertTrue(answer.getIntValue("result") >= 0, path);
        }
    }

    @Test
    void jsbootServesTheFrontEndSettings() throws Exception
    {
        // mobile=1 yields a script that opens the settings object, contains the public-key and
        // grid page-size entries, and closes it.
        String js = get("/rest/resource/jsboot?mobile=1");
        assertTrue(js.startsWith("var EpFrameSysParams = { \n onConfmanage: 0,"), js);
        assertTrue(js.contains("security_sm2encode_pubk: '04"), js);
        assertTrue(js.contains("ui_grid_pagesize: 10,"), js);
        assertTrue(js.trim().endsWith("};"), js);
        // Without mobile, the script ends by assigning the settings object to window.
        assertTrue(get("/rest/resource/jsboot").endsWith("window.EpFrameSysParams = EpFrameSysParams;\n"));
    }
}
