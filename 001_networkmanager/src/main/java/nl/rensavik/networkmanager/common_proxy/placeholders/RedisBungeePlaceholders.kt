/*
 * Provides RedisBungee network values as string placeholders: the total online player count, this
 * proxy's id, and online counts per server. Every parameter yields null while the plugin's
 * isRedisBungee flag is false.
 */
package nl.rensavik.networkmanager.common_proxy.placeholders

import nl.rensavik.networkmanager.api.models.player.Player
import nl.rensavik.networkmanager.api.placeholders.PlaceholderHook
import nl.rensavik.networkmanager.common_proxy.plugin.NetworkManagerPluginProxyBase

class RedisBungeePlaceholders(private val networkManager: NetworkManagerPluginProxyBase) : PlaceholderHook() {
    override val identifier: String
        get() = "redisbungee"

    override fun onPlaceholderRequest(player: Player?, parameters: String): String? {
        if (!networkManager.isRedisBungee) {
            return null
        }
        val redisBungeeAPI = networkManager.redisBungeeAPI

        if (parameters == "onlineplayers") {
            return redisBungeeAPI.playerCount.toString()
        }
        if (parameters == "proxy") {
            return redisBungeeAPI.proxyId
        }

        // Parameters that contain an underscore are split, and only the second piece is checked.
        // For example, "x_onlineplayers_lobby" splits into ["x","onlineplayers","lobby"] and gives
        // the size of the player set on "lobby". Any text after the third piece is ignored.
        if (parameters.contains("_")) {
            val split = parameters.split("_", ignoreCase = true)
            when(split[1]) {
                "onlineplayers" -> {
                    // Without a third piece there is no server name, so the result is null.
                    val server = split.getOrNull(2) ?: return null
                    return redisBungeeAPI.getPlayersOnServer(server).size.toString()
                }
                else -> return null
            }
        }
        return null
    }
}
