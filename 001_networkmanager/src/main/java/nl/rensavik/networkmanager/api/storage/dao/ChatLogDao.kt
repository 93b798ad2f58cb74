/*
 * Declares one insert of a chat log with its three UUIDs and server.
 */
package nl.rensavik.networkmanager.api.storage.dao

import java.util.UUID

interface ChatLogDao {
    fun insertChatLog(uniqueId: UUID, creator: UUID, tracked: UUID, server: String): Boolean
}
