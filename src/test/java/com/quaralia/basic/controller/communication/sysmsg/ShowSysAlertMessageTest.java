/*
 * Checks the popup alerts that the zhangsan user receives through the inner channel: the unread
 * and full lists, ignoring one alert, deleting a selection and deleting all unread alerts. alerts
 * posts as zhangsan and sends the noread flag as a text component beside the grid.
 */
package com.quaralia.basic.controller.communication.sysmsg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.basic.message.MessageWebTest;

import org.junit.jupiter.api.Test;

/**
 * 系统弹出提醒（内部渠道发出的提醒）：未读与全部列表、忽略、删除所选、删除全部未读
 */
class ShowSysAlertMessageTest extends MessageWebTest
{
    private JSONArray alerts(boolean noread, JSONObject grid) throws Exception
    {
        return data(postAs("zhangsan", "showsysalertmessageaction", "getDataGridData", null,
                text("noread", String.valueOf(noread)), grid), "grid");
    }

    @Test
    void alertsListedIgnoredAndDeleted() throws Exception
    {
        // Clears unread alerts first, so the unread count starts from the three alerts sent below.
        assertEquals("删除成功", custom(postAs("zhangsan", "showsysalertmessageaction", "deleteAll", "[]"), "msg"));
        type("j130", "channel-inner");
        send("j130", "J130甲", "user-zhangsan");
        send("j130", "J130乙", "user-zhangsan");
        send("j130", "J130丙", "user-zhangsan");
        JSONArray unread = alerts(true, grid("getDataGridData"));
        assertEquals(3, unread.size());
        // Unread content comes back wrapped in a red colour style.
        assertTrue(unread.getJSONObject(0).getString("content").contains("color:red"));

        // Ignoring marks the first alert read. It leaves the unread list but stays in the full
        // list: 2 unread, 3 in total.
        postAs("zhangsan", "showsysalertmessageaction", "ignoreMessage",
                "[\"" + unread.getJSONObject(0).getString("messageguid") + "\"]");
        assertEquals(2, alerts(true, grid("getDataGridData")).size());
        assertEquals(3, alerts(false, grid("getDataGridData")).size());

        JSONObject picked = unread.getJSONObject(1);
        // delete works on the grid's selection, so the grid carries the picked guid as selected
        // and the row itself as data.
        JSONObject grid = selected(picked.getString("messageguid")).fluentPut("data", new JSONArray().fluentAdd(picked));
        assertEquals("删除成功", custom(postAs("zhangsan", "showsysalertmessageaction", "delete", "[]", grid), "msg"));
        assertEquals(2, alerts(false, grid("getDataGridData")).size());
        // deleteAll removes only unread alerts. The ignored alert, already read, remains, leaving
        // 0 unread and 1 in total.
        postAs("zhangsan", "showsysalertmessageaction", "deleteAll", "[]");
        assertEquals(0, alerts(true, grid("getDataGridData")).size());
        assertEquals(1, alerts(false, grid("getDataGridData")).size());
    }
}
