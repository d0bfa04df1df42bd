/*
 * Delays scheduling until three lifecycle signals have each arrived: Spring's afterPropertiesSet,
 * the PluginEnabledEvent for this plugin's key, and SAL's onStart. Each signal is recorded in a
 * synchronized EnumSet. The call that completes the set stops event listening and runs launchJobs
 * once. launchJobs registers the six job runners with SchedulerService and clears the running
 * flags of three jobs, under a cluster lock on clustered nodes. It then creates each job that has
 * no existing schedule. destroy unschedules every job id and unregisters every runner key. The
 * public schedule methods can also be called on their own after launch.
 */
package com.cyririx.confluence.plugins.scheduler;

import com.cyririx.confluence.plugins.config.AttachmentCheckerConfig;
import com.cyririx.confluence.plugins.scheduler.job.AttachmentAssignmentJobRunner;
import com.cyririx.confluence.plugins.scheduler.job.CalculateAttachmentJobRunner;
import com.cyririx.confluence.plugins.scheduler.job.MissingAttachmentScannerJobRunner;
import com.cyririx.confluence.plugins.scheduler.job.ViolationScannerJobRunner;
import com.cyririx.confluence.plugins.scheduler.job.VirusScanningEmailJobRunner;
import com.cyririx.confluence.plugins.scheduler.job.VirusScanningJobRunner;
import com.cyririx.confluence.plugins.utils.DateHelper;
import com.atlassian.beehive.ClusterLock;
import com.atlassian.beehive.ClusterLockService;
import com.atlassian.confluence.cluster.ClusterManager;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.RunMode;
import com.atlassian.scheduler.config.Schedule;
import com.atlassian.scheduler.status.JobDetails;

import java.util.Date;
import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.concurrent.GuardedBy;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@ExportAsService
@Component
public class JobScheduler implements LifecycleAware, DisposableBean, InitializingBean {

    /**
     * The logger category is a fixed string, not derived from this class, so logging settings must
     * name that string to change this output.
     */
    private static final Logger log = LoggerFactory.getLogger("com.akeles.plugins.acc.scheduler.JobScheduler");
    /**
     * Only a PluginEnabledEvent whose plugin key equals this string counts as the PLUGIN_ENABLED
     * signal.
     */
    private static final String pluginKey = "com.cyririx.confluence.plugins.AttachmentChecker4CONF";

    private final AttachmentCheckerConfig attachmentCheckerConfig;
    private final ClusterLockService clusterLockService;
    private final ClusterManager clusterManager;
    private final EventPublisher eventPublisher;
    private final SchedulerService schedulerService;
    private final AttachmentAssignmentJobRunner attachmentAssignmentJobRunner;
    private final CalculateAttachmentJobRunner calculateAttachmentJobRunner;
    private final MissingAttachmentScannerJobRunner missingAttachmentScannerJobRunner;
    private final ViolationScannerJobRunner violationScannerJobRunner;
    private final VirusScanningEmailJobRunner virusScanningEmailJobRunner;
    private final VirusScanningJobRunner virusScanningJobRunner;

    /**
     * Only read and changed inside the synchronized recordLifecycleEvent, so concurrent signals
     * from different threads see one consistent set.
     */
    @GuardedBy("this")
    private final Set<LifecycleEvent> lifecycleEvents = EnumSet.noneOf(LifecycleEvent.class);

    /**
     * The constructor only stores dependencies; listener registration and job setup wait for the
     * lifecycle signals.
     */
    @Autowired
    public JobScheduler(AttachmentCheckerConfig attachmentCheckerConfig,
                        final @ComponentImport ClusterLockService clusterLockService,
                        final @ComponentImport ClusterManager clusterManager,
                        final @ComponentImport EventPublisher eventPublisher,
                        final @ComponentImport SchedulerService schedulerService,
                        AttachmentAssignmentJobRunner attachmentAssignmentJobRunner,
                        CalculateAttachmentJobRunner calculateAttachmentJobRunner,
                        MissingAttachmentScannerJobRunner missingAttachmentScannerJobRunner,
                        ViolationScannerJobRunner violationScannerJobRunner,
                        VirusScanningEmailJobRunner virusScanningEmailJobRunner,
                        VirusScanningJobRunner virusScanningJobRunner)
    {
        this.attachmentCheckerConfig = attachmentCheckerConfig;
        this.clusterLockService = clusterLockService;
        this.clusterManager = clusterManager;
        this.eventPublisher = eventPublisher;
        this.schedulerService = schedulerService;
        this.attachmentAssignmentJobRunner = attachmentAssignmentJobRunner;
        this.calculateAttachmentJobRunner = calculateAttachmentJobRunner;
        this.missingAttachmentScannerJobRunner = missingAttachmentScannerJobRunner;
        this.violationScannerJobRunner = violationScannerJobRunner;
        this.virusScanningEmailJobRunner = virusScanningEmailJobRunner;
        this.virusScanningJobRunner = virusScanningJobRunner;
    }

