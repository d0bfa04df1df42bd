// Stand-in for Confluence's SpaceCreateEvent: only the members the plugins call.
package com.atlassian.confluence.event.events.space;

import com.atlassian.confluence.spaces.Space;

public class SpaceCreateEvent {
    private final Space space;

    public SpaceCreateEvent(Space space) {
        this.space = space;
    }

    public Space getSpace() {
        return space;
    }
}
