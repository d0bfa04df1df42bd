/*
 * Holds the result of one virus scan on a node: the node id, exit code, infection flag and output
 * text. It can also carry a row id, an execution date and an attachment added after construction.
 * The annotated fields are what JAXB writes out.
 */
package com.cyririx.confluence.plugins.rest.beans;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;

@XmlRootElement
public class VirusScanErrorBean implements Serializable {

    @XmlElement
    private int id;

    @XmlElement
    private AttachmentBean attachment;

    @XmlElement
    private final String nodeId;

    @XmlElement
    private final int exitCode;

    @XmlElement
    private final boolean isInfection;

    @XmlElement
    private final String output;

    private String execDate;

    /**
     * This constructor leaves id at 0 and execDate null, and attachment stays null until
     * setAttachment is called.
     */
    public VirusScanErrorBean(String nodeId, int exitCode, boolean isInfection, String output) {
        this.nodeId = nodeId;
        this.exitCode = exitCode;
        this.isInfection = isInfection;
        this.output = output;
    }

    /**
     * Full form, setting id and execDate as well; attachment is still set separately through
     * setAttachment.
     */
    public VirusScanErrorBean(int id, String nodeId, int exitCode, boolean isInfection, String output, String execDate) {
        this.id = id;
        this.nodeId = nodeId;
        this.exitCode = exitCode;
        this.isInfection = isInfection;
        this.output = output;
        this.execDate = execDate;
    }

    public int getId() {
        return id;
    }

    public AttachmentBean getAttachment() {
        return attachment;
    }

    public void setAttachment(AttachmentBean attachment) {
        this.attachment = attachment;
    }

    public String getNodeId() {
        return nodeId;
    }

    public int getExitCode() {
        return exitCode;
    }

    public boolean isInfection() {
        return isInfection;
    }

    public String getOutput() {
        return output;
    }

    public String getExecDate() {
        return execDate;
    }
}
