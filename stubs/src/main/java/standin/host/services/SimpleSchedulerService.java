// Stands in for Confluence's scheduler service: runs the registered job runners on this one
// node, interval schedules on an executor and cron schedules through Spring's CronExpression.
package standin.host.services;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.RunMode;
import com.atlassian.scheduler.config.Schedule;
import com.atlassian.scheduler.status.JobDetails;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.support.CronExpression;

/**
 * A job is kept by its id with its runner key and schedule; it runs when due if a runner is
 * registered for its key. With one node, RUN_ONCE_PER_CLUSTER and RUN_LOCALLY run alike. An
 * interval schedule whose first run time has passed runs next on its beat (first run time plus a
 * whole number of intervals); an interval of 0 runs once. Runs of one job never overlap. A job
 * runs on a scheduler thread with no user and with its runner's class loader as the context
 * class loader.
 */
public class SimpleSchedulerService implements SchedulerService {

    private static final Logger log = LoggerFactory.getLogger(SimpleSchedulerService.class);

    private final Map<JobRunnerKey, JobRunner> runners = new ConcurrentHashMap<>();
    private final Map<JobId, ScheduledJob> jobs = new ConcurrentHashMap<>();
    private final ScheduledThreadPoolExecutor executor;

    public SimpleSchedulerService() {
        AtomicInteger threads = new AtomicInteger();
        this.executor = new ScheduledThreadPoolExecutor(4, r -> {
            Thread t = new Thread(r, "standin-scheduler-" + threads.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        this.executor.setRemoveOnCancelPolicy(true);
    }

    @Override
    public void registerJobRunner(JobRunnerKey jobRunnerKey, JobRunner jobRunner) {
        log.debug("Registering job runner [" + jobRunnerKey + "]");
        runners.put(jobRunnerKey, jobRunner);
    }

    /**
     * The runner's jobs stay scheduled; they do nothing until a runner is registered again.
     */
    @Override
    public void unregisterJobRunner(JobRunnerKey jobRunnerKey) {
        log.debug("Unregistering job runner [" + jobRunnerKey + "]");
        runners.remove(jobRunnerKey);
    }

    /**
     * A job with the same id is replaced.
     */
    @Override
    public void scheduleJob(JobId jobId, JobConfig jobConfig) throws SchedulerServiceException {
        if (jobId == null || jobConfig == null || jobConfig.getJobRunnerKey() == null) {
            throw new SchedulerServiceException("A job needs an id and a job runner key");
        }
        Schedule schedule = jobConfig.getSchedule();
        CronExpression cron = null;
        if (schedule != null && schedule.isCron()) {
            try {
                cron = CronExpression.parse(schedule.getCronExpression());
            } catch (IllegalArgumentException e) {
                throw new SchedulerServiceException("Invalid cron expression [" + schedule.getCronExpression() + "]", e);
            }
        } else if (schedule != null && schedule.getIntervalInMillis() < 0) {
            throw new SchedulerServiceException("Negative interval [" + schedule.getIntervalInMillis() + "]");
        }

        ScheduledJob job = new ScheduledJob(jobId, jobConfig, cron);
        synchronized (jobs) {
            ScheduledJob old = jobs.put(jobId, job);
            if (old != null) {
                old.cancel();
            }
            job.scheduleNext(System.currentTimeMillis());
        }
        log.info("Scheduled job [" + jobId + "] runner [" + job.getJobRunnerKey() + "] "
                + job.getScheduleText() + ", next run [" + job.getNextRunTime() + "]");
    }

    @Override
    public void unscheduleJob(JobId jobId) {
        synchronized (jobs) {
            ScheduledJob job = jobs.remove(jobId);
            if (job != null) {
                job.cancel();
                log.info("Unscheduled job [" + jobId + "]");
            }
        }
    }

    @Override
    public JobDetails getJobDetails(JobId jobId) {
        return jobs.get(jobId);
    }

    /**
     * For the host (tests and the scheduled-jobs page): runs the job now, as its schedule would,
     * and returns when it is done. A runner that throws makes this throw; no runner registered
     * for the job's key gives an aborted response.
     *
     * @throws IllegalArgumentException when no job has that id
     */
    public JobRunnerResponse runNow(JobId jobId) {
        ScheduledJob job = jobs.get(jobId);
        if (job == null) {
            throw new IllegalArgumentException("No job [" + jobId + "]");
        }
        log.info("Running job [" + jobId + "] now");
        Future<JobRunnerResponse> run = executor.submit(job::run);
        try {
            return run.get();
        } catch (ExecutionException e) {
            if (e.getCause() instanceof RuntimeException re) {
                throw re;
            }
            if (e.getCause() instanceof Error err) {
                throw err;
            }
            throw new IllegalStateException(e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while running job [" + jobId + "]", e);
        }
    }

    /**
     * For the host: the scheduled jobs, by id.
     */
    public List<ScheduledJob> getScheduledJobs() {
        List<ScheduledJob> list = new ArrayList<>(jobs.values());
        list.sort(Comparator.comparing(job -> job.getJobId().toString()));
        return list;
    }

    /** For the host: whether a runner is registered for the key. */
    public boolean isJobRunnerRegistered(JobRunnerKey jobRunnerKey) {
        return runners.containsKey(jobRunnerKey);
    }

    /** Stops the scheduler's threads; no job runs after this. */
    public void stop() {
        executor.shutdownNow();
        try {
            if (!executor.awaitTermination(10, TimeUnit.SECONDS)) {
                log.warn("Scheduler threads still running after 10 seconds");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * A scheduled job, with when it runs next and how its last run ended.
     */
    public final class ScheduledJob implements JobDetails {

        private final JobId jobId;
        private final JobConfig config;
        private final CronExpression cron;
        private final long scheduledAt = System.currentTimeMillis();
        private final Object runLock = new Object();
        private boolean cancelled;
        private ScheduledFuture<?> future;
        private volatile Date nextRunTime;
        private volatile Date lastRunTime;
        private volatile String lastOutcome;

        ScheduledJob(JobId jobId, JobConfig config, CronExpression cron) {
            this.jobId = jobId;
            this.config = config;
            this.cron = cron;
        }

        public JobId getJobId() {
            return jobId;
        }

        public JobRunnerKey getJobRunnerKey() {
            return config.getJobRunnerKey();
        }

        public RunMode getRunMode() {
            return config.getRunMode();
        }

        public String getScheduleText() {
            Schedule schedule = config.getSchedule();
            return schedule == null ? "once" : schedule.toString();
        }

        @Override
        public Date getNextRunTime() {
            return nextRunTime;
        }

        /** Null when it has not run. */
        public Date getLastRunTime() {
            return lastRunTime;
        }

        /** SUCCESS, ABORTED: message, or FAILED: exception; null when it has not run. */
        public String getLastOutcome() {
            return lastOutcome;
        }

        private synchronized void cancel() {
            cancelled = true;
            nextRunTime = null;
            if (future != null) {
                future.cancel(false);
            }
        }

        /**
         * Sets the run after the given time (not before now) on the executor, or none when the
         * schedule has no further run.
         */
        private synchronized void scheduleNext(long after) {
            if (cancelled || executor.isShutdown()) {
                return;
            }
            long now = System.currentTimeMillis();
            Long next = nextTime(Math.max(after, now));
            nextRunTime = next == null ? null : new Date(next);
            if (next != null) {
                future = executor.schedule(this::fire, Math.max(0L, next - now), TimeUnit.MILLISECONDS);
            }
        }

        private Long nextTime(long after) {
            Schedule schedule = config.getSchedule();
            if (cron != null) {
                // CronExpression gives the first match strictly after the given time.
                ZonedDateTime next = cron.next(ZonedDateTime.ofInstant(Instant.ofEpochMilli(after - 1), ZoneId.systemDefault()));
                return next == null ? null : next.toInstant().toEpochMilli();
            }
            // No schedule, or no first run time, means from when the job was scheduled.
            long first = schedule == null || schedule.getFirstRunTime() == null
                    ? scheduledAt : schedule.getFirstRunTime().getTime();
            long interval = schedule == null ? 0L : schedule.getIntervalInMillis();
            if (interval == 0L) {
                // Runs once: at its first run time, or now if that has passed.
                return lastRunTime == null ? Math.max(first, after) : null;
            }
            if (first >= after) {
                return first;
            }
            long beats = (after - first + interval - 1) / interval;
            return first + beats * interval;
        }

        private void fire() {
            Date due = nextRunTime;
            try {
                run();
            } catch (RuntimeException | Error e) {
                // Already logged and recorded by run(); the schedule goes on.
            }
            synchronized (jobs) {
                if (jobs.get(jobId) == this) {
                    scheduleNext(due == null ? System.currentTimeMillis() : due.getTime() + 1);
                }
            }
        }

        private JobRunnerResponse run() {
            synchronized (runLock) {
                JobRunner runner = runners.get(getJobRunnerKey());
                lastRunTime = new Date();
                if (runner == null) {
                    JobRunnerResponse response = JobRunnerResponse.aborted("No job runner registered for [" + getJobRunnerKey() + "]");
                    log.warn("Job [" + jobId + "]: " + response.getMessage());
                    lastOutcome = response.toString();
                    return response;
                }
                Thread thread = Thread.currentThread();
                ClassLoader previous = thread.getContextClassLoader();
                thread.setContextClassLoader(runner.getClass().getClassLoader());
                try {
                    log.debug("Job [" + jobId + "] starting");
                    JobRunnerResponse response = runner.runJob(new JobRunnerRequest(jobId, lastRunTime));
                    lastOutcome = response == null ? JobRunnerResponse.success().toString() : response.toString();
                    log.info("Job [" + jobId + "] ended: " + lastOutcome);
                    return response;
                } catch (RuntimeException | Error e) {
                    lastOutcome = "FAILED: " + e;
                    log.error("Job [" + jobId + "] failed", e);
                    throw e;
                } finally {
                    thread.setContextClassLoader(previous);
                }
            }
        }
    }
}