    public void afterPropertiesSet() {
        // Registering before recording AFTER_PROPERTIES_SET lets onPluginEnabled receive the
        // enable event, which is one of the three signals needed to launch.
        eventPublisher.register(this);
        handleLifecycleEvent(JobScheduler.LifecycleEvent.AFTER_PROPERTIES_SET);
    }

    @EventListener
    public void onPluginEnabled(@NotNull PluginEnabledEvent event) {
        // Enable events for other plugins are ignored and leave the recorded set unchanged.
        if (pluginKey.equals(event.getPlugin().getKey())) {
            handleLifecycleEvent(JobScheduler.LifecycleEvent.PLUGIN_ENABLED);
        }
    }

    @Override
    public void onStart() {
        handleLifecycleEvent(JobScheduler.LifecycleEvent.LIFECYCLE_AWARE_ON_START);
    }

    @Override
    public void onStop() {
        // Nothing is unscheduled here; jobs and runners are removed only in destroy.
        log.debug("*** onStop ***");
    }

    @Override
    public void destroy() {

        // this is to get rid of the scheduled jobs
        log.debug("Unschedule CalculateAttachmentJobRunner [" + CalculateAttachmentJobRunner.jobId + "]");
        schedulerService.unscheduleJob(CalculateAttachmentJobRunner.jobId);

        log.debug("Unschedule MissingAttachmentScannerJobRunner [" + MissingAttachmentScannerJobRunner.JOB_ID + "]");
        schedulerService.unscheduleJob(MissingAttachmentScannerJobRunner.JOB_ID);

        log.debug("Unschedule ViolationScannerJobRunner [" + ViolationScannerJobRunner.JOB_ID + "]");
        schedulerService.unscheduleJob(ViolationScannerJobRunner.JOB_ID);

        log.debug("Unschedule VirusScanningJobRunner [" + VirusScanningJobRunner.jobId + "]");
        schedulerService.unscheduleJob(VirusScanningJobRunner.jobId);

        log.debug("Unschedule AttachmentAssignmentJobRunner [" + AttachmentAssignmentJobRunner.jobId + "]");
        schedulerService.unscheduleJob(AttachmentAssignmentJobRunner.jobId);

        log.debug("Unregister AttachmentAssignmentJobRunner [" + AttachmentAssignmentJobRunner.jobRunnerKey + "]");
        schedulerService.unregisterJobRunner(AttachmentAssignmentJobRunner.jobRunnerKey);

        log.debug("Unregister CalculateAttachmentJobRunner [" + CalculateAttachmentJobRunner.jobRunnerKey + "]");
        schedulerService.unregisterJobRunner(CalculateAttachmentJobRunner.jobRunnerKey);

        log.debug("Unregister MissingAttachmentScannerJobRunner [" + MissingAttachmentScannerJobRunner.JOB_RUNNER_KEY + "]");
        schedulerService.unregisterJobRunner(MissingAttachmentScannerJobRunner.JOB_RUNNER_KEY);

        log.debug("Unregister ViolationScannerJobRunner [" + ViolationScannerJobRunner.JOB_RUNNER_KEY + "]");
        schedulerService.unregisterJobRunner(ViolationScannerJobRunner.JOB_RUNNER_KEY);

        log.debug("Unregister VirusScanningJobRunner [" + VirusScanningJobRunner.jobRunnerKey + "]");
        schedulerService.unregisterJobRunner(VirusScanningJobRunner.jobRunnerKey);

        log.debug("Unschedule VirusScanningEmailJobRunner [" + VirusScanningEmailJobRunner.JOB_ID + "]");
        schedulerService.unscheduleJob(VirusScanningEmailJobRunner.JOB_ID);

        log.debug("Unregister VirusScanningEmailJobRunner [" + VirusScanningEmailJobRunner.JOB_RUNNER_KEY + "]");
        schedulerService.unregisterJobRunner(VirusScanningEmailJobRunner.JOB_RUNNER_KEY);

        // The listener may already have been unregistered in handleLifecycleEvent; this call
        // covers the case where launch never happened.
        eventPublisher.unregister(this);
    }

