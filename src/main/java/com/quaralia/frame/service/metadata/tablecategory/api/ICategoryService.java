package com.quaralia.frame.service.metadata.tablecategory.api;

import com.quaralia.frame.service.metadata.tablecategory.entity.TableCategory;

import java.util.List;

/**
 * 业务表分类
 */
public interface ICategoryService
{
    /**
     * categoryNum 下 level 层的子分类（空编码为顶层）
     */
    List<TableCategory> getTableCategoryList(String categoryNum, int level);

    /**
     * categoryNum 下一层子分类的个数
     */
    int getTableCategoryCount(String categoryNum);
}
