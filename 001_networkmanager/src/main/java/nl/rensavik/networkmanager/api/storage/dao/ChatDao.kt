/*
 * Declares batch storage of chat messages and their removal by age in days.
 */
package nl.rensavik.networkmanager.api.storage.dao

import nl.rensavik.networkmanager.api.models.chat.ChatMessage

interface ChatDao {
    fun insertChatMessages(messageObjects: List<ChatMessage>): Boolean

    fun deleteMessagesOlderThenDays(days: Int)
}
