/*
 * Answers lazy tree requests. It reads the posted tree component from the current request, turns
 * the clicked node back into TreeData, and asks the configured source for children. Results come
 * back as Node objects carrying id, parent id, leaf flag, check state and the attributes the page
 * posts back on the next expansion. The constructor used sets one of the two handlers, and every
 * branch uses simpleHandler when it is non-null and handler otherwise. Ids built by id() also
 * serve as parent ids and as the keys that selectNode matches against, so fetch, search and
 * selection all depend on the same id rules.
 */
package com.quaralia.basic.faces.tree;

import com.alibaba.fastjson.JSON;
import com.quaralia.core.dto.base.TreeNode;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.dto.model.TreeModel;
import com.quaralia.core.utils.string.StringUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 懒加载树模型：把页面的节点请求转为数据源（FetchHandler9 或 SimpleFetchHandler9）的调用。
 * 首次加载返回根节点（id 为 f9root，或 rootGuid）及其子节点；展开节点返回其子节点；有搜索条件时返回根节点与搜索结果。
 */
public class LazyTreeModal9 extends TreeModel
{
    /**
     * Id sent for a root without a guid. toData maps it back to an empty guid, so expanding the
     * root asks the source for the children of an empty guid.
     */
    public static final String ROOT_ID = "f9root";

    /**
     * Separator between the user guid and the department guid in user node ids. id() checks for it
     * so the suffix is added at most once.
     */
    private static final String USER_OU_SPLIT = "_gtigepoint_";

    /**
     * Set only by the FetchHandler9 constructor, and null when the model is built with a simple
     * source.
     */
    private FetchHandler9 handler;

    private SimpleFetchHandler9 simpleHandler;

    private String rootName;

    private String rootGuid;

    /**
     * When set, it is used as the root and rootName and rootGuid are ignored.
     */
    private TreeData rootData;

    /**
     * Any non-empty value makes nodes checkable; the content itself is never inspected.
     */
    private String treeType;

    private String initType;

    private String treeId;

    /**
     * When true, the root node is omitted and its children get the parent id -1.
     */
    private boolean hideRoot;

    /**
     * This flag can only narrow the root's checkable flag; it cannot make the root checkable while
     * treeType is empty.
     */
    private boolean rootSelect = true;

    /**
     * Loads the whole subtree recursively instead of one level, both on first load and on
     * expansion.
     */
    private boolean loadAllNode;

    /**
     * Controls ordering and duplicate precedence in children(): true puts folders (kind 3) first
     * and false puts leaves (kind 4) first. On a duplicate id, the list placed first wins.
     */
    private boolean loadSubTableLast;

    private boolean recureMsg;

    /**
     * A node is checked when its id equals the string form of any item's value.
     */
    private List<SelectItem> selectNode = new ArrayList<>();

    public LazyTreeModal9(FetchHandler9 handler)
    {
        this.handler = handler;
    }

    public LazyTreeModal9(SimpleFetchHandler9 handler)
    {
        this.simpleHandler = handler;
    }

    @Override
    public List<TreeNode> fetch(TreeNode node)
    {
        // The result is null outside a Spring servlet request or when commonDto is missing. In
        // that case no search applies and no extra node attributes are restored.
        Map<String, Object> posted = postedTree();
        String search = posted == null ? null : (String) posted.get("search_condition");
        List<TreeNode> nodes = new ArrayList<>();
        // Expansion returns only the children of the posted node and does not send the root again.
        // The search condition reaches the source through the parent TreeData.
        if (node != null) {
            TreeData parent = toData(node, posted);
            parent.setSearchCondition(search);
            addChildren(nodes, parent, node.getId(), loadAllNode);
            return nodes;
        }
        TreeData root = rootData();
        // Falls back to f9root when the root has no guid. For example, a null rootGuid gives guid
        // "" and id f9root.
        String rootId = StringUtil.isBlank(root.getObjectGuid()) ? ROOT_ID : root.getObjectGuid();
        if (!hideRoot) {
            Node rootNode = toNode(root, rootId, "-1", false);
            rootNode.setExpanded(true);
            // The root is checkable only when treeType allows it and rootSelect is true.
            rootNode.setCheckable(rootNode.isCheckable() && rootSelect);
            nodes.add(rootNode);
        }
        // With the root hidden, top-level nodes hang off -1, the same parent id the root itself
        // would have had.
        String pid = hideRoot ? "-1" : rootId;
        if (StringUtil.isNotBlank(search)) {
            // Search results are flat: each becomes a leaf directly under the root, with no child
            // lookup. FetchHandler9 is always asked with hasUser true.
            List<TreeData> found = simpleHandler != null ? simpleHandler.changeDBListToTreeDataList(simpleHandler.search(search))
                    : handler.changeDBListToTreeDataList(handler.fetchTotalData(search, true));
            for (TreeData td : found) {
                nodes.add(toNode(td, id(td, root), pid, true));
            }
            return nodes;
        }
        addChildren(nodes, root, pid, loadAllNode);
        return nodes;
    }

