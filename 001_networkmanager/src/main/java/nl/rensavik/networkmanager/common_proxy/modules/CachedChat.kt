/*
 * Buffers chat messages in a synchronized list and writes them to storage in one DAO insert on
 * each reload.
 */
package nl.rensavik.networkmanager.common_proxy.modules

import java.util.ArrayList
import java.util.Collections

import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.cache.CacheModule
import nl.rensavik.networkmanager.api.cache.ModuleName
import nl.rensavik.networkmanager.api.models.chat.ChatMessage

class CachedChat(private val networkManager: NetworkManagerPlugin) : CacheModule(ModuleName.CHAT) {
    private val messages: MutableList<ChatMessage> = Collections.synchronizedList(ArrayList())

    override fun reload() {
        if (messages.isEmpty()) return
        // Only this snapshot is removed, and only when the insert reports success, so messages
        // added meanwhile or kept by a failed insert wait for the next reload.
        val currentMessages = ArrayList(messages)
        val result = networkManager.storage.dao.chatDao.insertChatMessages(currentMessages)
        if (result) {
            messages.removeAll(currentMessages.toSet())
        }
    }

    fun addMessage(message: ChatMessage) {
        messages.add(message)
    }
}
