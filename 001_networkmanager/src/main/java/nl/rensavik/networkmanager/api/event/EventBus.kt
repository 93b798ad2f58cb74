/*
 * Defines how events are posted and how typed handlers are registered and removed. Each subscribe
 * call returns an EventSubscription, which is the value later handed to unsubscribe.
 */
package nl.rensavik.networkmanager.api.event

import java.util.function.Consumer

interface EventBus {
    fun post(event: Event)
    /**
     * A Kotlin call that leaves out priority binds to the two-argument overload below, because
     * overload resolution prefers the candidate that needs no default arguments.
     */
    fun <T : Event> subscribe(type: Class<T>, consumer: Consumer<in T>, priority: Int = PostOrders.NORMAL): EventSubscription<T>
    fun <T : Event> subscribe(type: Class<T>, consumer: Consumer<in T>): EventSubscription<T>
    fun <T : Event> unsubscribe(subscription: EventSubscription<T>)
}

/**
 * Subscribes a handler for the event type given as the type argument.
 */
inline fun <reified T : Event> EventBus.subscribe(noinline handler: (T) -> Unit, priority: Int = PostOrders.NORMAL): EventSubscription<T> =
    subscribe(T::class.java, Consumer(handler), priority)
