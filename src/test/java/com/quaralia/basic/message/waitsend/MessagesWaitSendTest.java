/*
 * Covers the wait-send and resend queues. The first test builds a queued row by SQL from a sent
 * message, then edits, filters and deletes it. The second test sends through a failing channel so
 * that the send itself queues a retry. It resends once while the channel still fails and again
 * after pointing the channel at the inner service, then makes the channel fail once more and
 * deletes the newly queued row.
 */
package com.quaralia.basic.message.waitsend;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.basic.message.MessageWebTest;
import com.quaralia.core.dao.CommonDao;

import org.junit.jupiter.api.Test;

/**
 * 待发送与待重发：列表、修改重发次数与时间、删除、立即重发（失败仍留在队列，渠道修好后发出并移出队列）
 */
class MessagesWaitSendTest extends MessageWebTest
{
    private final CommonDao dao = CommonDao.getInstance();

    @Test
    void queuedMessagesListedEditedAndDeleted() throws Exception
    {
        type("j257", "channel-inner");
        send("j257", "J257消息", "user-admin");
        // The queued row takes the message guid from messages_message and carries its own JSON,
        // whose title is what the list shows.
        dao.execute("insert into messages_waitsend (rowguid, messagesmessageguid, jsondata, retrycount, waitsendtime)"
                + " select 'ws-j257', messageguid, '{\"title\":\"J257待发\"}', 0, '2001-02-03 04:05:06'"
                + " from messages_message where title = 'J257消息'");
        // A range covering the whole day of waitsendtime finds just this row.
        JSONArray queued = rows("messageswaitsendlistaction", "", text("beginTime", "2001-02-03 00:00:00"),
                text("endTime", "2001-02-03 23:59:59"));
        assertEquals(1, queued.size());
        assertEquals("J257待发", queued.getJSONObject(0).getString("title"));

        assertEquals("修改成功！", custom(post("messageswaitsendeditaction", "save?guid=ws-j257", "[]",
                text("dataBean.retryCount", "3"), text("dataBean.waitSendTime", "2001-02-04 00:00:00")), "msg"));
        assertEquals(3, dao.queryInt("select retrycount from messages_waitsend where rowguid = 'ws-j257'"));
        // Once waitsendtime moves to the next day, an end time on the original day no longer
        // matches.
        assertEquals(0, rows("messageswaitsendlistaction", "", text("endTime", "2001-02-03 23:59:59")).size());

        assertEquals("成功删除！", custom(post("messageswaitsendlistaction", "deleteSelect", "[]",
                selected("ws-j257")), "msg"));
        assertEquals(0, dao.queryInt("select count(*) from messages_waitsend where rowguid = 'ws-j257'"));
    }

    @Test
    void failedSendResentNow() throws Exception
    {
        String channel = failingChannel("j260");
        String typeGuid = type("j260", channel);
        send("j260", "J260消息", "user-admin");
        // The failed send leaves a resend row with retry count 0, picked out here by title.
        JSONObject row = (JSONObject) rows("messagesresendlistaction", "", text("retryCount", "0")).stream()
                .filter(r -> "J260消息".equals(((JSONObject) r).getString("title"))).findFirst().get();
        assertEquals("j260渠道", row.getString("channelname"));
        String guid = row.getString("rowguid");

        assertEquals("操作成功", custom(post("messagesresendlistaction", "sendMessage", "[\"" + guid + "\"]"),
                "resultmsg"));
        // A resend that fails again still answers 操作成功, but raises retrycount to 1 and keeps the
        // row.
        assertEquals(1, dao.queryInt("select retrycount from messages_waitsend where rowguid = ?", guid));
        assertTrue(rows("messagesresendlistaction", "", text("retryCount", "1")).toJSONString().contains(guid));

        // Clearing the API url and naming the inner service class lets the next resend succeed,
        // which removes the queue row and logs one success for the type.
        dao.execute("update messages_channel set channelapiurl = null, channelimpclass = ? where rowguid = ?",
                "com.quaralia.frame.service.message.remind.channel.service.RemindChannelInnerService", channel);
        post("messagesresendlistaction", "sendMessage", "[\"" + guid + "\"]");
        assertEquals(0, dao.queryInt("select count(*) from messages_waitsend where rowguid = ?", guid));
        assertEquals(1, dao.queryInt("select count(*) from messages_log where typeguid = ? and status = 1", typeGuid));

        // With a failing url restored, a fresh send queues one row on the channel, which is then
        // deleted.
        dao.execute("update messages_channel set channelapiurl = 'http://127.0.0.1:9/send' where rowguid = ?", channel);
        send("j260", "J261消息", "user-admin");
        String again = dao.queryString("select rowguid from messages_waitsend where channelguid = ?", channel);
        assertEquals("成功删除！", custom(post("messagesresendlistaction", "deleteSelect", "[]", selected(again)), "msg"));
        assertEquals(0, dao.queryInt("select count(*) from messages_waitsend where channelguid = ?", channel));
    }
}
