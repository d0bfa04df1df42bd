// Stand-in for Confluence's JobRunner: only the members the plugins call.
package com.atlassian.scheduler;

public interface JobRunner {

    JobRunnerResponse runJob(JobRunnerRequest request);
}
