/*
 * Starts a separate host with the plugin, checks that enabling it schedules the virus scan and
 * virus mail jobs and registers the attachment calculation runner, then stops the host and checks
 * that all three are gone from the same scheduler.
 */
package com.cyririx.confluence.plugins.scheduler;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.atlassian.scheduler.config.JobId;
import com.cyririx.confluence.plugins.scheduler.job.CalculateAttachmentJobRunner;
import com.cyririx.confluence.plugins.scheduler.job.VirusScanningEmailJobRunner;
import com.cyririx.confluence.plugins.scheduler.job.VirusScanningJobRunner;

import standin.host.StandInHost;
import standin.host.services.SimpleSchedulerService;

/** Scheduled jobs: they are launched once the plugin is enabled, and removed when it is disabled. */
class JobSchedulerHostTest {

    @Test
    void jobsLaunchOnEnableAndGoAwayOnDisable() throws Exception {
        // The folder or jar that the plugin's classes were loaded from, handed to the new host as
        // the plugin to load.
        Path classes = Path.of(JobScheduler.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // A fresh host with its own temporary directory, apart from the shared one HostTestBase
        // uses.
        StandInHost host = StandInHost.start(0, null, Files.createTempDirectory("acc-scheduler"), List.of(classes));
        SimpleSchedulerService scheduler = host.platform().scheduler();
        List<String> launched = scheduler.getScheduledJobs().stream().map(job -> job.getJobId().toString()).toList();
        assertTrue(launched.contains(VirusScanningJobRunner.class.getName()), launched.toString());
        assertTrue(launched.contains(VirusScanningEmailJobRunner.class.getName()), launched.toString());
        assertTrue(scheduler.isJobRunnerRegistered(CalculateAttachmentJobRunner.jobRunnerKey));

        // Stopping the host disables the plugin; the scheduler reference is kept so it can be
        // checked afterwards.
        host.stop();

        // No job is left scheduled, the calculation runner is unregistered and the scan job's
        // details are gone.
        assertTrue(scheduler.getScheduledJobs().isEmpty());
        assertFalse(scheduler.isJobRunnerRegistered(CalculateAttachmentJobRunner.jobRunnerKey));
        assertFalse(scheduler.getJobDetails(JobId.of(VirusScanningJobRunner.class.getName())) != null);
    }
}