    private void handleLifecycleEvent(JobScheduler.LifecycleEvent event) {
        log.debug("onLifecycleEvent [" + event + "]");
        // Only the call that adds the last missing signal gets true, so launchJobs runs at most
        // once per instance.
        if (recordLifecycleEvent(event)) {
            log.debug("Got the last lifecycle event... Time to get started!");
            // Listening stops before launch because no further lifecycle events are needed once
            // all three are recorded.
            eventPublisher.unregister(this);
            try {
                launchJobs();
            } catch (Exception e) {
                // Any exception from launchJobs is logged and swallowed, so it does not propagate
                // to Spring, the event publisher or the SAL caller that delivered the signal.
                log.error("Unexpected error during launch", e);
            }
        }
    }

    private synchronized boolean recordLifecycleEvent(JobScheduler.LifecycleEvent event)
    {
        // add returns false for a value already present, so a repeated signal never counts.
        // Example: AFTER_PROPERTIES_SET gives size 1 and false, and PLUGIN_ENABLED gives size 2
        // and false. A second PLUGIN_ENABLED fails add and gives false. LIFECYCLE_AWARE_ON_START
        // gives size 3 == values().length and true. After that, every add fails.
        return lifecycleEvents.add(event) && lifecycleEvents.size() == JobScheduler.LifecycleEvent.values().length;
    }

    /**
     * Runners are registered before any job using them is scheduled, so the scheduler can find a
     * runner for each job it starts.
     */
    private void launchJobs()
    {
        // register CalculateAttachmentJobRunner
        schedulerService.registerJobRunner(CalculateAttachmentJobRunner.jobRunnerKey, calculateAttachmentJobRunner);

        String jobStartHour = attachmentCheckerConfig.getJobStartHour();
        String jobStartMinute = attachmentCheckerConfig.getJobStartMinute();
        String jobStartAmPm = attachmentCheckerConfig.getJobStartAmPm();

        // All three start-time parts must be non-empty, and an existing job is kept as it is, so a
        // changed start time in config is not applied here.
        if (!jobStartHour.isEmpty() && !jobStartMinute.isEmpty() && !jobStartAmPm.isEmpty()) {
            if (schedulerService.getJobDetails(CalculateAttachmentJobRunner.jobId) == null) {
                // DateHelper.getNextRunDate turns the hour, minute and AM/PM strings into the
                // first run date; later runs repeat at the job's daily interval.
                scheduleCalculateAttachmentJob(DateHelper.getNextRunDate(jobStartHour, jobStartMinute, jobStartAmPm));
            }
        }

        // register MissingAttachmentScannerJobRunner and clean up the missing-attachment-scan-running cluster flag
        initMissingAttachmentScanner();

        // register ViolationScannerJobRunner and clean up the violation-scan-running cluster flag
        initViolationScanner();

        // register VirusScannerEmailJobRunner and clean up the virus-scanning-email-running cluster flag
        initVirusScanningEmailJob();

        // register AttachmentAssignmentJobRunner
        schedulerService.registerJobRunner(AttachmentAssignmentJobRunner.jobRunnerKey, attachmentAssignmentJobRunner);

        // register VirusScanningJobRunner
        schedulerService.registerJobRunner(VirusScanningJobRunner.jobRunnerKey, virusScanningJobRunner);

        // create VirusScanningJob if it does not exist - do nothing otherwise
       scheduleVirusScanningJob();

        // create AttachmentAssignmentJob if it does not exist - do nothing otherwise
        if (attachmentCheckerConfig.isMissingFileCheck() || attachmentCheckerConfig.isVirusScanning()) {
            scheduleAttachmentAssignmentJob();
        }
    }

