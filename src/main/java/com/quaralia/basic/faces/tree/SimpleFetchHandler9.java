/*
 * Declares what a lazily loaded tree asks of its data source: child lists, child counts, search
 * results and the conversion of raw rows into TreeData nodes.
 */
package com.quaralia.basic.faces.tree;

import java.util.List;

/**
 * 懒加载树的简单数据源（不区分子节点种类）
 */
public interface SimpleFetchHandler9
{
    /**
     * level 1：节点的直接子节点（空 guid 为根）
     */
    <T> List<T> fetchData(int level, TreeData obj);

    /**
     * 子节点个数，0 表示叶子
     */
    int fetchChildCount(TreeData obj);

    List<?> search(String condition);

    List<TreeData> changeDBListToTreeDataList(List<?> objlist);
}
