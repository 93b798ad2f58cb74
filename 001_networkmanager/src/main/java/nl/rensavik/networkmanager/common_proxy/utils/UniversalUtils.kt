/*
 * Collects online player names and sends staff notifications, using the shared
 * NetworkManagerPluginProxyBase state. getPlayers reads either the RedisBungee network-wide list
 * or the local bootstrap player map, and skips players the vanish hook reports as vanished unless
 * the sender has pv.see. Each staff-message method walks the cached player map and keeps only
 * players with notify enabled and a matching permission, then sends plain text, a Component, or a
 * translatable message. The translatable variant also sends to the console. The class holds no
 * state of its own beyond the plugin reference.
 */
package nl.rensavik.networkmanager.common_proxy.utils

import net.kyori.adventure.text.Component
import nl.rensavik.networkmanager.api.exceptions.LanguageMessageNotFoundException
import nl.rensavik.networkmanager.api.models.message.TranslatableMessage
import nl.rensavik.networkmanager.api.models.sender.Sender
import nl.rensavik.networkmanager.api.utils.IUniversalUtils
import nl.rensavik.networkmanager.api.utils.adventure.toTagResolver
import nl.rensavik.networkmanager.common_proxy.plugin.NetworkManagerPluginProxyBase
import kotlin.jvm.optionals.getOrNull

class UniversalUtils(private val networkManager: NetworkManagerPluginProxyBase) : IUniversalUtils {
    override fun getPlayers(sender: Sender, tryRedisBungee: Boolean): MutableList<String> {
        val players = mutableListOf<String>()
        // The hook is used only if it is present and enabled; otherwise pvh is null and no player
        // is hidden.
        val pvh = networkManager.pluginHookManager.premiumVanishHook.getOrNull()?.takeIf { hook -> hook.isEnabled }
        // If RedisBungee is not active, the local player list is used even when tryRedisBungee is
        // true.
        if (tryRedisBungee && networkManager.isRedisBungee) {
            for (uuid in networkManager.redisBungeeAPI.playersOnline) {
                if (pvh != null) {
                    if (pvh.isVanished(uuid) && !sender.hasPermission("pv.see")) continue
                }
                val userName = networkManager.redisBungeeAPI.getNameFromUuid(uuid, false)
                players.add(userName)
            }
        } else {
            // onlinePlayers is read as a map from UUID to player name.
            for ((key, value) in networkManager.bootstrap.onlinePlayers) {
                val uuid = key
                val playerName = value
                if (pvh != null) {
                    if (pvh.isVanished(uuid) && !sender.hasPermission("pv.see")) continue
                }
                players.add(playerName)
            }
        }
        return players
    }

    @Deprecated("No longer being used")
    override fun sendMessageToStaff(s: String, server: String, vararg permissions: String) {
        val cachedPlayers = networkManager.cacheManager.cachedPlayers
        // "all" (any case) or "*" skips the server filter, so every notify-enabled, permitted
        // cached player receives the message.
        if (server.equals("all", ignoreCase = true) || server == "*") {
            cachedPlayers.players.values
                .filter { it.playerSettings.isNotify && it.anyPermission(*permissions) }
                .forEach { it.sendMessage(s) }
        } else {
            // The name must exactly match a known server (case-sensitive), but players are then
            // matched case-insensitively. An unknown server name sends nothing.
            if (networkManager.allServerNames.any { it == server }) {
                cachedPlayers.players.values.asSequence()
                    .filter { it.playerSettings.isNotify }
                    .filter { it.server.equals(server, ignoreCase = true) }
                    .filter { it.anyPermission(*permissions) }

                    .forEach { it.sendMessage(s) }
            }
        }
    }

    /**
     * This uses the same routing as the string overload above, but sends an Adventure Component
     * instead of raw text.
     */
    override fun sendComponentMessageToStaff(message: Component, server: String, vararg permissions: String) {
        val cachedPlayers = networkManager.cacheManager.cachedPlayers
        if (server.equals("all", ignoreCase = true) || server == "*") {
            cachedPlayers.players.values
                .filter { it.playerSettings.isNotify && it.anyPermission(*permissions) }
                .forEach { it.sendMessage(message) }
        } else {
            if (networkManager.allServerNames.any { it == server }) {
                cachedPlayers.players.values.asSequence()
                    .filter { it.playerSettings.isNotify }
                    .filter { it.server.equals(server, ignoreCase = true) }
                    .filter { it.anyPermission(*permissions) }

                    .forEach { it.sendMessage(message) }
            }
        }
    }

    override fun sendTranslatableMessageToStaff(
        translatableMessage: TranslatableMessage,
        permissions: Array<String>,
        replacements: Map<String, Any>,
    ) {
        // Replacements are turned into a tag resolver once, and it is shared by every recipient
        // and the console.
        val tagResolver = replacements.toTagResolver(true)
        val cachedPlayers = networkManager.cacheManager.cachedPlayers
        cachedPlayers.players.values.asSequence()
            .filter { it.isOnline }
            .filter { it.playerSettings.isNotify }
            .filter { it.anyPermission(*permissions, "networkmanager.admin") }
            .forEach { cachedPlayer ->
                cachedPlayer.sendMessage(translatableMessage, tagResolver)
            }
        // The console receives the message unconditionally, even when no player matched.
        cachedPlayers.console.sendMessage(translatableMessage, tagResolver)
    }

    @Deprecated("No longer being used")
    override fun sendMessageToStaff(
        message: String,
        server: String,
        permissions: Array<String>,
        replacements: Map<String, String>,
    ) {
        val cacheManager = networkManager.cacheManager
        val cachedLanguages = cacheManager.cachedLanguages
        val cachedPlayers = cacheManager.cachedPlayers

        cachedPlayers.players.values.asSequence()
            .filter { it.isOnline }
            .filter { it.playerSettings.isNotify }
            .filter { server.equals("all", ignoreCase = true) || it.server.equals(server, ignoreCase = true) }
            .filter { it.anyPermission(*permissions, "networkmanager.admin") }
            .forEach { cachedPlayer ->
                var finalMessage = message
                // Lookup order: the player's language first, then the default lookup; if both
                // throw, the raw message text is sent as is.
                try {
                    finalMessage = cachedLanguages.getMessage(cachedPlayer.language, message)
                } catch (ignored: LanguageMessageNotFoundException) {
                    try {
                        finalMessage = cachedLanguages.getMessage(message)
                    } catch (ignored: LanguageMessageNotFoundException) {
                    }
                }

                // Plain case-sensitive text replacement in map order. For example, {"%p%" to "x"}
                // turns "hi %p%" into "hi x".
                for ((key, value) in replacements) {
                    finalMessage = finalMessage.replace(key, value, ignoreCase = false)
                }
                cachedPlayer.sendMessage(finalMessage)
            }
    }
}