    /**
     * 勾选尚未加载的节点时，其下所有项（数据源 level 2）
     */
    @Override
    public List<SelectItem> onLazyNodeSelect(TreeNode node)
    {
        List<SelectItem> items = new ArrayList<>();
        if (node == null) {
            return items;
        }
        TreeData data = toData(node, postedTree());
        // Level 2 asks for the whole subtree. FetchHandler9 is only asked for kind 4 here, never
        // kind 3.
        List<?> list = simpleHandler != null ? simpleHandler.fetchData(2, data) : handler.fetchData(2, 4, data);
        // The first element alone decides whether the whole list is passed through as SelectItems.
        if (list != null && !list.isEmpty() && list.get(0) instanceof SelectItem) {
            for (Object item : list) {
                items.add((SelectItem) item);
            }
            return items;
        }
        // Otherwise the objects go through the same converter, and each item takes the objectGuid
        // as its value and the title as its text.
        for (TreeData td : convert(list)) {
            items.add(new SelectItem(td.getObjectGuid(), td.getTitle()));
        }
        return items;
    }

    @Override
    public List<SelectItem> initSelect()
    {
        return selectNode;
    }

    /**
     * 把 parent 的子节点（loadAll 时连同全部下级）加入 nodes
     */
    private void addChildren(List<TreeNode> nodes, TreeData parent, String parentId, boolean loadAll)
    {
        // With loadAll set, each non-leaf is expanded and its descendants are appended right after
        // it, so nodes ends up in depth-first order.
        for (TreeData td : children(parent)) {
            boolean leaf = isLeaf(td);
            Node child = toNode(td, id(td, parent), parentId, leaf);
            nodes.add(child);
            // Leaves are never descended into, even when loadAll is set.
            if (loadAll && !leaf) {
                child.setExpanded(true);
                addChildren(nodes, td, child.getId(), true);
            }
        }
    }

    /**
     * 直接子节点：简单数据源一次取出；否则取"文件夹"(3)与"叶子"(4)两类，按 loadSubTableLast 排序并去重
     */
    private List<TreeData> children(TreeData parent)
    {
        if (simpleHandler != null) {
            // A simple source is asked once per parent.
            return simpleHandler.changeDBListToTreeDataList(simpleHandler.fetchData(1, parent));
        }
        // FetchHandler9 gets two data calls per parent: kind 3, then kind 4.
        List<TreeData> folders = handler.changeDBListToTreeDataList(handler.fetchData(1, 3, parent));
        List<TreeData> subs = handler.changeDBListToTreeDataList(handler.fetchData(1, 4, parent));
        Map<String, TreeData> byId = new LinkedHashMap<>();
        // With loadSubTableLast true, folders [A, B] and leaves [B, C] give A, B, C, with B taken
        // from folders. With it false, they give B, C, A, with B taken from leaves.
        for (TreeData td : loadSubTableLast ? concat(folders, subs) : concat(subs, folders)) {
            // String.valueOf turns a null id into "null", so all items lacking both guid and
            // objectcode collapse into a single entry.
            byId.putIfAbsent(String.valueOf(id(td, parent)), td);
        }
        return new ArrayList<>(byId.values());
    }

    /**
     * Checks run in order and the first decisive one wins: a positive count from a simple source,
     * then an explicit leaf flag or isSubNode "true", then a path starting NotLastLevel, then the
     * counts. For FetchHandler9, the children are fetched only when both counts sum to 0, which
     * costs two more data calls to confirm.
     */
    private boolean isLeaf(TreeData td)
    {
        // 简单数据源报有子节点的，不论叶子标记
        if (simpleHandler != null && simpleHandler.fetchChildCount(td) > 0) {
            return false;
        }
        // isSubNode must be exactly the string true.
        if (td.isLeaf() || "true".equals(td.getIsSubNode())) {
            return true;
        }
        // Forces a folder without asking the source.
        if (td.getPath() != null && td.getPath().startsWith("NotLastLevel")) {
            return false;
        }
        if (simpleHandler != null) {
            // This point is reached only when the first count was 0 or less, so a negative count
            // marks the node as not a leaf.
            return simpleHandler.fetchChildCount(td) == 0;
        }
        // 个数只是提示：个数为 0 时再取一次子节点确认
        return handler.fetchChildCount(3, td) + handler.fetchChildCount(4, td) == 0 && children(td).isEmpty();
    }

