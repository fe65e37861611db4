/*
 * Looks up one Excel import history record by a single equality condition, either on the
 * attachment guid (attachguid) or on the file digest (attachmd5). Both lookups pass an equality
 * map to the inherited findOne.
 */
package com.quaralia.basic.faces.dataimport.service;

import com.quaralia.basic.bizlogic.mis.CommonService;
import com.quaralia.basic.faces.dataimport.domain.ExcelImportHistory;
import com.quaralia.core.utils.sql.SqlConditionUtil;

/**
 * Excel数据导入service类
 */
public class ExcelImportHistoryService extends CommonService
{

    /**
     * 根据导入Excel的guid获取历史表记录
     */
    public ExcelImportHistory getHistoryByAttachGuid(String attachGuidOld)
    {
        SqlConditionUtil conditionUtil = new SqlConditionUtil();
        conditionUtil.eq("attachguid", attachGuidOld);
        return findOne(conditionUtil.getMap(), ExcelImportHistory.class);
    }

    public ExcelImportHistory getHistoryByMD5(String fileMD5)
    {
        SqlConditionUtil conditionUtil = new SqlConditionUtil();
        conditionUtil.eq("attachmd5", fileMD5);
        return findOne(conditionUtil.getMap(), ExcelImportHistory.class);
    }

}
