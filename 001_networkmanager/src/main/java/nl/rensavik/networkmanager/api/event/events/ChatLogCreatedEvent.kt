/*
 * Reports a newly created chat log, naming its creator, the tracked player, the server and the
 * log's id.
 */
package nl.rensavik.networkmanager.api.event.events

import java.util.UUID

import nl.rensavik.networkmanager.api.event.Event
import nl.rensavik.networkmanager.api.models.player.Player

class ChatLogCreatedEvent(
    val creator: Player,
    val tracked: Player,
    val server: String,
    val chatLogId: UUID
) : Event() {
    /**
     * Declared as var with the starting text undefined, so that listeners can assign the log's
     * URL.
     */
    var chatLogUrl: String = "undefined"
}