    /**
     * 节点 id（无 guid 时用 objectcode）；recureMsg 时用户节点带上所在部门：userGuid_gtigepoint_ouGuid
     */
    private String id(TreeData td, TreeData parent)
    {
        // Uses the guid first and objectcode only when the guid is null; an empty guid is kept as
        // it is.
        String id = td.getObjectGuid() != null ? td.getObjectGuid() : td.getObjectcode();
        // The suffix applies only to user nodes, only under recureMsg, and only when the id does
        // not already contain the separator, so an id posted back from the page is not suffixed
        // twice.
        if (recureMsg && "user".equals(td.getDataType()) && id != null && !id.contains(USER_OU_SPLIT)) {
            // The department is the parent's guid, or else the node's own parent guid. For
            // example, user u1 under ou9 becomes u1_gtigepoint_ou9.
            String ou = StringUtil.isNotBlank(parent.getObjectGuid()) ? parent.getObjectGuid() : td.getObjectParentGuid();
            if (StringUtil.isNotBlank(ou)) {
                id += USER_OU_SPLIT + ou;
            }
        }
        return id;
    }

    private Node toNode(TreeData td, String id, String pid, boolean leaf)
    {
        Node node = new Node();
        node.setId(id);
        node.setPid(pid);
        node.setText(td.getTitle());
        node.setLeaf(leaf);
        node.setIconCls(td.getLeafIcon());
        node.setObjectcode(td.getObjectcode());
        node.setPath(td.getPath());
        node.setRecureMsg(td.getRecureMsg());
        node.setDataType(td.getDataType());
        node.setIsSubNode(td.getIsSubNode());
        node.setNoClick(td.isNoClick());
        // A node is checkable only with a non-empty treeType and when it is clickable.
        node.setCheckable(treeType != null && !treeType.isEmpty() && !td.isNoClick());
        // A node is checked when the source marks it selected or when any selectNode value matches
        // the id as a string. For example, an Integer value 42 matches the id "42".
        boolean checked = td.isSelected();
        for (SelectItem item : selectNode) {
            checked = checked || String.valueOf(item.getValue()).equals(id);
        }
        node.setChecked(checked);
        return node;
    }

    /**
     * 页面提交的节点转为 TreeData：f9root 为根（空 guid），附加属性取自提交的节点
     */
    private TreeData toData(TreeNode node, Map<String, Object> posted)
    {
        TreeData data = new TreeData();
        // Other ids, including suffixed user ids, are passed to the source unchanged.
        data.setObjectGuid(ROOT_ID.equals(node.getId()) ? "" : node.getId());
        data.setTitle(node.getText());
        data.setObjectParentGuid(node.getPid());
        Object raw = posted == null ? null : posted.get("node");
        // Attributes are restored only when the posted node's id matches this node's id as a
        // string, so a request for a different node leaves them null.
        if (raw instanceof Map && String.valueOf(node.getId()).equals(String.valueOf(((Map<?, ?>) raw).get("id")))) {
            Map<?, ?> map = (Map<?, ?>) raw;
            data.setObjectcode(str(map.get("objectcode")));
            data.setPath(str(map.get("path")));
            data.setRecureMsg(str(map.get("recureMsg")));
            data.setDataType(str(map.get("dataType")));
            data.setIsSubNode(str(map.get("isSubNode")));
        }
        return data;
    }

    private TreeData rootData()
    {
        // A configured rootData is returned as the same object on every call. Otherwise a new root
        // is built each time, with guid "" when rootGuid is null.
        if (rootData != null) {
            return rootData;
        }
        TreeData root = new TreeData();
        root.setObjectGuid(rootGuid == null ? "" : rootGuid);
        root.setTitle(rootName);
        return root;
    }

    private List<TreeData> convert(List<?> list)
    {
        return simpleHandler != null ? simpleHandler.changeDBListToTreeDataList(list)
                : handler.changeDBListToTreeDataList(list);
    }

    private static List<TreeData> concat(List<TreeData> a, List<TreeData> b)
    {
        List<TreeData> all = new ArrayList<>(a);
        all.addAll(b);
        return all;
    }

    private static String str(Object value)
    {
        return value == null ? null : value.toString();
    }

