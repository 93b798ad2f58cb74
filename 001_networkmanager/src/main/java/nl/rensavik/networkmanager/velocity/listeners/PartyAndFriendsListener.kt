/*
 * Records party and friend chat messages from the Party and Friends plugin into the cached chat
 * log. Each event adds one ChatMessage with the sender's UUID, current server name, IP address and
 * the current time. The two handlers differ only in the chat type and the text they store.
 */
package nl.rensavik.networkmanager.velocity.listeners

import com.velocitypowered.api.event.Subscribe
import de.simonsator.partyandfriends.velocity.api.events.message.FriendMessageEvent
import de.simonsator.partyandfriends.velocity.api.events.message.PartyMessageEvent
import nl.rensavik.networkmanager.api.models.chat.ChatMessage
import nl.rensavik.networkmanager.common_proxy.utils.ProxyUtils
import nl.rensavik.networkmanager.velocity.NMVelocityPlugin

class PartyAndFriendsListener(private val networkManager: NMVelocityPlugin) {
    @Subscribe
    fun onPartyMessage(event: PartyMessageEvent) {
        val cachedChat = networkManager.cacheManager.cachedChat
        cachedChat.addMessage(ChatMessage(
            event.sender.uniqueId,
            ChatMessage.ChatType.PARTY,
            event.sender.server.serverInfo.name,
            event.message,
            ProxyUtils.getIPFromSocketAddress(event.sender.player.remoteAddress),
            System.currentTimeMillis()
        ))
    }

    @Subscribe
    fun onFriendMessage(event: FriendMessageEvent) {
        val cachedChat = networkManager.cacheManager.cachedChat

        // Friend messages are stored with the receiver's name in front of the text, separated by a
        // space, so receiver "Sam" and message "hi" become "Sam hi".
        cachedChat.addMessage(ChatMessage(
            event.sender.uniqueId,
            ChatMessage.ChatType.FRIENDS,
            event.sender.server.serverInfo.name,
            "${event.receiver.name} ${event.message}",
            ProxyUtils.getIPFromSocketAddress(event.sender.player.remoteAddress),
            System.currentTimeMillis()
        ))
    }
}
