/*
 * Runs one queued Excel import per event on a worker thread: it reads the fields that the
 * producer's translator copied into the ring-buffer slot and hands them to a new ExcelImportImpl,
 * logging before and after. The closing log line is not reached if the import throws.
 */
package com.quaralia.basic.faces.dataimport.excel.plan;

import com.quaralia.basic.faces.dataimport.excel.ExcelImportImpl;
import com.quaralia.core.utils.log.LogUtil;
import com.lmax.disruptor.WorkHandler;

import org.slf4j.Logger;

public final class ExcelConsumer implements WorkHandler<ExcelEvent>
{
    private static final Logger log = LogUtil.getSLF4JLog(ExcelConsumer.class);

    @Override
    public void onEvent(ExcelEvent event) throws Exception
    {
        // 处理导入
        log.info("开始进入excel消费者进行处理----------->fileName=" + event.getFileName() + " md5=" + event.getMd5());
        // A fresh importer per event keeps one import's instance state away from other workers and
        // later events.
        ExcelImportImpl excelImp = new ExcelImportImpl();
        excelImp.doExcel(event.getOld(), event.getMd5(), event.getFileName(), event.getExcelHandler(),
                event.getUserGuid(), event.getUserName());
        log.info("开始进入excel消费者完成处理----------->fileName=" + event.getFileName() + " md5=" + event.getMd5());
    }
}
