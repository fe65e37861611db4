/*
 * Carries one queued Excel import: the file's md5 and name, the handler that will process it, a
 * prior import status and the requesting user. Because instances are reused, a field a producer
 * leaves unset keeps the previous event's value. Values are stored and returned as given, with no
 * checks.
 */
package com.quaralia.basic.faces.dataimport.excel.plan;

import com.quaralia.basic.faces.dataimport.excel.ExcelImportHandler;
import com.quaralia.basic.faces.dataimport.excel.model.ImportStatus;

/**
 * 导入队列中的事件对象（由环形队列复用）
 */
public class ExcelEvent
{
    private String md5;

    private String fileName;

    /**
     * Holds a reference to the handler, not a copy, so the handler's own state is shared with
     * whoever set it.
     */
    private ExcelImportHandler excelHandler;

    /**
     * Import status supplied with the event under the name old. Nothing here sets it, so it is
     * null until a setter is called.
     */
    private ImportStatus old;

    private String userGuid;

    private String userName;

    public String getMd5()
    {
        return md5;
    }

    public void setMd5(String md5)
    {
        this.md5 = md5;
    }

    public String getFileName()
    {
        return fileName;
    }

    public void setFileName(String fileName)
    {
        this.fileName = fileName;
    }

    public ExcelImportHandler getExcelHandler()
    {
        return excelHandler;
    }

    public void setExcelHandler(ExcelImportHandler excelHandler)
    {
        this.excelHandler = excelHandler;
    }

    public ImportStatus getOld()
    {
        return old;
    }

    public void setOld(ImportStatus old)
    {
        this.old = old;
    }

    public String getUserGuid()
    {
        return userGuid;
    }

    public void setUserGuid(String userGuid)
    {
        this.userGuid = userGuid;
    }

    public String getUserName()
    {
        return userName;
    }

    public void setUserName(String userName)
    {
        this.userName = userName;
    }
}
