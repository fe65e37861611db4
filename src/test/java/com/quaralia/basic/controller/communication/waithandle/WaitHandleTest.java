package com.quaralia.basic.controller.communication.waithandle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.quaralia.basic.message.MessageWebTest;
import com.quaralia.core.dao.CommonDao;

import org.junit.jupiter.api.Test;

/**
 * 待办中心：待办、待阅、缓办、已办、回收站、手机待办与委托办理
 */
class WaitHandleTest extends MessageWebTest
{
    private final CommonDao dao = CommonDao.getInstance();

    /** admin 的一条待办；type 为 办理、阅读 或 缓办 */
    private void todo(String guid, String type, String title)
    {
        // handleurl and mobilehandleurl are fixed links. The asserts expect the lists to add the
        // item guid to them as MessageItemGuid, and the mobile list to report urlType h5.
        dao.execute("insert into messages_center (messageitemguid, userguid, ouguid, messagetype, title, handleurl,"
                + " mobilehandleurl, fromdispname, generatedate, istop) values (?, 'user-admin', 'ou-admin', ?, ?,"
                + " 'frame/x?a=1', 'm/x?urlType=h5', '张三', CURRENT_TIMESTAMP, 0)", guid, type, title);
    }

    private JSONArray list(String bean, String title) throws Exception
    {
        return rows(bean, "", text("txtTitle", title));
    }

    private int count(String bean, String title) throws Exception
    {
        return list(bean, title).size();
    }

    @Test
    void todosDeletedDelayedRestoredAndCleared() throws Exception
    {
        todo("j134-1", "办理", "J134一");
        todo("j134-2", "办理", "J134二");
        // Sets admin's message sort order to descending before listing.
        post("mypagesettingaction", "changeMsgSort", "[\"降序\"]");
        JSONArray todos = list("waithandlelistaction", "J134");
        assertEquals(2, todos.size());
        assertTrue(todos.getJSONObject(0).getString("topic").contains("MessageItemGuid="));
        // An extra fromDispName filter that does not match the sender empties the list.
        assertEquals(0, rows("waithandlelistaction", "", text("txtTitle", "J134"), text("fromDispName", "李")).size());
        // Sorting by the title field still returns both rows.
        assertEquals(2, data(post("waithandlelistaction", "getDataGridData", null, text("txtTitle", "J134"),
                grid("getDataGridData").fluentPut("sortField", "title")), "grid").size());

        // To-do delete and delay take guid_gtigepoint_userguid keys. Delay moves the item to the
        // delayed list, and delete moves it to the recycle bin.
        assertEquals("删除成功", custom(post("waithandlelistaction", "delete",
                "[\"j134-1_gtigepoint_user-admin\"]"), "msg"));
        assertEquals("操作成功", custom(post("waithandlelistaction", "delay", "[\"j134-2_gtigepoint_user-admin\"]"),
                "msg"));
        assertEquals(0, count("waithandlelistaction", "J134"));
        assertEquals(1, count("delayedhandlelistaction", "J134"));
        // The delayed list deletes by bare guid, after which both items sit in the recycle bin.
        assertEquals("删除成功", custom(post("delayedhandlelistaction", "delete", "[\"j134-2\"]"), "msg"));
        assertEquals(2, count("deletedhandlelistaction", "J134"));

        // On the recycle bin, delete with an empty second parameter restores the item to the to-do
        // list. clear removes it for good, including from messages_center_histroy.
        assertEquals("还原成功", custom(post("deletedhandlelistaction", "delete", "[\"j134-1\",\"\"]"), "msg"));
        assertEquals(1, count("waithandlelistaction", "J134"));
        assertEquals("删除成功", custom(post("deletedhandlelistaction", "clear", "[\"j134-2\"]"), "msg"));
        assertEquals(0, count("deletedhandlelistaction", "J134"));
        assertEquals(0, dao.queryInt("select count(*) from messages_center_histroy where messageitemguid = 'j134-2'"));
    }

    @Test
    void toReadHandledThenDoneRecycledAndRestored() throws Exception
    {
        // Two to-read items: one is deleted and one is handled. Handling moves it to the done list
        // with the handler's name.
        todo("j138-1", "阅读", "J138一");
        todo("j138-2", "阅读", "J138二");
        assertEquals(2, count("waitreadlistaction", "J138"));
        assertEquals("删除成功", custom(post("waitreadlistaction", "delete", "[\"j138-2\"]"), "msg"));
        assertEquals("处理成功", custom(post("waitreadlistaction", "handle", "[\"j138-1\"]"), "msg"));
        assertEquals(0, count("waitreadlistaction", "J138"));

        JSONArray done = list("donehandlelistaction", "J138");
        assertEquals(1, done.size());
        assertEquals("管理员", done.getJSONObject(0).getString("handelName"));
        assertEquals("删除成功", custom(post("donehandlelistaction", "delete", "[\"j138-1\"]"), "msg"));
        assertEquals(0, count("donehandlelistaction", "J138"));
        assertEquals(2, count("deletedhandlelistaction", "J138"));
        // Restoring with a date as the second parameter puts the handled item back on the done
        // list, not on the to-do list.
        post("deletedhandlelistaction", "delete", "[\"j138-1\",\"2020-01-01\"]");
        assertEquals(1, count("donehandlelistaction", "J138"));
    }

