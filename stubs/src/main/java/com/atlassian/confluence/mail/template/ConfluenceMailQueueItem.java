// Stand-in for Confluence's ConfluenceMailQueueItem: only the members the plugins call, plus
// the getters and the mail-server hook that the host's mail queue uses to deliver it.
package com.atlassian.confluence.mail.template;

import com.atlassian.core.task.Task;

import java.io.Serializable;
import java.util.function.Consumer;

/**
 * A mail waiting in the mail queue. send() hands it to the mail server of the queue that runs it.
 */
public class ConfluenceMailQueueItem implements Serializable {

    private static final ThreadLocal<Consumer<ConfluenceMailQueueItem>> MAIL_SERVER = new ThreadLocal<>();

    private final String to;
    private final String subject;
    private final String body;
    private final String mimeType;

    public ConfluenceMailQueueItem(String to, String subject, String body, String mimeType) {
        this.to = to;
        this.subject = subject;
        this.body = body;
        this.mimeType = mimeType;
    }

    /**
     * For the host's mail queue: runs the task with the mail server that send() delivers to.
     */
    public static void runWithMailServer(Consumer<ConfluenceMailQueueItem> mailServer, Task task) throws Exception {
        MAIL_SERVER.set(mailServer);
        try {
            task.execute();
        } finally {
            MAIL_SERVER.remove();
        }
    }

    public void send() {
        Consumer<ConfluenceMailQueueItem> mailServer = MAIL_SERVER.get();
        if (mailServer == null) {
            throw new IllegalStateException("No mail server: a mail is sent by the mail queue");
        }
        mailServer.accept(this);
    }

    public String getTo() {
        return to;
    }

    public String getSubject() {
        return subject;
    }

    public String getBody() {
        return body;
    }

    public String getMimeType() {
        return mimeType;
    }
}
