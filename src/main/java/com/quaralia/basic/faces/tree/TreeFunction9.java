/*
 * Non-instantiable helper that turns the tree node a page submits into a TreeData holding only its
 * id, text and parent id; a null node yields null.
 */
package com.quaralia.basic.faces.tree;

import com.quaralia.core.dto.base.TreeNode;

/**
 * 树节点转换
 */
public class TreeFunction9
{
    private TreeFunction9()
    {
    }

    /**
     * 页面提交的节点转为 TreeData；首次加载（节点为 null）时为 null
     */
    public static TreeData getData(TreeNode node)
    {
        if (node == null) {
            return null;
        }
        TreeData data = new TreeData();
        data.setObjectGuid(node.getId());
        data.setTitle(node.getText());
        data.setObjectParentGuid(node.getPid());
        return data;
    }
}
