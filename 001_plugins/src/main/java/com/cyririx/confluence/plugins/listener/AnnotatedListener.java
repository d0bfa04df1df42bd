/*
 * Declares six handlers, one per followed event type: four attachment events and two space events.
 * Each takes its event as the only argument and returns nothing, so whatever a handler changes
 * must be stored by the implementation itself.
 */
package com.cyririx.confluence.plugins.listener;

import com.atlassian.confluence.event.events.content.attachment.GeneralAttachmentCreateEvent;
import com.atlassian.confluence.event.events.content.attachment.GeneralAttachmentRemoveEvent;
import com.atlassian.confluence.event.events.content.attachment.GeneralAttachmentUpdateEvent;
import com.atlassian.confluence.event.events.content.attachment.GeneralAttachmentVersionRemoveEvent;
import com.atlassian.confluence.event.events.space.SpaceCreateEvent;
import com.atlassian.confluence.event.events.space.SpaceRemoveEvent;

/**
 * The attachment and space events the plugin follows to keep its per-space totals and tracking
 * records current.
 */
public interface AnnotatedListener {

    void onAttachmentCreate(GeneralAttachmentCreateEvent event);

    void onAttachmentUpdate(GeneralAttachmentUpdateEvent event);

    void onAttachmentRemove(GeneralAttachmentRemoveEvent event);

    /**
     * Kept apart from onAttachmentRemove, so an implementation can tell the loss of one version
     * from the loss of the whole attachment.
     */
    void onAttachmentVersionRemove(GeneralAttachmentVersionRemoveEvent event);

    void onSpaceCreate(SpaceCreateEvent event);

    void onSpaceRemove(SpaceRemoveEvent event);
}
