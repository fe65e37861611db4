/*
 * Exercises the personal, public and sub-admin address-book pages by posting commands to their web
 * actions, as admin unless postAs names another login. Nearly every test first makes a uniquely
 * named group with addGroup, which posts the add command and then finds the new row in the group
 * grid, so later steps can key off its groupguid. withZhangsan puts one user into a group through
 * a select page and reads the group's entries back from a list page. entries filters that list by
 * group and name. Personal books are chosen by the userGuid query string and the public book by
 * userGuid=public, while the sub-admin beans take no such query.
 */
package com.quaralia.basic.controller.communication.addressbook;

import static com.quaralia.core.dto.DtoTestSupport.comp;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.basic.controller.orga.OrgaWebTest;

import org.junit.jupiter.api.Test;

/**
 * 地址簿：我的与公共地址簿、分组、选人，子管理员的本机构公共地址簿
 */
class AddressBookTest extends OrgaWebTest
{
    /**
     * Query string that aims group-page commands at the book of user-admin. withZhangsan swaps its
     * leading '?' for '&' so that it can follow another parameter.
     */
    private static final String MINE = "?userGuid=user-admin";

    /** 在分组页（bean，查询串 q）新建分组，返回它在分组树表中的行 */
    private JSONObject addGroup(String bean, String q, String name, String parent) throws Exception
    {
        // The add command's parameters are an empty JSON array. The name and parent travel as
        // textbox components bound to frameMyAddressGroup fields, and a null parent makes a
        // top-level group, whose pid reads back as f9root (see groupsAsTreeGridWithCounts).
        JSONObject answer = post(bean, "add" + q, "[]", comp("n", "textbox", "frameMyAddressGroup.groupName", name),
                comp("p", "textbox", "frameMyAddressGroup.parentGroupGuid", parent));
        assertEquals("success", custom(answer, "success"), answer.toJSONString());
        // The add answer carries no row, so the whole grid is read back and the first row with the
        // same groupname is returned. Each test uses its own name, such as J85组, which keeps the
        // match to one row.
        for (Object row : groups(bean, q)) {
            if (name.equals(((JSONObject) row).getString("groupname"))) {
                return (JSONObject) row;
            }
        }
        // Reached only when no row carries the name, so the test fails and the message names the
        // missing group.
        throw new AssertionError(name);
    }

    private JSONArray groups(String bean, String q) throws Exception
    {
        // The grid component's rows come back under the "grid" key of the answer.
        return data(post(bean, "getDataGridData" + q, null, grid("getDataGridData")), "grid");
    }

    /** 经选人页把张三加入分组，返回地址簿列表页（bean）中该分组的条目 */
    private JSONArray withZhangsan(String selectBean, String listBean, String q, String group) throws Exception
    {
        // The body is a two-element array holding the user guid and a percent-encoded display
        // name. The save answer is ignored, and the result is checked only through the entries
        // read back afterwards.
        post(selectBean, "save?groupguid=" + group + q.replace('?', '&'), "[\"user-zhangsan\",\"%E5%BC%A0%E4%B8%89\"]");
        return entries(listBean, q, group, null);
    }

    private JSONArray entries(String listBean, String q, String group, String name) throws Exception
    {
        // The group guid goes in leftTreeCode and the search name in txtName.
        // entriesOfAGroupBySearch shows that a name matching no entry of the group yields an empty
        // array.
        return data(post(listBean, "getDataGridData" + q, null, comp("l", "textbox", "leftTreeCode", group),
                comp("n", "textbox", "txtName", name), grid("getDataGridData")), "grid");
    }

    @Test
    void myBookGroupTree() throws Exception
    {
        String guid = addGroup("addressgrouplistaction", MINE, "J85组", null).getString("groupguid");
        // Reads the list page's tree with no node given. The root node must be titled 地址簿, and the
        // new group's guid only has to appear somewhere in the tree JSON.
        JSONArray root = data(post("addressbooklistaction", "getTreeData", null, tree("getTreeData", null)), "tree");
        assertEquals("地址簿", root.getJSONObject(0).getString("text"));
        assertTrue(root.toJSONString().contains(guid), root.toJSONString());
    }

