// Stand-in for Confluence's JobRunnerRequest: only the members the plugins call (none; the
// scheduler says which job is run and when, for its own log).
package com.atlassian.scheduler;

import com.atlassian.scheduler.config.JobId;

import java.util.Date;

public final class JobRunnerRequest {

    private final JobId jobId;
    private final Date startTime;

    public JobRunnerRequest(JobId jobId, Date startTime) {
        this.jobId = jobId;
        this.startTime = startTime;
    }

    public JobId getJobId() {
        return jobId;
    }

    public Date getStartTime() {
        return startTime;
    }
}
