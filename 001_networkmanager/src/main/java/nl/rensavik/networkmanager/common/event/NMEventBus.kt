/*
 * Adapts the API event bus onto a kyori event bus typed to Event. Subscribing wraps each handler
 * in an NMEventSubscription and registers it under its event class, and the returned object is the
 * handle later passed to unsubscribe. Posting first checks for listeners and hands the event to
 * kyori only if some exist.
 */
package nl.rensavik.networkmanager.common.event

import java.util.function.Consumer

import nl.rensavik.networkmanager.api.event.Event
import nl.rensavik.networkmanager.api.event.EventBus
import nl.rensavik.networkmanager.api.event.EventSubscription

class NMEventBus : EventBus {
    private val eventBus: net.kyori.event.EventBus<Event> = net.kyori.event.EventBus.create(Event::class.java)

    override fun post(event: Event) {
        // Skips posting entirely when nothing is subscribed for the event's runtime class.
        if (!shouldPost(event.javaClass)) return
        eventBus.post(event)
    }

    // True when at least one subscriber listens for the given event class.
    fun <T: Event> shouldPost(clazz: Class<T>): Boolean {
        return this.eventBus.subscribed(clazz)
    }

    override fun <T : Event> subscribe(clazz: Class<T>, handler: Consumer<in T>): NMEventSubscription<T> {
        if (!Event::class.java.isAssignableFrom(clazz)) throw IllegalArgumentException("Class ${clazz.simpleName} is does not implement Event")

        val eventHandler = NMEventSubscription(clazz, handler)

        eventBus.subscribe(clazz, eventHandler)
        return eventHandler
    }

    override fun <T : Event> subscribe(clazz: Class<T>, handler: Consumer<in T>, postOrder: Int): NMEventSubscription<T> {
        if (!Event::class.java.isAssignableFrom(clazz)) throw IllegalArgumentException("Class ${clazz.simpleName} is does not implement Event")

        val eventHandler = NMEventSubscription(clazz, handler, postOrder)

        eventBus.subscribe(clazz, eventHandler)
        return eventHandler
    }

    override fun <T : Event> unsubscribe(subscriber: EventSubscription<T>) {
        // Matches by equals, which NMEventSubscription does not override, so only the exact object
        // returned by subscribe is removed.
        eventBus.unsubscribeIf { it == subscriber }
    }
}
