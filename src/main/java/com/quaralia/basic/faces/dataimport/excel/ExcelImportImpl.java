/*
 * Runs a queued, multithreaded Excel import in two phases, check then save, and publishes progress
 * through StatusService. importExcel registers a queued status and hands the job to ExcelProducer,
 * and doExcel is the entry point once a job is taken from the queue. doExcel parses the whole file
 * into in-memory sheets and asks the ExcelImportHandler to split each sheet's rows into tasks. For
 * each phase it then rebuilds the status entries, starts one thread per task and waits on a
 * CountDownLatch sized to the task count. The save phase runs only when StatusService reports the
 * check as OK, and a previous status lets a retry skip checking or restrict work to previously
 * failed rows; after every run a background thread writes an import-history record and clears the
 * status three minutes later.
 */
package com.quaralia.basic.faces.dataimport.excel;

import com.quaralia.basic.faces.dataimport.domain.ExcelImportHistory;
import com.quaralia.basic.faces.dataimport.excel.model.EpointSheet;
import com.quaralia.basic.faces.dataimport.excel.model.ImportStatus;
import com.quaralia.basic.faces.dataimport.excel.model.SheetStatus;
import com.quaralia.basic.faces.dataimport.excel.model.TaskSplit;
import com.quaralia.basic.faces.dataimport.excel.model.TaskStatus;
import com.quaralia.basic.faces.dataimport.excel.plan.ExcelProducer;
import com.quaralia.basic.faces.dataimport.service.ExcelImportHistoryService;
import com.quaralia.core.EpointFrameDsManager;
import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.core.utils.excel.parser.ExcelParser;
import com.quaralia.core.utils.excel.parser.ExcelRowParserHandler;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.log.LogUtil;
import com.quaralia.core.utils.runtime.RuntimeHelper;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.frame.service.attach.api.IAttachService;
import com.quaralia.frame.service.attach.entity.FrameAttachInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;

/**
 * excel导入类
 *
 */
public class ExcelImportImpl {
    /**
     * Shared by the calling thread, the per-task worker threads and the history thread; messages
     * include the file name and MD5 so that lines from concurrent imports can be told apart.
     */
    private static final Logger log = LogUtil.getSLF4JLog(ExcelImportImpl.class);

    /**
     * 将文件和handler放入消息队列
     * 
     * @param fileMD5
     *            文件MD5
     * @param fileName
     *            文件名
     * @param excelHandler
     *            handler
     * @param userGuid
     *            用户guid
     * @param userName
     *            用户名
     */
    public void importExcel(ImportStatus old, String fileMD5, String fileName, ExcelImportHandler excelHandler,
            String userGuid, String userName) {
        if (log.isDebugEnabled()) {
            log.debug("开始进入excel排队等待----------->fileName=" + fileName + " md5=" + fileMD5);
        }
        // Sampled before this file's own status is registered below.
        boolean waitting = StatusService.isWaiting();
        ImportStatus status = new ImportStatus(fileMD5, fileName);
        // The status text is extended only when a freshly created status reports the queued state
        // and StatusService reports a wait. The extra text names the file being imported and the
        // files currently queued.
        if ("正在排队中".equals(status.getStatus()) && waitting) {
            status.setStatus("正在排队中 , 当前正在导入文件‘" + StatusService.currentImportFile() + "' , 目前正在处理中/排队的文件 ’"
                    + StatusService.currentQueueFile() + "'");
        }
        // Registered before the job is sent, so the status entry for this MD5 already exists when
        // doExcel starts updating it.
        StatusService.addImportStatus(status);
        // 将任务放入队列中
        ExcelProducer.send(old, fileMD5, fileName, excelHandler, userGuid, userName);
    }

