// Stand-in for Confluence's EventPublisher: only the members the plugins call, plus publish,
// which the host calls for the events Confluence publishes.
package com.atlassian.event.api;

public interface EventPublisher {

    /** Each @EventListener method of the listener is called for events of its parameter's type. */
    void register(Object listener);

    void unregister(Object listener);

    void publish(Object event);
}
