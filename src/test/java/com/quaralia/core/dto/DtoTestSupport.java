/*
 * Static helpers that build and send router requests with MockMvc against a given web context.
 * comp and viewData build component JSON. request assembles the POST with the AJAX header and the
 * commonDto and cmdParams parameters. perform executes a request, post combines both steps and
 * parses the UTF-8 body, and control picks one component out of an answer's controls array.
 */
package com.quaralia.core.dto;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;

import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * 测试用：像页面一样向路由提交 POST /rest/{bean}/{cmd}?isCommondto=true（经 DispatcherServlet 和拦截器）
 */
public final class DtoTestSupport
{
    private DtoTestSupport()
    {
    }

    /** 组件 {"id","type","bind","value"}；其他属性（action、pageIndex…）用 fluentPut 添加 */
    public static JSONObject comp(String id, String type, String bind, Object value)
    {
        // The true flag makes an ordered JSONObject, so keys are written in the order they were
        // put.
        return new JSONObject(true).fluentPut("id", id).fluentPut("type", type).fluentPut("bind", bind)
                .fluentPut("value", value);
    }

    /** 把上一次应答中的 view data 作为隐藏控件带回 */
    public static JSONObject viewData(JSONObject answer)
    {
        // Throws NullPointerException when the answer has no view data control, since control then
        // returns null.
        return comp(RequestContext.VIEWDATA_ID, "hidden", null,
                control(answer, RequestContext.VIEWDATA_ID).getString("value"));
    }

    /**
     * 请求：cmd 可带查询串（"page_Load?userGuid=1"），cmdParams 为 JSON 文本或 null；可再加 session、header 等
     */
    public static MockHttpServletRequestBuilder request(String bean, String cmd, String cmdParams,
            JSONObject... components)
    {
        // servletPath /rest has to be a prefix of the URI so that the rest, /{bean}/{cmd}, is
        // matched by the mapping. With no components, commonDto is an empty JSON array.
        MockHttpServletRequestBuilder builder = MockMvcRequestBuilders.post("/rest/" + bean + "/" + cmd)
                .servletPath("/rest").header("X-Requested-With", "XMLHttpRequest").param("isCommondto", "true")
                .param("commonDto", JSON.toJSONString(components));
        // Null cmdParams leaves the parameter out entirely rather than sending it empty.
        return cmdParams == null ? builder : builder.param("cmdParams", cmdParams);
    }

    public static MockHttpServletResponse perform(WebApplicationContext wac, MockHttpServletRequestBuilder request)
            throws Exception
    {
        // A new MockMvc is built from the context on every call; no servlet filters are added,
        // only what the context itself registers.
        return MockMvcBuilders.webAppContextSetup(wac).build().perform(request).andReturn().getResponse();
    }

    /** 提交并返回解析后的 JSON 应答 */
    public static JSONObject post(WebApplicationContext wac, String bean, String cmd, String cmdParams,
            JSONObject... components) throws Exception
    {
        MockHttpServletResponse res = perform(wac, request(bean, cmd, cmdParams, components));
        // Decoded as UTF-8 whatever charset the response declares, so Chinese text in answers
        // reads correctly.
        return JSON.parseObject(res.getContentAsString(StandardCharsets.UTF_8));
    }

    /** 应答中 id 为 id 的控件；没有时为 null */
    public static JSONObject control(JSONObject answer, String id)
    {
        // Throws NullPointerException if the answer has no controls array; a missing id gives
        // null.
        for (Object item : answer.getJSONArray("controls")) {
            if (id.equals(((JSONObject) item).getString("id"))) {
                return (JSONObject) item;
            }
        }
        return null;
    }
}
