/*
 * Base for home-page bean tests, layered over the session and MockMvc support of its parent. body
 * sends one cmd request, and the other helpers unwrap its answer step by step. call reads the
 * result field, result is call without cmdParams, and json parses that field as an object. names
 * flattens an array to its ordered names for one-string comparisons.
 */
package com.quaralia.basic.ui.main;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.basic.controller.orga.OrgaWebTest;
import com.quaralia.core.dto.DtoTestSupport;

import java.nio.charset.StandardCharsets;

import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * 首页 bean 测试：以登录用户提交 cmd，请求参数按名、值交替给出
 */
public abstract class UiWebTest extends OrgaWebTest
{
    /** 应答体原文（直接写出内容的 cmd 即为内容本身） */
    protected String body(String user, String bean, String cmd, String cmdParams, String... params) throws Exception
    {
        MockHttpServletRequestBuilder request = DtoTestSupport.request(bean, cmd, cmdParams).session(session(user));
        // Extra params come as alternating name/value strings. The i + 1 bound drops a trailing
        // name with no value, so three strings give one param.
        for (int i = 0; i + 1 < params.length; i += 2) {
            request.param(params[i], params[i + 1]);
        }
        // Decoded explicitly as UTF-8 so Chinese text in answers compares correctly.
        return mvc().perform(request).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
    }

    /** cmd 的返回值 */
    protected String result(String user, String bean, String cmd, String... params) throws Exception
    {
        return call(user, bean, cmd, null, params);
    }

    /** 带参数 cmdParams（JSON 数组）的 cmd 的返回值 */
    protected String call(String user, String bean, String cmd, String cmdParams, String... params) throws Exception
    {
        return JSON.parseObject(body(user, bean, cmd, cmdParams, params)).getString("result");
    }

    /** cmd 的返回值解析为 JSON 对象 */
    protected JSONObject json(String user, String bean, String cmd, String... params) throws Exception
    {
        return JSON.parseObject(result(user, bean, cmd, params));
    }

    /** 各项的 name，按顺序 */
    protected static String names(JSONArray items)
    {
        // Collects each item's name in order and serialises the list, so tests compare an order as
        // one string such as ["A","B"]. An item without a name yields null in that spot.
        JSONArray names = new JSONArray();
        for (int i = 0; i < items.size(); i++) {
            names.add(items.getJSONObject(i).getString("name"));
        }
        return names.toJSONString();
    }
}
