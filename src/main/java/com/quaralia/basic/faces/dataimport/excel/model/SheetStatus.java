/*
 * Summarizes progress for one sheet and is built by StatusService.listSheetStatus from that
 * sheet's tasks. It collects messages and error rows, keeps the check count, save count and
 * handled-row total, and derives success and error counts from them. Which counts are derived
 * depends on the phase named by the status text.
 */
package com.quaralia.basic.faces.dataimport.excel.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 分表记录导入进度
 * 
 */
public class SheetStatus {

    private int saveCount = 0;
    private int checkCount = 0;
    private List<String> taskMsg;
    private int sheetIndex = 0;

    private String sheetName = null;

    private List<Integer> errorRowIndex;

    private String status;

    private int currentHandleRow = 0;

    public SheetStatus() {
        super();
    }

    public SheetStatus(int sheetIndex) {
        super();
        this.sheetIndex = sheetIndex;
    }

    /**
     * Creates the list even when msg is null, so after one call getTaskMsg no longer returns null.
     */
    public void addTaskMsg(List<String> msg) {
        if (taskMsg == null) {
            taskMsg = new ArrayList<String>();
        }
        if (msg != null) {
            taskMsg.addAll(msg);
        }
    }

    /**
     * Uses the same lazy creation as addTaskMsg. The derived counts below read this list's size,
     * so it must exist before they are called in a check or save state.
     */
    public void addErrorRowIndex(List<Integer> msg) {
        if (errorRowIndex == null) {
            errorRowIndex = new ArrayList<Integer>();
        }
        if (msg != null) {
            errorRowIndex.addAll(msg);
        }
    }

    public List<Integer> getErrowRowIndex() {
        return errorRowIndex;
    }

    public void setErrowRowIndex(List<Integer> errowRowIndex) {
        this.errorRowIndex = errowRowIndex;
    }

    public List<String> getTaskMsg() {
        return taskMsg;
    }

    public void setTaskMsg(List<String> taskMsg) {
        this.taskMsg = taskMsg;
    }

    public int getCheckCount() {
        return checkCount;
    }

    public void setCheckCount(int checkCount) {
        this.checkCount = checkCount;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setSaveCount(int saveCount) {
        this.saveCount = saveCount;
    }

    public int getSaveCount() {
        return saveCount;
    }

    /**
     * While checking, successes are rows checked minus error rows: 1000 checked with 3 errors
     * gives 997. In any other state all checked rows count. A null status takes the else branch,
     * because the constant is the receiver of equalsIgnoreCase.
     */
    public int getCheckSuccessCount() {
        int result = 0;
        if (ImportStatus.STATUS_CHECK.equalsIgnoreCase(status)
                || ImportStatus.STATUS_CHECK_TERMINATED.equalsIgnoreCase(status)) {
            result = checkCount - errorRowIndex.size();
        } else {
            result = checkCount;
        }
        return result;
    }

    public void setCheckSuccessCount(int checkSuccessCount) {

    }

    /**
     * Reports error rows only while checking or after checking stopped. Every other state gives 0.
     */
    public int getCheckErrorCount() {
        int result = 0;
        if (ImportStatus.STATUS_CHECK.equalsIgnoreCase(status)
                || ImportStatus.STATUS_CHECK_TERMINATED.equalsIgnoreCase(status)) {
            result = errorRowIndex.size();
        }
        return result;
    }

    public void setCheckErrorCount(int checkErrorCount) {
    }

    /**
     * In the save states and after completion, the result is rows saved minus error rows: 500
     * saved with 2 errors gives 498. Other states, including checking, give 0.
     */
    public int getSaveSuccessCount() {
        int result = 0;
        if (ImportStatus.STATUS_SAVE.equalsIgnoreCase(status)
                || ImportStatus.STATUS_SAVE_TERMINATED.equalsIgnoreCase(status)
                || ImportStatus.STATUS_COMPLETED.equalsIgnoreCase(status)) {
            result = saveCount - errorRowIndex.size();
        }
        return result;
    }

    public void setSaveSuccessCount(int saveSuccessCount) {
    }

    /**
     * Unlike save success, this leaves out the completed state, so a completed sheet reports 0
     * save errors.
     */
    public int getSaveErrorCount() {
        int result = 0;
        if (ImportStatus.STATUS_SAVE.equalsIgnoreCase(status)
                || ImportStatus.STATUS_SAVE_TERMINATED.equalsIgnoreCase(status)) {
            result = errorRowIndex.size();
        }
        return result;
    }

    public void setSaveErrorCount(int saveErrorCount) {
    }

    public int getSheetIndex() {
        return sheetIndex;
    }

    public void setSheetIndex(int sheetIndex) {
        this.sheetIndex = sheetIndex;
    }

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    public int getCurrentHandleRow() {
        return currentHandleRow;
    }

    public void setCurrentHandleRow(int currentHandleRow) {
        this.currentHandleRow = currentHandleRow;
    }
}
