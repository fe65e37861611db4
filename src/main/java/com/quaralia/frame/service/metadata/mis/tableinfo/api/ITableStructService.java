/*
 * Declares reads of business table field definitions: all fields of a table, the fields whose
 * displayflag bits meet a flag, and one field by id.
 */
package com.quaralia.frame.service.metadata.mis.tableinfo.api;

import com.quaralia.frame.service.metadata.mis.tableinfo.entity.TableStruct;

import java.util.List;

/**
 * 业务表字段
 */
public interface ITableStructService
{
    List<TableStruct> listTableStruct(String tableId);

    /**
     * displayflag 与 flag 有共同位的字段（如 3 = 列表显示 1 | 查询 2）
     */
    List<TableStruct> listTableStruct(String tableId, int flag);

    TableStruct getDetail(String fieldId);
}
