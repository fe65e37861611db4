/*
 * Extends the common component state with a tree's search condition, posted value and text, the
 * node being acted on, and the lazySelect flag, all read once. A node that is not a map becomes
 * null, which Tree treats as the first load.
 */
package com.quaralia.core.dto.query;

import java.util.Map;

/**
 * 树提交的状态：搜索条件、选中的文本和值、当前操作的节点
 */
public class Q_Tree extends CommonQuery
{
    private final String search_condition;

    private final String text;

    private final String value;

    private final Map<String, Object> node;

    private final boolean lazySelect;

    @SuppressWarnings("unchecked")
    public Q_Tree(Map<String, Object> json)
    {
        super(json);
        search_condition = str(json.get("search_condition"));
        text = str(json.get("text"));
        value = str(json.get("value"));
        node = json.get("node") instanceof Map ? (Map<String, Object>) json.get("node") : null;
        // Only the exact string true turns the flag on.
        lazySelect = "true".equals(str(json.get("lazySelect")));
    }

    public String getSearch_condition()
    {
        return search_condition;
    }

    public String getText()
    {
        return text;
    }

    public String getValue()
    {
        return value;
    }

    public Map<String, Object> getNode()
    {
        return node;
    }

    /** 为 true 时请求的是勾选未加载节点时的选中项（TreeModel.onLazyNodeSelect） */
    public boolean isLazySelect()
    {
        return lazySelect;
    }
}