    /**
     * 排队后的导入入口
     * 
     * @param old 之前导入出错时的状态，方便校验出错后修复。给null即视为全部新导入
     * @param fileMD5
     *            文件MD5
     * @param fileName
     *            文件名
     * @param excelHandler
     *            EXCEL导入处理类
     */
    public void doExcel(ImportStatus old, String fileMD5, String fileName, ExcelImportHandler excelHandler,
            String userGuid, String userName) {
        // Moves this MD5 from the queue bookkeeping to the current consumer; the history thread
        // calls removeCurrentConsumer once the run ends.
        StatusService.putCurrentConsumer(fileMD5, fileName);
        StatusService.removeQueueConsumer(fileMD5);
        try {
            // excel解析成sheet和行数据
            if (log.isDebugEnabled()) {
                log.debug("开始进入excel解析----------->fileName=" + fileName + " md5=" + fileMD5);
            }
            if (log.isDebugEnabled()) {
                log.debug("解析前的内存占用============================="+RuntimeHelper.usedMemory());
            }
            // The entire workbook is held in memory as row arrays for the rest of the run, and
            // both phases read the same sheets list.
            List<EpointSheet> sheets = parser(fileMD5, fileName);
            if (log.isDebugEnabled()) {
                log.debug("结束excel解析----------->fileName=" + fileName + " md5=" + fileMD5);
            }
            if (log.isDebugEnabled()) {
                log.debug("解析后的内存占用============================="+RuntimeHelper.usedMemory());
            }
            // 切分任务
            if (log.isDebugEnabled()) {
                log.debug("开始进入excel计算任务----------->fileName=" + fileName + " md5=" + fileMD5);
            }
            // The split is computed once and reused by both phases, so check and save task
            // boundaries come from the same handler.compute pass.
            HashMap<Integer, TaskSplit> split = compute(old, sheets, excelHandler);
            if (log.isDebugEnabled()) {
                log.debug("结束excel计算任务----------->fileName=" + fileName + " md5=" + fileMD5);
            }
            // Stays 0 when the check phase is skipped; each phase reassigns it to that phase's
            // total task count, which also sizes its latch.
            int num_event_processors = 0;
            // A retry whose previous status was already saving skips the check phase entirely and
            // goes straight to the isOK test below.
            if (old != null && old.getStatus().equalsIgnoreCase("正在保存中")) {
                // 表明之前检查通过了，问题是出在保存环节，所以只需要执行保存即可
                log.debug("之前已经成功check过了，无需再次check，直接跳过----------->fileName=" + fileName + " md5=" + fileMD5);
            }
            else {
                // check任务状态
                buildTaskStatus(fileMD5, fileName, split, "正在检查中");
                // 开始check数据
                if (log.isDebugEnabled()) {
                    log.debug("开始进入excel检查数据----------->fileName=" + fileName + " md5=" + fileMD5);
                }
                StatusService.updateImportStatus(fileMD5, "正在检查中");
                // 开启任务
                num_event_processors = getTaskCount(split, "正在检查中");
                // One count per task across all sheets. Each task thread counts down once in its
                // finally block, and splitTask counts down for any task it could not start, so
                // await returns only when every expected task is accounted for.
                CountDownLatch latch = new CountDownLatch(num_event_processors);
                splitTask(old, fileMD5, latch, excelHandler, sheets, num_event_processors, split, "正在检查中",
                        fileName);
                // Blocks the consumer thread until all check threads finish; rows are checked on
                // several threads at once through the same excelHandler instance.
                latch.await();
                if (log.isTraceEnabled()) {
                    log.debug("检查数据完成后的内存占用============================="+RuntimeHelper.usedMemory());
                }
            }
            // Whether saving may start is decided from the statuses that the check threads wrote.
            if (StatusService.isOK(fileMD5)) {
                // 开始保存
                buildTaskStatus(fileMD5, fileName, split, "正在保存中");
                if (log.isDebugEnabled()) {
                    log.debug("开始进入excel保存数据----------->fileName=" + fileName + " md5=" + fileMD5);
                }
                // buildTaskStatus has just cleared and rebuilt the entries for this MD5, so
                // check-phase task messages are gone from StatusService during saving.
                StatusService.updateImportStatus(fileMD5, "正在保存中");
                num_event_processors = getTaskCount(split, "正在保存中");
                CountDownLatch latchSave = new CountDownLatch(num_event_processors);
                splitTask(old, fileMD5, latchSave, excelHandler, sheets, num_event_processors, split, "正在保存中",
                        fileName);
                // Waits for all save threads, then isOK is read again because errors recorded by
                // the save threads decide the final outcome.
                latchSave.await();
                boolean isOk = StatusService.isOK(fileMD5);
                // finishImport receives true when saving failed and false when the save phase
                // finished cleanly.
                excelHandler.finishImport(!isOk);
                // 更改整个状态
                if (isOk) {
                    StatusService.updateImportStatus(fileMD5, "导入成功！", "成功导入！");
                    if (log.isDebugEnabled()) {
                        log.debug("完成excel导入----------->fileName=" + fileName + " md5=" + fileMD5);
                    }
                }
                else {
                    StatusService.updateImportStatus(fileMD5, "导入已终止，出现保存异常！", "保存失败！");
                }
                if (log.isTraceEnabled()) {
                    log.debug("保存完成后的内存占用============================="+RuntimeHelper.usedMemory());
                }
            }
            else {
                // Reached when the check phase did not pass; nothing is saved and finishImport is
                // not called.
                StatusService.updateImportStatus(fileMD5, "导入已终止，出现检查异常！", "检查失败！");
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            log.error("deal excel 发生异常,excel名称:" + fileName, e);
            // Any exception from parsing, splitting or waiting ends the run here, and the
            // exception's own message becomes the status detail.
            StatusService.updateImportStatus(fileMD5, "导入已终止，出现无法预估的异常，请联系管理员进行处理！", e.getMessage());
        }
        finally {
            // 记录导入历史，并在延迟后清理状态
            new Thread() {
                // Runs off the consumer thread, so doExcel returns without waiting for the history
                // insert or the three-minute delay.
                public void run() {
                    try {
                        // The history insert runs in its own data-source transaction: commit on
                        // success, rollback on any exception, and close in every case.
                        EpointFrameDsManager.begin(null);
                        IAttachService attachService = ContainerFactory.getContainInfo()
                                .getComponent(IAttachService.class);
                        FrameAttachInfo info = attachService.getMd5File(fileMD5);
                        ImportStatus status = StatusService.getImportStatus(fileMD5);
                        // Sheet details are listed for the final import status, serialized to JSON
                        // and stored with the history row.
                        List<SheetStatus> detail = StatusService.listSheetStatus(fileMD5, status.getStatus());
                        ExcelImportHistoryService eihs = new ExcelImportHistoryService();
                        ExcelImportHistory eih = new ExcelImportHistory();
                        eih.setRowguid(UUID.randomUUID().toString());
                        eih.setAttachguid(info.getAttachGuid());
                        eih.setOperatedate(new Date());
                        eih.setAttachmd5(fileMD5);
                        eih.setImportresult(status.getStatus());
                        eih.setImportdetail(JsonUtil.objectToJson(detail));
                        eih.setImportuserguid(userGuid);
                        eih.setOperateusername(userName);
                        eihs.insert(eih);
                        EpointFrameDsManager.commit();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        EpointFrameDsManager.rollback();
                    }
                    finally {
                        EpointFrameDsManager.close();
                    }
                    // Released after the history attempt whether or not it succeeded, before the
                    // delayed cleanup starts.
                    StatusService.removeCurrentConsumer(fileMD5);
                    // 延迟三分钟后再清理
                    try {
                        // Keeps the final status and task messages in StatusService for three
                        // minutes before clear removes them; an interrupt only ends the wait
                        // early.
                        Thread.sleep(3 * 60 * 1000);
                    }
                    catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // 清空对应的缓存
                    StatusService.clear(fileMD5);
                };
            }.start();
        }
    }

    /**
     * 对excel文件行进行全部解析，并返回所有行数据内容
     * 
     * @param fileName
     *            excel文件名
     * @return 返回所有excel内容
     */
    private List<EpointSheet> parser(String fileMD5, String fileName) {
        // Filled by the callback in the order rows are reported; final so the anonymous handler
        // can append to it.
        final List<EpointSheet> sheets = new ArrayList<EpointSheet>();
        // 定义sheet解析handler
        ExcelRowParserHandler handler = new ExcelRowParserHandler() {
            private static final long serialVersionUID = 6857016351151160669L;

            @Override
            public boolean parserExcelRowData(String filename, String sheetName, int sheetIndex, int curRow,
                    int totalRows, Object[] data) {
                // Sheets without rows are never reported, so the list position may differ from
                // sheetIndex. This assumes all rows of a sheet come before the next sheet starts.
                if (sheets.isEmpty() || sheets.get(sheets.size() - 1).getSheetIndex() != sheetIndex) {
                    EpointSheet sheet = new EpointSheet(filename, sheetName, sheetIndex);
                    sheets.add(sheet);
                }
                // Each reported row is appended as its raw Object[] to the most recently started
                // sheet.
                sheets.get(sheets.size() - 1).addData(data);
                return false;
            }
        };
        ExcelParser parser = new ExcelParser(fileName, handler);
        // The parsing status is published before parseExcel runs.
        StatusService.updateImportStatus(fileMD5, "正在解析中");
        parser.parseExcel();
        return sheets;
    }

    /**
     * 计算任务，主要是根据行号切分为子任务
     * 
     * @param old 之前导入出错时的状态，给null即视为全部新导入
     * @param sheets
     *            excel数据
     * @param excelHandler
     *            处理逻辑类
     * @return 返回拆分的状态
     */
    private HashMap<Integer, TaskSplit> compute(final ImportStatus old, final List<EpointSheet> sheets,
            ExcelImportHandler excelHandler) {
        // The linked map keeps sheets in parse order, so iteration in buildTaskStatus and
        // getTaskCount follows the sheet order.
        LinkedHashMap<Integer, TaskSplit> result = new LinkedHashMap<Integer, TaskSplit>();
        int sheetCount = sheets.size();
        for (EpointSheet sheet : sheets) {
            List<Object[]> datas = sheet.getDatas();
            // Row numbers passed to the handler are 0-based positions in the sheet's stored rows,
            // the same numbering the task end rows and doTask use.
            int totalRows = datas.size();
            int curRow = 0;
            // 设定任务拆分
            TaskSplit split = new TaskSplit(totalRows, sheet.getSheetName());
            // 开始计算任务
            // 将行分配给各个任务(从第一行开始)
            for (Object[] data : datas) {
                // The handler records task boundaries into split as it sees each row. Returning
                // true stops the scan for this sheet only, and the split is still stored.
                boolean stopAssigning = excelHandler.compute(sheet.getFileName(), sheetCount, sheet.getSheetName(),
                        sheet.getSheetIndex(), curRow, totalRows, data, split);
                if (stopAssigning) {
                    break;
                }
                curRow++;
            }
            // Keyed by sheetIndex rather than list position; splitTask looks up each sheet's split
            // by that key.
            result.put(sheet.getSheetIndex(), split);
        }

        return result;
    }

    /**
     * 构建初始化的状态，包括检查和保存的状态
     * 
     * @param fileMD5
     *            文件MD5
     * @param fileName
     *            文件名
     * @param splits
     *            任务拆分
     * @param status
     *            任务状态
     */
    private void buildTaskStatus(String fileMD5, String fileName, HashMap<Integer, TaskSplit> splits, String status) {
        // Wipes every status entry for this MD5 first, so each phase starts with fresh counters
        // and no messages left from an earlier phase.
        StatusService.clear(fileMD5);
        ImportStatus importStatus = new ImportStatus(fileMD5, fileName);
        importStatus.setStatus(status);
        StatusService.addImportStatus(importStatus);
        // 设定任务状态，包括多少个检验/保存的异常
        for (Map.Entry<Integer, TaskSplit> item : splits.entrySet()) {
            int sheetIndex = item.getKey();
            TaskSplit split = item.getValue();
            // 检查的状态 线程:行号
            LinkedHashMap<Integer, Integer> checkTask = split.getTaskCount("正在检查中");
            // 保存的状态 线程:行号
            LinkedHashMap<Integer, Integer> saveTask = split.getTaskCount("正在保存中");
            LinkedHashMap<Integer, Integer> task = null;
            // Both maps are read for every phase because the per-task totals below use the last
            // entries of both; only the chosen map sets the number of tasks.
            if ("正在保存中".equalsIgnoreCase(status)) {
                task = saveTask;
            }
            else {
                task = checkTask;
            }
            // 设定整个excel处理的total的任务数
            importStatus = StatusService.getImportStatus(fileMD5);
            // Registers how many tasks this sheet contributes to the phase, re-fetching the stored
            // status each iteration so counts set for earlier sheets are kept.
            importStatus.updateTasks(sheetIndex, task.size());
            StatusService.updateImportStatus(importStatus);
            // 设定每个任务的状态，包括总的行数，sheetName，线程号等
            int taskCount = task.size();
            // Number of header rows for the sheet, or 0 when the split has none; only the save
            // total subtracts it.
            int headRows = split.getHeaderRowIndex(sheetIndex) == null ? 0
                    : split.getHeaderRowIndex(sheetIndex).size();
            for (int taskIndex = 0; taskIndex < taskCount; taskIndex++) {
                // Every task of a sheet gets the same totals: the last check task's end row plus
                // one, and the last save task's end row plus one minus the header rows. For end
                // rows 99 and 99 with 2 header rows, that gives 100 rows to check and 98 to save.
                // Map keys are read as task indexes 0 to size-1.
                TaskStatus tt = new TaskStatus(fileMD5, fileName, split.getSheetName(), sheetIndex, taskIndex,
                        checkTask.get(checkTask.size() - 1) + 1,
                        saveTask.get(saveTask.size() - 1) + 1 - headRows);
                StatusService.addTaskStatus(tt);
            }
        }
    }

    /**
     * 具体切分任务,并且开始执行对应的任务
     * 
     * @param old 之前导入出错时的状态，给null即视为全部新导入
     * @param sheets
     *            excel数据
     * @param num_event_processors
     *            线程数
     * @param excelHandler
     *            处理类
     * @param latch
     *            用于检测所有进程进行结束
     * @param split
     *            任务设定
     * @param status
     *            检查/保存
     */
    private void splitTask(final ImportStatus old, String md5, CountDownLatch latch,
            ExcelImportHandler excelHandler, List<EpointSheet> sheets, int num_event_processors,
            HashMap<Integer, TaskSplit> split, final String status, final String fileName) {

        // 真正跑起来的线程数
        int taskThreads = 0;
        // Sheets are walked in list order, and each one looks up its own split by sheetIndex.
        for (final EpointSheet sheet : sheets) {
            List<Object[]> datas = sheet.getDatas();
            List<Object[]> temp = new ArrayList<Object[]>();
            int curRow = 0;
            int totalRows = datas.size();
            int sheetCount = sheets.size();
            TaskSplit one = (TaskSplit) split.get(sheet.getSheetIndex());
            LinkedHashMap<Integer, Integer> tasks = null;
            if ("正在检查中".equalsIgnoreCase(status)) {
                tasks = one.getTaskCount("正在检查中");
            }
            else {
                tasks = one.getTaskCount("正在保存中");
            }
            // A sheet with no tasks for this phase starts no threads and adds nothing to
            // taskThreads.
            final int taskCount = tasks.size();
            if (taskCount > 0) {
                int taskIndex = 0;
                for (Object[] data : datas) {
                    temp.add(data);
                    // A task ends at its stored end row, inclusive. With ends {0:49, 1:99} and 120
                    // rows, task 0 gets rows 0-49, task 1 gets rows 50-99, and rows 100-119 are
                    // never dispatched.
                    if (curRow == tasks.get(taskIndex)) {
                        // 进入真正的任务进程中
                        doTask(old, temp, curRow, totalRows, sheetCount, sheet, md5, taskIndex, latch, excelHandler,
                                num_event_processors, status);
                        taskThreads++;
                        taskIndex++;
                        // Stops once the last task of the sheet has been started.
                        if (taskIndex >= taskCount)
                            break;
                        // A new list is needed because the thread just started keeps reading the
                        // previous one.
                        temp = new ArrayList<Object[]>();
                    }
                    curRow++;
                }
            }
        }
        // A task whose end row is never reached, for example because it lies past the sheet's last
        // row, starts no thread. Counting down for such tasks keeps latch.await in doExcel from
        // blocking forever, and the split is logged for diagnosis.
        int j = num_event_processors - taskThreads;
        if (j > 0) {
            for (int n = 0; n < j; n++) {
                latch.countDown();
            }
            log.error("md5" + md5 + ",fileName:" + fileName);
            log.error("num_event_processors" + num_event_processors);
            log.error("taskThreads" + taskThreads);
            log.error("TaskSplit:" + JsonUtil.objectToJson(split));
        }
    }

    /**
     * 实际处理线程
     * 
     * @param old
     *            之前导入出错时的状态
     * @param datas
     *            行值
     * @param curRow1
     *            当前最大行号
     * @param totalRows
     *            当前sheet总行数
     * @param sheetCount
     *            sheet总个数
     * @param sheet
     *            sheet数据
     * @param md5
     *            文件md5
     * @param taskIndex
     *            任务序号
     * @param latch
     *            任务控制常量
     * @param excelHandler
     *            行处理逻辑类
     * @param num_event_processors
     *            任务数量
     * @param status
     *            状态：检查还是保存
     */
    private void doTask(final ImportStatus old, final List<Object[]> datas, final int curRow1, final int totalRows,
            final int sheetCount, final EpointSheet sheet, final String md5, final int taskIndex,
            final CountDownLatch latch, final ExcelImportHandler excelHandler, final int num_event_processors,
            final String status) {
        // Each task runs on a newly created thread with no pool, so the number of concurrent
        // threads equals the phase's task count.
        new Thread(new Runnable() {
            public void run() {
                try {
                    // 计算本任务的起始行号
                    int length = datas.size();
                    // curRow1 is the task's last row, so its first row is curRow1 - (length - 1);
                    // for example, 50 rows ending at row 99 start at row 50.
                    int curRow = curRow1 - (length - 1);
                    // 获取到之前的出错行号
                    List<Integer> errorRowIndex = null;
                    // On a retry, only rows listed as errors for this sheet in the previous status
                    // are processed, and the last non-empty match wins if several entries share
                    // the sheet. Without a previous error list, every row is processed.
                    if (old != null && old.getDetail() != null) {
                        for (SheetStatus oldSheet : old.getDetail()) {
                            if (oldSheet.getSheetIndex() == sheet.getSheetIndex()
                                    && oldSheet.getErrowRowIndex() != null && !oldSheet.getErrowRowIndex().isEmpty()) {
                                errorRowIndex = oldSheet.getErrowRowIndex();
                            }
                        }
                    }
                    for (Object[] data : datas) {
                        String msg = null;
                        // 判断之前是否已经出错过了，且没有修复，
                        boolean deal = false;
                        // 如果之前有导入过，则检查里面记录的错误行号
                        if (errorRowIndex != null) {
                            if (errorRowIndex.contains(curRow)) {
                                // 这是之前出错的行号，需要重新处理
                                deal = true;
                            }
                            // 如果不包含，则不作处理，deal这个值肯定是false
                        }
                        else {
                            // 如果不是的话，之前不存在错误，自然都要进行检查
                            deal = true;
                        }
                        // 如果需要处理，则处理。否则跳过
                        if (deal) {
                            try {
                                // The two booleans tell the handler whether this row is the first
                                // and whether it is the last of this task.
                                if ("正在检查中".equalsIgnoreCase(status)) {
                                    // 进行行的check,获取到的异常的消息
                                    msg = excelHandler.check(sheet.getFileName(), sheetCount, sheet.getSheetName(),
                                            sheet.getSheetIndex(), curRow, totalRows, data,
                                            curRow == (curRow1 - length + 1), curRow == curRow1);
                                }
                                else {
                                    // 保存行数据
                                    msg = excelHandler.saveRow(sheet.getFileName(), sheetCount, sheet.getSheetName(),
                                            sheet.getSheetIndex(), curRow, totalRows, data,
                                            curRow == (curRow1 - length + 1), curRow == curRow1);
                                }
                            }
                            catch (Exception e) {
                                // 如果不通过，则整个看做是异常的
                                StringBuilder sb = new StringBuilder();
                                // A row that throws becomes an error message, so the task moves on
                                // to the next row and the failure is recorded like any other
                                // message.
                                sb.append("excel ");
                                sb.append(status);
                                sb.append(" 发生异常,excel名称:");
                                sb.append(sheet.getFileName()).append(" sheetName:").append(sheet.getSheetName())
                                        .append(" 行数：").append(curRow);
                                log.error(sb.toString(), e);
                                msg = sb.toString();
                            }
                            // A non-blank message is recorded against this task together with its
                            // row number; a null or blank message means the row passed.
                            if (StringUtil.isNotBlank(msg)) {
                                TaskStatus ss = StatusService.getTaskStatus(md5, sheet.getSheetIndex(), taskIndex);
                                ss.addTaskMsg(msg, curRow);
                                // Progress is the 1-based position within the task, curRow +
                                // length - curRow1, so rows 50 and 99 of a task covering 50-99
                                // report 1 and 50. Rows that are skipped leave progress unchanged.
                                ss.setCurrentHandleRow(curRow + length - curRow1);
                                StatusService.updateTaskStatus(ss);
                            }
                            else {
                                TaskStatus ss = StatusService.getTaskStatus(md5, sheet.getSheetIndex(), taskIndex);
                                ss.setCurrentHandleRow(curRow + length - curRow1);
                                StatusService.updateTaskStatus(ss);
                            }
                        }
                        // Advances for skipped rows too, keeping curRow aligned with the position
                        // in datas.
                        curRow++;
                    }
                }
                catch (Exception e) {
                    log.error(
                            "excel " + status + " 发生异常,excel名称:" + sheet.getFileName() + " sheetName:" + sheet.getSheetName(),
                            e);
                }
                finally {
                    // Runs on every exit path, including errors outside the per-row catch, so the
                    // waiting consumer thread is released when this task thread ends.
                    latch.countDown();
                    if (log.isDebugEnabled()) {
                        log.debug("完成一次" + status + "任务----------->fileName=" + sheet.getFileName() + " md5=" + md5
                                + " 总共有=" + num_event_processors + "个任务,还有" + latch.getCount() + "个未完成");
                    }
                }
            }
        }).start();
    }

    /**
     * 获取总任务数量
     * 
     * @param splits
     *            各sheet的任务拆分
     * @param status
     *            检查/保存
     * @return 任务总数
     */
    private int getTaskCount(HashMap<Integer, TaskSplit> splits, String status) {
        // Sum of per-sheet task counts for the phase; doExcel uses it as the latch size, and
        // splitTask compares it with the threads it actually started.
        int count = 0;
        for (Map.Entry<Integer, TaskSplit> item : splits.entrySet()) {
            count += item.getValue().getTaskCount(status).size();
        }
        return count;
    }
}
