/*
 * Checks the common-opinion list actions over HTTP with the MessageWebTest helpers, and reads
 * frame_opinion through CommonDao to see what was really stored. The personal-list test adds,
 * edits and deletes a phrase as admin and shows that another user neither sees it nor removes it.
 * The public test runs the same save, validation, filter and delete checks on two list beans. It
 * then inserts a row owned by another base OU and shows that the OU-scoped bean leaves that row as
 * it was.
 */
package com.quaralia.basic.controller.sysconf.opinion;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.basic.message.MessageWebTest;
import com.quaralia.core.dao.CommonDao;

import org.junit.jupiter.api.Test;

/**
 * 常用意见：我的、公共与本机构公共意见的增改删
 */
class OpinionTest extends MessageWebTest
{
    /** 表格带一行改过或新增的意见 */
    private static JSONObject edited(String state, String guid, String text)
    {
        // The _state field tells the grid save what kind of change a row is; added rows pass a
        // null guid so the server assigns one, and ordernumber is fixed at 5.
        JSONObject row = new JSONObject().fluentPut("_state", state).fluentPut("opinionguid", guid)
                .fluentPut("opiniontext", text).fluentPut("ordernumber", 5);
        // Wraps the single row in the grid payload under "data", the form every save call below
        // posts.
        return grid("getDataGridData").fluentPut("data", new JSONArray().fluentAdd(row));
    }

    private String guidOf(String text)
    {
        // Finds a row by its text alone, so each test uses texts that no other row in the table
        // shares.
        return CommonDao.getInstance().queryString("select opinionguid from frame_opinion where opiniontext = ?", text);
    }

    @Test
    void myPhrasesAreAddedEditedAndDeleted() throws Exception
    {
        // The owner is not posted; the next query shows the server records the logged-in admin as
        // the owner.
        assertEquals("添加成功", custom(post("myopinionlistaction", "save", "[]", edited("added", null, "J163同意")), "msg"));
        String guid = guidOf("J163同意");
        assertEquals("user-admin", CommonDao.getInstance()
                .queryString("select userguid from frame_opinion where opinionguid = ?", guid));
        JSONObject moved = edited("modified", guid, "J163已阅");
        // Puts another user's guid into the modified row; the checks after it show the text
        // changes but the row stays on admin's list and not on the other user's.
        moved.getJSONArray("data").getJSONObject(0).put("userguid", "user-zhangsan");
        post("myopinionlistaction", "save", "[]", moved);
        JSONArray mine = rows("myopinionlistaction", "");
        assertEquals("J163已阅", mine.getJSONObject(0).getString("opiniontext"));
        assertEquals(0, data(postAs("zhangsan", "myopinionlistaction", "getDataGridData", null,
                grid("getDataGridData")), "grid").size());
        // A delete from a user who does not own the row leaves admin's count at 1.
        postAs("zhangsan", "myopinionlistaction", "delete", "[\"" + guid + "\"]");
        assertEquals(1, rows("myopinionlistaction", "").size());
        assertEquals("删除成功", custom(post("myopinionlistaction", "delete", "[\"" + guid + "\"]"), "msg"));
        assertEquals(0, rows("myopinionlistaction", "").size());
    }

    @Test
    void publicAndBaseOuPhrasesAreCheckedFilteredAndDeleted() throws Exception
    {
        for (String bean : new String[] {"publicopinionlistaction", "subpublicopinionlistaction" }) {
            // The first three letters of the bean names differ, giving two distinct texts, so
            // guidOf finds exactly one row on each pass.
            String text = bean.substring(0, 3) + "公共意见";
            assertEquals("保存修改成功", custom(post(bean, "save", "[]", edited("added", null, text)), "msg"));
            // Saving the same text a second time is refused as a duplicate.
            assertEquals("意见名称有重复！", custom(post(bean, "save", "[]", edited("added", null, text)), "msg"));
            // A text made only of a space counts as empty.
            assertEquals("意见名称不能为空！", custom(post(bean, "save", "[]", edited("added", null, " ")), "msg"));
            // A text of 51 characters is refused as too long.
            assertEquals("意见名称太长，请重新填写！", custom(post(bean, "save", "[]",
                    edited("added", null, "长".repeat(51))), "msg"));
            String guid = guidOf(text);
            // Filtering by the three-letter prefix alone still finds the row, so the text filter
            // matches part of a text.
            assertEquals(1, rows(bean, "", text("txtOpinionText", text.substring(0, 3))).size());
            assertEquals(0, rows(bean, "", text("txtOpinionText", "无此意见")).size());
            assertEquals("删除成功", custom(post(bean, "delete", "[\"" + guid + "\"]"), "msg"));
            assertEquals(0, rows(bean, "", text("txtOpinionText", text)).size());
        }
        // After the loop has deleted one row through each bean, exactly one log entry starting
        // with the delete text is expected.
        assertEquals(1, CommonDao.getInstance().queryInt(
                "select count(*) from frame_log where content like '删除意见%'"));

        // Written straight into the table with baseouguid 'ou-other', so it belongs to a different
        // base OU than admin's.
        CommonDao.getInstance().execute("insert into frame_opinion (opinionguid, opiniontext, ordernumber, baseouguid)"
                + " values ('op-other-ou', '他部门意见', 0, 'ou-other')");
        post("subpublicopinionlistaction", "save", "[]", edited("modified", "op-other-ou", "改"));
        post("subpublicopinionlistaction", "delete", "[\"op-other-ou\"]");
        // The original text still resolves to the same guid, so neither the edit nor the delete
        // through the OU-scoped bean reached this row.
        assertEquals("op-other-ou", guidOf("他部门意见"));
    }
}
