/*
 * Tracks Excel import progress in a shared in-memory store reached through MemoryUtil, keyed by
 * file MD5. Two groups map MD5 to file name, one for files being imported and one for files
 * waiting. One ImportStatus per file is stored under its MD5, and one TaskStatus per task is
 * stored under a key built from the MD5, sheet index and task index. The ImportStatus task string,
 * in the form sheetIndex#taskCount;, tells listTaskStatus, isOK, listSheetStatus and clear which
 * task keys exist. So addImportStatus must run, and its task string must be filled, before tasks
 * can be listed, checked or cleared.
 */
package com.quaralia.basic.faces.dataimport.excel;

import com.quaralia.basic.faces.dataimport.excel.model.ImportStatus;
import com.quaralia.basic.faces.dataimport.excel.model.SheetStatus;
import com.quaralia.basic.faces.dataimport.excel.model.TaskStatus;
import com.quaralia.core.utils.memory.MemoryUtil;
import com.quaralia.core.utils.string.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 状态、队列服务
 * 
 */
public class StatusService {

    /**
     * 记录正在执行的文件导入对象
     */
    public static String CurrentConsumerKey = "CurrentConsumers";

    /**
     * 记录进入队列的文件导入对象
     */
    public static String QueueConsumerKey = "QueueConsumers";

    /**
     * 添加当前执行文件
     * 
     * @param fileMD5
     * @param fileName
     */
    public static void putCurrentConsumer(String fileMD5, String fileName) {
        MemoryUtil.insertToMemoryByGroup(CurrentConsumerKey, fileMD5, fileName);
    }

    /**
     * 添加排队文件
     * 
     * @param fileMD5
     * @param fileName
     */
    public static void putQueueConsumer(String fileMD5, String fileName) {
        MemoryUtil.insertToMemoryByGroup(QueueConsumerKey, fileMD5, fileName);
    }

    /**
     * 移除正在执行的文件
     * 
     * @param fileMD5
     */
    public static void removeCurrentConsumer(String fileMD5) {
        MemoryUtil.remoryMemoryByGroup(CurrentConsumerKey, fileMD5);
    }

    /**
     * 移除排队的文件
     * 
     * @param md5
     */
    public static void removeQueueConsumer(String md5) {
        MemoryUtil.remoryMemoryByGroup(QueueConsumerKey, md5);
    }