    /**
     * Registers the email runner, resets its running flag, then creates its daily cron job if none
     * exists.
     */
    private void initVirusScanningEmailJob(){
        schedulerService.registerJobRunner(VirusScanningEmailJobRunner.JOB_RUNNER_KEY, virusScanningEmailJobRunner);
        // On a single node, nothing else can be running the job at startup, so the flag is cleared
        // directly.
        if (!clusterManager.isClustered()) {
            attachmentCheckerConfig.setIsVirusScanningEmailJobRunning(false);
        } else {
            ClusterLock lock = clusterLockService.getLockForName(VirusScanningEmailJobRunner.LOCK_NAME);
            try {
                // The flag is cleared only if the cluster lock can be taken within 3 seconds. If
                // another holder keeps it longer, the flag is left as it is.
                if (lock.tryLock(3L, TimeUnit.SECONDS)) {
                    attachmentCheckerConfig.setIsVirusScanningEmailJobRunning(false);
                    lock.unlock();
                }
            } catch (InterruptedException e) {
                log.error("Interrupted while acquiring VirusScanningEmailJobRunner lock", e);
                // The interrupt status is restored so callers further up can still see the thread
                // was interrupted; the flag is then left unchanged.
                Thread.currentThread().interrupt();
            }
        }

        // create VirusScanningEmailJob if it does not exist - do nothing otherwise. Runs daily.
        if (schedulerService.getJobDetails(VirusScanningEmailJobRunner.JOB_ID) == null) {
            log.debug("Scheduling VirusScanningEmailJob...");
            JobConfig jobConfig = JobConfig.forJobRunnerKey(VirusScanningEmailJobRunner.JOB_RUNNER_KEY)
                    .withRunMode(RunMode.RUN_ONCE_PER_CLUSTER)
                    .withSchedule(Schedule.forCronExpression(VirusScanningEmailJobRunner.CRON_SCHEDULE));
            try {
                schedulerService.scheduleJob(VirusScanningEmailJobRunner.JOB_ID, jobConfig);
                // The job details are read back only to log the next run time the scheduler
                // computed.
                JobDetails jobDetails = schedulerService.getJobDetails(VirusScanningEmailJobRunner.JOB_ID);
                if (jobDetails != null) {
                    log.debug("Scheduled VirusScanningEmailJob!");
                    log.debug("VirusScanningEmailJob next run time [" + jobDetails.getNextRunTime() + "]");
                }
            } catch (SchedulerServiceException e) {
                log.error("Error scheduling VirusScanningEmailJob", e);
            }
        }
    }

    /**
     * Registers the missing-attachment runner, resets its running flag in the same way as the
     * email job, then schedules the scan if a start hour is set.
     */
    private void initMissingAttachmentScanner() {
        schedulerService.registerJobRunner(MissingAttachmentScannerJobRunner.JOB_RUNNER_KEY, missingAttachmentScannerJobRunner);
        if (!clusterManager.isClustered()) {
            attachmentCheckerConfig.setIsMissingAttachmentScanRunning(false);
        } else {
            ClusterLock lock = clusterLockService.getLockForName(MissingAttachmentScannerJobRunner.LOCK_NAME);
            try {
                // This follows the same rule as the email job: the flag is cleared only while this
                // node holds the lock, taken within 3 seconds.
                if (lock.tryLock(3L, TimeUnit.SECONDS)) {
                    attachmentCheckerConfig.setIsMissingAttachmentScanRunning(false);
                    lock.unlock();
                }
            } catch (InterruptedException e) {
                log.error("Interrupted while acquiring MissingAttachmentScannerJob lock", e);
                Thread.currentThread().interrupt();
            }
        }

        String missingAttachmentScannerStartHour = attachmentCheckerConfig.getMissingAttachmentScannerStartHour();
        String missingAttachmentScannerStartMinute = attachmentCheckerConfig.getMissingAttachmentScannerStartMinute();
        String missingAttachmentScannerStartAmPm = attachmentCheckerConfig.getMissingAttachmentScannerStartAmPm();

        // Only the start hour is tested for emptiness. Minute and AM/PM are passed to
        // DateHelper.getNextRunDate as they are.
        if (!StringUtils.isEmpty(missingAttachmentScannerStartHour)
                && schedulerService.getJobDetails(MissingAttachmentScannerJobRunner.JOB_ID) == null) {
            scheduleMissingAttachmentScannerJob(DateHelper.getNextRunDate(
                    missingAttachmentScannerStartHour, missingAttachmentScannerStartMinute, missingAttachmentScannerStartAmPm));
        }
    }

