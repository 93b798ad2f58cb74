/*
 * Carries a private message between two players. The message is a var so listeners can rewrite the
 * text, and isReply marks replies.
 */
package nl.rensavik.networkmanager.api.event.events

import nl.rensavik.networkmanager.api.event.Cancellable
import nl.rensavik.networkmanager.api.event.Event
import nl.rensavik.networkmanager.api.models.player.Player

class PrivateMessageEvent(
    val sender: Player,
    val receiver: Player,
    var message: String,
    val isReply: Boolean,
) : Event(), Cancellable {
    /**
     * Starts as false, and setting it to true marks the message as cancelled.
     */
    override var isCancelled: Boolean = false
}
