// Stand-in for the Velocity proxy itself (not served by any registry): a plain working implementation.
package com.velocitypowered.proxy.standin;

import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.event.EventTask;
import com.velocitypowered.api.event.Subscribe;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Event bus. Each fired event is dispatched on an event thread: its handlers run one after the
 * other in PostOrder order (registration order within one order), and a returned EventTask is run
 * before the next handler. A handler that throws is logged and the others still run.
 */
public final class StandInEventManager implements EventManager {
    private static final Logger LOGGER = Logger.getLogger("StandInEventManager");

    private record Handler(Object plugin, Object listener, Method method, Class<?> eventType,
                           int order, long sequence) {
    }

    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final AtomicLong sequence = new AtomicLong();
    private final AtomicInteger pending = new AtomicInteger();
    private final Object idleLock = new Object();
    private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "standin-event");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Any object is accepted as the plugin here; Velocity refuses one that is not a loaded plugin
     * with an IllegalArgumentException.
     */
    @Override
    public void register(Object plugin, Object listener) {
        // An overriding method is registered once, not again for the method it overrides.
        Set<String> seen = new HashSet<>();
        for (Class<?> type = listener.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                Subscribe subscribe = method.getAnnotation(Subscribe.class);
                if (subscribe == null || !seen.add(method.getName() + Arrays.toString(method.getParameterTypes()))) {
                    continue;
                }
                // A handler that also takes a Continuation is refused here, though Velocity
                // accepts that two-parameter form.
                if (method.getParameterCount() != 1) {
                    throw new IllegalArgumentException("@Subscribe method " + method + " must take exactly one event parameter");
                }
                method.setAccessible(true);
                handlers.add(new Handler(plugin, listener, method, method.getParameterTypes()[0],
                        subscribe.order().ordinal(), sequence.getAndIncrement()));
            }
        }
    }

    @Override
    public void unregisterListeners(Object plugin) {
        handlers.removeIf(handler -> handler.plugin == plugin);
    }

    @Override
    public void unregisterListener(Object plugin, Object listener) {
        handlers.removeIf(handler -> handler.plugin == plugin && handler.listener == listener);
    }

    @Override
    public <E> CompletableFuture<E> fire(E event) {
        pending.incrementAndGet();
        return CompletableFuture.supplyAsync(() -> {
            try {
                dispatch(event);
                return event;
            } finally {
                if (pending.decrementAndGet() == 0) {
                    synchronized (idleLock) {
                        idleLock.notifyAll();
                    }
                }
            }
        }, executor);
    }

    private void dispatch(Object event) {
        List<Handler> matching = handlers.stream()
                .filter(handler -> handler.eventType.isInstance(event))
                .sorted(Comparator.comparingInt(Handler::order).thenComparingLong(Handler::sequence))
                .toList();
        for (Handler handler : matching) {
            try {
                Object returned = handler.method.invoke(handler.listener, event);
                if (returned instanceof EventTask task) {
                    task.execute();
                }
            } catch (InvocationTargetException e) {
                LOGGER.log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName() + " to " + handler.method, e.getCause());
            } catch (Throwable e) {
                LOGGER.log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName() + " to " + handler.method, e);
            }
        }
    }

    /**
     * Waits until no fired event is being dispatched (also events fired by handlers meanwhile).
     *
     * @return false if the timeout passed first
     */
    public boolean awaitIdle(long timeout, TimeUnit unit) throws InterruptedException {
        long deadline = System.nanoTime() + unit.toNanos(timeout);
        synchronized (idleLock) {
            while (pending.get() > 0) {
                long left = deadline - System.nanoTime();
                if (left <= 0) {
                    return false;
                }
                TimeUnit.NANOSECONDS.timedWait(idleLock, left);
            }
        }
        return true;
    }

    public void shutdown() {
        executor.shutdown();
    }
}
