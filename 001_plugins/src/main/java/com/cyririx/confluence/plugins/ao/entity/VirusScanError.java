package com.cyririx.confluence.plugins.ao.entity;

import java.util.Date;

import net.java.ao.Entity;

/**
 * One scan of an attachment version that ended in an infection or a scanner error, with the
 * scanner's exit code and output and the node that ran it.
 */
public interface VirusScanError extends Entity {

    long getAttachmentId();

    int getVersion();

    String getFileName();

    long getFileSize();

    Date getCreationDate();

    String getUserKey();

    long getAttachedToId();

    String getNodeId();

    int getExitCode();

    boolean getIsInfection();

    String getOutput();

    Date getExecDate();
}
