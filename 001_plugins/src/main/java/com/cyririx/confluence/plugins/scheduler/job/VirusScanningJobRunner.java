/*
 * Drains a queue of attachment records: each attachment is copied to a temp file and run through
 * an external scanner process, and each non-zero exit is recorded and may lead to deletion, an
 * alert mail or a page comment. runJob first checks that a feature is enabled, that the site is
 * not read-only and that this node is not paused. It picks the node's queue when clustered or the
 * whole queue otherwise, then may make a second pass if the first was quick. scanAttachments
 * removes each handled entry and rechecks pause and read-only state between entries. The error
 * service's registerScanError result decides whether a paused-node mail goes out.
 */
package com.cyririx.confluence.plugins.scheduler.job;

import com.cyririx.confluence.plugins.ao.entity.AttachmentToScan;
import com.cyririx.confluence.plugins.ao.service.AssignedNodeService;
import com.cyririx.confluence.plugins.ao.service.AttachmentToScanService;
import com.cyririx.confluence.plugins.ao.service.VirusScanErrorService;
import com.cyririx.confluence.plugins.config.AttachmentCheckerConfig;
import com.cyririx.confluence.plugins.notification.MailService;
import com.cyririx.confluence.plugins.rest.beans.VirusScanErrorBean;
import com.cyririx.confluence.plugins.utils.AttachmentCheckerHelper;
import com.cyririx.confluence.plugins.utils.AttachmentHelper;
import com.cyririx.confluence.plugins.utils.StreamGobbler;
import com.cyririx.confluence.plugins.utils.VirusScanningJobHelper;
import com.atlassian.confluence.cluster.ClusterManager;
import com.atlassian.confluence.cluster.ClusterNodeInformation;
import com.atlassian.confluence.compat.api.service.accessmode.AccessModeCompatService;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;

