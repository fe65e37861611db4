/*
 * Walks a message type through add, list, edit, test send and delete, with icon upload and removal
 * on both the add and edit pages. On the add page, the view data from page_Load goes into every
 * later call, so the upload, its deletion, the re-upload and the save share one page state; the
 * edit page takes the type guid in its query instead. The test send relies on rules inserted
 * directly, including a channel the user has opted out of, and the delete is checked to remove the
 * type's rules too.
 */
package com.quaralia.basic.message.type;

import static com.quaralia.core.dto.DtoTestSupport.control;
import static com.quaralia.core.dto.DtoTestSupport.viewData;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.basic.message.MessageWebTest;
import com.quaralia.core.dao.CommonDao;

import org.junit.jupiter.api.Test;

/**
 * 消息类型：新增与修改（图标上传与删除、唯一性检查）、列表、发送测试消息、删除
 */
class MessagesTypeTest extends MessageWebTest
{
    /**
     * Bytes sent as the uploaded icon file.
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3 };

    @Test
    void addWithIconListEditSendAndDelete() throws Exception
    {
        assertTrue(options("messagestypeaddaction", "getOpenType").toJSONString().contains("新窗口打开"));
        assertEquals(3, options("messagestypeeditaction", "getUpdateMode").size());

        JSONObject vd = viewData(post("messagestypeaddaction", "page_Load", "{}"));
        // The upload control's data returns the picture as a PNG data URL.
        assertTrue(control(upload("messagestypeaddaction", "getFileUploadModel2", "t.png", PNG, vd), "up")
                .getJSONObject("data").getString("signPicture")
                .startsWith("data:image/png;base64,"));
        assertEquals("删除成功", custom(post("messagestypeaddaction", "delUserSign", "[]", vd), "msg"));
        // Uploading again after the delete gives the saved type an icon, which the bigicon check
        // below expects to be non-empty.
        upload("messagestypeaddaction", "getFileUploadModel2", "t.png", PNG, vd);
        JSONObject added = post("messagestypeaddaction", "add", "[]", vd, text("dataBean.typeID", "j210"),
                text("dataBean.typeName", "J210类型"), text("dataBean.iconBgColor", "#123456"));
        assertEquals("保存成功！", custom(added, "msg"), added.toJSONString());
        // A second add with the same typeID is refused even with a different name.
        assertEquals("类型编号已存在", custom(post("messagestypeaddaction", "addNew", "[]",
                text("dataBean.typeID", "j210"), text("dataBean.typeName", "x")), "msg"));

        JSONArray list = rows("messagestypelistaction", "", text("typeID", "j210"));
        assertEquals(1, list.size());
        String guid = list.getJSONObject(0).getString("rowguid");
        assertTrue(CommonDao.getInstance().queryString("select bigicon from messages_type where rowguid = ?", guid)
                .length() > 0);
        assertTrue(rows("messagestypelistaction", "", text("typeName", "系统")).size() >= 1);

        // Renaming to a name another type already uses is refused, and the next save with a fresh
        // name succeeds.
        assertEquals("类型名称已存在", custom(post("messagestypeeditaction", "save?guid=" + guid, "[]",
                text("dataBean.typeName", "待办事宜")), "msg"));
        assertEquals("修改成功！", custom(post("messagestypeeditaction", "save?guid=" + guid, "[]",
                text("dataBean.typeName", "J214类型")), "msg"));
        assertEquals("J214类型", CommonDao.getInstance().queryString(
                "select typename from messages_type where rowguid = ?", guid));

        String q = "?guid=" + guid;
        assertTrue(control(upload("messagestypeeditaction", "getFileUploadModel2" + q, "e.png", PNG), "up")
                .getJSONObject("data").containsKey("signPicture"));
        assertEquals("删除成功", custom(post("messagestypeeditaction", "delUserSign" + q, "[]"), "msg"));
        // Saving after the icon is deleted on the edit page leaves bigicon as an empty string.
        post("messagestypeeditaction", "save" + q, "[]");
        assertEquals("", CommonDao.getInstance().queryString("select bigicon from messages_type where rowguid = ?", guid));

        CommonDao.getInstance().execute("insert into messages_rule (rowguid, typeguid, channelguid, isenable)"
                + " values ('rule-j208', ?, 'channel-inner', 1)", guid);
        // 个人关闭的渠道不在发送渠道中
        CommonDao.getInstance().execute("insert into messages_rule (rowguid, typeguid, channelguid, isenable)"
                + " values ('rule-j208off', ?, ?, 1)", guid, failingChannel("j208"));
        // user-admin opts out of ch-j208, so the send below reports only the inner channel.
        CommonDao.getInstance().execute("insert into messages_personalrule (rowguid, userid, typeguid, channelguid)"
                + " values ('pr-j208', 'user-admin', ?, 'ch-j208')", guid);
        // The reply lists each channel used, followed by a semicolon.
        assertEquals("操作成功！发送渠道有:系统内部消息;", custom(post("messagestypelistaction", "sendMessage",
                "[\"" + guid + "\"]"), "msg"));
        assertEquals(1, CommonDao.getInstance().queryInt(
                "select count(*) from messages_message where typeguid = ? and targetuserid = 'user-admin'", guid));

        assertTrue(post("messagestypelistaction", "getTypeIdList", "[]").getJSONArray("result").size() >= 3);
        // Deleting the type also deletes its rules, and the list no longer finds j210.
        assertEquals("成功删除！", custom(post("messagestypelistaction", "deleteSelect", "[]", selected(guid)), "msg"));
        assertEquals(0, CommonDao.getInstance().queryInt(
                "select count(*) from messages_rule where typeguid = ?", guid));
        assertEquals(0, rows("messagestypelistaction", "", text("typeID", "j210")).size());
    }
}
