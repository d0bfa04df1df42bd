/*
 * Exposes administrator-facing REST endpoints under /scanning-status that report the attachment
 * scanning state of each node, decide whether a scanning alert banner should appear, and re-queue
 * or drop the attachments whose virus scan failed on a node. Every endpoint first checks the
 * request thread's user for Confluence administrator rights. The status, rescan and clear
 * endpoints answer 403 to other users, while the alert endpoint answers 204 so that non-admins
 * simply see no banner. Node data comes from AssignedNodeService, where an AssignedNode holds a
 * comma-separated string of error ids. Rescan resolves those ids through VirusScanErrorService,
 * passes each error's attachment details to AttachmentToScanService, and then clears the node's
 * error list. JSON bodies are built as strings by one shared Gson instance.
 */
package com.cyririx.confluence.plugins.rest;

import com.cyririx.confluence.plugins.ao.entity.AssignedNode;
import com.cyririx.confluence.plugins.ao.entity.VirusScanError;
import com.cyririx.confluence.plugins.ao.service.AssignedNodeService;
import com.cyririx.confluence.plugins.ao.service.AttachmentToScanService;
import com.cyririx.confluence.plugins.ao.service.VirusScanErrorService;
import com.cyririx.confluence.plugins.config.AttachmentCheckerConfig;
import com.cyririx.confluence.plugins.rest.beans.AlertBannerBean;
import com.cyririx.confluence.plugins.rest.beans.NodeStatusBean;
import com.atlassian.confluence.cluster.ClusterManager;
import com.atlassian.confluence.cluster.ClusterNodeInformation;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.google.gson.Gson;

import jakarta.inject.Inject;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/scanning-status")
public class AttachmentScanningStatusResource {
    private final static Logger logger = LoggerFactory.getLogger("com.akeles.plugins.acc.rest."+ AttachmentScanningStatusResource.class.getSimpleName());

    private final AssignedNodeService assignedNodeService;
    private final AttachmentCheckerConfig attachmentCheckerConfig;
    private final AttachmentToScanService attachmentToScanService;
    private final ClusterManager clusterManager;
    private final I18nResolver i18nResolver;
    /**
     * Created once in the constructor rather than injected, and reused by every request to
     * serialize beans into the JSON string returned as the entity.
     */
    private final Gson gson;
    private final PermissionManager permissionManager;
    private final VirusScanErrorService virusScanErrorService;
    
    @Inject
    public AttachmentScanningStatusResource(AssignedNodeService assignedNodeService,
                                            AttachmentCheckerConfig attachmentCheckerConfig,
                                            AttachmentToScanService attachmentToScanService,
                                            @ComponentImport ClusterManager clusterManager,
                                            @ComponentImport I18nResolver i18nResolver,
                                            @ComponentImport PermissionManager permissionManager,
                                            VirusScanErrorService virusScanErrorService) {
        this.assignedNodeService = assignedNodeService;
        this.attachmentCheckerConfig = attachmentCheckerConfig;
        this.attachmentToScanService = attachmentToScanService;
        this.clusterManager = clusterManager;
        this.gson = new Gson();
        this.i18nResolver = i18nResolver;
        this.permissionManager = permissionManager;
        this.virusScanErrorService = virusScanErrorService;
    }

