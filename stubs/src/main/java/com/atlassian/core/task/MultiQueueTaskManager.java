// Stand-in for Confluence's MultiQueueTaskManager: only the members the plugins call.
package com.atlassian.core.task;

public interface MultiQueueTaskManager {

    /** Queues the task on the named queue ("mail" for mails); the queue runs it. */
    void addTask(String queueName, Task task);
}
