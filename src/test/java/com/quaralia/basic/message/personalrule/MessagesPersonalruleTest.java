/*
 * Checks that ticking a type × channel cell in the personal rule grid stops that channel for the
 * session user. The column for the inner channel is found in the initDynamicChannel reply, the row
 * is picked by type guid, and the edited row is saved back through saveAll before a send shows the
 * effect.
 */
package com.quaralia.basic.message.personalrule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.basic.message.MessageWebTest;
import com.quaralia.core.dao.CommonDao;

import org.junit.jupiter.api.Test;

/**
 * 个人提醒设置：类型 × 渠道的表格，勾选后该类型不再从该渠道发给我
 */
class MessagesPersonalruleTest extends MessageWebTest
{
    @Test
    void optOutOfAChannelStopsSendingThere() throws Exception
    {
        String typeGuid = type("j249", "channel-inner");
        JSONArray columns = JSON.parseObject(custom(post("messagespersonalrulelistaction", "initDynamicChannel", "[]"),
                "columns")).getJSONArray("columns");
        String field = null;
        // The grid field key is looked up by header text rather than fixed in the test.
        for (Object c : columns) {
            if ("系统内部消息".equals(((JSONObject) c).getString("header"))) {
                field = ((JSONObject) c).getString("field");
            }
        }
        JSONObject row = null;
        for (Object r : rows("messagespersonalrulelistaction", "")) {
            // Keeps the last row whose rowguid equals the type guid; if none matches, row stays
            // null and the next line fails.
            row = typeGuid.equals(((JSONObject) r).getString("rowguid")) ? (JSONObject) r : row;
        }
        assertEquals(0, row.getIntValue(field), row.toJSONString());
        assertTrue(row.toJSONString().contains("hide\":\"true"));

        // Setting the cell to 1 opts out, and saving writes one personal rule row for user-admin
        // and this type.
        row.put(field, 1);
        JSONObject grid = grid("getDataGridData").fluentPut("data", new JSONArray().fluentAdd(row));
        assertEquals("修改成功", custom(post("messagespersonalrulelistaction", "saveAll", "[]", grid), "msg"));
        assertEquals(1, CommonDao.getInstance().queryInt(
                "select count(*) from messages_personalrule where userid = 'user-admin' and typeguid = ?", typeGuid));
        send("j249", "J249消息", "user-admin");
        // With its only channel opted out, the send logs the remark 无可用渠道.
        assertEquals("无可用渠道", CommonDao.getInstance().queryString(
                "select remark from messages_log where typeguid = ?", typeGuid));
    }
}
