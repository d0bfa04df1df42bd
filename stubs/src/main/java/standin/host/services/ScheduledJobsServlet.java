// Stands in for Confluence's scheduled-jobs admin page: lists the jobs and runs one now.
package standin.host.services;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.config.JobId;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * GET lists each job: id, runner key, schedule, next run, last run and its outcome. POST with
 * {@code jobId} runs that job now and shows the page with the outcome; only a system
 * administrator may.
 */
class ScheduledJobsServlet extends HttpServlet {

    static final String PATH = "/admin/scheduledjobs.action";

    private static final Logger log = LoggerFactory.getLogger(ScheduledJobsServlet.class);

    private final SimpleSchedulerService scheduler;
    private final Predicate<String> isSystemAdmin;

    ScheduledJobsServlet(SimpleSchedulerService scheduler, Predicate<String> isSystemAdmin) {
        this.scheduler = scheduler;
        this.isSystemAdmin = isSystemAdmin;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        writePage(req, resp, null);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        if (user == null) {
            resp.setHeader("WWW-Authenticate", "Basic realm=\"Confluence\"");
            resp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Log in as a system administrator");
            return;
        }
        if (!isSystemAdmin.test(user.getName())) {
            resp.sendError(HttpServletResponse.SC_FORBIDDEN, "Only a system administrator may run a job");
            return;
        }
        String jobId = req.getParameter("jobId");
        if (jobId == null || jobId.isEmpty()
                || scheduler.getJobDetails(JobId.of(jobId)) == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, "No job [" + jobId + "]");
            return;
        }
        log.info("User [" + user.getName() + "] runs job [" + jobId + "] now");
        String message;
        try {
            JobRunnerResponse response = scheduler.runNow(JobId.of(jobId));
            message = "Ran " + jobId + ": " + (response == null ? "SUCCESS" : response);
        } catch (RuntimeException e) {
            message = "Ran " + jobId + ": FAILED: " + e;
        }
        writePage(req, resp, message);
    }

    private void writePage(HttpServletRequest req, HttpServletResponse resp, String message) throws IOException {
        resp.setContentType("text/html;charset=UTF-8");
        PrintWriter out = resp.getWriter();
        out.println("<!DOCTYPE html><html><head><title>Scheduled Jobs</title></head><body>");
        out.println("<h1>Scheduled Jobs</h1>");
        if (message != null) {
            out.println("<p id=\"outcome\">" + esc(message) + "</p>");
        }
        out.println("<table border=\"1\"><tr><th>Job id</th><th>Runner key</th><th>Schedule</th>"
                + "<th>Next run</th><th>Last run</th><th>Last outcome</th><th></th></tr>");
        String action = req.getContextPath() + PATH;
        for (SimpleSchedulerService.ScheduledJob job : scheduler.getScheduledJobs()) {
            String id = job.getJobId().toString();
            String runner = job.getJobRunnerKey()
                    + (scheduler.isJobRunnerRegistered(job.getJobRunnerKey()) ? "" : " (no runner registered)");
            out.println("<tr><td>" + esc(id) + "</td><td>" + esc(runner) + "</td><td>" + esc(job.getScheduleText())
                    + "</td><td>" + esc(job.getNextRunTime()) + "</td><td>" + esc(job.getLastRunTime())
                    + "</td><td>" + esc(job.getLastOutcome()) + "</td><td><form method=\"post\" action=\""
                    + esc(action + "?jobId=" + java.net.URLEncoder.encode(id, java.nio.charset.StandardCharsets.UTF_8))
                    + "\"><button type=\"submit\">Run now</button></form></td></tr>");
        }
        out.println("</table></body></html>");
    }

    private static String esc(Object value) {
        if (value == null) {
            return "";
        }
        return value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }
}