import jakarta.inject.Inject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class VirusScanningJobRunner
    implements JobRunner
{
    /**
     * The logger uses a fixed category string instead of the class, so logging configuration must
     * name that string to control this job's output.
     */
    private static final Logger logger = LoggerFactory.getLogger( "com.akeles.plugins.acc.scheduler.VirusScanningJobRunner" );

    /**
     * Both the key and the id come from the fully qualified class name, so moving or renaming the
     * class changes how the scheduler identifies this job.
     */
    public static final JobRunnerKey jobRunnerKey = JobRunnerKey.of(VirusScanningJobRunner.class.getName());
    public static final JobId jobId = JobId.of(VirusScanningJobRunner.class.getName());
    public static final long oneMinuteInMillis = 60 * 1000;

    private final AccessModeCompatService accessModeService;
    private final AssignedNodeService assignedNodeService;
    private final AttachmentCheckerConfig attachmentCheckerConfig;
    private final AttachmentHelper attachmentHelper;
    private final AttachmentToScanService attachmentToScanService;
    private final ClusterManager clusterManager;
    private final MailService mailService;
    private final VirusScanErrorService virusScanErrorService;
    private final VirusScanningJobHelper virusScanningJobHelper;

    @Inject
    public VirusScanningJobRunner( AccessModeCompatService accessModeService,
        AssignedNodeService assignedNodeService,
        AttachmentCheckerConfig attachmentCheckerConfig,
        AttachmentHelper attachmentHelper,
        AttachmentToScanService attachmentToScanService,
        @ComponentImport ClusterManager clusterManager,
        MailService mailService,
        VirusScanErrorService virusScanErrorService,
        VirusScanningJobHelper virusScanningJobHelper )
    {
        this.accessModeService = accessModeService;
        this.assignedNodeService = assignedNodeService;
        this.attachmentCheckerConfig = attachmentCheckerConfig;
        this.attachmentHelper = attachmentHelper;
        this.attachmentToScanService = attachmentToScanService;
        this.clusterManager = clusterManager;
        this.mailService = mailService;
        this.virusScanErrorService = virusScanErrorService;
        this.virusScanningJobHelper = virusScanningJobHelper;
    }

    /**
     * Returns success without work when both features are off, and returns aborted when the site
     * is read-only or this node is paused before any scanning starts.
     */
    @Override
    public JobRunnerResponse runJob( @NotNull JobRunnerRequest request )
    {
        // The job proceeds if either feature is on; scanAttachments reads both flags again to
        // decide what each entry gets.
        if ( !attachmentCheckerConfig.isMissingFileCheck() &&
            !attachmentCheckerConfig.isVirusScanning() )
        {
            logger.debug( "Missing File Check and Virus Scanning disabled!" );
            return JobRunnerResponse.success();
        }

        logger.info( "Running scheduled job: VirusScanningJob" );

        if ( accessModeService.isReadOnlyAccessModeEnabled() )
        {
            logger.info( "Read-only access mode enabled! Abort virus scanning job!" );
            return JobRunnerResponse.aborted( "Job aborted because read-only access mode is enabled!" );
        }

        // Stays null when not clustered or when no node information is available; null then
        // selects the whole queue in fetchAttachmentsToScan and is also what isPaused and
        // registerScanError receive.
        String nodeId = null;
        if ( clusterManager.isClustered() )
        {
            ClusterNodeInformation thisNodeInformation = clusterManager.getThisNodeInformation();
            if ( thisNodeInformation != null )
            {
                nodeId = thisNodeInformation.getAnonymizedNodeIdentifier();
            }
        }

        logger.debug( "Node id [" + nodeId + "]" );

        if ( assignedNodeService.isPaused( nodeId ) )
        {
            return JobRunnerResponse.aborted( "Virus scanning is paused in current node [" + nodeId + "]" );
        }

        logger.debug( "Checking queue..." );

        AttachmentToScan[] attachmentsToScan = fetchAttachmentsToScan( nodeId );

        // Timing starts after the fetch, so only scanning time decides whether a second pass
        // happens.
        long startTime = System.nanoTime();

        if ( attachmentsToScan.length > 0 )
        {
            scanAttachments( attachmentsToScan, nodeId );
        }

        long endTime = System.nanoTime();

        // Each end is converted to whole milliseconds before subtracting, so the result can be off
        // by one: 1,500,000 ns and 2,600,000 ns give 2 - 1 = 1 ms.
        long diffInMillis = TimeUnit.NANOSECONDS.toMillis( endTime ) - TimeUnit.NANOSECONDS.toMillis( startTime );

        // A quick first pass leaves time for a second look at the queue
        if ( diffInMillis < ( 30 * 1000 ) )
        {
            // Pads the pass to ten seconds before looking again. A 4000 ms pass sleeps 6000 ms; a
            // 15000 ms pass does not sleep but still fetches again. An empty first pass sleeps the
            // full ten seconds. The second pass is not timed, so there is never a third.
            long sleepTimeInMillis = ( 10 * 1000 ) - diffInMillis;

            if ( sleepTimeInMillis > 0 )
            {
                sleep( sleepTimeInMillis );
            }

            logger.debug( "Checking queue again..." );

            AttachmentToScan[] attachmentsToScanAgain = fetchAttachmentsToScan( nodeId );

            if ( attachmentsToScanAgain.length > 0 )
            {
                scanAttachments( attachmentsToScanAgain, nodeId );
            }
        }

        logger.info( "End of scheduled job: VirusScanningJob" );

        return JobRunnerResponse.success();
    }

    /**
     * Restoring the interrupt flag means any later Thread.sleep on this thread, such as those in
     * waitForOutput, throws again at once instead of waiting.
     */
    private void sleep( long sleepTimeInMillis )
    {
        try
        {
            logger.debug( "Sleep " + sleepTimeInMillis );
            Thread.sleep( sleepTimeInMillis );
        }
        catch ( InterruptedException e )
        {
            logger.error( "Interrupted", e );
            Thread.currentThread().interrupt();
        }
    }

    /**
     * A null node id reads the unassigned global queue, and any other value reads that node's
     * entries. The total count is a separate query used only in the log line beside the number
     * actually retrieved.
     */
    private AttachmentToScan @NotNull [] fetchAttachmentsToScan( String nodeId )
    {
        AttachmentToScan[] attachmentsToScan;
        if ( nodeId == null )
        {
            attachmentsToScan = attachmentToScanService.getAttachmentToScan();
            logger.info( "Total AttachmentToScan count [" + attachmentToScanService.getAttachmentToScanCount() + "]" );
            logger.info( "Retrieved AttachmentToScan count [" + attachmentsToScan.length + "]" );
        }
        else
        {
            attachmentsToScan = attachmentToScanService.getAttachmentToScanForNode( nodeId );
            logger.info( "[" + nodeId + "] Total AttachmentToScan count [" +
                attachmentToScanService.getAttachmentToScanCountForNode( nodeId ) + "]" );
            logger.info( "[" + nodeId + "] Retrieved AttachmentToScan count [" +
                attachmentsToScan.length + "]" );
        }
        return attachmentsToScan;
    }

    /**
     * The configuration is read once per batch, so changes made while a batch runs apply only to
     * the next batch. An entry whose attachment cannot be loaded by id, version and creation date
     * is not scanned, but its queue entry is still removed.
     */
    private void scanAttachments( AttachmentToScan[] attachmentsToScan, String nodeId )
    {
        boolean isMissingFileCheck = attachmentCheckerConfig.isMissingFileCheck();
        boolean isVirusScanning = attachmentCheckerConfig.isVirusScanning();
        String scannerPath = attachmentCheckerConfig.getScannerPath();
        String scannerOption = attachmentCheckerConfig.getScannerOption();

        for ( AttachmentToScan attachmentToScan : attachmentsToScan )
        {
            long attachmentId = attachmentToScan.getAttachmentId();
            int version = attachmentToScan.getVersion();
            long attachedToId = attachmentToScan.getAttachedToId();
            Date attemptDate = attachmentToScan.getCreationDate();

            logger.info( "Attachment id [" + attachmentId +
                "] version [" + version +
                "] attached to id [" + attachedToId +
                "] with entity id [" + attachmentToScan.getID() + "]" );

            Attachment attachment = attachmentHelper.getAttachment( attachmentId, version, attemptDate );

            logger.debug( "Retrieved attachment [" + attachment + "]" );

            if ( attachment != null )
            {
                logger.debug( "Retrieved attachment is not null!" );
                // Starts as null so the finally block can pass whatever was created to
                // deleteTempFile, including null when saving failed before assignment.
                File tempFile = null;
                try
                {
                    tempFile = virusScanningJobHelper.saveAttachmentToTempFile( attachment );
                    // With scanning off and only the missing-file check on, the temp file is still
                    // saved, because the save is what exposes missing data through the exception
                    // below.
                    if ( isVirusScanning )
                    {
                        executeScan(
                            attachment,
                            attachmentToScan,
                            tempFile,
                            scannerPath,
                            scannerOption,
                            nodeId );
                    }
                }
                catch ( NullPointerException ex )
                {
                    logger.error( "NPE while getting attachment data", ex );
                    if ( isMissingFileCheck )
                    {
                        handleMissingAttachment( attachment, attachmentToScan );
                    }
                }
                finally
                {
                    AttachmentCheckerHelper.deleteTempFile( tempFile );
                }
            }
            // Runs for scanned, missing and unloadable attachments alike, so entries are not
            // retried. An exception other than a NullPointerException would escape before this
            // line and leave the entry queued.
            attachmentToScanService.deleteAttachmentToScan( attachmentToScan );

            // Checked after each entry, so a pause or a switch to read-only stops the batch, and
            // the remaining entries stay queued for a later run.
            if ( shouldStopJob( nodeId ) )
            {
                break;
            }
        }
    }

    /**
     * Called only from inside the non-null attachment branch, so attachment is non-null here. The
     * queue entry's stored id, version and creation date locate the attachment to delete.
     */
    private void handleMissingAttachment( Attachment attachment,
        @NotNull AttachmentToScan attachmentToScan )
    {
        boolean isDeleteIfInfected = attachmentCheckerConfig.isDeleteIfInfected();
        boolean isDeleteIfError = attachmentCheckerConfig.isDeleteIfError();
        boolean isEmailIfError = attachmentCheckerConfig.isEmailIfError();
        boolean isDeleted = attachmentHelper.deleteAttachmentIfRequired(
            isDeleteIfInfected,
            attachmentToScan.getAttachmentId(),
            attachmentToScan.getVersion(),
            attachmentToScan.getCreationDate() );

        // Builds the comment with the infected flag set to true and the delete-if-error and
        // email-if-error settings as they stand.
        if ( attachmentCheckerConfig.isVirusScanningCommentEnabled() )
        {
            String comment = virusScanningJobHelper.getInfectedOrErrorComment(
                attachment.getFileName(),
                attachment.getCreator(),
                true,
                isDeleteIfInfected,
                isDeleteIfError,
                isEmailIfError,
                isDeleted );
            virusScanningJobHelper.addCommentToContent(
                comment,
                attachmentToScan.getAttachedToId(),
                attachmentCheckerConfig.getVirusAlertActorUser() );
        }
    }

    /**
     * The pause check comes first, so a node that is both paused and read-only logs only the pause
     * reason; either condition returns true.
     */
    private boolean shouldStopJob( String nodeId )
    {
        boolean result = false;
        if ( assignedNodeService.isPaused( nodeId ) )
        {
            logger.info( "Virus scanning is paused in current node [" + nodeId + "]. Stopping job..." );
            result = true;
        }
        else if ( accessModeService.isReadOnlyAccessModeEnabled() )
        {
            logger.info( "Read-only access mode is enabled. Stopping job..." );
            result = true;
        }
        return result;
    }

    /**
     * A null temp file returns at once, so nothing is recorded, counted or mailed for that entry.
     */
    private void executeScan( @NotNull Attachment attachment,
        AttachmentToScan attachmentToScan,
        File tempFile,
        String scannerPath,
        String scannerOption,
        String nodeId )
    {
        if ( tempFile == null )
        {
            logger.debug( "Temp file is null!" );
            return;
        }

        String fileName = attachment.getFileName();
        logger.info( "Scanning [" + fileName + "]" );
        ConfluenceUser attachmentCreator = attachment.getCreator();
        long attachmentId = attachment.getId();
        Date timeExecuted = new Date();
        boolean shouldNotifyNodePaused = false;

        try
        {
            // The canonical path resolves relative parts and links, so the scanner receives an
            // absolute path to the copy.
            String[] command = buildCommand(
                scannerPath,
                scannerOption,
                tempFile.getCanonicalPath(),
                attachment );
            logger.info( "Executing [" + Arrays.toString( command ) + "]" );
            // Standard error is merged into standard output so one reader captures both. The
            // reader is started before waitFor so that a scanner filling its pipe buffer is not
            // left blocked.
            Process process = new ProcessBuilder( command )
                .redirectErrorStream( true )
                .start();

            StreamGobbler streamGobbler =
                new StreamGobbler( process.getInputStream(), "OUTPUT", true );
            streamGobbler.start();

            // There is no timeout here; the job thread blocks until the scanner exits.
            int exitStatusCode = process.waitFor();

            logger.info( "Exit status code [" + exitStatusCode + "]" );

            // This comment is added whatever the exit code, and before the code is examined.
            if ( attachment.getCreationDate() == null )
            {
                logger.debug( "Attachment creation date is null!" );
                String comment = virusScanningJobHelper.getNullCreationDateComment(
                    fileName,
                    attachmentToScan.getVersion(),
                    attachmentCreator );
                virusScanningJobHelper.addCommentToContent(
                    comment,
                    attachmentToScan.getAttachedToId(),
                    attachmentCheckerConfig.getVirusAlertActorUser() );
            }

            // Exit code 0 counts as clean, and nothing is stored, deleted or sent. Any other code
            // is split by isInfected, which also considers the scanner path, into infected or scan
            // error, and each case has its own delete and email settings.
            if ( exitStatusCode != 0 )
            {
                boolean isVirus = attachmentCheckerConfig.isInfected( exitStatusCode, scannerPath );

                boolean deleteFlag;
                boolean emailFlag;
                boolean isDeleteIfInfected = attachmentCheckerConfig.isDeleteIfInfected();
                boolean isDeleteIfError = attachmentCheckerConfig.isDeleteIfError();
                if ( isVirus )
                {
                    logger.debug( "Infected attachment [" + fileName +
                        "] id [" + attachmentId + "] found" );
                    deleteFlag = isDeleteIfInfected;
                    emailFlag = attachmentCheckerConfig.isEmailIfInfected();
                    logger.debug( "Delete if infected? [" + deleteFlag + "]" );
                    logger.debug( "Email if infected? [" + emailFlag + "]" );
                }
                else
                {
                    logger.debug( "Exit code is not virus code!" );
                    deleteFlag = isDeleteIfError;
                    emailFlag = attachmentCheckerConfig.isEmailIfError();
                    logger.debug( "Delete if error? [" + deleteFlag + "]" );
                    logger.debug( "Email if error? [" + emailFlag + "]" );
                }

                // Lets the reader finish before its output is copied into the error record; on
                // exit code 0 the output is never waited for.
                waitForOutput( streamGobbler );

                VirusScanErrorBean virusScanErrorBean = new VirusScanErrorBean(
                    nodeId,
                    exitStatusCode,
                    isVirus,
                    streamGobbler.getOutput() );

                long fileSize = resolveFileSize( attachment, attachmentToScan );

                Integer errorId = virusScanErrorService.addVirusScanError(
                    fileName,
                    fileSize,
                    attachmentCreator,
                    attachmentToScan,
                    virusScanErrorBean,
                    timeExecuted );

                // The returned flag says whether this error pauses the node; the mail goes out
                // after the try so that the IOException path can also trigger it.
                shouldNotifyNodePaused = assignedNodeService.registerScanError( nodeId, errorId );

                // The result, not the configured flag, is passed to the mail and comment so that
                // they report whether deletion actually happened.
                boolean wasDeleted = attachmentHelper.deleteAttachmentIfRequired(
                    deleteFlag,
                    attachmentToScan.getAttachmentId(),
                    attachmentToScan.getVersion(),
                    attachmentToScan.getCreationDate() );

                if ( emailFlag )
                {
                    // Unlike the executed command, this text points at the attachment's stored
                    // file path and not at the temp copy.
                    String cmdToScanForVirus = buildManualScanCommand(
                        scannerPath, scannerOption, attachment, attachmentToScan );
                    logger.debug( "Manual scan command [" + cmdToScanForVirus + "]" );
                    mailService.sendAttachmentAlert(
                        isVirus,
                        wasDeleted,
                        exitStatusCode,
                        fileName,
                        cmdToScanForVirus,
                        attachmentToScan.getAttachedToId(),
                        attachment );
                }

                if ( attachmentCheckerConfig.isVirusScanningCommentEnabled() )
                {
                    String comment = virusScanningJobHelper.getInfectedOrErrorComment(
                        fileName,
                        attachmentCreator,
                        isVirus,
                        isDeleteIfInfected,
                        isDeleteIfError,
                        emailFlag,
                        wasDeleted );
                    virusScanningJobHelper.addCommentToContent(
                        comment,
                        attachmentToScan.getAttachedToId(),
                        attachmentCheckerConfig.getVirusAlertActorUser() );
                }
            }
        }
        catch ( IOException e )
        {
            logger.error( "Error executing process", e );

            VirusScanErrorBean virusScanErrorBean = new VirusScanErrorBean(
                nodeId,
                -1,
                false,
                e.getMessage() );

            long fileSize = resolveFileSize( attachment, attachmentToScan );

            Integer errorId = virusScanErrorService.addVirusScanError(
                fileName,
                fileSize,
                attachmentCreator,
                attachmentToScan,
                virusScanErrorBean,
                timeExecuted );

            shouldNotifyNodePaused = assignedNodeService.registerScanError( nodeId, errorId );
        }
        catch ( InterruptedException e )
        {
            logger.error( "Process interrupted", e );
            Thread.currentThread().interrupt();
        }

        if ( shouldNotifyNodePaused )
        {
            mailService.sendScanningPausedEmail( nodeId );
        }
    }

    /**
     * A result of -1 means the size could not be read, so the attachment is loaded once more from
     * the queue entry's values. If that also fails, -1 is what gets stored with the error.
     */
    private long resolveFileSize( Attachment attachment, AttachmentToScan attachmentToScan )
    {
        long retVal = getFileSize( attachment );
        if ( retVal == -1 )
        {
            logger.debug( "Getting attachment again..." );
            attachment = attachmentHelper.getAttachment(
                attachmentToScan.getAttachmentId(),
                attachmentToScan.getVersion(),
                attachmentToScan.getCreationDate() );
            retVal = getFileSize( attachment );
        }
        return retVal;
    }

    /**
     * Returns -1 for a null attachment and for any exception from getFileSize, so callers must
     * treat -1 as unknown, not as a size.
     */
    public long getFileSize( Attachment attachment )
    {
        long retVal = -1;
        if ( attachment != null )
        {
            try
            {
                retVal = attachment.getFileSize();
            }
            catch ( Exception e )
            {
                logger.error( "Error getting attachment file size", e );
            }
        }
        return retVal;
    }

    // Gives the output reader up to five seconds to finish
    private void waitForOutput( StreamGobbler streamGobbler )
    {
        // Returns as soon as the reader thread ends; after five one-second sleeps it gives up, and
        // the output read next may be incomplete.
        int retryCount = 0;
        while ( retryCount < 5 )
        {
            if ( streamGobbler.isAlive() )
            {
                sleep( 1000 );
                retryCount++;
            }
            else
            {
                break;
            }
        }
    }

    /**
     * Produces scanner path, each space-separated option with placeholders expanded, then the temp
     * path. For example, option "--log ${attachment.id}" with id 42 gives [path, "--log", "42",
     * temp]. Double spaces inside the option yield empty arguments, and an empty option adds
     * nothing.
     */
    private String[] buildCommand(
        String scannerPath,
        String scannerOption,
        String tempFilePath,
        Attachment attachment )
    {
        List<String> commandList = new ArrayList<>();
        commandList.add( scannerPath );
        if ( !scannerOption.equals( "" ) )
        {
            // Placeholders are expanded per option so that their values cannot add arguments
            for ( String option : scannerOption.split( " " ) )
            {
                commandList.add( expandCommandPlaceholders( option, attachment ) );
            }
        }
        commandList.add( tempFilePath );
        return commandList.toArray( new String[0] );
    }

    /**
     * Produces a single string for the alert mail: path, the whole option expanded once, and the
     * stored file path. The version comes from the attachment object, while the ids come from the
     * queue entry.
     */
    @NotNull
    private String buildManualScanCommand( String scannerPath,
        @NotNull String scannerOption,
        @NotNull Attachment attachment,
        @NotNull AttachmentToScan attachmentToScan )
    {
        logger.debug( "Get manual scan command" );
        long attachedToId = attachmentToScan.getAttachedToId();
        long attachmentId = attachmentToScan.getAttachmentId();
        int version = attachment.getVersion();
        String attachmentArg = attachmentHelper.getAttachmentFilePath( attachment, attachmentId, version, attachedToId );
        return scannerPath + " " +
            (scannerOption.isEmpty() ? "" : expandCommandPlaceholders( scannerOption, attachment ) + " ") +
            attachmentArg;
    }

    @NotNull
    private String expandCommandPlaceholders( @NotNull String scannerOption,
        @NotNull Attachment attachment )
    {
        // String.replace matches the placeholder literally, not as a pattern, and replaces every
        // occurrence.
        String expanded = scannerOption.replace(
            "${attachment.id}",
            attachment.getIdAsString() );
        ConfluenceUser creator = attachment.getCreator();
        // A missing creator becomes "Anonymous"; for example "--user ${attachment.creator.name}"
        // with no creator expands to "--user Anonymous".
        return expanded.replace(
            "${attachment.creator.name}",
            creator == null ? "Anonymous" : creator.getName() );
    }
}