    @Test
    void entriesOfAGroupBySearch() throws Exception
    {
        String guid = addGroup("addressgrouplistaction", MINE, "J86组", null).getString("groupguid");
        JSONArray rows = withZhangsan("addressuserselectaction", "addressbooklistaction", "", guid);
        assertEquals("张三", rows.getJSONObject(0).getString("objectname"));
        assertEquals("系统管理部", rows.getJSONObject(0).getString("ouName"));
        // The group holds only 张三, so searching it for 李 must return no rows.
        assertEquals(0, entries("addressbooklistaction", "", guid, "李").size());
    }

    @Test
    void entryOrderIsSaved() throws Exception
    {
        String guid = addGroup("addressgrouplistaction", MINE, "J87组", null).getString("groupguid");
        String row = withZhangsan("addressuserselectaction", "addressbooklistaction", "", guid).getJSONObject(0)
                .getString("rowguid");
        // saveOrderNum takes the pair [rowguid, order] as strings. After saving "7", the entry
        // reads back with ordernumber 7 as an integer.
        assertEquals("保存成功", custom(post("addressbooklistaction", "saveOrderNum", "[\"" + row + "\",\"7\"]"),
                "msg"));
        assertEquals(7, entries("addressbooklistaction", "", guid, null).getJSONObject(0).getIntValue("ordernumber"));
    }

    @Test
    void entriesAreDeleted() throws Exception
    {
        String guid = addGroup("addressgrouplistaction", MINE, "J88组", null).getString("groupguid");
        String row = withZhangsan("addressuserselectaction", "addressbooklistaction", "", guid).getJSONObject(0)
                .getString("rowguid");
        assertEquals("删除成功", custom(post("addressbooklistaction", "delete", "[\"" + row + "\"]"), "msg"));
        assertEquals(0, entries("addressbooklistaction", "", guid, null).size());
    }

    @Test
    void editingShownWithoutSoa() throws Exception
    {
        // page_Load with an empty object reports showEdit as the string "true", not a boolean.
        assertEquals("true", custom(post("addressbooklistaction", "page_Load", "{}"), "showEdit"));
    }

    @Test
    void groupsAsTreeGridWithCounts() throws Exception
    {
        JSONObject parent = addGroup("addressgrouplistaction", MINE, "J90父", null);
        JSONObject child = addGroup("addressgrouplistaction", MINE, "J90子", parent.getString("groupguid"));
        // Only J90子 gets an entry. The variable child is then reused for the empty sibling J90子2,
        // which is the one whose pid is checked.
        withZhangsan("addressuserselectaction", "addressbooklistaction", "", child.getString("groupguid"));
        child = addGroup("addressgrouplistaction", MINE, "J90子2", parent.getString("groupguid"));
        assertEquals("f9root", parent.getString("pid"));
        assertEquals(parent.getString("groupguid"), child.getString("pid"));
        JSONArray rows = groups("addressgrouplistaction", MINE);
        // indexOf matches the parent by value, so the parent's row must read back exactly as
        // addGroup returned it. The grid must also list the first child J90子 directly after its
        // parent, and that child's sum of 1 counts its single entry.
        JSONObject first = rows.getJSONObject(rows.indexOf(parent) + 1);
        assertEquals(1, first.getIntValue("sum"));
    }

    @Test
    void addRefusesDuplicatesAndOthersBooks() throws Exception
    {
        addGroup("addressgrouplistaction", MINE, "J91组", null);
        // The name duplicates the group added just before, so the add is refused with a message
        // instead of creating a second row.
        assertEquals("存在重复的分组名称，请重新填写！", custom(post("addressgrouplistaction", "add" + MINE, "[]",
                comp("n", "textbox", "frameMyAddressGroup.groupName", "J91组")), "msg"));
        // Adding to the book of user-zhangsan while logged in as admin yields status code 403.
        assertEquals(403, post("addressgrouplistaction", "add?userGuid=user-zhangsan", "[]").getJSONObject("status")
                .getIntValue("code"));
    }

