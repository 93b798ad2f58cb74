package nl.rensavik.networkmanager.common.messaging.data

import java.util.UUID

/**
 * Asks every proxy to lock or unlock the chat of a server ("all" for the whole network). The
 * executor is the UUID of the player or console that ran the command.
 */
class ChatLockActionData(val executor: UUID, val server: String, val lock: Boolean, val serverId: String)
