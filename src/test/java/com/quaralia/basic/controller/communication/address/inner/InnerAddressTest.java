/*
 * Covers the inner address book pages: the user and category trees used to pick people into
 * groups, the card page, the list page with its group counts, trees and contact grid, and the
 * contact detail page. Tests run as the default caller through the post helper inherited from
 * OrgaWebTest, and use postAs to act as zhangsan. groupWithZhangsan creates a private group for
 * user-admin and adds user-zhangsan, so group tests start from a group holding exactly one member.
 */
package com.quaralia.basic.controller.communication.address.inner;

import static com.quaralia.core.dto.DtoTestSupport.comp;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.basic.controller.orga.OrgaWebTest;

import org.junit.jupiter.api.Test;

/**
 * 内部通讯录：选人加入分组、卡片与列表、详情
 */
class InnerAddressTest extends OrgaWebTest
{
    /** 经地址簿分组页面新建 admin 的私人分组，经选人页加入张三，返回分组 guid */
    private String groupWithZhangsan(String name) throws Exception
    {
        // Creates the group by binding its name into frameMyAddressGroup.groupName.
        post("addressgrouplistaction", "add?userGuid=user-admin", "[]",
                comp("name", "textbox", "frameMyAddressGroup.groupName", name));
        // The add call returns no guid, so the group is found again in user-admin's group grid.
        JSONArray groups = data(post("addressgrouplistaction", "getDataGridData?userGuid=user-admin", null,
                grid("getDataGridData")), "grid");
        String guid = null;
        for (Object g : groups) {
            // Matches by group name; the last match wins, and guid stays null if no row matches.
            if (name.equals(((JSONObject) g).getString("groupname"))) {
                guid = ((JSONObject) g).getString("groupguid");
            }
        }
        // cmdParams are user guids, display names and the target group guid.
        post("frameaddressuserselectaction", "save", JSON.toJSONString(new String[] {"user-zhangsan", "张三(管理部)",
                guid }));
        return guid;
    }

    @Test
    void userTreeIsMultiCheck() throws Exception
    {
        // With no parent id, the first node's children include the root OU.
        JSONObject root = data(post("frameaddressuserselectaction", "getTreeData", null, tree("getTreeData", null)),
                "tree").getJSONObject(0);
        assertTrue(root.getJSONArray("data").toJSONString().contains("ou-root"));
        JSONArray users = data(post("frameaddressuserselectaction", "getTreeData", null,
                tree("getTreeData", "ou-admin")), "tree");
        assertTrue(users.toJSONString().contains("user-zhangsan"));
        // Nodes under ou-admin include user-zhangsan and are checkable, which allows picking more
        // than one person.
        assertTrue(users.getJSONObject(0).getBooleanValue("checkable"));
    }

    @Test
    void categoryTreeMarksTheGroup() throws Exception
    {
        String guid = groupWithZhangsan("J71组");
        // grouptype=3 with a groupguid selects a private group, and the tree must contain its
        // name.
        JSONArray nodes = data(post("frameaddressuserselectaction", "getCategoryModal?grouptype=3&groupguid=" + guid,
                null, tree("getCategoryModal", null)), "tree");
        assertTrue(nodes.toJSONString().contains("J71组"), nodes.toJSONString());
    }

    @Test
    void addingUsersSkipsDuplicates() throws Exception
    {
        String guid = groupWithZhangsan("J72组");
        // User guids and names are separated by semicolons. zhangsan is already a member, so the
        // group ends with 2 rows, not 3.
        JSONObject answer = post("frameaddressuserselectaction", "save",
                JSON.toJSONString(new String[] {"user-zhangsan;user-admin", "张三;管理员", guid }));
        assertEquals("添加成功", custom(answer, "msg"));
        JSONArray rows = data(post("frameinaddresslistaction", "getDataGridData?grouptype=3&groupguid=" + guid, null,
                grid("getDataGridData")), "grid");
        assertEquals(2, rows.size());
    }

    @Test
    void cardPageTellsManagerRight() throws Exception
    {
        // canManager is true for the default caller and false for zhangsan.
        assertEquals("true", custom(post("framecardaction", "page_Load", "{}"), "canManager"));
        assertEquals("false", custom(postAs("zhangsan", "framecardaction", "page_Load", "{}"), "canManager"));
    }

    @Test
    void cardsOfAnOuAndOfAGroup() throws Exception
    {
        // grouptype 1 asks for an OU's cards, here ou-admin filtered by the key 张, paged 10 per
        // page from page 0.
        String query = "{\"grouptype\":\"1\",\"pagesize\":\"10\",\"pageindex\":\"0\",\"groupguid\":\"ou-admin\","
                + "\"type\":\"0\",\"key\":\"张\"}";
        JSONObject group = JSON.parseObject(custom(post("framecardaction", "getData", JSON.toJSONString(
                new String[] {query })), "group"));
        assertEquals("张三", row(group.getJSONArray("data"), "user-zhangsan").getString("displayname"));
        String guid = groupWithZhangsan("J74组");
        // grouptype 3 asks for the cards of the private group just created.
        query = "{\"grouptype\":\"3\",\"pagesize\":\"10\",\"pageindex\":\"0\",\"groupguid\":\"" + guid + "\"}";
        group = JSON.parseObject(custom(post("framecardaction", "getData?guid=" + guid, JSON.toJSONString(
                new String[] {query })), "group"));
        assertEquals("user-zhangsan", group.getJSONArray("data").getJSONObject(0).getString("userguid"));
    }

