/*
 * Maps a frame_codeitems row, keyed by itemid, onto a BaseEntity. Each getter reads and each
 * setter writes one column by name through getInt, getStr and set.
 */
package com.quaralia.frame.service.metadata.code.entity;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

/**
 * 代码项
 */
@Entity(table = "frame_codeitems", id = {"itemid"})
public class CodeItems extends BaseEntity
{
    private static final long serialVersionUID = 1L;

    public Integer getItemId()
    {
        return getInt("itemid");
    }

    public void setItemId(Integer itemId)
    {
        set("itemid", itemId);
    }

    public Integer getCodeId()
    {
        return getInt("codeid");
    }

    public void setCodeId(Integer codeId)
    {
        set("codeid", codeId);
    }

    public String getItemText()
    {
        return getStr("itemtext");
    }

    public void setItemText(String itemText)
    {
        set("itemtext", itemText);
    }

    public String getItemValue()
    {
        return getStr("itemvalue");
    }

    public void setItemValue(String itemValue)
    {
        set("itemvalue", itemValue);
    }

    // CodeItemsServiceImpl sorts items by this value in descending order, so a larger number lists
    // an item earlier.
    public Integer getOrderNumber()
    {
        return getInt("ordernumber");
    }

    public void setOrderNumber(Integer orderNumber)
    {
        set("ordernumber", orderNumber);
    }
}
