// Stand-in for Confluence's JobDetails: only the members the plugins call.
package com.atlassian.scheduler.status;

import java.util.Date;

public interface JobDetails {

    /** When the job runs next; null when it is not due again. */
    Date getNextRunTime();
}
