/*
 * Records the progress of one task, a slice of one sheet's rows. It carries the file MD5, sheet
 * index and task index that StatusService uses to build its storage key. It also holds messages
 * with their matching error rows, check and save counts, and the number of rows handled.
 */
package com.quaralia.basic.faces.dataimport.excel.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 任务信息记录,以Excel中的Sheet与一维（或二维的一维）方向划分的Task分组
 * 
 */
public class TaskStatus {

    /**
     * 文件唯一标识
     */
    private String fileMD5;

    /**
     * 文件名称
     */
    private String fileName;

    /**
     * sheet名称
     */
    private String sheetName;

    /**
     * 任务编号
     */
    private int taskIndex;

    /**
     * sheet编号
     */
    private int sheetIndex;

    /**
     * 任务状态提示信息
     */
    private List<String> taskMsg;

    /**
     * A non-empty list makes StatusService.isOK fail the whole file. listSheetStatus gathers these
     * lists per sheet.
     */
    private List<Integer> errorRowIndex;

    private int saveCount = 0;

    private int checkCount = 0;

    private int currentHandleRow = 0;

    /**
     * Leaves the message and error lists null. Only the full constructor creates them, and
     * addTaskMsg needs both.
     */
    public TaskStatus() {
        super();
    }

    public TaskStatus(String fileMD5, String fileName, String sheetName, int sheetIndex, int taskIndex, int checkCount,
            int saveCount) {
        super();
        this.fileMD5 = fileMD5;
        this.fileName = fileName;
        this.sheetName = sheetName;
        this.sheetIndex = sheetIndex;
        this.taskIndex = taskIndex;
        this.checkCount = checkCount;
        this.saveCount = saveCount;
        this.taskMsg = new ArrayList<String>();
        this.errorRowIndex = new ArrayList<Integer>();
    }

    public int getSaveCount() {
        return saveCount;
    }

    public int getCheckCount() {
        return checkCount;
    }

    public String getFileMD5() {
        return fileMD5;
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

    public int getTaskIndex() {
        return taskIndex;
    }

    public List<String> getTaskMsg() {
        return taskMsg;
    }

    /**
     * Keeps the two lists in step, so the message at position i belongs to the error row at
     * position i. One call with row 12 adds one entry to each list.
     */
    public void addTaskMsg(String msg, int errorRowNumber) {
        taskMsg.add(msg);
        errorRowIndex.add(errorRowNumber);
    }

    public int getCurrentHandleRow() {
        return currentHandleRow;
    }

    public void setCurrentHandleRow(int currentHandleRow) {
        this.currentHandleRow = currentHandleRow;
    }

    public List<Integer> getErrorRowIndex() {
        return errorRowIndex;
    }

    /**
     * Replacing this list on its own breaks the pairing with taskMsg that addTaskMsg keeps.
     */
    public void setErrorRowIndex(List<Integer> errorRowIndex) {
        this.errorRowIndex = errorRowIndex;
    }

    public void setFileMD5(String fileMD5) {
        this.fileMD5 = fileMD5;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    public void setTaskIndex(int taskIndex) {
        this.taskIndex = taskIndex;
    }

    public void setSheetIndex(int sheetIndex) {
        this.sheetIndex = sheetIndex;
    }

    public void setTaskMsg(List<String> taskMsg) {
        this.taskMsg = taskMsg;
    }

    public void setSaveCount(int saveCount) {
        this.saveCount = saveCount;
    }

    public void setCheckCount(int checkCount) {
        this.checkCount = checkCount;
    }
}
