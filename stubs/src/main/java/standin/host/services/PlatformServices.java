// Stands in for Confluence's platform services (plugin settings, transactions, caches, the
// cluster, locks, events, the scheduler, the mail queue, the licence server, the access mode)
// and for its scheduled-jobs admin page.
package standin.host.services;

import com.atlassian.event.api.EventPublisher;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;

/**
 * One instance per host. The host registers {@link #beans()} in each plugin's context, adds the
 * admin page with {@link #register(ServletContextHandler)}, and calls {@link #stop()} last.
 */
public class PlatformServices {

    /** The stand-in's node when it is not clustered. */
    public static final String NODE_ID = "node-1";

    private final SimpleEventPublisher eventPublisher = new SimpleEventPublisher();
    private final SimpleSchedulerService schedulerService = new SimpleSchedulerService();
    private final MailQueueTaskManager taskManager;
    private final Map<String, Object> beans = new LinkedHashMap<>();
    private volatile Predicate<String> systemAdminCheck = name -> false;

    /** @param clusterNodes the cluster's node ids, this node first; empty: one node, not clustered */
    public PlatformServices(Path home, List<String> clusterNodes) {
        this.taskManager = new MailQueueTaskManager(home.resolve("mail"));
        beans.put("eventPublisher", eventPublisher);
        beans.put("schedulerService", schedulerService);
        beans.put("cacheManager", new MapCacheManager());
        beans.put("clusterManager", new NamedNodesClusterManager(NODE_ID, clusterNodes));
        beans.put("clusterLockService", new LocalClusterLockService());
        beans.put("taskManager", taskManager);
        beans.put("pluginSettingsFactory", new MemoryPluginSettingsFactory());
        beans.put("transactionTemplate", new SimpleTransactionTemplate());
        beans.put("pluginLicenseManager", new NoLicenceServer());
        beans.put("accessModeCompatService", new ReadWriteAccessMode());
    }

    /** Bean name to service; one name per service. */
    public Map<String, Object> beans() {
        return java.util.Collections.unmodifiableMap(beans);
    }

    public EventPublisher eventPublisher() {
        return eventPublisher;
    }

    /** The scheduler, for runNow and the list of scheduled jobs. */
    public SimpleSchedulerService scheduler() {
        return schedulerService;
    }

    /** Where sent mails are written, one file each. */
    public Path mailFolder() {
        return taskManager.getMailFolder();
    }

    /**
     * Says whether a user name is a system administrator; only they may run a job from the
     * scheduled-jobs page. Until set, no one may.
     */
    public void setSystemAdminCheck(Predicate<String> isSystemAdmin) {
        this.systemAdminCheck = isSystemAdmin;
    }

    /** Adds the scheduled-jobs page, {@code /admin/scheduledjobs.action}. */
    public void register(ServletContextHandler ctx) {
        ctx.addServlet(new ServletHolder(new ScheduledJobsServlet(schedulerService, name -> systemAdminCheck.test(name))),
                ScheduledJobsServlet.PATH);
    }

    public void stop() {
        schedulerService.stop();
    }
}
