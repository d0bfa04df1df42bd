// Stand-in for Confluence's Task: only the members the plugins call.
package com.atlassian.core.task;

public interface Task {

    void execute() throws Exception;
}