    /**
     * 是否有文件正在排队
     * 
     * @return
     */
    public static boolean isWaiting() {
        // Counts only queued files, so a file that is being imported and has no queue entry does
        // not make this true.
        if (getQueueConsumers() == null || getQueueConsumers().isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * 获取正在排队的文件
     * 
     * @return
     */
    public static Map<String, String> getQueueConsumers() {
        return MemoryUtil.getMemoryByGroup(QueueConsumerKey);
    }

    /**
     * 获取正在执行文件
     * 
     * @return
     */
    public static Map<String, String> getCurrentConsumers() {
        return MemoryUtil.getMemoryByGroup(CurrentConsumerKey);
    }

    /**
     * 获取当前正在执行的文件名称
     * 
     * @return
     */
    public static String currentImportFile() {
        // Each name gets a trailing semicolon, as in "a.xlsx;b.xlsx;". The result is an empty
        // string when no file is being imported.
        StringBuilder sb = new StringBuilder();
        Map<String, String> current = getCurrentConsumers();
        if (current != null && !current.isEmpty()) {
            for (Map.Entry<String, String> entry : current.entrySet()) {
                String fileName = entry.getValue();
                // Keeps only the text after the last path separator of either kind. For
                // in\sub/a.xlsx, n1 is 3 and n2 is 7, so the name starts at 7 and a.xlsx is kept.
                // With no separator both are 0 and the whole name stays.
                int n1 = fileName.lastIndexOf('\\') + 1;
                int n2 = fileName.lastIndexOf('/') + 1;
                fileName = fileName.substring(n1 >= n2 ? n1 : n2, fileName.length());
                sb.append(fileName + ";");
            }
        }

        return sb.toString();
    }

    /**
     * 获取当前正在排队的文件名称
     * 
     * @return
     */
    public static String currentQueueFile() {
        StringBuilder result = new StringBuilder();
        Map<String, String> current = getCurrentConsumers();
        Map<String, String> queues = getQueueConsumers();
        int count = 0;
        // Running and queued files are counted together, and a missing group counts as 0. For
        // example, 1 importing plus 2 waiting gives a count of 3.
        int currentCount = current == null ? 0 : current.size();
        int queueCount = queues == null ? 0 : queues.size();
        count = currentCount + queueCount;
        result.append(count + " 个文件");

        return result.toString();
    }

    /**
     * 获取导入信息
     * 
     * @param fileMD5
     * @return
     */
    public static ImportStatus getImportStatus(String fileMD5) {

        // Returns whatever MemoryUtil holds under the MD5, typed as ImportStatus. clear treats
        // null as meaning no import is recorded.
        return MemoryUtil.getFromMemory(fileMD5, ImportStatus.class);
    }

    /**
     * 检查全部文件状态，若文件中其中一张sheet有错，则全部无效。
     * 
     * @param fileMD5
     * @return true表示检查无错误
     */
    public static boolean isOK(String fileMD5) {
        // A single task with any recorded error row makes the whole file fail, whichever sheet
        // that task is in.
        List<TaskStatus> detail = listTaskStatus(fileMD5);
        for (TaskStatus ss : detail) {
            if (ss.getErrorRowIndex() != null && !ss.getErrorRowIndex().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * 更新导入状态
     * 
     * @param fileMD5
     * @param status
     */
    public static void updateImportStatus(String fileMD5, String status) {
        // The two-argument form passes a null message, so any earlier message is cleared.
        updateImportStatus(fileMD5, status, null);
    }

    public static void updateImportStatus(String fileMD5, String status, String msg) {
        // Needs an ImportStatus already stored under this MD5, because it is read, changed in
        // place and then written back.
        ImportStatus importService = getImportStatus(fileMD5);
        importService.setStatus(status);
        importService.setMsg(msg);
        updateImportStatus(importService);
    }

    /**
     * 更新导入状态
     * 
     * @param status
     */
    public static void updateImportStatus(ImportStatus status) {
        // Writes under the object's own fileMD5, so that field must match the key the status was
        // added under.
        MemoryUtil.updateFromMemoryNoChange(status.getFileMD5(), status);
    }

    /**
     * 添加导入状态
     * 
     * @param importService
     */
    public static void addImportStatus(ImportStatus importService) {
        MemoryUtil.insertToMemory(importService.getFileMD5(), importService);
    }

    /**
     * 根据文件的md5值获取任务状态列表
     * 
     * @param fileMD5
     * @return
     */
    public static List<TaskStatus> listTaskStatus(String fileMD5) {

        // 任务格式：sheet位置#任务数量;
        List<TaskStatus> detail = new ArrayList<>();
        // The task string decides which keys are read. For example, "0#3;2#1;" yields tasks (0,0),
        // (0,1), (0,2) and (2,0), in that order. An empty task string splits into one blank piece,
        // which is skipped, so the result is an empty list. Whatever getTaskStatus returns is
        // added as is.
        ImportStatus status = getImportStatus(fileMD5);
        String[] tasks = status.getTask().split(";");
        int length = tasks.length;
        for (int i = 0; i < length; i++) {
            if (StringUtil.isNotBlank(tasks[i])) {
                String[] sectionAndTask = tasks[i].split("#");
                int section = Integer.parseInt(sectionAndTask[0]);
                int taskPosition = Integer.parseInt(sectionAndTask[1]);

                for (int y = 0; y < taskPosition; y++) {
                    TaskStatus taskStatus = getTaskStatus(fileMD5, section, y);
                    detail.add(taskStatus);
                }
            }
        }
        return detail;
    }

    /**
     * 获取任务状态
     * 
     * @param fileMD5
     * @param sheetIndex
     * @param taskIndex
     * @return
     */
    public static TaskStatus getTaskStatus(String fileMD5, int sheetIndex, int taskIndex) {

        String key = getKey(fileMD5, sheetIndex, taskIndex);
        return MemoryUtil.getFromMemory(key, TaskStatus.class);
    }

    /**
     * 添加任务信息
     * 
     * @param taskStatus
     */
    public static void addTaskStatus(TaskStatus taskStatus) {
        // The key comes from the task's own fields, so getTaskStatus finds this entry only with
        // the same MD5, sheet index and task index.
        String key = getKey(taskStatus.getFileMD5(), taskStatus.getSheetIndex(), taskStatus.getTaskIndex());
        MemoryUtil.insertToMemory(key, taskStatus);
    }

    /**
     * 更新任务信息
     * 
     * @param taskStatus
     */
    public static void updateTaskStatus(TaskStatus taskStatus) {
        String key = getKey(taskStatus.getFileMD5(), taskStatus.getSheetIndex(), taskStatus.getTaskIndex());
        MemoryUtil.updateFromMemoryNoChange(key, taskStatus);
    }

    /**
     * Folds the file's tasks into one SheetStatus per sheet index and stamps each sheet with the
     * given status text.
     */
    public static List<SheetStatus> listSheetStatus(String fileMD5, String status) {
        List<SheetStatus> detail = new ArrayList<SheetStatus>();

        List<TaskStatus> taskStatus = StatusService.listTaskStatus(fileMD5);
        for (TaskStatus ss : taskStatus) {
            if (ss == null) {
                // Stops at the first task that has no stored status, so all tasks after it are
                // left out of every sheet.
                break;
            }
            SheetStatus sheetStatus = null;
            for (SheetStatus ev : detail) {
                if (ev.getSheetIndex() == ss.getSheetIndex()) {
                    sheetStatus = ev;
                    break;
                }
            }
            if (sheetStatus == null) {
                sheetStatus = new SheetStatus(ss.getSheetIndex());
                // Sheets are appended in the order their indexes first appear.
                detail.add(sheetStatus);
            }
            // Messages and error rows accumulate across a sheet's tasks. Check and save counts are
            // overwritten, so the last task's counts remain. Handled rows are summed: tasks with
            // 1000 and 400 give 1400.
            sheetStatus.addTaskMsg(ss.getTaskMsg());
            sheetStatus.addErrorRowIndex(ss.getErrorRowIndex());
            sheetStatus.setCheckCount(ss.getCheckCount());
            sheetStatus.setSaveCount(ss.getSaveCount());
            sheetStatus.setStatus(status);
            sheetStatus.setCurrentHandleRow(sheetStatus.getCurrentHandleRow() + ss.getCurrentHandleRow());
            sheetStatus.setSheetName(ss.getSheetName());
        }
        return detail;
    }

    /**
     * 清理导入状态
     * 
     * @param fileMD5
     */
    public static void clear(String fileMD5) {

        // Returns early when no ImportStatus exists, since the per-task keys can only be found
        // through its task string.
        ImportStatus status = getImportStatus(fileMD5);
        if (status == null) {
            return;
        }
        String[] tasks = status.getTask().split(";");
        int length = tasks.length;
        for (int i = 0; i < length; i++) {
            if (StringUtil.isNotBlank(tasks[i])) {
                String[] sectionAndTask = tasks[i].split("#");
                int section = Integer.parseInt(sectionAndTask[0]);
                int taskPosition = Integer.parseInt(sectionAndTask[1]);

                for (int y = 0; y < taskPosition; y++) {
                    String key = getKey(status.getFileMD5(), section, y);
                    MemoryUtil.deleteFromMemory(key);
                }
            }
        }
        // The file's own entry is deleted after its task keys.
        MemoryUtil.deleteFromMemory(fileMD5);
    }

    private static String getKey(String fileMD5, int sheetIndex, int taskIndex) {
        // For example, MD5 "abc", sheet 1 and task 3 give "abc_1_3".
        return fileMD5 + "_" + sheetIndex + "_" + taskIndex;
    }
}
