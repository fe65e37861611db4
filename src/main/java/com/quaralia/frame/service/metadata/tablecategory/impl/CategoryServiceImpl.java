/*
 * Computes category levels in memory rather than in SQL. Each call loads every table_category row
 * and collects all codes into a set. It then keeps the codes that are strictly longer than the
 * parent code, start with it, and whose depth from depthBelow equals the requested level.
 */
package com.quaralia.frame.service.metadata.tablecategory.impl;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.frame.service.metadata.tablecategory.api.ICategoryService;
import com.quaralia.frame.service.metadata.tablecategory.entity.TableCategory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Service;

/**
 * 业务表分类服务。分类编码是层级编码：子分类以父分类编码开头，
 * 一个分类的层级等于其编码的真前缀中也是分类编码的个数。
 */
@Service
public class CategoryServiceImpl implements ICategoryService
{
    @Override
    public List<TableCategory> getTableCategoryList(String categoryNum, int level)
    {
        // A null parent is treated as the empty prefix, so every category is a candidate.
        String parent = categoryNum == null ? "" : categoryNum;
        // Loads the whole table on each call, including for getTableCategoryCount.
        List<TableCategory> all = CommonDao.getInstance().findList(
                "select * from table_category order by categorynum", TableCategory.class);
        Set<String> nums = new HashSet<>();
        for (TableCategory category : all) {
            nums.add(category.getCategoryNum());
        }
        List<TableCategory> result = new ArrayList<>();
        for (TableCategory category : all) {
            String num = category.getCategoryNum();
            // Example with codes "01", "0101" and "010101" and parent "01": "0101" has depth 1 and
            // "010101" has depth 2. Level 0 never matches, because depth starts at 1.
            if (num != null && num.length() > parent.length() && num.startsWith(parent)
                    && depthBelow(num, parent, nums) == level) {
                result.add(category);
            }
        }
        return result;
    }

    @Override
    public int getTableCategoryCount(String categoryNum)
    {
        // Counts direct children by listing level 1 and taking its size.
        return getTableCategoryList(categoryNum, 1).size();
    }

    /**
     * num 在 parent 之下的层数：num 本身算 1，加上两者之间也是分类编码的前缀个数
     */
    private int depthBelow(String num, String parent, Set<String> nums)
    {
        // Example: depthBelow("010101", "01", set) checks "010", "0101" and "01010"; only "0101"
        // is in the set, so the result is 2.
        int depth = 1;
        // Starts one past the parent length so the parent and shorter prefixes are never counted,
        // and stops before the full length because num itself is the initial 1.
        for (int i = parent.length() + 1; i < num.length(); i++) {
            if (nums.contains(num.substring(0, i))) {
                depth++;
            }
        }
        return depth;
    }
}
