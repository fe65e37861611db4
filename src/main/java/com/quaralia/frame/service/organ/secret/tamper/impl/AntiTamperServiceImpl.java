/*
 * Reads anti-tamper and data-masking settings, each with a single query through CommonDao. Table
 * and column names are lower-cased on both sides of each comparison, so callers may pass them in
 * any case.
 */
package com.quaralia.frame.service.organ.secret.tamper.impl;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.frame.service.organ.secret.tamper.api.IAntiTamperService;
import com.quaralia.frame.service.organ.secret.tamper.entity.AntiTamper;

import org.springframework.stereotype.Service;

/**
 * 数据脱敏配置，基于 Frame_AntiTamper 与 Frame_DataMasking_Column
 */
@Service
public class AntiTamperServiceImpl implements IAntiTamperService
{
    @Override
    public AntiTamper getAntiTamper(String rowGuid, String tableName, String dataType)
    {
        // A non-blank row guid takes priority: the lookup uses the primary key, and tableName and
        // dataType are ignored.
        if (StringUtil.isNotBlank(rowGuid)) {
            return CommonDao.getInstance().find(AntiTamper.class, rowGuid);
        }
        // Otherwise the table name is matched without regard to case, but dataType must match
        // exactly.
        return CommonDao.getInstance().find("select * from frame_antitamper where lower(tablename) = lower(?)"
                + " and datatype = ?", AntiTamper.class, tableName, dataType);
    }

    @Override
    public String getDataMaskingType(String tableName, String columnName)
    {
        // Reads the maskingtype value of the frame_datamasking_column row whose table and column
        // names match without regard to case.
        return CommonDao.getInstance().queryString("select maskingtype from frame_datamasking_column"
                + " where lower(tablename) = lower(?) and lower(columnname) = lower(?)", tableName, columnName);
    }
}
