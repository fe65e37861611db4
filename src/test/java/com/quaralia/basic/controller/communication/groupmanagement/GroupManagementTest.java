/*
 * Drives the application-group pages of app-demo through the admin session inherited from
 * OrgaWebTest, posting to the group list, member list and user-selection actions and checking
 * their JSON answers. addGroup creates a group with the add command and then finds its row by name
 * in the tree grid, which gives later calls the generated groupguid. membersWithZhangsan saves the
 * zhangsan user into a group through the select page and reads the member list back. Each test
 * uses its own name prefix (J119 to J129), because most tests leave their groups behind and a
 * repeated name is refused.
 */
package com.quaralia.basic.controller.communication.groupmanagement;

import static com.quaralia.core.dto.DtoTestSupport.comp;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.basic.controller.orga.OrgaWebTest;
import com.quaralia.core.dao.CommonDao;

import org.junit.jupiter.api.Test;

/**
 * 应用分组：分组树表、增删改、成员列表与选人，示例应用 app-demo
 */
class GroupManagementTest extends OrgaWebTest
{
    /**
     * Query string appended to the group commands so they work on app-demo; the tree-grid test
     * swaps it for appGuid=other to check that groups are kept per application.
     */
    private static final String APP = "?appGuid=app-demo";

    /**
     * Rows of the app-demo group tree grid, read from the answer's grid control.
     */
    private JSONArray groups() throws Exception
    {
        return data(post("groupmanagelistaction", "getDataGridData" + APP, null, grid("getDataGridData")), "grid");
    }

    /** 经分组页新建分组，返回其行 */
    private JSONObject addGroup(String name, String parent) throws Exception
    {
        // cmdParams is an empty JSON array. The name and the optional parent guid travel as
        // textbox components bound to frameMyAddressGroup fields. A null parent makes a top-level
        // group, whose row later shows pid f9root.
        JSONObject answer = post("groupmanagelistaction", "add" + APP, "[]",
                comp("n", "textbox", "frameMyAddressGroup.groupName", name),
                comp("p", "textbox", "frameMyAddressGroup.parentGroupGuid", parent));
        // The answer's custom.success must read success; otherwise the whole answer is shown as
        // the failure message.
        assertEquals("success", custom(answer, "success"), answer.toJSONString());
        // The guid is taken from the grid row matched by name, not from the add answer. The first
        // match wins, so names must be unique.
        for (Object row : groups()) {
            if (name.equals(((JSONObject) row).getString("groupname"))) {
                return (JSONObject) row;
            }
        }
        // Fails with the name when the new group does not appear in the grid.
        throw new AssertionError(name);
    }

    /** 经选人页把张三加入分组，返回成员列表页中该组的成员 */
    private JSONArray membersWithZhangsan(String group) throws Exception
    {
        // cmdParams holds the user guid and its display text. The answer is ignored, and only the
        // member list read afterwards is checked.
        post("authorizeduserselectaction", "save?groupguid=" + group, "[\"user-zhangsan\",\"张三(管理部)\"]");
        return members(group);
    }

    private JSONArray members(String group) throws Exception
    {
        // The member list picks the group through the leftTreeCode textbox and the app through
        // guid=app-demo, not appGuid.
        return data(post("groupauthorizeduserlistaction", "getDataGridData?guid=app-demo", null,
                comp("l", "textbox", "leftTreeCode", group), grid("getDataGridData")), "grid");
    }

    @Test
    void groupsOfTheAppAsTreeGrid() throws Exception
    {
        JSONObject parent = addGroup("J119父", null);
        JSONObject child = addGroup("J119子", parent.getString("groupguid"));
        // A top-level group's pid is f9root, and a child's pid is its parent's groupguid; this
        // parent link is what nests them in the tree grid.
        assertEquals("f9root", parent.getString("pid"));
        assertEquals(parent.getString("groupguid"), child.getString("pid"));
        // The same grid request for another app must not list this group.
        assertFalse(data(post("groupmanagelistaction", "getDataGridData?appGuid=other", null,
                grid("getDataGridData")), "grid").toJSONString().contains("J119父"));
    }

    @Test
    void parentGroupTree() throws Exception
    {
        JSONObject parent = addGroup("J120父", null);
        addGroup("J120子", parent.getString("groupguid"));
        // With no node, getTreeData returns the first level, which contains the parent. With the
        // parent's guid as node it returns that node's children, whose first entry is the child.
        JSONArray root = data(post("groupmanagelistaction", "getTreeData" + APP, null, tree("getTreeData", null)),
                "tree");
        assertTrue(root.toJSONString().contains("J120父"));
        JSONArray nodes = data(post("groupmanagelistaction", "getTreeData" + APP, null,
                tree("getTreeData", parent.getString("groupguid"))), "tree");
        assertEquals("J120子", nodes.getJSONObject(0).getString("text"));
    }

    @Test
    void addRefusesDuplicateNames() throws Exception
    {
        addGroup("J121组", null);
        // A second add with an existing name gets the duplicate-name message in custom.msg instead
        // of success.
        assertEquals("分组名称重复，请重新填写！", custom(post("groupmanagelistaction", "add" + APP, "[]",
                comp("n", "textbox", "frameMyAddressGroup.groupName", "J121组")), "msg"));
    }

