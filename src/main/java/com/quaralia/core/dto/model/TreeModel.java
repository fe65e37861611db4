/*
 * Base for tree models: subclasses must implement fetch. Lazy select and initial selection default
 * to fresh empty lists, and setSelectNode discards its input, so Tree sends no selection unless a
 * subclass overrides these methods.
 */
package com.quaralia.core.dto.model;

import com.quaralia.core.dto.base.TreeNode;

import java.util.ArrayList;
import java.util.List;

/**
 * 懒加载树的服务端模型：首次加载 fetch(null)，展开节点 fetch(node)
 */
public abstract class TreeModel
{
    public abstract List<TreeNode> fetch(TreeNode parent);

    /**
     * 勾选一个尚未加载的节点时选中的项
     */
    public List<SelectItem> onLazyNodeSelect(TreeNode node)
    {
        return new ArrayList<>();
    }

    /**
     * 首次加载时预先选中的项
     */
    public List<SelectItem> initSelect()
    {
        return new ArrayList<>();
    }

    /**
     * 回发时框架放入页面提交的选中项；保存选中项的模型（如 LazyTreeModal9）覆盖此方法
     */
    public void setSelectNode(List<SelectItem> selectNode)
    {
    }
}
