/*
 * Applies a chat lock or unlock received over messaging on a proxy, then tells the affected
 * players and the executor. handle resolves the executor to the console or a loaded cached player,
 * switches the chat manager for the named server, and passes that server to notifyLock, which
 * picks the online players to alert by it.
 */
package nl.rensavik.networkmanager.common_proxy.messaging

import nl.rensavik.networkmanager.api.models.player.Player
import nl.rensavik.networkmanager.api.models.sender.Sender
import nl.rensavik.networkmanager.api.values.Message
import nl.rensavik.networkmanager.common.messaging.MessagingHandler
import nl.rensavik.networkmanager.common.messaging.data.ChatLockActionData
import nl.rensavik.networkmanager.common_proxy.plugin.NetworkManagerPluginProxyBase
import nl.rensavik.networkmanager.api.cache.modules.CachedPlayers

class ChatLockMessageHandler(private val networkManager: NetworkManagerPluginProxyBase) : MessagingHandler<ChatLockActionData>() {
    override fun getResultType() = ChatLockActionData::class.java

    override fun handle(data: ChatLockActionData) {
        if (!networkManager.platformType.isProxy) return
        val chatManager = networkManager.chatManager
        val cachedPlayers = networkManager.cacheManager.cachedPlayers
        // The elvis applies only to the player lookup: an executor who is neither the console nor
        // a loaded player ends handling before any lock change or message.
        val sender = if (cachedPlayers.isConsole(data.executor)) cachedPlayers.console else cachedPlayers.getIfLoaded(data.executor) ?: return
        if (data.lock) {
            chatManager.lockChat(data.server)
        } else {
            chatManager.unlockChat(data.server)
        }
        notifyLock(sender, cachedPlayers, data, if (data.lock) Message.CHATLOCK_LOCKED_ALERT else Message.CHATLOCK_UNLOCKED_ALERT)
        // A server value of "all", in any letter case, picks the network-wide confirmation. Any other value
        // picks the per-server one.
        sender.sendMessage(networkManager.getMessageComponent(sender, if (data.server.equals("all", ignoreCase = true)) if (data.lock) Message.CHATLOCK_LOCKED else Message.CHATLOCK_UNLOCKED else if (data.lock) Message.CHATLOCK_LOCKED_SERVER else Message.CHATLOCK_UNLOCKED_SERVER))
    }

    private fun notifyLock(sender: Sender, cachedPlayers: CachedPlayers, data: ChatLockActionData, message: Message) {
        // Placeholder values for the alert; a sender that is not a Player, such as the console,
        // fills displayname with its plain name.
        val replacements = mapOf<String, Any>(
            "playername" to sender.name,
            "displayname" to if (sender is Player) sender.displayName else sender.name,
            "servername" to data.server
        )
        for (player in cachedPlayers.players.values) {

            // A player gets the alert when the target is "all" or equals their server ignoring
            // case; for target "Lobby", a player on "lobby" is alerted.
            if (data.server.equals("all", ignoreCase = true) || player.server.equals(data.server, ignoreCase = true)) {
                player.sendMessage(message, replacements)
            }
        }
    }
}