    @Test
    void deleteTakesSubGroupsAndMembers() throws Exception
    {
        JSONObject parent = addGroup("J122父", null);
        String child = addGroup("J122子", parent.getString("groupguid")).getString("groupguid");
        membersWithZhangsan(child);
        // Deleting only the parent guid also removes the child group and the child's member rows,
        // checked both in the grid and directly in frame_myaddressbook.
        assertEquals("删除成功", custom(post("groupmanagelistaction", "delete" + APP,
                "[\"" + parent.getString("groupguid") + "\"]"), "msg"));
        assertFalse(groups().toJSONString().contains("J122"));
        assertEquals(0, CommonDao.getInstance().queryInt("select count(*) from frame_myaddressbook where groupguid = ?",
                child));
    }

    @Test
    void saveAllBumpsTheAppSyncFlag() throws Exception
    {
        JSONObject row = addGroup("J123组", null);
        // Reads the sync flag stored for appkey demo-app before the save, so that a change can be
        // detected afterwards.
        String before = CommonDao.getInstance().queryString("select syncflag from frame_app_syncflag where appkey = ?",
                "demo-app");
        row.put("groupname", "J123改");
        // saveAll takes the edited rows as the grid's data array; here that is one row renamed to
        // J123改.
        JSONObject grid = grid("getDataGridData").fluentPut("data", new JSONArray().fluentAdd(row));
        assertEquals("保存成功", custom(post("groupmanagelistaction", "saveAll" + APP, "[]", grid), "msg"));
        assertTrue(groups().toJSONString().contains("J123改"));
        // saveAll must both rename the group and change the stored sync flag.
        assertNotEquals(before, CommonDao.getInstance().queryString(
                "select syncflag from frame_app_syncflag where appkey = ?", "demo-app"));
    }

    @Test
    void groupTreeOfTheMembersPage() throws Exception
    {
        String guid = addGroup("J124组", null).getString("groupguid");
        JSONArray root = data(post("groupauthorizeduserlistaction", "getTreeData?guid=app-demo", null,
                tree("getTreeData", null)), "tree");
        // On the member page the tree's first root node has the text 组, and the new group's guid
        // appears somewhere in the tree.
        assertEquals("组", root.getJSONObject(0).getString("text"));
        assertTrue(root.toJSONString().contains(guid), root.toJSONString());
    }

    @Test
    void membersOfTheAppsGroups() throws Exception
    {
        String guid = addGroup("J125组", null).getString("groupguid");
        JSONArray rows = membersWithZhangsan(guid);
        // The member row carries the user's name and department name, resolved from the saved user
        // guid.
        assertEquals("张三", rows.getJSONObject(0).getString("objectname"));
        assertEquals("系统管理部", rows.getJSONObject(0).getString("ouName"));
    }

    @Test
    void memberOrderIsSaved() throws Exception
    {
        String guid = addGroup("J126组", null).getString("groupguid");
        String row = membersWithZhangsan(guid).getJSONObject(0).getString("rowguid");
        // saveOrderNum takes the member rowguid and the new order number, both as strings; reading
        // the list again shows ordernumber 5.
        assertEquals("保存成功", custom(post("groupauthorizeduserlistaction", "saveOrderNum?guid=app-demo",
                "[\"" + row + "\",\"5\"]"), "msg"));
        assertEquals(5, members(guid).getJSONObject(0).getIntValue("ordernumber"));
    }

    @Test
    void membersAreDeleted() throws Exception
    {
        String guid = addGroup("J127组", null).getString("groupguid");
        String row = membersWithZhangsan(guid).getJSONObject(0).getString("rowguid");
        assertEquals("删除成功", custom(post("groupauthorizeduserlistaction", "delete?guid=app-demo",
                "[\"" + row + "\"]"), "msg"));
        assertEquals(0, members(guid).size());
        // The same delete posted by zhangsan answers status code 403, so that session may not
        // delete members.
        assertEquals(403, postAs("zhangsan", "groupauthorizeduserlistaction", "delete?guid=app-demo",
                "[\"" + row + "\"]").getJSONObject("status").getIntValue("code"));
    }

    @Test
    void userTreePreselectsMembers() throws Exception
    {
        String guid = addGroup("J128组", null).getString("groupguid");
        membersWithZhangsan(guid);
        // On page load the select page's user tree has the value user-zhangsan, the group's
        // existing member.
        JSONObject tree = com.quaralia.core.dto.DtoTestSupport.control(post("authorizeduserselectaction",
                "page_Load?groupguid=" + guid, "{}", tree("getTreeData", null)), "tree");
        assertEquals("user-zhangsan", tree.getString("value"));
    }

    @Test
    void chosenUsersBecomeMembersOnce() throws Exception
    {
        String guid = addGroup("J129组", null).getString("groupguid");
        // Two users are saved in one call, with their guids and their names each joined by
        // _gtigepoint_. Saving zhangsan again still leaves two members, so an existing member is
        // not added twice.
        assertEquals("添加成功", custom(post("authorizeduserselectaction", "save?groupguid=" + guid,
                "[\"user-zhangsan_gtigepoint_user-admin\",\"张三_gtigepoint_管理员\"]"), "msg"));
        assertEquals(2, membersWithZhangsan(guid).size());
    }
}
