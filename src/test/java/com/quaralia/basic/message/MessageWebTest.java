package com.quaralia.basic.message;

import static com.quaralia.core.dto.DtoTestSupport.comp;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.basic.controller.orga.OrgaWebTest;
import com.quaralia.core.dto.DtoTestSupport;

import java.nio.charset.StandardCharsets;

import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * 消息中心页面测试：登录后像页面一样提交；列表、下拉与上传的小工具
 */
public abstract class MessageWebTest extends OrgaWebTest
{
    /** 表格 grid 的行（cmd getDataGridData，可带查询串与查询控件） */
    protected JSONArray rows(String bean, String query, JSONObject... filters) throws Exception
    {
        JSONObject[] comps = new JSONObject[filters.length + 1];
        System.arraycopy(filters, 0, comps, 0, filters.length);
        comps[filters.length] = grid("getDataGridData");
        JSONObject answer = post(bean, "getDataGridData" + query, null, comps);
        JSONArray data = data(answer, "grid");
        assertEquals(200, answer.getJSONObject("status").getIntValue("code"), answer.toJSONString());
        return data;
    }

    /** 文本框 */
    protected static JSONObject text(String bind, Object value)
    {
        return comp(bind.replace('.', '_'), "textbox", bind, value);
    }

    /** 选中了 keys 的表格 */
    protected static JSONObject selected(String... keys)
    {
        return grid("getDataGridData").fluentPut("selectKeys", keys);
    }

    /** 下拉框 action 的选项 */
    protected JSONArray options(String bean, String action) throws Exception
    {
        return data(post(bean, "page_Load", "{}", comp("c", "combobox", null, null).fluentPut("action", action)), "c");
    }

    /** 上传控件（id up，action 为 action）上传一个文件，返回整个应答（控件 up 的 data 为上传结果） */
    protected JSONObject upload(String bean, String action, String fileName, byte[] file, JSONObject... extra)
            throws Exception
    {
        JSONObject[] comps = new JSONObject[extra.length + 1];
        System.arraycopy(extra, 0, comps, 0, extra.length);
        comps[extra.length] = comp("up", "webuploader", null, null).fluentPut("action", action);
        MockHttpServletRequestBuilder request = DtoTestSupport.request(bean, action, null, comps)
                .param("up_action", "upload").param("fileName", fileName).session(session("admin"));
        String head = "--b0\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
                + "\"\r\nContent-Type: image/png\r\n\r\n";
        byte[] body = (head + new String(file, StandardCharsets.ISO_8859_1) + "\r\n--b0--\r\n")
                .getBytes(StandardCharsets.ISO_8859_1);
        request.contentType("multipart/form-data; boundary=b0").content(body);
        return JSON.parseObject(
                mvc().perform(request).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }
}
