/*
 * Wraps a handler as a kyori subscriber that carries its event class and a post order, which
 * defaults to 0.
 */
package nl.rensavik.networkmanager.common.event

import java.util.function.Consumer

import net.kyori.event.EventSubscriber

import nl.rensavik.networkmanager.api.event.Event
import nl.rensavik.networkmanager.api.event.EventSubscription

class NMEventSubscription<T : Event>(override val eventClass: Class<T>, override val handler: Consumer<in T>, private val postOrder: Int = 0) : EventSubscription<T>, EventSubscriber<T> {
    override fun on(event: T) {
        try {
            this.handler.accept(event)
        } catch (t: Throwable) {
            val s = "Unable to pass event ${event.eventName} to handler ${this.handler.javaClass.name}"
            println(s)
            t.printStackTrace()
        }
    }

    override fun postOrder(): Int {
        return this.postOrder
    }
}
