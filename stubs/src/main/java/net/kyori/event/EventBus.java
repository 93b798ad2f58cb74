// Stand-in for the kyori event-api bus (the version the plugin was written against is not served
// by any registry): only what the plugin calls.
package net.kyori.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

public final class EventBus<E> {
    private record Registration(Class<?> type, EventSubscriber<?> subscriber) {}

    private final Class<E> type;
    private final List<Registration> registrations = new CopyOnWriteArrayList<>();

    private EventBus(Class<E> type) {
        this.type = type;
    }

    public static <E> EventBus<E> create(Class<E> type) {
        return new EventBus<>(type);
    }

    public Class<E> type() {
        return type;
    }

    public <T extends E> void subscribe(Class<T> event, EventSubscriber<? super T> subscriber) {
        registrations.add(new Registration(event, subscriber));
    }

    public void unsubscribeIf(Predicate<EventSubscriber<?>> predicate) {
        registrations.removeIf(r -> predicate.test(r.subscriber()));
    }

    public boolean subscribed(Class<?> event) {
        for (Registration r : registrations) {
            if (r.type().isAssignableFrom(event)) return true;
        }
        return false;
    }

    /** Calls every subscriber whose type the event is an instance of, lowest post order first. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void post(E event) {
        List<Registration> matching = new ArrayList<>();
        for (Registration r : registrations) {
            if (r.type().isInstance(event)) matching.add(r);
        }
        matching.sort(Comparator.comparingInt(r -> r.subscriber().postOrder()));
        for (Registration r : matching) {
            try {
                ((EventSubscriber) r.subscriber()).on(event);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }
}
