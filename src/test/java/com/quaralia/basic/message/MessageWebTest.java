/*
 * Shared base for message-centre page tests, built on OrgaWebTest's MockMvc, session and post
 * helpers. Static helpers insert message types, rules and channels straight into the database.
 * Instance helpers post like a page does: grid rows, combobox options and a multipart file upload,
 * all returning the parsed JSON answer. Subclasses combine them, e.g. text and selected build
 * controls that are passed to post or rows.
 */
package com.quaralia.basic.message;

import static com.quaralia.core.dto.DtoTestSupport.comp;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.basic.controller.orga.OrgaWebTest;
import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.dto.DtoTestSupport;
import com.quaralia.frame.service.message.remind.api.IMessagesRemindService;

import java.nio.charset.StandardCharsets;

import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * 消息中心页面测试：登录后像页面一样提交；列表、下拉与上传的小工具
 */
public abstract class MessageWebTest extends OrgaWebTest
{
    /** 新消息类型 typeId，按 channels（渠道 rowguid）各有一条启用的规则；返回类型 rowguid */
    protected static String type(String typeId, String... channels)
    {
        // The type's rowguid is "type-" plus typeId, and each rule's rowguid is that guid plus the
        // channel guid. For example, type "j1" on channel "ch-x" gives rule "type-j1ch-x",
        // enabled, with the template '{@title}'.
        String guid = "type-" + typeId;
        CommonDao dao = CommonDao.getInstance();
        dao.execute("insert into messages_type (rowguid, typeid, typename, ordernumber) values (?, ?, ?, 9)", guid,
                typeId, typeId + "类型");
        for (String channel : channels) {
            dao.execute("insert into messages_rule (rowguid, typeguid, channelguid, isenable, messagetemplate)"
                    + " values (?, ?, ?, 1, '{@title}')", guid + channel, guid, channel);
        }
        return guid;
    }

    /** 发送接口地址不通的渠道（发送必失败）；返回渠道 rowguid */
    protected static String failingChannel(String channelId)
    {
        // The API URL points at port 9 on localhost, where the send is expected to fail. The
        // returned rowguid is "ch-" plus channelId.
        CommonDao.getInstance().execute("insert into messages_channel (rowguid, channelid, channelname, channelapiurl,"
                + " inituserfield, ordernumber) values (?, ?, ?, 'http://127.0.0.1:9/send', 'EMPTY', 5)",
                "ch-" + channelId, channelId, channelId + "渠道");
        return "ch-" + channelId;
    }

    /** 由 admin 向 to 发送一条 typeId 类型的消息 */
    protected void send(String typeId, String title, String to)
    {
        // The sender is always user-admin, shown as 管理员. The link is about:blank and most optional
        // arguments are null.
        wac.getBean(IMessagesRemindService.class).sendMessage(title, to, "user-admin", "管理员", typeId, "about:blank",
                "0", "内容", null, null, null, null, null, null, null, null, null, null);
    }

    /** 表格 grid 的行（cmd getDataGridData，可带查询串与查询控件） */
    protected JSONArray rows(String bean, String query, JSONObject... filters) throws Exception
    {
        // Filter controls come first and the grid control last, so a call with no filters posts
        // just the grid.
        JSONObject[] comps = new JSONObject[filters.length + 1];
        System.arraycopy(filters, 0, comps, 0, filters.length);
        comps[filters.length] = grid("getDataGridData");
        JSONObject answer = post(bean, "getDataGridData" + query, null, comps);
        JSONArray data = data(answer, "grid");
        // The data is extracted before the status check; a status other than 200 fails with the
        // whole answer in the message.
        assertEquals(200, answer.getJSONObject("status").getIntValue("code"), answer.toJSONString());
        return data;
    }

    /** 文本框 */
    protected static JSONObject text(String bind, Object value)
    {
        // The control id is the binding with dots replaced by underscores, e.g.
        // "dataBean.channelID" becomes "dataBean_channelID".
        return comp(bind.replace('.', '_'), "textbox", bind, value);
    }

    /** 选中了 keys 的表格 */
    protected static JSONObject selected(String... keys)
    {
        // A grid control whose selectKeys marks the given row guids as selected, as used by delete
        // and generate actions.
        return grid("getDataGridData").fluentPut("selectKeys", keys);
    }

    /** 下拉框 action 的选项 */
    protected JSONArray options(String bean, String action) throws Exception
    {
        // Posts a combobox with id "c" to page_Load and returns its data as the option list.
        return data(post(bean, "page_Load", "{}", comp("c", "combobox", null, null).fluentPut("action", action)), "c");
    }

    /** 上传控件（id up，action 为 action，可带查询串）上传一个文件，返回整个应答（控件 up 的 data 为上传结果） */
    protected JSONObject upload(String bean, String action, String fileName, byte[] file, JSONObject... extra)
            throws Exception
    {
        JSONObject[] comps = new JSONObject[extra.length + 1];
        System.arraycopy(extra, 0, comps, 0, extra.length);
        // The query string is stripped from the control's action, e.g. "getFileUploadModel?a=1"
        // becomes "getFileUploadModel", while the request URL keeps it.
        comps[extra.length] = comp("up", "webuploader", null, null).fluentPut("action", action.replaceAll("\\?.*", ""));
        MockHttpServletRequestBuilder request = DtoTestSupport.request(bean, action, null, comps)
                .param("up_action", "upload").param("fileName", fileName).session(session("admin"));
        // The file part is named "file" with the given filename and is always sent as image/png.
        String head = "--b0\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
                + "\"\r\nContent-Type: image/png\r\n\r\n";
        // Going through ISO-8859-1 in both directions maps each byte to one character and back, so
        // any file bytes reach the body unchanged.
        byte[] body = (head + new String(file, StandardCharsets.ISO_8859_1) + "\r\n--b0--\r\n")
                .getBytes(StandardCharsets.ISO_8859_1);
        request.contentType("multipart/form-data; boundary=b0").content(body);
        // The response is decoded as UTF-8 so Chinese messages parse correctly.
        return JSON.parseObject(
                mvc().perform(request).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }
}
