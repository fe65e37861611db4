/*
 * Tests the channel account actions: the admin pages add, edit, list and delete any user's
 * accounts, while the personal page lists and saves only the session user's. failingChannel
 * provides channel j253 for the new account, and the row guid found in the list is reused by the
 * edit and delete calls.
 */
package com.quaralia.basic.message.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.basic.message.MessageWebTest;
import com.quaralia.core.dao.CommonDao;

import org.junit.jupiter.api.Test;

/**
 * 渠道用户：管理员新增、修改、列表、删除；我的渠道账号只改自己的
 */
class MessagesUserTest extends MessageWebTest
{
    private final CommonDao dao = CommonDao.getInstance();

    @Test
    void accountsAddedEditedListedAndDeleted() throws Exception
    {
        // The return value is unused; the call only needs channel j253 to exist for the dropdown
        // and the account.
        failingChannel("j253");
        assertTrue(options("messagesuseraddaction", "getSelectChannelModel").toJSONString().contains("j253"));
        JSONObject added = post("messagesuseraddaction", "add", "[]", text("dataBean.userID", "user-zhangsan"),
                text("dataBean.userName", "张三"), text("dataBean.channelID", "j253"),
                text("dataBean.userChannelData", "13800000001"));
        assertEquals("保存成功！", custom(added, "msg"), added.toJSONString());
        // A second account for the same user and channel is refused.
        assertEquals("该渠道用户已存在", custom(post("messagesuseraddaction", "addNew", "[]",
                text("dataBean.userID", "user-zhangsan"), text("dataBean.channelID", "j253")), "msg"));

        JSONArray list = rows("messagesuserlistaction", "", text("userid", "user-zhangsan"));
        // zhangsan can have other accounts, so the row is picked by channel id.
        JSONObject row = (JSONObject) list.stream().filter(r -> "j253".equals(((JSONObject) r).getString("channelid")))
                .findFirst().get();
        assertEquals("j253渠道", row.getString("channelname"));
        String guid = row.getString("rowguid");
        // The edit page's dropdown lists j253 exactly once.
        assertEquals(1, options("messagesusereditaction", "getSelectChannelModel").stream()
                .filter(o -> o.toString().contains("j253")).count());
        // Switching the account to channel inner is refused with the duplicate message.
        assertEquals("渠道用户id已存在", custom(post("messagesusereditaction", "save?guid=" + guid, "[]",
                text("dataBean.channelID", "inner")), "msg"));
        assertEquals("修改成功！", custom(post("messagesusereditaction", "save?guid=" + guid, "[]",
                text("dataBean.userChannelData", "13800000002")), "msg"));
        assertEquals("13800000002", dao.queryString("select userchanneldata from messages_user where rowguid = ?", guid));

        assertEquals("成功删除！", custom(post("messagesuserlistaction", "deleteSelect", "[]", selected(guid)), "msg"));
        // The deleted guid must not appear among rows for 张三.
        assertTrue(!rows("messagesuserlistaction", "", text("username", "张三")).toJSONString().contains(guid));
    }

    @Test
    void myAccountsSavedOwnRowsOnly() throws Exception
    {
        JSONArray mine = rows("messagesprivateuserlistaction", "");
        // Every listed row belongs to the session user.
        assertTrue(mine.stream().allMatch(r -> "user-admin".equals(((JSONObject) r).getString("userid"))));
        JSONObject own = mine.getJSONObject(0).fluentPut("userchanneldata", "admin@inner");
        // A row for another user, sent in the same save as the own row.
        JSONObject foreign = new JSONObject().fluentPut("rowguid", "msguser-zhangsan-inner")
                .fluentPut("userid", "user-zhangsan").fluentPut("userchanneldata", "hacked");
        JSONObject grid = grid("getDataGridData").fluentPut("data", new JSONArray().fluentAdd(own).fluentAdd(foreign));
        assertEquals("修改成功", custom(post("messagesprivateuserlistaction", "saveAll", "[]", grid), "msg"));
        assertEquals("admin@inner", dao.queryString("select userchanneldata from messages_user where rowguid = ?",
                own.getString("rowguid")));
        // Only the own row takes the new value; a query for the other user's guid yields null
        // afterwards.
        assertEquals(null, dao.queryString(
                "select userchanneldata from messages_user where rowguid = 'msguser-zhangsan-inner'"));
    }
}
