/*
 * Works out how a sheet's data rows are cut into tasks for the check phase and the save phase,
 * because the row count is known only after reading. Each phase uses split points that were added
 * explicitly. If none were added, it uses fixed-size chunks of that phase's count instead. It also
 * records header row positions per sheet index.
 */
package com.quaralia.basic.faces.dataimport.excel.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * excel读取时同时获取其他信息 因为excel在读取完毕前不知道有多少行 所以不能在读取时就完成任务计算
 * excel读取时会将可判断表头的位置以外的行都作为任务的一部分来分割 一个excel中可以有多个表头
 * 
 */
public class TaskSplit {
    /**
     * 检查表头和sheet的关系
     */
    private Map<Integer, List<Integer>> headerRowIndex = new HashMap<Integer, List<Integer>>();

    /**
     * 已检查任务拆分的索引信息
     */
    private List<Integer> checkTaskIndex = new ArrayList<Integer>();

    /**
     * 已保存任务拆分的索引信息
     */
    private List<Integer> saveTaskIndex = new ArrayList<Integer>();

    /**
     * 总count
     */
    private int totalCount = 0;

    /**
     * 检查count 用于保存总检查count
     */
    private int checkCount = 0;

    /**
     * 每次检查的任务分割量
     */
    private int checkTaskSplitCount = 1000;

    /**
     * 每次保存的任务分割量
     */
    private int saveTaskSplitCount = 1000;

    /**
     * 当前解析的sheet名称
     */
    private String sheetName;

    public TaskSplit(int count, String sheetName) {
        // The check count starts equal to the total and can be changed afterwards with
        // setCheckCount.
        totalCount = count;
        checkCount = count;
        this.sheetName = sheetName;
    }

    public String getSheetName() {
        return sheetName;
    }

    public List<Integer> getHeaderRowIndex(int sheetIndex) {
        // Returns null for a sheet index with no header recorded.
        return headerRowIndex.get(sheetIndex);
    }

    public void setCheckCount(int checkCount) {
        this.checkCount = checkCount;
    }

    public void setCheckTaskSplitCount(int checkTaskSplitCount) {
        this.checkTaskSplitCount = checkTaskSplitCount;
    }

    public void setSaveTaskSplitCount(int saveTaskSplitCount) {
        this.saveTaskSplitCount = saveTaskSplitCount;
    }
    
    /**
     * 添加excel中表头的位置
     * 
     * @param sheetIndex
     * @param index
     */
    public void addHeaderRowIndex(int sheetIndex, int index) {
        // Creates the sheet's list on first use and ignores an index already present, so adding
        // row 0 twice keeps one entry.
        List<Integer> ls = headerRowIndex.get(sheetIndex);
        if (ls == null) {
            ls = new ArrayList<Integer>();
            headerRowIndex.put(sheetIndex, ls);
        }
        if (!headerRowIndex.get(sheetIndex).contains(index)) {
            headerRowIndex.get(sheetIndex).add(index);
        }
    }

    /**
     * 添加检查任务拆分索引节点
     * 
     * @param index
     */
    public void addCheckTaskIndex(int index) {
        // Indexes are kept in call order and used as task end positions exactly as given, with no
        // sorting or de-duplication.
        checkTaskIndex.add(index);
    }

    /**
     * 添加保存任务拆分索引节点
     * 
     * @param index
     */
    public void addSaveTaskIndex(int index) {
        saveTaskIndex.add(index);
    }

    /**
     * 根据设置的分割量以及来源 获取任务分割信息 Key为任务编号，value为任务截至位置
     * 
     * @param status
     * @return
     */
    public LinkedHashMap<Integer, Integer> getTaskCount(String status) {
        LinkedHashMap<Integer, Integer> result = new LinkedHashMap<Integer, Integer>();
        List<Integer> taskIndex = null;
        int totalCount = 0;
        int splitCount = 0;
        // Only STATUS_CHECK selects the check settings. Every other status, null included, uses
        // the save settings and the full total.
        if (ImportStatus.STATUS_CHECK.equalsIgnoreCase(status)) {
            taskIndex = checkTaskIndex;
            totalCount = this.checkCount;
            splitCount = this.checkTaskSplitCount;
        } else {
            taskIndex = saveTaskIndex;
            totalCount = this.totalCount;
            splitCount = this.saveTaskSplitCount;
        }
        if (taskIndex.isEmpty()) {
            // Without explicit points, the count is cut into chunks and the number of chunks is
            // rounded up. Each value is the last row index of its chunk, counted from 0. With 2500
            // rows and 1000 per task, there are 3 tasks, ending at 999, 1999 and 2499. A count of
            // 0 gives an empty map.
            int tcount = totalCount / splitCount;
            if (totalCount % splitCount != 0) {
                tcount++;
            }
            for (int i = 0; i < tcount; i++) {
                int index = ((i + 1) * splitCount);
                if (index > totalCount) {
                    index = totalCount;
                }
                index--;
                result.put(i, index);
            }
        } else {
            // Explicit points map, in their stored order, to task numbers 0, 1, 2 and onward.
            int tcount = taskIndex.size();
            for (int i = 0; i < tcount; i++) {
                result.put(i, taskIndex.get(i));
            }
        }
        return result;
    }

}
