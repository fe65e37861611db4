/*
 * Holds the rows read from one Excel sheet, each row as an Object array, together with the file
 * name, sheet name and sheet index the rows came from.
 */
package com.quaralia.basic.faces.dataimport.excel.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 自定义类型的Excel Sheet单元，为了方便处理
 * 
 */
public class EpointSheet {
    private String fileName;
    private String sheetName;
    private int sheetIndex;
    private List<Object[]> datas;

    public EpointSheet(String fileName, String sheetName, int sheetIndex) {
        super();
        this.fileName = fileName;
        this.sheetName = sheetName;
        this.sheetIndex = sheetIndex;
        datas = new ArrayList<>();
    }

    public String getFileName() {
        return fileName;
    }

    public String getSheetName() {
        return sheetName;
    }

    public int getSheetIndex() {
        return sheetIndex;
    }

    public void addData(Object[] data) {
        datas.add(data);
    }

    /**
     * Returns the live list, so rows a caller adds to it also show up in getTotalRows.
     */
    public List<Object[]> getDatas() {
        return datas;
    }

    /**
     * 获取解析的行记录数
     * 
     * @return
     */
    public int getTotalRows() {
        int size = 0;
        if (datas != null) {
            size = datas.size();
        }
        return size;
    }

}
