package nl.rensavik.networkmanager.common.messaging.data

import java.util.UUID

/**
 * A private message from one player to another, as the raw text the sender typed.
 */
class MsgMessageData(val sender: UUID, val receiver: UUID, val message: String)
