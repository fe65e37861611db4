/*
 * Handles tree components in both passes. decode pushes the posted selection into the action's
 * model when that model is a TreeModel, then writes the selected value or text into the bound
 * expressions. encode asks the same action for its model and returns one of three results: a
 * lazy-select result, the fetched nodes, or, on the first load, the fetched nodes plus the
 * preselected value and text. Output is flat when the type ends with -non-nested; otherwise nest
 * builds the parent-child structure from id and pid.
 */
package com.quaralia.core.dto.component;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.util.TypeUtils;
import com.quaralia.core.dto.RequestContext;
import com.quaralia.core.dto.View;
import com.quaralia.core.dto.base.TreeNode;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.dto.model.TreeModel;
import com.quaralia.core.dto.query.Q_Tree;
import com.quaralia.core.dto.util.ELUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 树类组件：首次加载 fetch(null)，展开节点 fetch(node)；-non-nested 类型平铺输出，其他按 pid 嵌套在 data 下
 */
public class Tree extends View
{
    public Tree(Map<String, Object> json)
    {
        super(json, new Q_Tree(json));
    }

    /**
     * 选中的值写入 bind；多 bind 时键 value、text 分别取选中的值和文本。
     * 带 action 的树提交了选中值时，把值与文本（以 ; 或 , 分隔）逐对放入其模型的选中项
     */
    @Override
    protected void decode(RequestContext context)
    {
        Q_Tree q = (Q_Tree) getQuery();
        // The model is touched only when there is an action and a non-empty posted value, so an
        // empty selection leaves the model's selection as it was.
        if (getAction() != null && !getAction().isEmpty() && q.getValue() != null && !q.getValue().isEmpty()) {
            Object model = ELUtil.getDataModel(context.getActionName(), getAction(), getParams(), context);
            if (model instanceof TreeModel) {
                ((TreeModel) model).setSelectNode(selectItems(q.getValue(), q.getText()));
            }
        }
        if (getBind() == null || getBind().trim().isEmpty()) {
            return;
        }
        if (isMultiBind()) {
            // Each bind pair is a key and an expression: key text receives the posted text, and
            // any other key receives the posted value.
            for (String[] pair : bindPairs()) {
                ELUtil.setValue(context.getRouter(), pair[1], "text".equals(pair[0]) ? q.getText() : q.getValue(),
                        null);
            }
        }
        else {
            ELUtil.setValue(context.getRouter(), getBind(), q.getValue(), null);
        }
    }

    /**
     * 提交的值与文本配成选中项；只有一个值时文本整体作为它的文本
     */
    private static List<SelectItem> selectItems(String value, String text)
    {
        // Example: value a;b,c with text x;y gives items (a,x), (b,y), (c,null). A lone value a
        // keeps the whole text x;y as its text, and a null text gives null texts throughout.
        String[] values = value.split("[;,]");
        String[] texts = text == null ? new String[0] : values.length == 1 ? new String[] {text } : text.split("[;,]");
        List<SelectItem> items = new ArrayList<>();
        for (int i = 0; i < values.length; i++) {
            items.add(new SelectItem(values[i], i < texts.length ? texts[i] : null));
        }
        return items;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object encode(RequestContext context)
    {
        Map<String, Object> map = (Map<String, Object>) super.encode(context);
        if (getAction() == null || getAction().isEmpty()) {
            return map;
        }
        Object model = ELUtil.getDataModel(context.getActionName(), getAction(), getParams(), context);
        // A model that is not a TreeModel is serialized whole as data.
        if (!(model instanceof TreeModel)) {
            map.put("data", JSON.toJSON(model));
            return map;
        }
        TreeModel treeModel = (TreeModel) model;
        Q_Tree q = (Q_Tree) getQuery();
        // No posted node means the first load, so fetch receives null for the top level.
        TreeNode node = q.getNode() == null || q.getNode().isEmpty() ? null
                : TypeUtils.castToJavaBean(q.getNode(), TreeNode.class);
        // A lazy-select request returns only the items from onLazyNodeSelect and never calls
        // fetch.
        if (q.isLazySelect()) {
            map.put("data", check(treeModel.onLazyNodeSelect(node)));
            return map;
        }
        List<Map<String, Object>> nodes = new ArrayList<>();
        List<TreeNode> fetched = treeModel.fetch(node);
        if (fetched != null) {
            for (TreeNode item : fetched) {
                nodes.add((Map<String, Object>) JSON.toJSON(item));
            }
        }
        map.put("data", getType().endsWith("-non-nested") ? nodes : nest(nodes));
        // Preselection is sent only on the first load, with values and texts comma-joined in the
        // same order, e.g. items (1,A) and (2,B) give value 1,2 and text A,B.
        if (node == null) {
            List<SelectItem> selected = treeModel.initSelect();
            if (selected != null && !selected.isEmpty()) {
                StringBuilder value = new StringBuilder();
                StringBuilder text = new StringBuilder();
                for (SelectItem item : selected) {
                    value.append(value.length() > 0 ? "," : "").append(item.getValue());
                    text.append(text.length() > 0 ? "," : "").append(item.getText());
                }
                map.put("value", value.toString());
                map.put("text", text.toString());
            }
        }
        return map;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> nest(List<Map<String, Object>> nodes)
    {
        // A later node with a duplicate id replaces the earlier one in this lookup, so children
        // attach to the last of them.
        Map<Object, Map<String, Object>> byId = new HashMap<>();
        for (Map<String, Object> item : nodes) {
            byId.put(item.get("id"), item);
        }
        List<Map<String, Object>> roots = new ArrayList<>();
        for (Map<String, Object> item : nodes) {
            // A node whose pid is missing, unknown or equal to its own id stays a root; any other
            // node is appended to its parent's data list, which is created on first use. Example:
            // nodes 1 (pid null) and 2 (pid 1) yield the single root 1, whose data holds 2.
            Map<String, Object> parent = byId.get(item.get("pid"));
            if (parent != null && parent != item) {
                ((List<Object>) parent.computeIfAbsent("data", k -> new ArrayList<>())).add(item);
            }
            else {
                roots.add(item);
            }
        }
        return roots;
    }
}
