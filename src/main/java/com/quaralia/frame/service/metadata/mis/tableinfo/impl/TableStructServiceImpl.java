/*
 * Reads table_struct field rows through CommonDao, converting string ids with
 * TableBasicInfoServiceImpl.toInt. Lists are ordered by fieldid.
 */
package com.quaralia.frame.service.metadata.mis.tableinfo.impl;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.frame.service.metadata.mis.tableinfo.api.ITableStructService;
import com.quaralia.frame.service.metadata.mis.tableinfo.entity.TableStruct;

import java.util.List;

import org.springframework.stereotype.Service;

/**
 * 业务表字段服务
 */
@Service
public class TableStructServiceImpl implements ITableStructService
{
    @Override
    public List<TableStruct> listTableStruct(String tableId)
    {
        return CommonDao.getInstance().findList("select * from table_struct where tableid = ? order by fieldid",
                TableStruct.class, TableBasicInfoServiceImpl.toInt(tableId));
    }

    @Override
    public List<TableStruct> listTableStruct(String tableId, int flag)
    {
        // Keeps fields whose displayflag shares at least one set bit with flag. Example:
        // displayflag 5 (binary 101) matches flag 4 but not flag 2. A null displayflag is read as
        // 0 and a flag of 0 matches nothing.
        return CommonDao.getInstance().findList(
                "select * from table_struct where tableid = ? and bitand(coalesce(displayflag, 0), cast(? as int)) <> 0"
                        + " order by fieldid",
                TableStruct.class, TableBasicInfoServiceImpl.toInt(tableId), flag);
    }

    @Override
    public TableStruct getDetail(String fieldId)
    {
        return CommonDao.getInstance().find("select * from table_struct where fieldid = ?", TableStruct.class,
                TableBasicInfoServiceImpl.toInt(fieldId));
    }
}
