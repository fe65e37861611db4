/*
 * Checks the page-setting action as admin. Display preferences are saved as components,
 * message-center flags are toggled, and everything is read back through page_Load output controls.
 * Per-type, per-channel message rules are stored through request parameters and verified in
 * messages_personalrule. A second test creates seven images under the webapp tree, checks that the
 * background picker lays them out in rows of at most five and rejects a path leading out of the
 * image folder, then removes the files in a finally block.
 */
package com.quaralia.basic.controller.sysconf.personalset;

import static com.quaralia.core.dto.DtoTestSupport.comp;
import static com.quaralia.core.dto.DtoTestSupport.control;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.basic.message.MessageWebTest;
import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.dto.DtoTestSupport;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * 页面设置：提示音、分页、字号，消息接收设置，消息中心最大化与排序；背景图片每行五张
 */
class MyPageSettingTest extends MessageWebTest
{
    private static final String BEAN = "mypagesettingaction";

    private static JSONObject out(String bind)
    {
        // The component id and the bound property share one name, so control(page, name) finds the
        // value that page_Load filled in.
        return comp(bind, "outputtext", bind, null);
    }

    private void saveMessageSetting(String query, String data) throws Exception
    {
        // The rule data goes in query and data request parameters rather than as components; the
        // response is ignored and the database is checked instead.
        mvc().perform(DtoTestSupport.request(BEAN, "saveMessageSetting", "[]").param("query", query)
                .param("data", data).session(session("admin")));
    }

    @Test
    void pagePreferencesAndMessageSettingsAreSavedAndReadBack() throws Exception
    {
        // The page-size combobox offers seven choices.
        assertEquals(7, options(BEAN, "getPageSizeModel").size());
        JSONObject saved = post(BEAN, "save", "[]", comp("s", "checkbox", "messagesound", false),
                comp("p", "combobox", "pageSize", 20), comp("a", "checkbox", "adjustGridPageSize", true),
                comp("f", "textbox", "fontSize", "1.2"));
        assertEquals("保存成功", custom(saved, "msg"), saved.toJSONString());
        // The message-center maximise flag and sort order are saved through their own commands,
        // outside the main save.
        assertEquals("success", custom(post(BEAN, "changeMsgCenterMax", "[\"1\"]"), "success"));
        assertEquals("success", custom(post(BEAN, "changeMsgSort", "[\"asc\"]"), "success"));
        JSONObject page = post(BEAN, "page_Load", "{}", out("messagesound"), out("pageSize"),
                out("adjustGridPageSize"), out("fontSize"), out("isMsgCenterMaxSize"), out("msgCenterOrder"));
        // Every value comes back as a string, whether it was posted as a boolean, a number or
        // text.
        assertEquals("false", control(page, "messagesound").getString("value"));
        assertEquals("20", control(page, "pageSize").getString("value"));
        assertEquals("true", control(page, "adjustGridPageSize").getString("value"));
        assertEquals("1.2", control(page, "fontSize").getString("value"));
        assertEquals("1", control(page, "isMsgCenterMaxSize").getString("value"));
        assertEquals("asc", control(page, "msgCenterOrder").getString("value"));

        CommonDao dao = CommonDao.getInstance();
        // A detail rule turning off one channel for one message type.
        String off = "[{\"typeguid\":\"type-j185\",\"channelguid\":\"channel-inner\",\"enabled\":false}]";
        saveMessageSetting("saveDetailData", off);
        // The disabled channel is kept as a personal rule row for admin and this type.
        assertEquals("channel-inner", dao.queryString(
                "select channelguid from messages_personalrule where userid = 'user-admin' and typeguid = 'type-j185'"));
        // Re-enabling the type through the master data leaves no channel stored for it.
        saveMessageSetting("saveMasterData", "[{\"typeguid\":\"type-j185\",\"enabled\":true}]");
        assertNull(dao.queryString("select channelguid from messages_personalrule where typeguid = 'type-j185'"));
    }

    @Test
    void backgroundImagesFiveARow() throws Exception
    {
        File dir = new File("src/main/webapp/image/j193/bg");
        // Creates bg together with any missing parents; the finally block removes the files and
        // then the directories up to two levels above bg.
        dir.mkdirs();
        try {
            for (int i = 1; i <= 7; i++) {
                // Seven one-byte files named bg1.jpg to bg7.jpg.
                Files.write(new File(dir, "bg" + i + ".jpg").toPath(), new byte[] {(byte) i });
            }
            // Seven images split into rows of five: one full row of 5 and one of 2, each row an
            // object with one entry per image.
            JSONArray rows = rows("selectbgaction", "?path=j193");
            assertEquals(2, rows.size());
            assertEquals(5, rows.getJSONObject(0).size());
            assertEquals(2, rows.getJSONObject(1).size());
            // A path climbing out of the image folder lists nothing.
            assertEquals(0, rows("selectbgaction", "?path=../../WEB-INF").size());
        }
        finally {
            for (File f : dir.listFiles()) {
                f.delete();
            }
            dir.delete();
            dir.getParentFile().delete();
            // File.delete fails on a directory that is not empty, so a parent that held other
            // files before the test is kept.
            dir.getParentFile().getParentFile().delete();
        }
    }
}