    @Test
    void deleteOwnGroupWithEntries() throws Exception
    {
        String guid = addGroup("addressgrouplistaction", MINE, "J92组", null).getString("groupguid");
        withZhangsan("addressuserselectaction", "addressbooklistaction", "", guid);
        // Logged in as zhangsan, deleting admin's group by passing his own userGuid is refused
        // with a message. Admin's own delete then succeeds, and the group's entries go with it.
        assertEquals("抱歉，您只能操作自己的数据!", custom(postAs("zhangsan", "addressgrouplistaction",
                "delete?userGuid=user-zhangsan", "[\"" + guid + "\"]"), "msg"));
        assertEquals("删除成功", custom(post("addressgrouplistaction", "delete" + MINE, "[\"" + guid + "\"]"), "msg"));
        assertEquals(0, entries("addressbooklistaction", "", guid, null).size());
    }

    @Test
    void warnsOfSubGroups() throws Exception
    {
        String guid = addGroup("addressgrouplistaction", MINE, "J93父", null).getString("groupguid");
        // getCount gives no msg while the group has no children, and gives the sub-group warning
        // once one is added.
        assertEquals(null, custom(post("addressgrouplistaction", "getCount" + MINE, "[\"" + guid + "\"]"), "msg"));
        addGroup("addressgrouplistaction", MINE, "J93子", guid);
        assertEquals("该群组下面存在子分组!", custom(post("addressgrouplistaction", "getCount" + MINE,
                "[\"" + guid + "\"]"), "msg"));
    }

    @Test
    void editedGroupsAreSaved() throws Exception
    {
        JSONObject row = addGroup("addressgrouplistaction", MINE, "J94组", null);
        // saveAll takes the grid component with its data set to the rows to save. Each row must
        // carry _state modified, so the row returned by addGroup is edited in place and sent back.
        row.put("groupname", "J94改");
        row.put("_state", "modified");
        JSONObject grid = grid("getDataGridData").fluentPut("data", new JSONArray().fluentAdd(row));
        assertEquals("保存成功", custom(post("addressgrouplistaction", "saveAll" + MINE, "[]", grid), "msg"));
        assertTrue(groups("addressgrouplistaction", MINE).toJSONString().contains("J94改"));
    }

    @Test
    void parentGroupTree() throws Exception
    {
        JSONObject parent = addGroup("addressgrouplistaction", MINE, "J95父", null);
        addGroup("addressgrouplistaction", MINE, "J95子", parent.getString("groupguid"));
        // Asking the group page's tree for the parent's node returns its children, and the child
        // has none of its own, so it is a leaf.
        JSONArray nodes = data(post("addressgrouplistaction", "getTreeData" + MINE, null, tree("getTreeData",
                parent.getString("groupguid"))), "tree");
        assertEquals("J95子", nodes.getJSONObject(0).getString("text"));
        assertTrue(nodes.getJSONObject(0).getBooleanValue("leaf"));
    }

    @Test
    void userTreeOfTheSelectPage() throws Exception
    {
        // Expanding ou-admin in the select page's user tree must list user-zhangsan.
        JSONArray nodes = data(post("addressuserselectaction", "getTreeData", null, tree("getTreeData", "ou-admin")),
                "tree");
        assertTrue(nodes.toJSONString().contains("user-zhangsan"));
    }

    @Test
    void chosenUsersAreAddedOnce() throws Exception
    {
        String guid = addGroup("addressgrouplistaction", MINE, "J97组", null).getString("groupguid");
        withZhangsan("addressuserselectaction", "addressbooklistaction", "", guid);
        // Saving the same user into the group a second time still leaves one entry.
        assertEquals(1, withZhangsan("addressuserselectaction", "addressbooklistaction", "", guid).size());
        // zhangsan saving a user into admin's group is refused in the status text, and the entry
        // count stays at 1.
        assertEquals("抱歉，您只能操作自己的数据!", postAs("zhangsan", "addressuserselectaction", "save?groupguid=" + guid,
                "[\"user-admin\",\"%E7%AE%A1\"]").getJSONObject("status").getString("text"));
        assertEquals(1, entries("addressbooklistaction", "", guid, null).size());
    }

