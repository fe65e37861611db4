/*
 * Tests delegation settings: the list and its own-only view, editing, adding and deleting, the
 * items attached to an item delegation, and the delegation shown on the personal-info page. seed
 * inserts a FrameCommissionSet directly through the DAO, and the tests then drive the list and
 * edit actions as admin or zhangsan. The first test deletes every delegation it creates before it
 * ends.
 */
package com.quaralia.basic.controller.sysconf.commission;

import static com.quaralia.core.dto.DtoTestSupport.comp;
import static com.quaralia.core.dto.DtoTestSupport.viewData;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.basic.message.MessageWebTest;
import com.quaralia.core.dao.CommonDao;
import com.quaralia.frame.service.message.commission.entity.FrameCommissionSet;

import java.util.Date;

import org.junit.jupiter.api.Test;

/**
 * 委托：列表（管理员看全部、type=own 只看自己的）、修改、按事项委托的办件、删除；个人信息页的委托
 */
class CommissionTest extends MessageWebTest
{
    private static final CommonDao DAO = CommonDao.getInstance();

    /**
     * The delegate is always the other seeded user: zhangsan when admin leads, otherwise admin.
     * Type 20 is listed as 时间 (time), and 30 is the type seeded for the item delegation.
     */
    private static String seed(String guid, String lead, String leadName, int type)
    {
        FrameCommissionSet set = new FrameCommissionSet();
        set.setCommissionGuid(guid);
        set.setLeadUserGuid(lead);
        set.setLeadUserName(leadName);
        set.setLeaderOuGuid("ou-admin");
        set.setCommissionUserGuid("user-admin".equals(lead) ? "user-zhangsan" : "user-admin");
        set.setCommissionUserName("user-admin".equals(lead) ? "张三" : "管理员");
        set.setCommissionType(type);
        set.setCanShowInWaitHandle(1);
        set.setCanShowInWaitHandleDone(0);
        set.setCanUpdateWorkItemUser(1);
        set.setCreatedate(new Date());
        DAO.insert(set);
        return guid;
    }

