package com.quaralia.core.utils.excel.parser;

import java.io.Serializable;

/**
 * ExcelParser 的逐行回调
 */
public interface ExcelRowParserHandler extends Serializable
{
    /**
     * 处理一行数据
     *
     * @return true 时停止解析
     */
    boolean parserExcelRowData(String filename, String sheetName, int sheetIndex, int curRow, int totalRows,
            Object[] data);
}