    @Test
    void delegatedTodosAddedAndShownToTheDelegate() throws Exception
    {
        todo("j137-1", "办理", "J137一");
        // A delegation of type 30 from admin to zhangsan that may show in the to-do list.
        dao.execute("insert into frame_commissionset (commissionguid, leaduserguid, leaderouguid, commissionuserguid,"
                + " commissiontype, canshowinwaithandle) values ('cs-j137', 'user-admin', 'ou-admin', 'user-zhangsan',"
                + " 30, 1)");
        // Without the delegation query string, addCommision is refused.
        assertEquals("当前无法使用此功能!", custom(post("waithandlelistaction", "addCommision", "[\"j137-1\",\"J137一\"]"),
                "msg"));
        // The query names the delegation, its lead and the lead's department. With it, admin's
        // list still shows the item, while zhangsan's to-do and mobile lists show nothing before
        // the item is added.
        String q = "?commissionGuid=cs-j137&leadGuid=user-admin&ouguid=ou-admin";
        assertEquals(1, rows("waithandlelistaction", q, text("txtTitle", "J137")).size());
        for (String bean : new String[] {"waithandlelistaction", "mobilehandlelistaction" }) {
            assertEquals(0, data(postAs("zhangsan", bean, "getDataGridData" + q, null, text("txtTitle", "J137"),
                    grid("getDataGridData")), "grid").size());
        }
        // Adding the item succeeds once. Adding it again, even through the mobile action, reports
        // it as already chosen, and deleting it under the delegation query is refused.
        assertEquals("添加成功", custom(post("waithandlelistaction", "addCommision" + q, "[\"j137-1\",\"J137一\"]"),
                "msg"));
        assertEquals("J137一等1个已经选择过了!", custom(post("mobilehandlelistaction", "addCommision" + q,
                "[\"j137-1\",\"J137一\"]"), "msg"));
        assertEquals("当前无法使用此功能!", custom(post("waithandlelistaction", "delete" + q, "[\"j137-1\"]"), "msg"));

        // Once added, the item shows in zhangsan's own to-do list.
        JSONArray mine = data(postAs("zhangsan", "waithandlelistaction", "getDataGridData", null,
                text("txtTitle", "J137"), grid("getDataGridData")), "grid");
        assertEquals(1, mine.size(), mine.toJSONString());

        todo("j137-2", "办理", "J137二");
        // zhangsan's delete and delay of an item not in the delegation leave admin's copy in
        // place. Deleting the delegated item removes it from admin's list.
        postAs("zhangsan", "waithandlelistaction", "delete", "[\"j137-2_gtigepoint_user-admin\"]");
        postAs("zhangsan", "waithandlelistaction", "delay", "[\"j137-2_gtigepoint_user-admin\"]");
        assertEquals(1, count("waithandlelistaction", "J137二"));
        postAs("zhangsan", "waithandlelistaction", "delete", "[\"j137-1_gtigepoint_user-admin\"]");
        assertEquals(0, count("waithandlelistaction", "J137一"));
    }

    @Test
    void mobileListsWithPhoneLinks() throws Exception
    {
        todo("j148-1", "办理", "J148一");
        todo("j148-2", "办理", "J148二");
        todo("j149-1", "阅读", "J149一");
        // Mobile rows carry urlType taken from the mobile link, and a pageUrl that holds the item
        // guid.
        JSONArray todos = list("mobilehandlelistaction", "J148");
        assertEquals(2, todos.size());
        assertEquals("h5", todos.getJSONObject(0).getString("urlType"));
        assertTrue(todos.getJSONObject(0).getString("pageUrl").contains("MessageItemGuid=j148-"));

        // Mobile delete and delay take bare guids, unlike the guid_gtigepoint_userguid keys of the
        // desktop list.
        assertEquals("删除成功", custom(post("mobilehandlelistaction", "delete", "[\"j148-1\"]"), "msg"));
        assertEquals("操作成功", custom(post("mobilehandlelistaction", "delay", "[\"j148-2\"]"), "msg"));
        assertEquals(0, count("mobilehandlelistaction", "J148"));
        // An item handled on the to-read list shows in the mobile done grid with the handler's
        // name and its page link.
        post("waitreadlistaction", "handle", "[\"j149-1\"]");
        JSONArray done = data(post("mobilehandlelistaction", "getDoneDataGridData", null, text("txtTitle", "J149"),
                grid("getDoneDataGridData")), "grid");
        assertEquals("管理员", done.getJSONObject(0).getString("handelName"));
        assertTrue(done.getJSONObject(0).getString("pageUrl").contains("MessageItemGuid=j149-1"));
    }
}
