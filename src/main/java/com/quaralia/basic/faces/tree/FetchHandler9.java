package com.quaralia.basic.faces.tree;

import java.util.List;

/**
 * 懒加载树的数据源：区分"文件夹"子节点（parentOrSub 为 3）与"叶子"子节点（其他值，如 4）
 */
public interface FetchHandler9
{
    /**
     * level 1：节点的直接子节点；level 2：整棵子树（SelectItem）
     */
    <T> List<T> fetchData(int level, int parentOrSub, TreeData obj);

    /**
     * 同类子节点个数，0 表示没有
     */
    int fetchChildCount(int parentOrSub, TreeData obj);

    /**
     * 在整棵树中搜索
     */
    <T> List<T> fetchTotalData(String condition, boolean hasUser);

    /**
     * 把 fetchData/fetchTotalData 取到的对象转为树节点；null 时为空列表
     */
    List<TreeData> changeDBListToTreeDataList(List<?> objlist);
}
