package com.quaralia.basic.faces.dataimport.excel;

import com.quaralia.basic.faces.dataimport.excel.model.TaskSplit;

import java.io.Serializable;

/**
 * excel导入接口
 *         
 */
public interface ExcelImportHandler extends Serializable {

    /**
     * 对一行Excel数据进行计算处理
     * @param filename  文件的名称
     * @param sheetCount  一共有几张表
     * @param sheetName 表的名称
     * @param sheetIndex 该表所在的页码
     * @param curRow 该行在该表的具体行
     * @param totalRows 该表有多少行数据
     * @param data  该行的数据
     * @param split 任务拆分信息
     * @return 处理结果
     */
    public boolean compute(String filename, int sheetCount, String sheetName, int sheetIndex, int curRow, int totalRows,
            Object[] data, TaskSplit split);

    /**
     * 对Excel数据进行效验
     * @param filename  文件的名称
     * @param sheetCount  一共有几张表
     * @param sheetName 表的名称
     * @param sheetIndex 该表所在的页码
     * @param curRow 该行在该表的具体行
     * @param totalRows 该表有多少行数据
     * @param data  该行的数据
     * @return 校验错误信息，无错误时为null
     */
    public String check(String filename, int sheetCount, String sheetName, int sheetIndex, int curRow, int totalRows,
            Object[] data, boolean modifyCurrentSheetRows, boolean modifyGlobalRows);

    /**
     * 将Excel数据内容保存在数据库中
     * @param filename  文件的名称
     * @param sheetCount  一共有几张表
     * @param sheetName 表的名称
     * @param sheetIndex 该表所在的页码
     * @param curRow 该行在该表的具体行
     * @param totalRows 该表有多少行数据
     * @param data  该行的数据
     * @return 保存结果信息
     */
    public String saveRow(String filename, int sheetCount, String sheetName, int sheetIndex, int curRow, int totalRows,
            Object[] data, boolean modifyCurrentSheetRows, boolean modifyGlobalRows);

    /**
     * Receives whether an exception happened during the import. The interface extends
     * Serializable, so implementations and everything they capture must be serializable.
     */
    public void finishImport(boolean happenException);
}
