/*
 * Exercises the message channel pages and the push certificate pages through page-style posts from
 * MessageWebTest. Channels are added with validation, listed, edited, filled from the frame user
 * table, given an extension config and deleted, and the database is checked directly where the
 * page shows only a message. Certificates are uploaded through the upload control, and its view
 * data is carried into the add call. After that the test lists the certificate, regenerates the
 * file from the stored content, checks the file's size and deletes the entry.
 */
package com.quaralia.basic.message.channel;

import static com.quaralia.core.dto.DtoTestSupport.comp;
import static com.quaralia.core.dto.DtoTestSupport.control;
import static com.quaralia.core.dto.DtoTestSupport.viewData;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.basic.message.MessageWebTest;
import com.quaralia.core.dao.CommonDao;

import java.io.File;

import org.junit.jupiter.api.Test;

/**
 * 渠道：新增、修改、列表、导入用户、扩展配置、删除；推送证书：上传、列表、生成文件、删除
 */
class MessagesChannelTest extends MessageWebTest
{
    private final CommonDao dao = CommonDao.getInstance();

    @Test
    void addEditListImportConfigureAndDelete() throws Exception
    {
        // Fixed option counts: 3 channel choices on the add page and 2 user tables on the edit
        // page.
        assertEquals(3, options("messageschanneladdaction", "getSelectModel").size());
        assertEquals(2, options("messageschanneleditaction", "getSelectUserTableModel").size());
        assertTrue(options("messageschanneladdaction", "getSelectFieldModel").toJSONString().contains("loginid"));
        assertTrue(options("messageschanneleditaction", "getSelectChannelImpl").toJSONString()
                .contains("RemindChannelInnerService"));

        // Setting both an API URL and an implementation class is rejected with this message.
        assertEquals("渠道处理实现类和渠道发送接口地址不能同时设置，否则渠道发送接口地址无法使用。", custom(post("messageschanneladdaction",
                "add", "[]", text("dataBean.channelID", "j226"), text("dataBean.channelName", "J226渠道"),
                text("dataBean.channelAPIUrl", "http://127.0.0.1:9/x"), text("dataBean.channelImpClass", "a.B")), "msg"));
        JSONObject added = post("messageschanneladdaction", "add", "[]", text("dataBean.channelID", "j226"),
                text("dataBean.channelName", "J226渠道"), text("dataBean.initUserTable", "frameuser"),
                text("dataBean.initUserField", "loginid"));
        assertEquals("保存成功！", custom(added, "msg"), added.toJSONString());
        // addNew rejects a second channel that reuses the existing name, even with a new channel
        // id.
        assertEquals("渠道名称已存在", custom(post("messageschanneladdaction", "addNew", "[]",
                text("dataBean.channelID", "j226b"), text("dataBean.channelName", "J226渠道")), "msg"));

        JSONArray list = rows("messageschannellistaction", "", text("channelID", "j226"));
        assertEquals(1, list.size());
        String guid = list.getJSONObject(0).getString("rowguid");
        // The list shows "不支持" in the tableback column for this channel.
        assertEquals("不支持", list.getJSONObject(0).getString("tableback"));
        assertTrue(post("messageschannellistaction", "getChannelIdAll", "[]").getJSONArray("result").size() >= 2);

        // Editing to the id of the existing channel "inner" is rejected.
        assertEquals("渠道编号已存在", custom(post("messageschanneleditaction", "save?guid=" + guid, "[]",
                text("dataBean.channelID", "inner")), "msg"));
        assertEquals("修改成功！", custom(post("messageschanneleditaction", "save?guid=" + guid, "[]",
                text("dataBean.orderNumber", "7")), "msg"));
        assertEquals(7, dao.queryInt("select ordernumber from messages_channel where rowguid = ?", guid));

        // Importing fills messages_user for the channel with each user's login id, the field
        // chosen at creation, e.g. "zhangsan" for user-zhangsan.
        assertEquals("导入成功", custom(post("messageschannellistaction", "importFrameUser?channelid=j226", "[]"), "msg"));
        assertEquals("zhangsan", dao.queryString(
                "select userchanneldata from messages_user where channelid = 'j226' and userid = 'user-zhangsan'"));

        JSONObject config = post("channeldefaultconfigaction", "add?channelguid=" + guid, "[]",
                comp("c", "textarea", "configjson", "{\"k\":1}"));
        assertEquals("保存成功", custom(config, "msg"));
        assertEquals("{\"k\":1}", dao.queryString("select extendattr from messages_channel where rowguid = ?", guid));
        // The stored JSON comes back from page_Load HTML-escaped, so the quotes appear as &quot;.
        assertEquals("{&quot;k&quot;:1}", control(post("channeldefaultconfigaction", "page_Load?channelguid=" + guid, "{}",
                comp("c", "outputtext", "configjson", null)), "c").getString("value"));

        assertEquals("成功删除！", custom(post("messageschannellistaction", "deleteSelect", "[]", selected(guid)), "msg"));
        // After deletion the same filter finds no rows.
        assertEquals(0, rows("messageschannellistaction", "", text("channelID", "j226")).size());
    }

    @Test
    void certificateUploadedListedWrittenAndDeleted() throws Exception
    {
        assertEquals(2, options("messagesiosceraddaction", "getSelectTypeModel").size());
        JSONObject vd = viewData(post("messagesiosceraddaction", "page_Load", "{}"));
        // Adding without an uploaded file is rejected.
        assertEquals("请上传证书文件", custom(post("messagesiosceraddaction", "add", "[]", vd,
                text("dataBean.password", "p")), "msg"));
        // The view data from page_Load goes into the upload, and the view data it returns is what
        // the add call must send for the upload to count.
        vd = viewData(upload("messagesiosceraddaction", "getFileUploadModel", "push.p12", new byte[] {1, 2, 3 }, vd));
        JSONObject added = post("messagesiosceraddaction", "add?appguid=app-j236", "[]", vd, text("dataBean.password", "p"),
                text("dataBean.cerType", "dev"));
        assertEquals("上传成功！", custom(added, "msg"), added.toJSONString());

        JSONArray list = rows("messagescerlistaction", "?appguid=app-j236");
        assertEquals(1, list.size());
        String guid = list.getJSONObject(0).getString("rowguid");
        // The generated file is deleted so createFile has to write it again from the stored
        // content; its length must equal the 3 bytes uploaded.
        new File(list.getJSONObject(0).getString("path")).delete();
        assertEquals("成功生成文件！", custom(post("messagescerlistaction", "createFile", "[]", selected(guid)), "msg"));
        assertEquals(3, new File(dao.queryString("select path from messages_ioscertification where rowguid = ?", guid))
                .length());
        assertEquals("成功删除！", custom(post("messagescerlistaction", "deleteSelect", "[]", selected(guid)), "msg"));
        assertEquals(0, rows("messagescerlistaction", "?appguid=app-j236").size());
    }
}
