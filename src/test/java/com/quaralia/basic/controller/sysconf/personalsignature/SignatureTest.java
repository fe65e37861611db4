/*
 * Walks one signature through add, form save, list-grid save and delete as admin. After each step
 * it reads the list's first row, so admin is expected to have only this signature. Another user
 * attempts the same save and delete, sees an empty list, and the delete leaves admin's row in
 * place.
 */
package com.quaralia.basic.controller.sysconf.personalsignature;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.basic.message.MessageWebTest;

import org.junit.jupiter.api.Test;

/**
 * 个性化签名：新增、修改、列表中改标题与排序、删除；别人的签名改不了
 */
class SignatureTest extends MessageWebTest
{
    @Test
    void addEditListSaveAndDeleteMySignature() throws Exception
    {
        // A new signature gets a server-assigned sysguid, which is read back from the list.
        assertEquals("添加成功", custom(post("mysignatureaction", "add", "[]", text("txtSubject", "J197签名"),
                text("mainContent", "此致"), text("orderNumber", 3)), "msg"));
        JSONObject row = rows("mysignaturelistaction", "").getJSONObject(0);
        String guid = row.getString("sysguid");
        assertEquals("J197签名", row.getString("subject"));

        assertEquals("保存成功", custom(post("mysignatureaction", "save?sysGuid=" + guid, "[]",
                text("txtSubject", "J198签名"), text("mainContent", "敬礼"), text("orderNumber", 4)), "msg"));
        // Opening the form with a sysGuid puts it into edit mode.
        JSONObject edit = post("mysignatureaction", "page_Load?sysGuid=" + guid, "{}");
        assertEquals("true", custom(edit, "edit"));
        assertEquals("敬礼", rows("mysignaturelistaction", "").getJSONObject(0).getString("signcontent"));
        // Another user's grid does not include admin's signature.
        assertEquals(0, data(postAs("zhangsan", "mysignaturelistaction", "getDataGridData", null,
                grid("getDataGridData")), "grid").size());
        postAs("zhangsan", "mysignatureaction", "save?sysGuid=" + guid, "[]", text("txtSubject", "别人改的"));

        // Reuses the fetched row and marks it modified, so the list save updates subject and order
        // in place.
        row.fluentPut("subject", "J195签名").fluentPut("ordernumber", 9).fluentPut("_state", "modified");
        assertEquals("保存成功", custom(post("mysignaturelistaction", "saveSignature", "[\"" + guid + "\"]",
                grid("getDataGridData").fluentPut("data", new JSONArray().fluentAdd(row))), "msg"));
        row = rows("mysignaturelistaction", "").getJSONObject(0);
        assertEquals("J195签名", row.getString("subject"));
        assertEquals(9, row.getIntValue("ordernumber"));

        // A delete by a user who does not own the signature leaves one row.
        postAs("zhangsan", "mysignaturelistaction", "deleteSignature", "[\"" + guid + "\"]");
        assertEquals(1, rows("mysignaturelistaction", "").size());
        assertEquals("删除成功", custom(post("mysignaturelistaction", "deleteSignature", "[\"" + guid + "\"]"), "msg"));
        assertEquals(0, rows("mysignaturelistaction", "").size());
    }
}
