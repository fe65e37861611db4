/*
 * Declares lookups of business table definitions: one table by id, the tables of a category, and a
 * filtered count.
 */
package com.quaralia.frame.service.metadata.mis.tableinfo.api;

import com.quaralia.frame.service.metadata.mis.tableinfo.entity.TableBasicInfo;

import java.util.List;

/**
 * 业务表
 */
public interface ITableBasicInfoService
{
    TableBasicInfo getTableByTableId(String tableId);

    List<TableBasicInfo> listTableByCategoryNum(String categoryNum);

    /**
     * 分类下的业务表个数
     */
    int countTable(String tableName, String sqlTableName, String dataSourceGuid, String categoryNum);
}
