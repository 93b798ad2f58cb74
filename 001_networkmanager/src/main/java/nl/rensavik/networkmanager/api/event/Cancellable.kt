package nl.rensavik.networkmanager.api.event

/**
 * An event a listener can cancel. Every listener still receives it, so each one checks
 * isCancelled itself and a later listener may set it back.
 */
interface Cancellable {
    var isCancelled: Boolean
}
