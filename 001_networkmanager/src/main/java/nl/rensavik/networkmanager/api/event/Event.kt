package nl.rensavik.networkmanager.api.event

/**
 * Base of every NetworkManager event. isAsync marks events that are posted off the main thread;
 * it defaults to false.
 */
abstract class Event(val isAsync: Boolean = false) {
    /**
     * The simple class name of the event, e.g. "PlayerChatEvent".
     */
    val eventName: String
        get() = this.javaClass.simpleName
}
