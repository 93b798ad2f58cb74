package nl.rensavik.networkmanager.api.event.events

import nl.rensavik.networkmanager.api.event.Cancellable
import nl.rensavik.networkmanager.api.event.Event
import nl.rensavik.networkmanager.api.models.player.Player

/**
 * Command is the typed command without its leading slash; commandWithSlash adds it.
 */
class PlayerCommandExecuteEvent(
    val player: Player,
    var command: String
) : Event(), Cancellable {
    override var isCancelled: Boolean = false

    val commandWithSlash: String
        get() = "/$command"
}
