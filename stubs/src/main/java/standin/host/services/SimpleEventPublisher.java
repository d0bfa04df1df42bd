// Stands in for Confluence's event publisher: calls the registered listeners' @EventListener
// methods synchronously, on the publishing thread.
package standin.host.services;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.AnnotationUtils;

/**
 * Any object may be registered. On publish, every public method of a listener that carries
 * {@code @EventListener} (there or on the method it overrides) and takes one parameter whose type the event is an instance of gets the
 * event. A listener that throws is logged and the others still get the event. A listener may
 * unregister itself (or others) while it handles an event.
 */
public class SimpleEventPublisher implements EventPublisher {

    private static final Logger log = LoggerFactory.getLogger(SimpleEventPublisher.class);

    private final List<Object> listeners = new CopyOnWriteArrayList<>();

    @Override
    public void register(Object listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }
        if (listeners.stream().noneMatch(l -> l == listener)) {
            listeners.add(listener);
            log.debug("Registered listener [" + listener.getClass().getName() + "]");
        }
    }

    @Override
    public void unregister(Object listener) {
        if (listeners.removeIf(l -> l == listener)) {
            log.debug("Unregistered listener [" + listener.getClass().getName() + "]");
        }
    }

    @Override
    public void publish(Object event) {
        if (event == null) {
            throw new IllegalArgumentException("event is null");
        }
        log.debug("Publishing [" + event.getClass().getName() + "]");
        for (Object listener : listeners) {
            // Skips a listener that an earlier one unregistered during this publish.
            if (listeners.stream().noneMatch(l -> l == listener)) {
                continue;
            }
            for (Method method : listener.getClass().getMethods()) {
                if (method.isBridge() || AnnotationUtils.findAnnotation(method, EventListener.class) == null
                        || method.getParameterCount() != 1
                        || !method.getParameterTypes()[0].isInstance(event)) {
                    continue;
                }
                invoke(listener, method, event);
            }
        }
    }

    private void invoke(Object listener, Method method, Object event) {
        try {
            // The listener's class may be package-private in its plugin.
            method.setAccessible(true);
            method.invoke(listener, event);
        } catch (InvocationTargetException e) {
            log.error("Listener " + listener.getClass().getName() + "." + method.getName()
                    + " failed on " + event.getClass().getName(), e.getCause());
        } catch (IllegalAccessException e) {
            log.error("Cannot call listener " + listener.getClass().getName() + "." + method.getName(), e);
        }
    }
}
