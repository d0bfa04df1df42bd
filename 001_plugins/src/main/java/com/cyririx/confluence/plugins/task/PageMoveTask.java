package com.cyririx.confluence.plugins.task;

import com.cyririx.confluence.plugins.ao.service.SpaceInfoService;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.spaces.Space;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Moves the attachment totals of pages moved to another space from the old space to the new one.
 * Run off the event thread by AnnotatedListenerImpl, so the move itself does not wait for it.
 */
public class PageMoveTask implements Runnable {
    private static final Logger logger = LoggerFactory.getLogger("com.akeles.plugins.acc.task.PageMoveTask");

    private final SpaceInfoService spaceInfoService;
    private final Space oldSpace;
    private final Space newSpace;
    private final List movedPageList;

    public PageMoveTask(SpaceInfoService spaceInfoService, Space oldSpace, Space newSpace, List movedPageList) {
        this.spaceInfoService = spaceInfoService;
        this.oldSpace = oldSpace;
        this.newSpace = newSpace;
        this.movedPageList = movedPageList;
    }

    /**
     * The size of every version of every attachment on the moved pages is taken off the old
     * space and added to the new one. A space without a SpaceInfo row is left as it is by
     * updateSpaceSize.
     */
    @Override
    public void run() {
        logger.debug("Moving attachment totals of [" + movedPageList.size() + "] page(s) from [" + oldSpace.getKey() + "] to [" + newSpace.getKey() + "]");
        try {
            long movedSize = 0L;
            for (Object movedPage : movedPageList) {
                movedSize += spaceInfoService.getPageAttachmentsSize((Page) movedPage);
            }
            logger.debug("Moved attachment size [" + movedSize + "]");

            spaceInfoService.updateSpaceSize(oldSpace.getKey(), movedSize, true);
            spaceInfoService.updateSpaceSize(newSpace.getKey(), movedSize, false);
            spaceInfoService.updateAttachmentsCount(oldSpace.getKey());
            spaceInfoService.updateAttachmentsCount(newSpace.getKey());
        } catch (RuntimeException e) {
            // Nobody waits for this task, so a failure is only logged.
            logger.error("Error moving attachment totals from [" + oldSpace.getKey() + "] to [" + newSpace.getKey() + "]", e);
        }
    }
}
