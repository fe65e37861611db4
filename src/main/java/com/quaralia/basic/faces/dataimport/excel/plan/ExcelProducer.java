/*
 * Queues Excel imports for background processing. A static initializer builds an 8192-slot
 * single-producer ring buffer and a worker pool of ExcelConsumer handlers, sized from the
 * excel_import_numbers setting. Each call to send registers the file with StatusService and then
 * publishes its arguments into a reused ring slot through TRANSLATOR. Exactly one worker of the
 * pool takes each slot and runs the import on it.
 */
package com.quaralia.basic.faces.dataimport.excel.plan;

import com.quaralia.basic.faces.dataimport.excel.ExcelImportHandler;
import com.quaralia.basic.faces.dataimport.excel.StatusService;
import com.quaralia.basic.faces.dataimport.excel.model.ImportStatus;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.log.LogUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.lmax.disruptor.BlockingWaitStrategy;
import com.lmax.disruptor.EventFactory;
import com.lmax.disruptor.EventTranslatorVararg;
import com.lmax.disruptor.IgnoreExceptionHandler;
import com.lmax.disruptor.RingBuffer;
import com.lmax.disruptor.Sequence;
import com.lmax.disruptor.WorkerPool;
import com.lmax.disruptor.util.DaemonThreadFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;

public class ExcelProducer
{
    private static final Logger log = LogUtil.getSLF4JLog(ExcelProducer.class);

    private static WorkerPool<ExcelEvent> workerPool = null;

    /**
     * Copies publishEvent's varargs into the reused slot by position, so the order here must match
     * the argument order in send's publishEvent call, which differs from send's own parameter
     * order.
     */
    private static final EventTranslatorVararg<ExcelEvent> TRANSLATOR = new EventTranslatorVararg<ExcelEvent>()
    {
        @Override
        public void translateTo(ExcelEvent event, long sequence, Object... args)
        {
            event.setMd5((String) args[0]);
            event.setFileName((String) args[1]);
            event.setExcelHandler((ExcelImportHandler) args[2]);
            event.setOld((ImportStatus) args[3]);
            event.setUserGuid((String) args[4]);
            event.setUserName((String) args[5]);
        }
    };

    /**
     * Written once in the static block and shared by every send call and every consumer.
     */
    private static final RingBuffer<ExcelEvent> ringBuffer;

    static
    {
        // 环形队列大小
        final int buffer_size = 1024 * 8;
        // 工厂对象，用于生产模型对象实例
        EventFactory<ExcelEvent> factorys = new EventFactory<ExcelEvent>()
        {
            @Override
            public ExcelEvent newInstance()
            {
                return new ExcelEvent();
            }
        };
        // 消费者数量，可以在外部配置文件中配置
        int NUM_WORKERS = 3;
        // A non-blank value that is not an integer makes parseInt throw, which fails class
        // initialization, so the first use of this class throws ExceptionInInitializerError.
        String excel_import_numbers = ConfigUtil.getConfigValue("excel_import_numbers");
        if (StringUtil.isNotBlank(excel_import_numbers))
        {
            NUM_WORKERS = Integer.parseInt(excel_import_numbers);
        }
        // 创建线程池
        ExecutorService executor = Executors.newFixedThreadPool(NUM_WORKERS, DaemonThreadFactory.INSTANCE);
        /**
         * 创建工作池对象
         */
        ExcelConsumer[] handlers = new ExcelConsumer[NUM_WORKERS];
        for (int i = 0; i < NUM_WORKERS; i++)
        {
            handlers[i] = new ExcelConsumer();
        }
        ringBuffer = RingBuffer.createSingleProducer(factorys, buffer_size, new BlockingWaitStrategy());
        // The empty barrier makes the workers follow the producer's cursor directly.
        // IgnoreExceptionHandler keeps a worker running after its import throws instead of
        // stopping the pool.
        workerPool = new WorkerPool<ExcelEvent>(ringBuffer, ringBuffer.newBarrier(new Sequence[0]),
                new IgnoreExceptionHandler(), handlers);
        // Gating on the worker sequences stops the producer from overwriting slots that are not
        // yet consumed, so publishEvent blocks once 8192 events are pending.
        ringBuffer.addGatingSequences(workerPool.getWorkerSequences());
        workerPool.start(executor);
    }

    /**
     * Synchronized because a single-producer ring buffer allows only one publishing thread at a
     * time.
     */
    public static synchronized void send(ImportStatus old, String md5, String fileName,
            ExcelImportHandler excelHandler, String userGuid, String userName)
    {
        log.info("WorkerPool is running----------:" + workerPool.isRunning());
        log.info("开始进入excel生产者进行队列处理----------->fileName=" + fileName + " md5=" + md5);
        // The status entry is recorded before publishing, so it exists before any consumer can
        // start on the event.
        StatusService.putQueueConsumer(md5, fileName);
        ringBuffer.publishEvent(TRANSLATOR, md5, fileName, excelHandler, old, userGuid, userName);
    }
}
