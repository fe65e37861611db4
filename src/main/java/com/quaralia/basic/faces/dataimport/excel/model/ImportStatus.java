/*
 * Carries one file's import state: a status text taken from the constants below, a message, the
 * file identity, and a task string listing how many tasks each sheet was split into. StatusService
 * stores this object under the file MD5 and parses its task string to locate each TaskStatus.
 */
package com.quaralia.basic.faces.dataimport.excel.model;

import java.util.List;

public class ImportStatus {

    /**
     * The status texts are compared by value in end(), SheetStatus and TaskSplit, so changing a
     * text changes those checks too.
     */
    public static final String STATUS_QUEUE = "正在排队中";

    public static final String STATUS_PARSER = "正在解析中";

    public static final String STATUS_CHECK = "正在检查中";

    public static final String STATUS_SAVE = "正在保存中";

    public static final String STATUS_CHECK_TERMINATED = "导入已终止，出现检查异常！";

    public static final String STATUS_SAVE_TERMINATED = "导入已终止，出现保存异常！";

    public static final String STATUS_TERMINATED = "导入已终止，出现无法预估的异常，请联系管理员进行处理！";

    public static final String STATUS_COMPLETED = "导入成功！";

    /**
     * 当前状态
     */
    private String status = STATUS_QUEUE;

    /**
     * 文件唯一标识
     */
    private String fileMD5;

    /**
     * 文件名称
     */
    private String fileName;

    /**
     * 执行的任务
     */
    private String tasks = "";

    /**
     * 状态信息
     */
    private String msg;

    /**
     * 详细的解析定义解析任务
     */
    private List<SheetStatus> detail;

    /**
     * Leaves fileMD5 null, so it must be set before StatusService can store or update this object
     * under a key.
     */
    public ImportStatus() {
    }

    public ImportStatus(String fileMD5, String fileName) {
        super();
        this.fileMD5 = fileMD5;
        this.fileName = fileName;
    }

    public String getFileMD5() {
        return fileMD5;
    }

    public void setFileMD5(String fileMD5) {
        this.fileMD5 = fileMD5;
    }

    /**
     * 更新当前执行的任务
     * 
     * @param sheetNumber
     *            分区位置
     * @param task
     *            分区里的执行任务数量
     */
    public void updateTasks(int sheetNumber, int task) {

        // Appends one entry per call. For example, "0#2;" followed by updateTasks(1, 4) gives
        // "0#2;1#4;". The count is how many task keys, numbered from 0, StatusService reads for
        // that sheet.
        tasks += sheetNumber + "#" + task + ";";
    }

    public String getTask() {
        return tasks;
    }

    public void setTask(String task) {
        // Replaces the whole task string. It must keep the sheet#count; form, or Integer.parseInt
        // in StatusService throws on it.
        this.tasks = task;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getMsg() {
        return msg;
    }

    public void setDetail(List<SheetStatus> detail) {
        this.detail = detail;
    }

    public List<SheetStatus> getDetail() {
        return detail;
    }

    /**
     * 是否执行完成（成功或失败之后）
     * 
     * @return
     */
    public boolean end() {
        // Only the completed state and the terminated states count as ended. Status
        // must not be null, or this throws.
        boolean end = false;
        if (status.equals(STATUS_COMPLETED) || status.equals(STATUS_CHECK_TERMINATED)
                || status.equals(STATUS_SAVE_TERMINATED) || status.equals(STATUS_TERMINATED)) {
            end = true;
        }
        return end;
    }

}
