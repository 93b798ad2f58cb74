package nl.rensavik.networkmanager.api.event

import java.util.function.Consumer

/**
 * What EventBus.subscribe returns; pass it to EventBus.unsubscribe to remove the handler.
 */
interface EventSubscription<T : Event> {
    val eventClass: Class<T>
    val handler: Consumer<in T>

    /**
     * Hands the event to the handler.
     */
    fun on(event: T)

    /**
     * Lower values run first, see PostOrders.
     */
    fun postOrder(): Int
}
