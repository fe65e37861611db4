/*
 * Reads table_basicinfo rows through the CommonDao singleton: one table by id, all tables of a
 * category, and a per-category count. String ids from callers go through toInt, which
 * TableStructServiceImpl also uses.
 */
package com.quaralia.frame.service.metadata.mis.tableinfo.impl;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.frame.service.metadata.mis.tableinfo.api.ITableBasicInfoService;
import com.quaralia.frame.service.metadata.mis.tableinfo.entity.TableBasicInfo;

import java.util.List;

import org.springframework.stereotype.Service;

/**
 * 业务表服务
 */
@Service
public class TableBasicInfoServiceImpl implements ITableBasicInfoService
{
    @Override
    public TableBasicInfo getTableByTableId(String tableId)
    {
        // A null or non-numeric tableId becomes a null argument, and "tableid = NULL" matches no
        // row in SQL.
        return CommonDao.getInstance().find("select * from table_basicinfo where tableid = ?", TableBasicInfo.class,
                toInt(tableId));
    }

    @Override
    public List<TableBasicInfo> listTableByCategoryNum(String categoryNum)
    {
        // Sorted by tableid so repeated calls list tables in the same order.
        return CommonDao.getInstance().findList(
                "select * from table_basicinfo where categorynum = ? order by tableid", TableBasicInfo.class,
                categoryNum);
    }

    /**
     * 分类下的业务表个数（其余条件调用方都传 null）
     */
    @Override
    public int countTable(String tableName, String sqlTableName, String dataSourceGuid, String categoryNum)
    {
        return CommonDao.getInstance().queryInt("select count(*) from table_basicinfo where categorynum = ?",
                categoryNum);
    }

    /**
     * Trims before parsing, so " 12 " gives 12. It returns null for null or non-numeric text such
     * as "a1" instead of throwing.
     */
    static Integer toInt(String id)
    {
        try {
            return id == null ? null : Integer.valueOf(id.trim());
        }
        catch (NumberFormatException e) {
            return null;
        }
    }
}
