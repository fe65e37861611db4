/*
 * Loads organisation trees through the test page orgatreetestaction, where the handler query
 * parameter picks the data source, and through the rights setting test pages. The tests check the
 * returned JSON for seed ids and texts. nodes posts a getTreeData tree control, either without a
 * node for the first load or with an expanded node id, and returns the data of control "tree".
 * Some tests insert data first: a tenant row by SQL, or an address or app group through its list
 * page, before reading the tree that should show it.
 */
package com.quaralia.basic.faces.tree;

import static com.quaralia.core.dto.DtoTestSupport.comp;
import static com.quaralia.core.dto.DtoTestSupport.control;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.basic.controller.orga.OrgaWebTest;
import com.quaralia.core.dao.CommonDao;

import org.junit.jupiter.api.Test;

/**
 * 共用的树数据源与权限设置页，经测试页 orgatreetestaction 加载和展开
 */
class OrgaTreeTest extends OrgaWebTest
{
    /** 树 handler 中 node 节点的子节点（node 为 null 时为根及其子节点） */
    private JSONArray nodes(String handler, String node) throws Exception
    {
        // The handler value is appended to the query string as is, so callers can add parameters
        // such as "&appGuid=app-demo".
        return data(post("orgatreetestaction", "getTreeData?handler=" + handler, null, tree("getTreeData", node)),
                "tree");
    }

    @Test
    void sharedTreeByCode() throws Exception
    {
        // The first element is the root, and its data holds the top-level nodes; for source 3 that
        // is only ou-root.
        JSONArray root = nodes("3", null).getJSONObject(0).getJSONArray("data");
        assertEquals(1, root.size());
        assertEquals("ou-root", root.getJSONObject(0).getString("id"));
        assertTrue(nodes("3", "ou-admin").toJSONString().contains("user-zhangsan"));
        // For source 12 the top node's text must be "总部" followed by a number in parentheses, e.g.
        // "总部(5)".
        assertTrue(nodes("12", null).getJSONObject(0).getJSONArray("data").getJSONObject(0).getString("text")
                .matches("总部\\(\\d+\\)"));
        assertTrue(nodes("12", "ou-admin").toJSONString().contains("user-admin"));
        assertTrue(nodes("10", "ou-admin").toJSONString().contains("job-clerk"));
        assertTrue(nodes("8", null).toJSONString().contains("平台业务表"));
        assertTrue(nodes("98", null).toJSONString().contains("module-9999"));
    }

    @Test
    void tenantTree() throws Exception
    {
        // The merge is keyed on rowguid, so running the test again updates the row instead of
        // failing on a duplicate.
        CommonDao.getInstance().execute("merge into frame_tenant (rowguid, tenantname, lesseesysname, status)"
                + " key (rowguid) values ('tenant-j479', '租户甲', 'tenanta', 1)");
        JSONArray tenants = nodes("tenant", null).getJSONObject(0).getJSONArray("data");
        assertTrue(tenants.toJSONString().contains("租户甲"), tenants.toJSONString());
    }

    @Test
    void addressTreeHasPrivateAndPublicRoots() throws Exception
    {
        // Creates a private group for user-admin through its list page so it shows up under
        // custom_group.
        post("addressgrouplistaction", "add?userGuid=user-admin", "[]",
                comp("n", "textbox", "frameMyAddressGroup.groupName", "J481组"));
        JSONArray root = nodes("address", null).getJSONObject(0).getJSONArray("data");
        // The private root comes before the public one.
        assertEquals("custom_group", root.getJSONObject(0).getString("id"));
        assertEquals("public_group", root.getJSONObject(1).getString("id"));
        assertTrue(nodes("address", "custom_group").toJSONString().contains("J481组"));
    }

    @Test
    void groupTreeOfAnApp() throws Exception
    {
        post("groupmanagelistaction", "add?appGuid=app-demo", "[]",
                comp("n", "textbox", "frameMyAddressGroup.groupName", "J483组"));
        assertTrue(nodes("group&appGuid=app-demo", null).toJSONString().contains("J483组"));
    }

    @Test
    void filteredUserTreeOfAnApp() throws Exception
    {
        assertTrue(nodes("filter&appGuid=app-demo", null).toJSONString().contains("ou-root"));
        assertTrue(nodes("filter&appGuid=app-demo", "ou-admin").toJSONString().contains("user-zhangsan"));
    }

    @Test
    void jobRoleTree() throws Exception
    {
        // The job-role tree's first top-level node has id "empty", and the roles are found by
        // expanding that node.
        assertEquals("empty", nodes("jobrole", null).getJSONObject(0).getJSONArray("data").getJSONObject(0)
                .getString("id"));
        assertTrue(nodes("jobrole", "empty").toJSONString().contains("role-clerk"));
    }

    @Test
    void ouUserTreeLimitedToAnOu() throws Exception
    {
        // The ouuser source is loaded through page_Load instead of getTreeData. The tree is
        // limited to ou-admin and its value is the preselected user.
        JSONObject tree = control(post("orgatreetestaction", "page_Load?handler=ouuser&ouGuid=ou-admin", "{}",
                tree("getTreeData", null)), "tree");
        assertEquals("系统管理部", tree.getJSONArray("data").getJSONObject(0).getString("text"));
        assertTrue(tree.toJSONString().contains("user-zhangsan"));
        assertEquals("user-zhangsan", tree.getString("value"));
    }

    @Test
    void rightsPickerPreselects() throws Exception
    {
        // The role panel reports role-admin as the preselected value.
        JSONObject roles = post("orgarightsettestaction", "getUserRoles", "[]").getJSONObject("result");
        assertEquals("role-admin", roles.getJSONArray("control").getJSONObject(0).getJSONObject("empty")
                .getString("value"));
        JSONObject users = control(post("orgarightsettestaction", "page_Load", "{}",
                tree("getUserTreeModal", null)), "tree");
        assertEquals("user-zhangsan", users.getString("value"));
        JSONObject ous = control(post("orgarightsettestaction", "page_Load", "{}", tree("getOuTreeModal", null)),
                "tree");
        assertEquals("ou-admin", ous.getString("value"));
        assertTrue(data(post("orgarightsettestaction", "getOuJobUserTreeModal", null,
                tree("getOuJobUserTreeModal", "ou-admin")), "tree").toJSONString().contains("job-clerk"));
        // On the sub-admin page the user tree's first top-level node is the admin's own
        // organisation, ou-admin.
        JSONArray sub = data(post("orgasubrightsettestaction", "getUserTreeModal", null,
                tree("getUserTreeModal", null)), "tree");
        assertEquals("ou-admin", sub.getJSONObject(0).getJSONArray("data").getJSONObject(0).getString("id"));
    }
}
