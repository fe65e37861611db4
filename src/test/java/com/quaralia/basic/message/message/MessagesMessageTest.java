/*
 * Covers the admin and personal message lists and the move into history. The admin list filters
 * every user's messages by type, title and status, while the personal list shows only the session
 * user's messages, marks them read by guid or by client identifier, and deletes only among them.
 * Later asserts build on earlier steps: the message read by guid is the one found in history, and
 * the other user's message survives the delete.
 */
package com.quaralia.basic.message.message;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.quaralia.basic.message.MessageWebTest;
import com.quaralia.core.dao.CommonDao;

import org.junit.jupiter.api.Test;

/**
 * 消息：全部消息（管理）与我的消息的列表、删除、置为已读，已读消息移入历史
 */
class MessagesMessageTest extends MessageWebTest
{
    /**
     * Shared DAO used to find message guids by title and to check the tables directly.
     */
    private final CommonDao dao = CommonDao.getInstance();

    @Test
    void allMessagesListedAndDeleted() throws Exception
    {
        String typeGuid = type("j242", "channel-inner");
        // Two recipients in one semicolon-separated string give the two message rows counted
        // below.
        send("j242", "J242甲", "user-admin;user-zhangsan");
        assertEquals(3, options("messagesmessagelistaction", "getSelectStatusModel").size());
        assertEquals(3, options("messagesmessagelistaction", "getSelectUrgencyModel").size());
        assertTrue(options("messagesmessagelistaction", "getSelectTypeModel").toJSONString().contains(typeGuid));

        JSONArray all = rows("messagesmessagelistaction", "", text("typeGuid", typeGuid), text("title", "甲"),
                text("status", "0"));
        assertEquals(2, all.size());
        assertEquals("待阅", all.getJSONObject(0).getString("statusname"));
        assertEquals("j242类型", all.getJSONObject(0).getString("typename"));
        // List rows carry script text for opening a dialog, checked only as a substring.
        assertTrue(all.toJSONString().contains("epoint.openTopDialog"));
        post("messagesmessagelistaction", "deleteSelect", "[]", selected(all.getJSONObject(0).getString("messageguid")));
        assertEquals(1, rows("messagesmessagelistaction", "", text("typeGuid", typeGuid)).size());
    }

    @Test
    void myMessagesReadAndMovedToHistory() throws Exception
    {
        String typeGuid = type("j244", "channel-inner");
        send("j244", "J244甲", "user-admin");
        send("j244", "J244乙", "user-admin");
        send("j244", "J244丙", "user-zhangsan");
        assertEquals(3, options("personalmessagelistaction", "getSelectScopeModel").size());
        assertTrue(options("personalmessagelistaction", "getSelectTypeModel").toJSONString().contains(typeGuid));
        assertEquals("0", custom(post("personalmessagelistaction", "page_Load?typeId=j244", "{}"), "status"));

        // Of the three sends, only the two addressed to user-admin appear, and unread titles carry
        // red styling.
        JSONArray mine = rows("personalmessagelistaction", "?typeId=j244", text("status", "0"));
        assertEquals(2, mine.size());
        assertTrue(mine.getJSONObject(0).getString("title").contains("color:red"));
        assertEquals(1, rows("personalmessagelistaction", "?typeId=j244", text("keyWord", "乙"), text("scope", "1"))
                .size());
        String first = dao.queryString("select messageguid from messages_message where title = 'J244甲'");
        String second = dao.queryString("select messageguid from messages_message where title = 'J244乙'");
        // Marking read here works by message guid, while updateSysRemind below works by client
        // identifier, so the second message is given one first.
        assertEquals("已读！", custom(post("personalmessagelistaction", "updateMessage", "[\"" + first + "\"]"), "msg"));
        dao.execute("update messages_message set clientidentifier = 'cid-j247' where messageguid = ?", second);
        post("personalmessagelistaction", "updateSysRemind", "[\"cid-j247\"]");
        // With both of the session user's messages read, none are unread, and the read list labels
        // them 已阅.
        assertEquals(0, rows("personalmessagelistaction", "?typeGuid=" + typeGuid, text("status", "0")).size());
        assertEquals("已阅", rows("personalmessagelistaction", "?typeGuid=" + typeGuid, text("status", "1"))
                .getJSONObject(0).getString("statusname"));

        String others = dao.queryString("select messageguid from messages_message where title = 'J244丙'");
        // The selection also names another user's message, and the next assert expects that row to
        // remain.
        post("personalmessagelistaction", "deleteSelect", "[]", selected(second, others));
        assertEquals(1, dao.queryInt("select count(*) from messages_message where messageguid = ?", others));
        // The move copies the read message into messages_message_history; afterwards the personal
        // list under notDelete is empty and one message of the type is left in messages_message.
        assertEquals("迁移完毕", custom(post("movemessagetohistoryaction", "move", "[]"), "msg"));
        assertEquals(1, dao.queryInt("select count(*) from messages_message_history where messageguid = ?", first));
        assertEquals(0, rows("personalmessagelistaction", "?typeId=j244", text("status", "notDelete")).size());
        assertEquals(1, dao.queryInt("select count(*) from messages_message where typeguid = ?", typeGuid));
    }
}
