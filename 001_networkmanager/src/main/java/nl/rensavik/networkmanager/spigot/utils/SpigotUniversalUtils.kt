package nl.rensavik.networkmanager.spigot.utils

import net.kyori.adventure.text.Component
import nl.rensavik.networkmanager.api.exceptions.LanguageMessageNotFoundException
import nl.rensavik.networkmanager.api.models.message.TranslatableMessage
import nl.rensavik.networkmanager.api.models.player.Player
import nl.rensavik.networkmanager.api.models.sender.Sender
import nl.rensavik.networkmanager.api.utils.IUniversalUtils
import nl.rensavik.networkmanager.api.utils.adventure.toTagResolver
import nl.rensavik.networkmanager.spigot.NetworkManager

/**
 * The staff and player-list helpers on a server, which reach the players on this server only.
 */
class SpigotUniversalUtils(private val networkManager: NetworkManager) : IUniversalUtils {

    /**
     * The names of the players online here; a server has no RedisBungee.
     */
    override fun getPlayers(sender: Sender, tryRedisBungee: Boolean): MutableList<String> =
        networkManager.onlinePlayers.values.toMutableList()

    @Deprecated("No longer being used")
    override fun sendMessageToStaff(s: String, server: String, vararg permissions: String) {
        staff(server, *permissions).forEach { it.sendMessage(s) }
    }

    override fun sendComponentMessageToStaff(message: Component, server: String, vararg permissions: String) {
        staff(server, *permissions).forEach { it.sendMessage(message) }
    }

    /**
     * Each staff member gets the message in their own language; the console always gets it.
     */
    override fun sendTranslatableMessageToStaff(translatableMessage: TranslatableMessage, permissions: Array<String>, replacements: Map<String, Any>) {
        val tagResolver = replacements.toTagResolver(true)
        staff("all", *permissions, "networkmanager.admin").forEach { it.sendMessage(translatableMessage, tagResolver) }
        networkManager.cacheManager.cachedPlayers.console.sendMessage(translatableMessage, tagResolver)
    }

    /**
     * The message is a language key, looked up in each player's language, else without one; a
     * key found nowhere is sent as it is.
     */
    @Deprecated("No longer being used")
    override fun sendMessageToStaff(message: String, server: String, permissions: Array<String>, replacements: Map<String, String>) {
        val cachedLanguages = networkManager.cacheManager.cachedLanguages
        staff(server, *permissions, "networkmanager.admin").forEach { player ->
            var finalMessage = try {
                cachedLanguages.getMessage(player.language, message)
            } catch (ignored: LanguageMessageNotFoundException) {
                try {
                    cachedLanguages.getMessage(message)
                } catch (ignored: LanguageMessageNotFoundException) {
                    message
                }
            }
            for ((key, value) in replacements) {
                finalMessage = finalMessage.replace(key, value, ignoreCase = false)
            }
            player.sendMessage(finalMessage)
        }
    }

    /**
     * Loaded players online here with notifications on and one of the permissions; "all" or "*"
     * for any server, otherwise only when it names this one.
     */
    private fun staff(server: String, vararg permissions: String): List<Player> {
        if (!(server.equals("all", true) || server == "*" || server.equals(networkManager.serverName, true))) return emptyList()
        return networkManager.cacheManager.cachedPlayers.players.values
            .filter { it.isPlayerOnlineHere() && it.playerSettings.isNotify && it.anyPermission(*permissions) }
    }

    private fun Player.isPlayerOnlineHere(): Boolean = networkManager.bootstrap.isPlayerOnline(uuid)
}