    /**
     * 本次请求提交的树组件（带 node 或 search_condition 的那个）；组件属性只在请求中，不经 TreeNode 传入
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> postedTree()
    {
        // Outside a Spring servlet request there are no attributes, so the result is null.
        RequestAttributes attrs = RequestContextHolder.getRequestAttributes();
        String dto = attrs instanceof ServletRequestAttributes
                ? ((ServletRequestAttributes) attrs).getRequest().getParameter("commonDto") : null;
        // Only a JSON array is parsed; anything else, including a JSON object, yields null.
        if (StringUtil.isBlank(dto) || !dto.trim().startsWith("[")) {
            return null;
        }
        // The first component with a node map or a non-blank search condition wins, so if several
        // trees are posted, the later ones are ignored.
        for (Object item : JSON.parseArray(dto)) {
            if (item instanceof Map) {
                Map<String, Object> comp = (Map<String, Object>) item;
                if (comp.get("node") instanceof Map || StringUtil.isNotBlank(comp.get("search_condition"))) {
                    return comp;
                }
            }
        }
        return null;
    }

    public List<SelectItem> getSelectNode()
    {
        return selectNode;
    }

    public void setSelectNode(List<SelectItem> selectNode)
    {
        // Null is replaced by an empty list, so toNode's loop and initSelect never see null.
        this.selectNode = selectNode == null ? new ArrayList<>() : selectNode;
    }

    public String getRootName()
    {
        return rootName;
    }

    public void setRootName(String rootName)
    {
        this.rootName = rootName;
    }

    public void setRootGuid(String rootGuid)
    {
        this.rootGuid = rootGuid;
    }

    public void setRootData(TreeData rootData)
    {
        this.rootData = rootData;
    }

    public String getTreeType()
    {
        return treeType;
    }

    public void setTreeType(String treeType)
    {
        this.treeType = treeType;
    }

    public String getInitType()
    {
        return initType;
    }

    public void setInitType(String initType)
    {
        this.initType = initType;
    }

    public String getTreeId()
    {
        return treeId;
    }

    public void setTreeId(String treeId)
    {
        this.treeId = treeId;
    }

    public void setHideRoot(boolean hideRoot)
    {
        this.hideRoot = hideRoot;
    }

    public void setRootSelect(boolean rootSelect)
    {
        this.rootSelect = rootSelect;
    }

    public void setLoadAllNode(boolean loadAllNode)
    {
        this.loadAllNode = loadAllNode;
    }

    public void setLoadSubTableLast(boolean loadSubTableLast)
    {
        this.loadSubTableLast = loadSubTableLast;
    }

    public void setRecureMsg(boolean recureMsg)
    {
        this.recureMsg = recureMsg;
    }

    /**
     * 输出到页面的节点：TreeNode 加上图标、勾选状态与数据源需要回传的属性
     */
    public static class Node extends TreeNode
    {
        /**
         * Filled from the data's leaf icon for folders as well as leaves.
         */
        private String iconCls;

        private boolean checked;

        private boolean checkable;

        private boolean noClick;

        /**
         * toData reads this field and the next four back from the posted node under these same
         * names, so renaming one stops it from being restored on expansion.
         */
        private String objectcode;

        private String path;

        private String recureMsg;

        private String dataType;

        private String isSubNode;

        public String getIconCls()
        {
            return iconCls;
        }

        public void setIconCls(String iconCls)
        {
            this.iconCls = iconCls;
        }

        public boolean isChecked()
        {
            return checked;
        }

        public void setChecked(boolean checked)
        {
            this.checked = checked;
        }

        public boolean isCheckable()
        {
            return checkable;
        }

        public void setCheckable(boolean checkable)
        {
            this.checkable = checkable;
        }

        public boolean isNoClick()
        {
            return noClick;
        }

        public void setNoClick(boolean noClick)
        {
            this.noClick = noClick;
        }

        public String getObjectcode()
        {
            return objectcode;
        }

        public void setObjectcode(String objectcode)
        {
            this.objectcode = objectcode;
        }

        public String getPath()
        {
            return path;
        }

        public void setPath(String path)
        {
            this.path = path;
        }

        public String getRecureMsg()
        {
            return recureMsg;
        }

        public void setRecureMsg(String recureMsg)
        {
            this.recureMsg = recureMsg;
        }

        public String getDataType()
        {
            return dataType;
        }

        public void setDataType(String dataType)
        {
            this.dataType = dataType;
        }

        public String getIsSubNode()
        {
            return isSubNode;
        }

        public void setIsSubNode(String isSubNode)
        {
            this.isSubNode = isSubNode;
        }
    }
}
