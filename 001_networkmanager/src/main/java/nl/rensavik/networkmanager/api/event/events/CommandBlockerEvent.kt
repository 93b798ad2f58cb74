package nl.rensavik.networkmanager.api.event.events

import nl.rensavik.networkmanager.api.event.Cancellable
import nl.rensavik.networkmanager.api.event.Event
import nl.rensavik.networkmanager.api.models.commandblocker.BlockedCommand
import nl.rensavik.networkmanager.api.models.player.Player

/**
 * Posted when a command matches a blocker entry. Cancelling it lets the command through.
 */
class CommandBlockerEvent(
    val player: Player,
    val blockedCommand: BlockedCommand,
    val command: String
) : Event(), Cancellable {
    override var isCancelled: Boolean = false
}