    @Test
    void listEditAndDeleteDelegations() throws Exception
    {
        seed("cs-j153a", "user-admin", "管理员", 20);
        seed("cs-j153z", "user-zhangsan", "张三", 20);
        // The full list shows at least both seeded rows. type=own shows only the current user's
        // delegations, which here is one row for admin.
        assertTrue(rows("mycommissionlistaction", "").size() >= 2);
        JSONArray own = rows("mycommissionlistaction", "?type=own");
        assertEquals(1, own.size());
        assertEquals("时间", own.getJSONObject(0).getString("authorization"));
        // For zhangsan, the plain list starts with the delegation that zhangsan leads.
        assertEquals("cs-j153z", data(postAs("zhangsan", "mycommissionlistaction", "getDataGridData", null,
                grid("getDataGridData")), "grid").getJSONObject(0).getString("commissionguid"));

        // The user tree contains an 所有用户 node. The department tree for user-admin shows the
        // department with its parent as a prefix.
        JSONArray users = data(post("mycommissionaction", "getUserTreeModal", null, tree("getUserTreeModal", null)),
                "tree");
        assertTrue(users.toJSONString().contains("所有用户"), users.toJSONString());
        JSONObject ous = post("mycommissionaction", "getOuTreeModal?userguid=user-admin", null,
                tree("getOuTreeModal", null));
        assertTrue(data(ous, "tree").toJSONString().contains("(总部-)系统管理部"), ous.toJSONString());
        // hasSeconOu answers count 0 for user-admin with type 20.
        assertEquals(0, post("mycommissionaction", "hasSeconOu?userguid=user-admin", "[\"user-admin\"]",
                text("fcs.commissionType", 20)).getJSONObject("custom").getIntValue("count"));

        String q = "?commissionGuid=cs-j153a&userguid=user-admin";
        // page_Load supplies the view data that saveCommission is posted with, together with the
        // edited fcs fields.
        JSONObject page = post("mycommissionaction", "page_Load" + q, "{}");
        JSONObject saved = post("mycommissionaction", "saveCommission" + q, "[]", viewData(page),
                text("fcs.commissionGuid", "cs-j153a"), text("fcs.leadUserGuid", "user-admin"),
                text("fcs.leadUserName", "管理员"), text("fcs.commissionUserGuid", "user-zhangsan"),
                text("fcs.commissionUserName", "张三"), text("fcs.commissionType", 30),
                text("fcs.canShowInWaitHandle", 0), text("fcs.canShowInWaitHandleDone", 1),
                text("fcs.canUpdateWorkItemUser", 1));
        assertEquals("保存成功", custom(saved, "msg"), saved.toJSONString());
        // The stored row is read back to check the saved type, 30, and a canShowInWaitHandleDone
        // of 0.
        FrameCommissionSet set = DAO.find(FrameCommissionSet.class, "cs-j153a");
        assertEquals(30, set.getCommissionType());
        assertEquals(0, set.getCanShowInWaitHandleDone());

        // getFlowAgencyInfo returns its list as a JSON string in result; the first entry has type
        // case and the delegate's name.
        JSONArray agency = JSON.parseArray(post("myinfomodifyaction", "getFlowAgencyInfo", "[]").getString("result"));
        assertEquals("case", agency.getJSONObject(0).getString("type"));
        assertEquals("张三", agency.getJSONObject(0).getString("username"));

        // zhangsan's delete of admin's delegation from the list page leaves the row in place.
        // Admin's delete through the personal-info page then answers success.
        postAs("zhangsan", "mycommissionlistaction", "deleteCommission", "[\"cs-j153a\"]");
        assertEquals(1, DAO.queryInt("select count(*) from frame_commissionset where commissionguid = 'cs-j153a'"));
        postAs("zhangsan", "myinfomodifyaction", "deleteCommission", "[\"cs-j153a\"]");
        assertEquals("success", custom(post("myinfomodifyaction", "deleteCommission", "[\"cs-j153a\"]"), "success"));
        assertEquals("删除成功", custom(post("mycommissionlistaction", "deleteCommission", "[\"cs-j153z\"]"), "msg"));
        // Both seeded rows are gone after admin's deletes.
        assertEquals(0, DAO.queryInt("select count(*) from frame_commissionset where commissionguid like 'cs-j153%'"));

        // addCommission takes the lead and the delegate from the values and texts of the two
        // user-tree components, not from fcs fields.
        JSONObject added = post("mycommissionaction", "addCommission", "[]",
                viewData(post("mycommissionaction", "page_Load", "{}")), text("fcs.commissionGuid", "cs-j156"),
                text("fcs.commissionType", 30), text("fcs.canShowInWaitHandle", 1),
                text("fcs.canUpdateWorkItemUser", 1), comp("userTree", "tree", null, "user-admin")
                        .fluentPut("action", "getUserTreeModal").fluentPut("text", "管理员"),
                comp("userTree2", "tree", null, "user-zhangsan").fluentPut("action", "getUserTreeModal2")
                        .fluentPut("text", "张三"));
        assertEquals("添加成功", custom(added, "msg"), added.toJSONString());
        set = DAO.find(FrameCommissionSet.class, "cs-j156");
        assertEquals("user-admin", set.getLeadUserGuid());
        assertEquals("张三", set.getCommissionUserName());
        // The first row of admin's own list reads 否 for showindone.
        assertEquals("否", rows("mycommissionlistaction", "?type=own").getJSONObject(0).getString("showindone"));
        // Removes the added delegation, so a rerun can add cs-j156 again.
        DAO.delete(set);
    }

    @Test
    void itemsOfAnItemDelegationAreListedAndRemoved() throws Exception
    {
        String guid = seed("cs-j160", "user-admin", "管理员", 30);
        // Three to-do items are tied to the delegation through frame_commissionhandle. Only
        // mc-j158 is in department ou-x, so deleteByOU can remove it on its own.
        for (String item : new String[] {"mc-j160a", "mc-j160b", "mc-j158" }) {
            DAO.execute("insert into messages_center (messageitemguid, userguid, ouguid, messagetype, title)"
                    + " values (?, 'user-admin', ?, 'waithandle', ?)", item, "mc-j158".equals(item) ? "ou-x" : "ou-admin",
                    item + "待办");
            DAO.execute("insert into frame_commissionhandle (handleguid, commissionguid, messageitemsguid) values"
                    + " (?, ?, ?)", "h-" + item, guid, item);
        }
        String q = "?commissionGuid=" + guid;
        JSONArray items = rows("commissionhandlelistaction", q);
        assertEquals(3, items.size());
        assertTrue(items.toJSONString().contains("mc-j160a待办"), items.toJSONString());
        // deleteSelect by item guid removes the link once; a second try reports 代理不存在 (delegation
        // not found).
        assertEquals("删除成功", custom(post("commissionhandlelistaction", "deleteSelect" + q, "[\"mc-j160a\"]"), "msg"));
        assertEquals("代理不存在", custom(post("commissionhandlelistaction", "deleteSelect" + q, "[\"mc-j160a\"]"),
                "msg"));

        // deleteByOU with ou-x removes the mc-j158 link, leaving mc-j160b as the only item.
        post("mycommissionaction", "deleteByOU?commissionGuid=" + guid, "[\"ou-x\"]",
                text("fcs.commissionGuid", guid));
        assertEquals(1, rows("commissionhandlelistaction", q).size());
    }
}
