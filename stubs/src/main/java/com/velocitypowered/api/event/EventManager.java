// Stand-in for the Velocity proxy API (not served by any registry): only what the plugin calls.
package com.velocitypowered.api.event;

import java.util.concurrent.CompletableFuture;

/**
 * Calls the {@link Subscribe} methods of registered listeners for each fired event.
 */
public interface EventManager {

    /**
     * Registers every {@link Subscribe} method of the listener. The event type is the method's
     * only parameter; handlers also receive subtypes of it.
     */
    void register(Object plugin, Object listener);

    void unregisterListeners(Object plugin);

    void unregisterListener(Object plugin, Object listener);

    /**
     * Calls the handlers in {@link PostOrder} order, waiting for each returned {@link EventTask},
     * and completes with the event (and the results the handlers set on it).
     */
    <E> CompletableFuture<E> fire(E event);
}
