package com.quaralia.core.utils.excel.parser;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.text.SimpleDateFormat;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Excel（.xls/.xlsx）解析：按 sheet 序号、再按行号依次把每行的单元格文本交给 handler
 */
public class ExcelParser
{
    private final String fileName;

    private final ExcelRowParserHandler handler;

    public ExcelParser(String fileName, ExcelRowParserHandler handler)
    {
        this.fileName = fileName;
        this.handler = handler;
    }

    public void parseExcel()
    {
        try (Workbook workbook = WorkbookFactory.create(new File(fileName), null, true)) {
            DataFormatter formatter = new DataFormatter();
            FormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();
            for (int s = 0; s < workbook.getNumberOfSheets(); s++) {
                Sheet sheet = workbook.getSheetAt(s);
                int totalRows = sheet.getLastRowNum() + 1;
                for (int r = 0; r < totalRows; r++) {
                    Object[] data = readRow(sheet.getRow(r), formatter, evaluator);
                    if (handler.parserExcelRowData(fileName, sheet.getSheetName(), s, r, totalRows, data)) {
                        return;
                    }
                }
            }
        }
        catch (IOException e) {
            throw new UncheckedIOException("Excel解析失败：" + fileName, e);
        }
    }

    private static Object[] readRow(Row row, DataFormatter formatter, FormulaEvaluator evaluator)
    {
        if (row == null || row.getLastCellNum() < 0) {
            return new Object[0];
        }
        Object[] data = new Object[row.getLastCellNum()];
        for (int c = 0; c < data.length; c++) {
            Cell cell = row.getCell(c);
            if (cell == null) {
                data[c] = "";
            }
            else if (isDate(cell, evaluator)) {
                String text = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(cell.getDateCellValue());
                data[c] = text.endsWith(" 00:00:00") ? text.substring(0, 10) : text;
            }
            else {
                data[c] = formatter.formatCellValue(cell, evaluator).trim();
            }
        }
        return data;
    }

    private static boolean isDate(Cell cell, FormulaEvaluator evaluator)
    {
        CellType type = cell.getCellType() == CellType.FORMULA ? evaluator.evaluateFormulaCell(cell)
                : cell.getCellType();
        return type == CellType.NUMERIC && DateUtil.isCellDateFormatted(cell);
    }
}
