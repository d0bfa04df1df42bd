// Stands in for Confluence's task queues and its mail server: a task added to a queue runs at
// once, and a mail sent from the "mail" queue is written as a file to the mail folder and logged.
package standin.host.services;

import com.atlassian.confluence.mail.template.ConfluenceMailQueueItem;
import com.atlassian.core.task.MultiQueueTaskManager;
import com.atlassian.core.task.Task;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tasks run on the caller's thread, one at a time. A task that fails is logged and dropped; the
 * caller goes on. Each mail is a file {@code <time>-<n>.txt} holding the To, Subject and
 * Content-Type lines, a blank line and the body.
 */
public class MailQueueTaskManager implements MultiQueueTaskManager {

    private static final Logger log = LoggerFactory.getLogger(MailQueueTaskManager.class);

    private final Path mailFolder;
    private final AtomicInteger sent = new AtomicInteger();

    public MailQueueTaskManager(Path mailFolder) {
        this.mailFolder = mailFolder;
    }

    @Override
    public synchronized void addTask(String queueName, Task task) {
        log.debug("Running task of queue [" + queueName + "]");
        try {
            ConfluenceMailQueueItem.runWithMailServer(this::deliver, task);
        } catch (Exception e) {
            log.error("Task of queue [" + queueName + "] failed", e);
        }
    }

    public Path getMailFolder() {
        return mailFolder;
    }

    private void deliver(ConfluenceMailQueueItem item) {
        String name = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(new Date())
                + "-" + sent.incrementAndGet() + ".txt";
        String text = "To: " + item.getTo() + "\n"
                + "Subject: " + item.getSubject() + "\n"
                + "Content-Type: " + item.getMimeType() + "\n"
                + "\n"
                + item.getBody() + "\n";
        try {
            Files.createDirectories(mailFolder);
            Path file = mailFolder.resolve(name);
            Files.writeString(file, text, StandardCharsets.UTF_8);
            log.info("Mail sent to [" + item.getTo() + "] subject [" + item.getSubject() + "]: " + file);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot write mail to " + mailFolder, e);
        }
    }
}
