package com.quaralia.frame.service.metadata.code.api;

import com.quaralia.frame.service.metadata.code.entity.CodeItems;

import java.util.List;

/**
 * 代码项
 */
public interface ICodeItemsService
{
    /**
     * 代码名为 codeName 的代码项，按显示顺序；没有时为空列表
     */
    List<CodeItems> listCodeItemsByCodeName(String codeName);
}
