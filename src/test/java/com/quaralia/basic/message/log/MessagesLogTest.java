/*
 * Exercises the send-log list end to end: one message of a freshly made type is sent to one user,
 * and the failed log row it leaves is then found by filters, traced, exported and deleted. That
 * failed row supplies the message guid for the trace, the rows for the export and the rowguid for
 * the delete, so the later steps depend on finding it first.
 */
package com.quaralia.basic.message.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.basic.message.MessageWebTest;
import com.quaralia.core.dto.DtoTestSupport;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * 发送日志：按条件列出、发送轨迹、导出、删除、下拉
 */
class MessagesLogTest extends MessageWebTest
{
    @Test
    void listTraceExportAndDelete() throws Exception
    {
        String typeGuid = type("j237", "channel-inner", failingChannel("j237"));
        send("j237", "J237消息", "user-zhangsan");
        assertEquals(3, options("messagesloglistaction", "getSelectStatusModel").size());
        assertTrue(options("messagesloglistaction", "getSelectTypeModel").toJSONString().contains(typeGuid));
        assertTrue(options("messagesloglistaction", "getSelectChannelModel").toJSONString().contains("ch-j237"));

        // The single send to one recipient is expected to leave two log rows for the type, matched
        // here by part of the recipient's name.
        JSONArray logs = rows("messagesloglistaction", "", text("typeGuid", typeGuid), text("targetUserName", "张"));
        assertEquals(2, logs.size(), logs.toJSONString());
        // Status "0" narrows the list to the failed row, whose status, channel and content columns
        // come back as display text.
        JSONArray failed = rows("messagesloglistaction", "", text("typeGuid", typeGuid), text("status", "0"));
        assertEquals("失败", failed.getJSONObject(0).getString("statusname"));
        assertEquals("j237渠道", failed.getJSONObject(0).getString("channelname"));
        assertEquals("J237消息", failed.getJSONObject(0).getString("remindcontent"));

        String message = failed.getJSONObject(0).getString("messagesmessageguid");
        JSONObject trace = JSON.parseObject(custom(post("messagesloglistaction",
                "getTraceLog?messagesMessageGuid=" + message, "[]"), "data"));
        String nodes = trace.getJSONArray("nodedataarray").toJSONString();
        assertTrue(nodes.contains("渠道分发") && nodes.contains("系统内部消息") && nodes.contains("发送失败"), nodes);
        // The link array must contain an edge from node key 2 to node key 7, checked as text.
        assertTrue(trace.getJSONArray("linkdataarray").toJSONString().contains("{\"from\":2,\"to\":7}"));

        // The export model pairs comma-separated column keys with their headers, in the same
        // order, and carries the failed rows as its data.
        JSONObject model = new JSONObject().fluentPut("columnKeys", "targetusername,statusname")
                .fluentPut("columnNames", "接收人,状态").fluentPut("data", failed);
        MockHttpServletResponse file = mvc().perform(DtoTestSupport.request("messagesloglistaction", "export",
                "[" + model + "]").session(session("admin"))).andReturn().getResponse();
        // Only the first byte of the returned file is checked, not its contents.
        assertEquals('P', file.getContentAsByteArray()[0]);

        post("messagesloglistaction", "deleteSelect", "[]", selected(failed.getJSONObject(0).getString("rowguid")));
        // After the failed row is deleted, one log row of the type remains.
        assertEquals(1, rows("messagesloglistaction", "", text("typeGuid", typeGuid)).size());
    }
}
