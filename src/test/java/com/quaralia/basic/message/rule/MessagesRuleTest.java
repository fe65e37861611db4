/*
 * Drives the rule add, edit and list actions against a channel inserted straight into
 * messages_channel. A type–channel pair can be configured only once, editing leaves type and
 * channel as they are while other fields change, and listing drops rules whose channel no longer
 * exists. The rule guid read back after adding is reused by the edit, list and delete steps.
 */
package com.quaralia.basic.message.rule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.basic.message.MessageWebTest;
import com.quaralia.core.dao.CommonDao;

import org.junit.jupiter.api.Test;

/**
 * 消息规则：下拉、新增（类型+渠道唯一）、修改（类型渠道只读）、列表（渠道已删的规则被清掉）、删除
 */
class MessagesRuleTest extends MessageWebTest
{
    @Test
    void addEditListAndDelete() throws Exception
    {
        CommonDao dao = CommonDao.getInstance();
        // Inserting the channel by SQL gives it the known guid ch-j220 that the dropdown check and
        // the new rule use.
        dao.execute("insert into messages_channel (rowguid, channelid, channelname, ordernumber)"
                + " values ('ch-j220', 'j220', 'J220渠道', 9)");
        assertTrue(options("messagesruleaddaction", "getSelectTypeModel").toJSONString().contains("type-systemupdate"));
        assertTrue(options("messagesruleaddaction", "getSelectChannelModel").toJSONString().contains("ch-j220"));
        assertEquals(3, options("messagesruleaddaction", "getSelectEnableModel").size());

        // isEnable 2 appears in the list below as 条件启用; the template is sent escaped and stored
        // unescaped, as the check after it shows.
        JSONObject added = post("messagesruleaddaction", "add", "[]", text("dataBean.typeGuid", "type-systemupdate"),
                text("dataBean.channelGuid", "ch-j220"), text("dataBean.isEnable", "2"),
                text("dataBean.messageTemplate", "%u6807%u9898{@title}"));
        assertEquals("保存成功！", custom(added, "msg"), added.toJSONString());
        // addNew with the same type and channel is refused.
        assertEquals("该类型的此渠道已配置！", custom(post("messagesruleaddaction", "addNew", "[]",
                text("dataBean.typeGuid", "type-systemupdate"), text("dataBean.channelGuid", "ch-j220")), "msg"));
        String guid = dao.queryString("select rowguid from messages_rule where channelguid = 'ch-j220'");
        assertEquals("标题{@title}", dao.queryString("select messagetemplate from messages_rule where rowguid = ?", guid));

        JSONArray list = rows("messagesrulelistaction", "", text("typeGuid", "type-systemupdate"), text("isEnable", "2"));
        assertEquals(1, list.size(), list.toJSONString());
        assertEquals("条件启用", list.getJSONObject(0).getString("enable"));
        assertEquals("J220渠道", list.getJSONObject(0).getString("channelName"));

        assertEquals("修改成功！", custom(post("messagesruleeditaction", "save?guid=" + guid, "[]",
                text("dataBean.isEnable", "0")), "msg"));
        assertEquals(0, dao.queryInt("select isenable from messages_rule where rowguid = ?", guid));
        // Sending a type name through the rule edit action must not return status code 200.
        assertNotEquals(200, post("messagesruleeditaction", "save?guid=" + guid, "[]",
                text("dataBean.typeName", "待办事宜")).getJSONObject("status").getIntValue("code"));

        assertEquals("成功删除！", custom(post("messagesrulelistaction", "deleteSelect", "[]", selected(guid)), "msg"));
        assertEquals(0, dao.queryInt("select count(*) from messages_rule where rowguid = ?", guid));
        // This rule points at a channel guid absent from messages_channel; listing the type then
        // returns one row, and the orphan rule is gone from the table afterwards.
        dao.execute("insert into messages_rule (rowguid, typeguid, channelguid, isenable) values"
                + " ('rule-gone', 'type-systemupdate', 'ch-gone', 1)");
        assertEquals(1, rows("messagesrulelistaction", "", text("typeGuid", "type-systemupdate")).size());
        assertEquals(0, dao.queryInt("select count(*) from messages_rule where rowguid = 'rule-gone'"));
    }
}
