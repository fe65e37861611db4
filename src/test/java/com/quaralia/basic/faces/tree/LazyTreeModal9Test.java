/*
 * Tests LazyTreeModal9 against a stub FetchHandler9 holding a fixed tree: department d1 (code 001)
 * contains department d2 and user u1. The tree reads the page's post from the request bound in
 * RequestContextHolder, which post sets and clear resets after each test. A first fetch with no
 * node gives a root node plus top-level departments. Fetching with a node plus a posted node JSON
 * gives that node's children, and the posted objectcode reaches the handler. A posted
 * search_condition makes a null fetch return the root plus the matches from fetchTotalData.
 */
package com.quaralia.basic.faces.tree;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quaralia.core.dto.base.TreeNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 懒加载树：首次加载给出根与其子节点，展开节点给出该节点的子节点（页面回传的 objectcode 交给数据源），搜索给出匹配项
 */
class LazyTreeModal9Test
{
    /** 部门 d1（代码 001）下有部门 d2 与用户 u1；用户为叶子 */
    private final FetchHandler9 handler = new FetchHandler9()
    {
        @Override
        @SuppressWarnings("unchecked")
        public <T> List<T> fetchData(int level, int parentOrSub, TreeData obj)
        {
            // An empty objectGuid marks a request for the top level rather than for a real node.
            boolean root = obj.getObjectGuid().isEmpty();
            // When parentOrSub is 3 the stub returns departments; any other value returns users.
            if (parentOrSub == 3) {
                // d2 is found by objectcode "001", not by guid, so this branch only matches if the
                // objectcode posted with the node reaches the handler.
                return (List<T>) (root ? Arrays.asList("d1") : "001".equals(obj.getObjectcode())
                        ? Arrays.asList("d2") : Collections.emptyList());
            }
            // Users exist only under d1, so every other node gets an empty list.
            return (List<T>) ("d1".equals(obj.getObjectGuid()) ? Arrays.asList("u1") : Collections.emptyList());
        }

        @Override
        public int fetchChildCount(int parentOrSub, TreeData obj)
        {
            // Only d1 reports a child, which is what makes it expandable ("+") in the first load.
            return "d1".equals(obj.getObjectGuid()) ? 1 : 0;
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> List<T> fetchTotalData(String condition, boolean hasUser)
        {
            return (List<T>) ("u".equals(condition) ? Arrays.asList("u1") : Collections.emptyList());
        }

        @Override
        public List<TreeData> changeDBListToTreeDataList(List<?> objlist)
        {
            List<TreeData> list = new ArrayList<>();
            // A null list is treated as empty, so the result is an empty list and not an
            // exception.
            for (Object o : objlist == null ? Collections.emptyList() : objlist) {
                TreeData td = new TreeData();
                td.setObjectGuid((String) o);
                td.setTitle("名" + o);
                td.setObjectcode("d1".equals(o) ? "001" : null);
                td.setDataType(((String) o).startsWith("u") ? "user" : "ou");
                // Users are marked "true" and show as leaves ("."); departments get null, and
                // whether they expand depends on the child count and children found.
                td.setIsSubNode(((String) o).startsWith("u") ? "true" : null);
                list.add(td);
            }
            return list;
        }
    };

    @AfterEach
    void clear()
    {
        // Unbinds the request set by post so no tree JSON carries over into another test.
        RequestContextHolder.resetRequestAttributes();
    }

    /**
     * Binds a request whose commonDto is the given tree control wrapped in a JSON array, as a page
     * post would send it.
     */
    private static void post(String treeJson)
    {
        MockHttpServletRequest req = new MockHttpServletRequest();
        req.setParameter("commonDto", "[" + treeJson + "]");
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(req));
    }

    /**
     * Renders each node as its id followed by "." for a leaf or "+" for an expandable node,
     * separated by spaces. For example, a root and an expandable d1 give "f9root+ d1+".
     */
    private static String ids(List<TreeNode> nodes)
    {
        StringBuilder sb = new StringBuilder();
        for (TreeNode n : nodes) {
            sb.append(n.getId()).append(n.isLeaf() ? "." : "+").append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    void firstLoadThenExpandThenSearch()
    {
        LazyTreeModal9 model = new LazyTreeModal9(handler);
        model.setRootName("所有部门");
        // A null node means a first load: a synthetic root carrying the root name, followed by d1
        // with its objectcode.
        List<TreeNode> first = model.fetch(null);
        assertEquals("f9root+ d1+", ids(first));
        assertEquals("所有部门", first.get(0).getText());
        assertEquals("001", ((LazyTreeModal9.Node) first.get(1)).getObjectcode());

        post("{\"id\":\"tree\",\"type\":\"tree\",\"node\":{\"id\":\"d1\",\"objectcode\":\"001\"}}");
        TreeNode d1 = new TreeNode();
        d1.setId("d1");
        model.setRecureMsg(true);
        List<TreeNode> children = model.fetch(d1);
        // User children come first with the id "u1_gtigepoint_d1", built from the user id and the
        // parent id, and d2 follows. Both are leaves here, and the user's pid is d1.
        assertEquals("u1_gtigepoint_d1. d2.", ids(children));
        assertEquals("d1", children.get(0).getPid());

        post("{\"id\":\"tree\",\"type\":\"tree\",\"search_condition\":\"u\"}");
        // With a search condition the result is the root followed by the matching user, flattened
        // and not nested.
        List<TreeNode> found = model.fetch(null);
        assertEquals("f9root+ u1.", ids(found));
    }
}
