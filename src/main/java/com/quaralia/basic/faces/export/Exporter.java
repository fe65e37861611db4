/*
 * Turns an ExportModel into an .xlsx download. Column names fill the header row, then each data
 * map becomes one row whose cells are looked up by column key, and the workbook is written
 * straight to the servlet response. Header and body cells pair only by index, so the two lists
 * should have the same number of entries.
 */
package com.quaralia.basic.faces.export;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 把导出模型写成 Excel 下载
 */
public class Exporter
{
    private Exporter()
    {
    }

    public static void export(HttpServletResponse response, ExportModel model) throws IOException
    {
        // Names are not trimmed but keys are trimmed at lookup. For example "id, name" gives the
        // keys id and name, while a header entry " Name" keeps its leading space.
        String[] keys = model.getColumnKeys().split(",");
        String[] names = model.getColumnNames().split(",");
        try (XSSFWorkbook book = new XSSFWorkbook()) {
            Sheet sheet = book.createSheet();
            Row head = sheet.createRow(0);
            for (int i = 0; i < names.length; i++) {
                head.createCell(i).setCellValue(names[i]);
            }
            // Data rows start at index 1, below the header.
            int r = 1;
            for (Map<String, Object> data : model.getData()) {
                Row row = sheet.createRow(r++);
                for (int i = 0; i < keys.length; i++) {
                    Object value = valueOf(data, keys[i].trim());
                    // Every cell is written as text through toString, and null or missing values
                    // become empty cells.
                    row.createCell(i).setCellValue(value == null ? "" : value.toString());
                }
            }
            // Content type and attachment header are set before getOutputStream and write, because
            // headers cannot change once the body is committed.
            response.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
            response.setHeader("Content-Disposition", "attachment; filename=\"export.xlsx\"");
            OutputStream out = response.getOutputStream();
            book.write(out);
            out.flush();
        }
    }

    /**
     * 按列键取值（不区分大小写）
     */
    private static Object valueOf(Map<String, Object> data, String key)
    {
        // An exact key match wins even when its value is null. Only an absent key triggers the
        // case-insensitive scan, which returns the first match in the map's iteration order.
        if (data.containsKey(key)) {
            return data.get(key);
        }
        for (Map.Entry<String, Object> e : data.entrySet()) {
            if (e.getKey().equalsIgnoreCase(key)) {
                return e.getValue();
            }
        }
        return null;
    }
}
