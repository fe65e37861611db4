/*
 * Writes a two-sheet workbook with POI into a temp directory, parses it with ExcelParser and
 * records every row passed to the handler. The expected list fixes the order (sheets first, then
 * rows), zero-based sheet and row indexes, each sheet's own row total, and how cell values come
 * out as text.
 */
package com.quaralia.core.utils.excel.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExcelParserTest
{
    @Test
    void readsEverySheetAndRowInOrder(@TempDir Path dir) throws Exception
    {
        File file = dir.resolve("users.xlsx").toFile();
        try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
            Sheet users = wb.createSheet("users");
            Row head = users.createRow(0);
            head.createCell(0).setCellValue("name");
            head.createCell(1).setCellValue("age");
            Row row = users.createRow(1);
            row.createCell(0).setCellValue("张三");
            row.createCell(1).setCellValue(30);
            // Only cell 1 is set on the second sheet, so its row starts with an empty string for
            // the missing cell 0.
            wb.createSheet("ous").createRow(0).createCell(1).setCellValue("dept");
            wb.write(out);
        }
        List<String> seen = new ArrayList<String>();
        new ExcelParser(file.getAbsolutePath(), new ExcelRowParserHandler()
        {
            private static final long serialVersionUID = 1L;

            @Override
            public boolean parserExcelRowData(String filename, String sheetName, int sheetIndex, int curRow,
                    int totalRows, Object[] data)
            {
                seen.add(sheetName + "/" + sheetIndex + "/" + curRow + "/" + totalRows + Arrays.toString(data));
                // Returning false each time still lets all three rows be delivered.
                return false;
            }
        }).parseExcel();
        // The numeric 30 appears as 30, not 30.0. The second sheet reports a total of 1, not 2, so
        // totals are per sheet.
        assertEquals(Arrays.asList("users/0/0/2[name, age]", "users/0/1/2[张三, 30]", "ous/1/0/1[, dept]"), seen);
    }
}
