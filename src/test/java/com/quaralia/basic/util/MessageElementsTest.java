/*
 * Tests the unified-message and to-do portal elements by posting commands as a fixed test login
 * and reading the JSON results. result() unwraps the result field. count() scans the sub-column
 * count array for one id and returns -1 when that id is absent, which lets a test assert that a
 * sub-column is not offered at all. Test data is written straight to the database through
 * CommonDao. The to-do test therefore compares counts with their values before the inserts, not
 * with absolute numbers.
 */
package com.quaralia.basic.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.basic.message.MessageWebTest;
import com.quaralia.core.dao.CommonDao;

import org.junit.jupiter.api.Test;

/**
 * 门户元素：统一消息（按类型的子栏目、未读列表与数量）与待办事宜（各子栏目列表与数量）
 */
class MessageElementsTest extends MessageWebTest
{
    private final CommonDao dao = CommonDao.getInstance();

    /**
     * cmdParams is always an empty JSON array, so only no-argument commands are reached here; cmd
     * may carry a query string.
     */
    private Object result(String bean, String cmd) throws Exception
    {
        return postAs("zhangsan", bean, cmd, "[]").get("result");
    }

    /** 子栏目数量中 id 为 id 的那个 */
    private int count(String bean, String query, String id) throws Exception
    {
        // query is appended straight to the command name, so it must start with '?' or be empty.
        for (Object c : (JSONArray) result(bean, "getSubColumnDataCount" + query)) {
            if (id.equals(((JSONObject) c).getString("id"))) {
                return ((JSONObject) c).getIntValue("count");
            }
        }
        return -1;
    }

    @Test
    void messagesElementByType() throws Exception
    {
        String typeGuid = type("j317", "channel-inner");
        send("j317", "J317消息", "user-zhangsan");
        JSONArray subColumns = (JSONArray) result("messageselementdataaction", "getOtherSubColumns");
        // The guid returned by type() is expected inside the getElementData link of one of the
        // other sub-columns.
        assertTrue(subColumns.toJSONString().contains("getElementData?typeGuid=" + typeGuid), subColumns.toJSONString());

        // getElementData answers a JSON string, not an object, so it is parsed a second time; the
        // one message sent so far is expected at index 0.
        JSONObject data = JSON.parseObject((String) result("messageselementdataaction",
                "getElementData?typeGuid=" + typeGuid));
        assertEquals("J317消息", data.getJSONArray("itemList").getJSONObject(0).getString("title"));

        // An element with a messages column and one child column whose value is j317 and whose
        // isshownum is 1, so count() finds an entry with id j317.
        dao.execute("insert into frame_portalelement (rowguid, elementname, sizey) values ('el-j319', '消息', 4)");
        dao.execute("insert into frame_portalcolumn (rowguid, elementguid, columnname, columnvalue) values"
                + " ('col-j319', 'el-j319', '消息', 'messages')");
        dao.execute("insert into frame_portalcolumn (rowguid, parentguid, columnname, columnvalue, isshownum) values"
                + " ('col-j319-1', 'col-j319', 'J317', 'j317', 1)");
        assertEquals(1, count("messageselementdataaction", "?elementGuid=el-j319&cloumnGuid=j317", "j317"));
        send("j317", "J317又一条", "user-zhangsan");
        // The second query drops cloumnGuid and still sees the count rise from 1 to 2 after
        // another send.
        assertEquals(2, count("messageselementdataaction", "?elementGuid=el-j319", "j317"));
    }

    @Test
    void waitHandleElementSubColumns() throws Exception
    {
        String q = "?elementGuid=element-waithandle";
        // Baseline counts, since messages_center may already hold rows for this user; done must
        // have no count entry, hence -1.
        int waiting = count("waithandleelementdataaction", q, "wait");
        int toRead = count("waithandleelementdataaction", q, "read");
        assertEquals(-1, count("waithandleelementdataaction", q, "done"));
        // Each pair is an item guid and a message type. Titles get a trailing <b> so the element
        // data can be checked for raw markup.
        String[][] items = {{"j320-w", "办理"}, {"j320-r", "阅读"}, {"j320-d", "缓办"}};
        for (String[] item : items) {
            dao.execute("insert into messages_center (messageitemguid, userguid, messagetype, title, handleurl,"
                    + " generatedate, istop) values (?, 'user-zhangsan', ?, ?, 'x.html', CURRENT_TIMESTAMP, 0)",
                    item[0], item[1], item[0] + "<b>");
        }
        assertEquals(waiting + 1, count("waithandleelementdataaction", q, "wait"));
        assertEquals(toRead + 1, count("waithandleelementdataaction", q, "read"));
        // The read item is handled and the delayed one deleted, so getDoneData should list j320-r
        // and getRecycleData j320-d.
        postAs("zhangsan", "waitreadlistaction", "handle", "[\"j320-r\"]");
        postAs("zhangsan", "delayedhandlelistaction", "delete", "[\"j320-d\"]");

        String[][] lists = {{"getElementData", "j320-w"}, {"getWaitData", "j320-w"}, {"getDoneData", "j320-r"},
            {"getRecycleData", "j320-d"}, {"getReadData", ""}, {"getDelayData", ""}};
        for (String[] list : lists) {
            String text = (String) result("waithandleelementdataaction", list[0] + q);
            // The greedy leading .* makes the first branch capture the last j320-x id in a
            // one-line answer. With no such id, the second branch matches the whole text and $1 is
            // empty, which is why getReadData and getDelayData expect "".
            assertEquals(list[1], text.replaceAll(".*\"id\":\"(j320-.)\".*|.*", "$1"), list[0] + " " + text);
        }
        // The raw <b> from the inserted titles must not appear in the element data.
        assertFalse(((String) result("waithandleelementdataaction", "getElementData" + q)).contains("<b>"));
        // The to-do element offers no extra sub-columns, so its result field is null.
        assertNull(result("waithandleelementdataaction", "getOtherSubColumns"));
    }
}
