/*
 * Looks up anti-tamper settings for each table and masking rule names for each column.
 */
package com.quaralia.frame.service.organ.secret.tamper.api;

import com.quaralia.frame.service.organ.secret.tamper.entity.AntiTamper;

/**
 * 数据脱敏配置（表名、列名不区分大小写）
 */
public interface IAntiTamperService
{
    /**
     * A non-empty rowGuid selects a row directly. Otherwise the table name and data type select
     * it.
     */
    AntiTamper getAntiTamper(String rowGuid, String tableName, String dataType);

    /**
     * 列的脱敏规则名，无则 null
     */
    String getDataMaskingType(String tableName, String columnName);
}