    @GET
    @Path("/")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getStatus() {
        logger.debug("Get status");

        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        if (!permissionManager.isConfluenceAdministrator(user)) {
            logger.debug("["+user+ "] does not have admin permission to perform getStatus");
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        List<NodeStatusBean> nodes = new ArrayList<>();

        // In a cluster, a stored AssignedNode counts as active only if its id matches the
        // anonymized identifier of a node the cluster manager currently reports, so stored nodes
        // that have left the cluster show up as inactive.
        if (clusterManager.isClustered()) {
            // Collected into a Set so that each stored node's membership check in the loop below
            // is a hash lookup.
            Set<String> atlassianNodeIds = clusterManager.getAllNodesInformation()
                .stream()
                .map(ClusterNodeInformation::getAnonymizedNodeIdentifier)
                .collect(Collectors.toSet());

            logger.debug("Active nodes count [" + atlassianNodeIds.size() + "]");

            final List<AssignedNode> clusteredNodes = assignedNodeService.getAllAssignedNodes();
            logger.debug("AssignedNode count [" + clusteredNodes.size() + "]");

            for (AssignedNode node : clusteredNodes) {
                final String nodeStatus = atlassianNodeIds.contains(node.getNodeId()) ? "active" : "inactive";
                nodes.add(toNodeStatusBean(node, nodeStatus));
            }

            // Sorts on the status string, and "active" orders before "inactive", so live nodes
            // come first; List.sort is stable, so nodes with the same status keep the service's
            // order.
            nodes.sort(Comparator.comparing(NodeStatusBean::getNodeStatus));
        // Non-clustered instance
        } else {
            // A single-node instance reports exactly one entry, looked up with a null node id and
            // marked active; if no node is found, toNodeStatusBean yields an empty bean, so the
            // array still has one element.
            nodes.add(toNodeStatusBean(assignedNodeService.getAssignedNode(null), "active"));
        }

        return Response.ok(gson.toJson(nodes)).build();
    }

    /**
     * Never returns null: a null node gives an empty NodeStatusBean, and otherwise the bean
     * carries the node id, the given status, the error count and the paused flag.
     */
    @NotNull
    private NodeStatusBean toNodeStatusBean(AssignedNode node, String nodeStatus) {
        if(node == null) {
            return new NodeStatusBean();
        }

        final String nodeId = node.getNodeId();
        
        final String errorIds = node.getErrorIds();
        int errorCount = 0;
        // The count is the number of comma-separated ids: "12,15,19" gives 3, while null or ""
        // gives 0; String.split drops trailing empty strings, so "12,15," gives 2.
        if (errorIds != null && !errorIds.isEmpty()) {
           errorCount = errorIds.split(",").length;
        }

        final NodeStatusBean bean = new NodeStatusBean(nodeId, nodeStatus, errorCount,
                node.getIsPaused());
        logger.debug("Node ID ["+bean.getNodeId()+"]");
        logger.debug("Node status ["+bean.getNodeStatus()+"]");
        logger.debug("Node error count ["+bean.getErrorCount()+"]");
        logger.debug("Scanning paused on node? ["+bean.isPaused()+"]");
        return bean;
    }

    /**
     * Three checks run in order and each returns 204: the caller is not an administrator, virus
     * scanning is disabled in config, or no node has scanning paused. A banner body is produced
     * only when all three pass.
     */
    @GET
    @Path("/alert")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getAlertStatus() {
        logger.debug("Get scanning alert status");

        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        //check if the user is admin
        if (!permissionManager.isConfluenceAdministrator(user)) {
            logger.debug("["+user+ "] is not an admin, no alert required!");
            return Response.noContent().build();
        }

        if(!attachmentCheckerConfig.isVirusScanning()) {
            logger.debug("Virus scanning is disabled, no alert required!");
            return Response.noContent().build();
        }
        
        if (!assignedNodeService.hasPausedNodes()) {
            logger.debug("No paused nodes, no alert required!");
            return Response.noContent().build();
        }

        final String alertMessage;
        // Clustered and single-node instances use different message keys, so the banner wording
        // can refer to nodes only when there are several.
        if (clusterManager.isClustered()) {
            alertMessage = i18nResolver.getText("com.akeles.acc.alertBanner.virusScanning.clustered");
        } else {
            alertMessage = i18nResolver.getText("com.akeles.acc.alertBanner.virusScanning.nonClustered");
        }

        // The banner type is fixed to "error" because this banner is only reached when scanning is
        // paused somewhere.
        final AlertBannerBean alertBannerBean = new AlertBannerBean("error", alertMessage);

        logger.debug("Alert type ["+alertBannerBean.getType()+"]");
        logger.debug("Alert message ["+alertBannerBean.getMessage()+"]");

        return Response.ok(gson.toJson(alertBannerBean)).build();
    }

    /**
     * Answers 204 when the node has no recorded errors. Otherwise it re-queues each error's
     * attachment and returns a localized plain-text message with the number that were queued.
     */
    @POST
    @Path("/rescan")
    @Produces(MediaType.TEXT_PLAIN)
    public Response rescanAttachments(@QueryParam("nodeId") String nodeId) {

        logger.debug("Rescan attachments for node ID ["+nodeId+"]");

        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        if (!permissionManager.isConfluenceAdministrator(user)) {
            logger.debug("["+user+ "] does not have admin permission to perform rescanAttachments");
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        // The nodeId query parameter goes to the service as received; it is null when the
        // parameter is omitted.
        final List<Integer> errorIds = assignedNodeService.findErrorsByNodeId(nodeId);

        if (errorIds != null && !errorIds.isEmpty()) {
            int count = 0;

            for(VirusScanError error: virusScanErrorService.getVirusScanErrorsByIds(errorIds)) {
                // Only calls that return non-null are counted, so three errors with one null
                // return report 2.
                if (attachmentToScanService.addAttachmentToScan(error.getAttachmentId(), error.getVersion(),
                        error.getCreationDate(), error.getAttachedToId()) != null) {
                    count++;
                }
            }

            // Runs after the loop, so an exception while re-queuing leaves the node's errors in
            // place; once the loop completes, all of them are cleared, including any whose
            // re-queue returned null.
            assignedNodeService.clearErrors(nodeId);
            
            return Response.ok(i18nResolver.getText("com.akeles.acc.attachmentScanningStatus.message.reQueued", count)).build();
        } else {
            return Response.noContent().build();
        }
    }

    @POST
    @Path("/clear")
    @Produces({MediaType.APPLICATION_JSON})
    public Response clearErrors(@QueryParam("nodeId") String nodeId) {
        logger.debug("Clear errors for node ID ["+nodeId+"]");

        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        if (!permissionManager.isConfluenceAdministrator(user)) {
            logger.debug("["+user+ "] does not have admin permission to perform clearErrors");
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        assignedNodeService.clearErrors(nodeId);

        return Response.noContent().build();
    }
}
