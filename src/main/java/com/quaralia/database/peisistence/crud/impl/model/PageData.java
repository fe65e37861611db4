/*
 * Holds one page of query results together with the total number of matching rows.
 */
package com.quaralia.database.peisistence.crud.impl.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 分页查询结果：本页数据与符合条件的总行数
 */
public class PageData<T>
{
    private List<T> list = new ArrayList<>();

    private int rowCount;

    public PageData() {
    }

    /**
     * Stores the list exactly as given, so a null list stays null here, unlike in setList.
     */
    public PageData(List<T> list, int rowCount) {
        this.list = list;
        this.rowCount = rowCount;
    }

    public List<T> getList() {
        return list;
    }

    public void setList(List<T> list) {
        // A null argument becomes an empty list, so getList does not return null after this call.
        this.list = list == null ? new ArrayList<>() : list;
    }

    public int getRowCount() {
        return rowCount;
    }

    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }
}
