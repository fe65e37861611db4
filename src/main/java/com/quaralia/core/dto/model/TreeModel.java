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
}