    /**
     * Registers the violation runner, clears its running flag in the same way, and creates the
     * daily scan when a start hour is configured.
     */
    private void initViolationScanner() {
        schedulerService.registerJobRunner(ViolationScannerJobRunner.JOB_RUNNER_KEY, violationScannerJobRunner);
        if (!clusterManager.isClustered()) {
            attachmentCheckerConfig.setIsViolationScanRunning(false);
        } else {
            ClusterLock lock = clusterLockService.getLockForName(ViolationScannerJobRunner.LOCK_NAME);
            try {
                if (lock.tryLock(3L, TimeUnit.SECONDS)) {
                    attachmentCheckerConfig.setIsViolationScanRunning(false);
                    lock.unlock();
                }
            } catch (InterruptedException e) {
                log.error("Interrupted while acquiring ViolationScannerJob lock", e);
                Thread.currentThread().interrupt();
            }
        }

        String violationScannerStartHour = attachmentCheckerConfig.getViolationScannerStartHour();
        String violationScannerStartMinute = attachmentCheckerConfig.getViolationScannerStartMinute();
        String violationScannerStartAmPm = attachmentCheckerConfig.getViolationScannerStartAmPm();

        // Only the start hour is tested for emptiness here, and an existing violation job is never
        // replaced by this method.
        if (!StringUtils.isEmpty(violationScannerStartHour)
                && schedulerService.getJobDetails(ViolationScannerJobRunner.JOB_ID) == null) {
            scheduleViolationScannerJob(DateHelper.getNextRunDate(
                    violationScannerStartHour, violationScannerStartMinute, violationScannerStartAmPm));
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    // Calculate Attachment Job
    ///////////////////////////////////////////////////////////////////////////////////////////

    public void scheduleCalculateAttachmentJob(Date startTime)
    {
        log.debug("Scheduling CalculateAttachmentJob...");
        JobConfig jobConfig = JobConfig.forJobRunnerKey(CalculateAttachmentJobRunner.jobRunnerKey)
                .withRunMode(RunMode.RUN_ONCE_PER_CLUSTER)
                 .withSchedule(Schedule.forInterval(CalculateAttachmentJobRunner.oneDayMillis,startTime));
        try {
            schedulerService.scheduleJob(CalculateAttachmentJobRunner.jobId, jobConfig);
            log.debug("Scheduled CalculateAttachmentJob!");
        } catch (SchedulerServiceException e) {
            log.error("Error scheduling CalculateAttachmentJob", e);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    // Missing Attachment Scanner Job
    ///////////////////////////////////////////////////////////////////////////////////////////

    public void scheduleMissingAttachmentScannerJob(Date startTime)
    {
        log.debug("Scheduling MissingAttachmentScannerJob...");
        JobConfig jobConfig = JobConfig.forJobRunnerKey(MissingAttachmentScannerJobRunner.JOB_RUNNER_KEY)
                .withRunMode(RunMode.RUN_ONCE_PER_CLUSTER)
                .withSchedule(Schedule.forInterval(MissingAttachmentScannerJobRunner.ONE_DAY_MILLIS,startTime));
        try {
            schedulerService.scheduleJob(MissingAttachmentScannerJobRunner.JOB_ID, jobConfig);
            // startTime is logged as the next run because the scheduler's own next run time is not
            // read back here.
            log.debug("Next run time [" + startTime + "]");
            log.debug("Scheduled MissingAttachmentScannerJob!");
        } catch (SchedulerServiceException e) {
            log.error("Error scheduling MissingAttachmentScannerJob", e);
        }

    }
    ///////////////////////////////////////////////////////////////////////////////////////////
    // Violation Scanner Job
    ///////////////////////////////////////////////////////////////////////////////////////////

    public void scheduleViolationScannerJob(Date startTime)
    {
        log.debug("Scheduling ViolationScannerJob...");
        JobConfig jobConfig = JobConfig.forJobRunnerKey(ViolationScannerJobRunner.JOB_RUNNER_KEY)
                .withRunMode(RunMode.RUN_ONCE_PER_CLUSTER)
                .withSchedule(Schedule.forInterval(ViolationScannerJobRunner.ONE_DAY_MILLIS,startTime));
        try {
            schedulerService.scheduleJob(ViolationScannerJobRunner.JOB_ID, jobConfig);
            if (schedulerService.getJobDetails(ViolationScannerJobRunner.JOB_ID) != null) {
                log.debug("Scheduled ViolationScannerJob!");
                log.debug("ViolationScannerJob next run time [" + startTime + "]");
            }
        } catch (SchedulerServiceException e) {
            log.error("Error scheduling ViolationScannerJob", e);
        }

    }


    ///////////////////////////////////////////////////////////////////////////////////////////
    // Attachment Assignment Job
    ///////////////////////////////////////////////////////////////////////////////////////////

    public void scheduleAttachmentAssignmentJob()
    {
        if (schedulerService.getJobDetails(AttachmentAssignmentJobRunner.jobId) == null) {
            log.debug("Scheduling AttachmentAssignmentJob...");
            JobConfig jobConfig = JobConfig.forJobRunnerKey(AttachmentAssignmentJobRunner.jobRunnerKey)
                    .withRunMode(RunMode.RUN_ONCE_PER_CLUSTER)
                    .withSchedule(Schedule.forInterval(AttachmentAssignmentJobRunner.oneMinuteMillis, new Date(System.currentTimeMillis() + 15000L)));
            try {
                schedulerService.scheduleJob(AttachmentAssignmentJobRunner.jobId, jobConfig);
                log.debug("Scheduled AttachmentAssignmentJob!");
            } catch (SchedulerServiceException e) {
                log.error("Error scheduling AttachmentAssignmentJob", e);
            }
        }
    }

    /**
     * Only the job is removed; the runner stays registered, so a later
     * scheduleAttachmentAssignmentJob call can recreate it.
     */
    public void unscheduleAttachmentAssignmentJob()
    {
        log.debug("Unscheduling AttachmentAssignmentJob...");
        schedulerService.unscheduleJob(AttachmentAssignmentJobRunner.jobId);
        log.debug("Unscheduled AttachmentAssignmentJob!");
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    // Virus Scanning Job
    ///////////////////////////////////////////////////////////////////////////////////////////

    public void scheduleVirusScanningJob()
    {
        if (schedulerService.getJobDetails(VirusScanningJobRunner.jobId) == null) {
            log.debug("Scheduling VirusScanningJob...");
            JobConfig jobConfig = JobConfig.forJobRunnerKey(VirusScanningJobRunner.jobRunnerKey)
                    .withRunMode(RunMode.RUN_LOCALLY)
                    .withSchedule(Schedule.forInterval(VirusScanningJobRunner.oneMinuteInMillis, new Date(System.currentTimeMillis() + 15000L)));
            try {
                schedulerService.scheduleJob(VirusScanningJobRunner.jobId, jobConfig);
                log.debug("Scheduled VirusScanningJob!");
            } catch (SchedulerServiceException e) {
                log.error("Error scheduling VirusScanningJob", e);
            }
        }
    }
///////////////////////////////////////////////////////////////////////////////////////////

    /**
     * The three one-time events that must occur before the jobs are launched.
     */
    enum LifecycleEvent
    {
        /**
         * Recorded by afterPropertiesSet once Spring has set up the bean.
         */
        AFTER_PROPERTIES_SET,
        /**
         * Recorded by onPluginEnabled, only for this plugin's key.
         */
        PLUGIN_ENABLED,
        /**
         * Recorded by onStart. Launch waits for all values of this enum, so adding one means its
         * event must also arrive first.
         */
        LIFECYCLE_AWARE_ON_START
    }
}
