/*
 * Loads the items of one code list, found by its name, with a single CommonDao query.
 */
package com.quaralia.frame.service.metadata.code.impl;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.frame.service.metadata.code.api.ICodeItemsService;
import com.quaralia.frame.service.metadata.code.entity.CodeItems;

import java.util.List;

import org.springframework.stereotype.Service;

/**
 * 代码项服务。排序号大的在前，相同时按 itemid。
 */
@Service
public class CodeItemsServiceImpl implements ICodeItemsService
{
    @Override
    public List<CodeItems> listCodeItemsByCodeName(String codeName)
    {
        // Joins items to frame_codes on codeid and filters by codename, and items with equal
        // ordernumber keep itemid ascending; e.g. ordernumbers 5, 5, 2 with itemids 9, 3, 1 come
        // out as itemids 3, 9, 1.
        return CommonDao.getInstance().findList(
                "select i.* from frame_codeitems i join frame_codes c on i.codeid = c.codeid where c.codename = ?"
                        + " order by i.ordernumber desc, i.itemid",
                CodeItems.class, codeName);
    }
}
