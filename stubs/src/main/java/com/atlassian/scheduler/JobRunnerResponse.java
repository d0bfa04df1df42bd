// Stand-in for Confluence's JobRunnerResponse: only the members the plugins call.
package com.atlassian.scheduler;

/**
 * Only SUCCESS and ABORTED here; Atlassian's scheduler also reports FAILED and UNAVAILABLE.
 */
public final class JobRunnerResponse {

    /** How a run ended. */
    public enum RunOutcome { SUCCESS, ABORTED }

    private final RunOutcome runOutcome;
    private final String message;

    private JobRunnerResponse(RunOutcome runOutcome, String message) {
        this.runOutcome = runOutcome;
        this.message = message;
    }

    public static JobRunnerResponse success() {
        return new JobRunnerResponse(RunOutcome.SUCCESS, null);
    }

    public static JobRunnerResponse aborted(String message) {
        return new JobRunnerResponse(RunOutcome.ABORTED, message);
    }

    public RunOutcome getRunOutcome() {
        return runOutcome;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return message == null ? runOutcome.name() : runOutcome + ": " + message;
    }
}
