package nl.rensavik.networkmanager.api.models.chat

import java.util.UUID

/**
 * A logged chat line. The time is in epoch milliseconds.
 */
class ChatMessage(
    val sender: UUID,
    val type: ChatType,
    val server: String,
    val message: String,
    val ip: String?,
    val time: Long
) {
    /**
     * The channel a message was sent in; the id is what nm_chat stores.
     */
    enum class ChatType(val id: Int) {
        CHAT(1),
        PM(2),
        PARTY(3),
        FRIENDS(4),
        STAFFCHAT(5),
        ADMINCHAT(6)
    }
}