    @Test
    void publicGroupTreeOfAdminBook() throws Exception
    {
        // A group made in the public book (userGuid=public) shows in the list page's tree with
        // type=admin, but not in the personal tree asked for right after.
        String guid = addGroup("addressgrouplistaction", "?userGuid=public", "J482公共", null).getString("groupguid");
        JSONArray root = data(post("addressbooklistaction", "getTreeData?type=admin", null,
                tree("getTreeData", null)), "tree");
        assertTrue(root.toJSONString().contains(guid), root.toJSONString());
        assertTrue(!data(post("addressbooklistaction", "getTreeData", null, tree("getTreeData", null)), "tree")
                .toJSONString().contains(guid));
    }

    @Test
    void subAdminIsKeptInsideItsBaseOu() throws Exception
    {
        // The sub-admin list page loads for ouguid=ou-admin but answers 403 for
        // roleguid=role-admin, with a refusal text that begins as asserted.
        assertEquals(200, post("subaddressbooklistaction", "page_Load?ouguid=ou-admin", "{}")
                .getJSONObject("status").getIntValue("code"));
        JSONObject refused = post("subaddressbooklistaction", "page_Load?roleguid=role-admin", "{}");
        assertEquals(403, refused.getJSONObject("status").getIntValue("code"));
        assertTrue(refused.getJSONObject("status").getString("text").startsWith("抱歉，您无权限访问此功能"));
    }

    @Test
    void subBookOfMyBaseOu() throws Exception
    {
        // The sub-admin group bean is called with an empty query string throughout, since it takes
        // no userGuid.
        String s = "subaddressgrouplistaction";
        JSONObject parent = addGroup(s, "", "J98父", null);
        String guid = parent.getString("groupguid");
        JSONObject child = addGroup(s, "", "J98子", guid);
        assertEquals(guid, child.getString("pid"));
        assertEquals("该群组下面存在子分组!", custom(post(s, "getCount", "[\"" + guid + "\"]"), "msg"));
        JSONArray tree = data(post(s, "getTreeData", null, tree("getTreeData", guid)), "tree");
        assertEquals("J98子", tree.getJSONObject(0).getString("text"));
        JSONArray book = data(post("subaddressbooklistaction", "getTreeData", null, tree("getTreeData", null)),
                "tree");
        assertTrue(book.toJSONString().contains(guid), book.toJSONString());
        // The sub-admin select page's tree, asked for without a node, must contain ou-root.
        assertTrue(data(post("subaddressuserselectaction", "getTreeData", null, tree("getTreeData", null)), "tree")
                .toJSONString().contains("ou-root"));
        JSONArray rows = withZhangsan("subaddressuserselectaction", "subaddressbooklistaction", "", guid);
        assertEquals("张三", rows.getJSONObject(0).getString("objectname"));
        String row = rows.getJSONObject(0).getString("rowguid");
        assertEquals("保存成功", custom(post("subaddressbooklistaction", "saveOrderNum", "[\"" + row + "\",\"3\"]"),
                "msg"));
        // The delete answer is not checked; the empty entry list that follows is what proves the
        // delete.
        post("subaddressbooklistaction", "delete", "[\"" + row + "\"]");
        assertEquals(0, entries("subaddressbooklistaction", "", guid, null).size());
    }

    @Test
    void subGroupsSavedUniqueAndDeleted() throws Exception
    {
        String s = "subaddressgrouplistaction";
        JSONObject a = addGroup(s, "", "J107甲", null);
        addGroup(s, "", "J107乙", null);
        // Renaming 甲 to the name that 乙 already has is refused by saveAll with 分组名称有重复！. The same
        // row, renamed again to J107丙, then saves.
        a.put("groupname", "J107乙");
        a.put("_state", "modified");
        assertEquals("分组名称有重复！", custom(post(s, "saveAll", "[]", grid("getDataGridData").fluentPut("data",
                new JSONArray().fluentAdd(a))), "msg"));
        a.put("groupname", "J107丙");
        assertEquals("保存成功", custom(post(s, "saveAll", "[]", grid("getDataGridData").fluentPut("data",
                new JSONArray().fluentAdd(a))), "msg"));
        // delete takes a JSON array of group guids, built here from a one-element String array.
        assertEquals("删除成功", custom(post(s, "delete", JSON.toJSONString(new String[] {a.getString("groupguid") })),
                "msg"));
        assertTrue(!groups(s, "").toJSONString().contains("J107丙"));
    }
}