    @Test
    void cardDeleteRemovesFromGroup() throws Exception
    {
        String guid = groupWithZhangsan("J75组");
        // Deleting a card takes the user guid and the group guid, and leaves the group grid empty.
        assertEquals("删除成功！", custom(post("framecardaction", "delete",
                JSON.toJSONString(new String[] {"user-zhangsan", guid })), "msg"));
        assertEquals(0, data(post("frameinaddresslistaction", "getDataGridData?grouptype=3&groupguid=" + guid, null,
                grid("getDataGridData")), "grid").size());
    }

    @Test
    void listPageSetup() throws Exception
    {
        JSONObject answer = post("frameinaddresslistaction", "page_Load", "{}");
        assertEquals("true", custom(answer, "canManager"));
        // mydeptid is the caller's own OU.
        assertEquals("ou-admin", custom(answer, "mydeptid"));
    }

    @Test
    void myGroupsWithCounts() throws Exception
    {
        String guid = groupWithZhangsan("J77组");
        JSONObject mine = JSON.parseObject(post("frameinaddresslistaction", "getMyAddressGroup", "[]")
                .getString("result"));
        assertEquals("管理员", mine.getString("displayName"));
        // Looks for the new group among the caller's groups and expects an amount of 1 for
        // zhangsan.
        for (Object item : JSON.parseArray(mine.getString("items"))) {
            if (guid.equals(((JSONObject) item).getString("id"))) {
                assertEquals("1", ((JSONObject) item).getString("amount"));
                return;
            }
        }
        // Reached only if no item had that guid; the whole answer becomes the message.
        throw new AssertionError(mine.toJSONString());
    }

    @Test
    void publicGroupsWithCounts() throws Exception
    {
        // userGuid=public creates a public group, which getAddressGroup must then list.
        post("addressgrouplistaction", "add?userGuid=public", "[]",
                comp("name", "textbox", "frameMyAddressGroup.groupName", "J78公共"));
        JSONObject all = JSON.parseObject(post("frameinaddresslistaction", "getAddressGroup", "[]")
                .getString("result"));
        assertTrue(all.getString("items").contains("J78公共"), all.toJSONString());
    }

    @Test
    void imAndSmsSwitches() throws Exception
    {
        JSONObject custom = post("frameinaddresslistaction", "isShow", "[]").getJSONObject("custom");
        // Checks only that both switches are present, not their values.
        assertTrue(custom.containsKey("showExun") && custom.containsKey("showSms"), custom.toJSONString());
    }

    @Test
    void ouTree() throws Exception
    {
        // Children of ou-root must include ou-admin.
        JSONArray nodes = data(post("frameinaddresslistaction", "getTreeData", null, tree("getTreeData", "ou-root")),
                "tree");
        assertTrue(nodes.toJSONString().contains("\"id\":\"ou-admin\""));
    }

    @Test
    void contactsOfAnOu() throws Exception
    {
        // The searchdisplayname textbox filters the OU's contacts by name.
        JSONArray rows = data(post("frameinaddresslistaction", "getDataGridData?grouptype=1&groupguid=ou-admin", null,
                comp("name", "textbox", "searchdisplayname", "张三"), grid("getDataGridData")), "grid");
        JSONObject row = row(rows, "user-zhangsan");
        // ouname shows the OU path in brackets.
        assertEquals("[总部-系统管理部]", row.getString("ouname"));
        assertEquals("13800000001", row.getString("usermobile"));
    }

    @Test
    void removeFromCurrentGroup() throws Exception
    {
        String guid = groupWithZhangsan("J82组");
        // cmdParams list the user guids to remove from the group given in the query.
        post("frameinaddresslistaction", "delete?grouptype=3&groupguid=" + guid, "[\"user-zhangsan\"]");
        assertEquals(0, data(post("frameinaddresslistaction", "getDataGridData?grouptype=3&groupguid=" + guid, null,
                grid("getDataGridData")), "grid").size());
    }

    @Test
    void deletedUserIsFlagged() throws Exception
    {
        // hasdel is "1" for an unknown user and absent for an existing one.
        assertEquals("1", custom(post("frameinaddresslistaction", "getUser", "[\"no-such-user\"]"), "hasdel"));
        assertEquals(null, custom(post("frameinaddresslistaction", "getUser", "[\"user-zhangsan\"]"), "hasdel"));
    }

    @Test
    void contactDetail() throws Exception
    {
        // The contact is chosen by the uid query parameter.
        JSONObject answer = post("frameinnerdetailaction", "page_Load?uid=user-zhangsan", "{}");
        assertEquals("系统管理部", custom(answer, "ouname"));
        assertEquals("张三", answer.getJSONObject("custom").getJSONObject("dataBean").getString("displayname"));
    }
}
