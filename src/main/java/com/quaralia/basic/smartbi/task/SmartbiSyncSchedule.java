/*
 * Spring bean that, once its properties are set, builds its own in-memory Quartz scheduler and
 * registers SmartbiSyncJob on a 30-minute repeating trigger; destroy shuts that scheduler down, so
 * it relies on afterPropertiesSet having run first.
 */
package com.quaralia.basic.smartbi.task;

import java.util.Date;
import java.util.Properties;

import org.quartz.JobBuilder;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

/**
 * 启动时以 Quartz 调度 BI 组织增量同步（SmartbiSyncJob），每 30 分钟一次
 */
@Component
public class SmartbiSyncSchedule implements InitializingBean, DisposableBean
{
    public static final JobKey JOB_KEY = JobKey.jobKey("smartbiSyncJob", "smartbi");

    private static final int INTERVAL_MINUTES = 30;

    private Scheduler scheduler;

    @Override
    public void afterPropertiesSet() throws SchedulerException
    {
        Properties props = new Properties();
        // StdSchedulerFactory hands back an existing scheduler of the same name, so the identity
        // hash gives each bean instance its own.
        props.setProperty("org.quartz.scheduler.instanceName", "smartbi-" + System.identityHashCode(this));
        props.setProperty("org.quartz.scheduler.makeSchedulerThreadDaemon", "true");
        // One worker thread, so at most one job run of this scheduler executes at a time; daemon
        // threads do not keep the JVM alive.
        props.setProperty("org.quartz.threadPool.threadCount", "1");
        props.setProperty("org.quartz.threadPool.makeThreadsDaemons", "true");
        // RAM store: the job and trigger are lost on exit and rebuilt on the next start.
        props.setProperty("org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore");
        scheduler = new StdSchedulerFactory(props).getScheduler();
        // The first run comes one interval after startup, 30 × 60000 = 1,800,000 ms, not at
        // startup itself.
        scheduler.scheduleJob(JobBuilder.newJob(SmartbiSyncJob.class).withIdentity(JOB_KEY).build(),
                TriggerBuilder.newTrigger().startAt(new Date(System.currentTimeMillis() + INTERVAL_MINUTES * 60000L))
                        .withSchedule(SimpleScheduleBuilder.repeatMinutelyForever(INTERVAL_MINUTES)).build());
        scheduler.start();
    }

    @Override
    public void destroy() throws SchedulerException
    {
        scheduler.shutdown();
    }
}
