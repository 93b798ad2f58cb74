/*
 * Combines the server, player and permission placeholder sets into one Velocity hook and adds the
 * proxy-only keys itself. The tag resolvers merge the global sets (server and permission) or the
 * per-player sets (player and permission). onPlaceholderRequest tries the handlers in a fixed
 * order and returns the first non-null result. The order is server set, maxplayers, randomplayer@,
 * players@, player set, serverplayers and then the permission set. An earlier handler that answers
 * a key hides any later one that would match it.
 */
package nl.rensavik.networkmanager.velocity.placeholders

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver
import nl.rensavik.networkmanager.api.models.player.Player
import nl.rensavik.networkmanager.api.placeholders.PlaceholderHook
import nl.rensavik.networkmanager.api.values.Module
import nl.rensavik.networkmanager.api.values.Setting
import nl.rensavik.networkmanager.common.placeholders.NMPermissionPlaceholders
import nl.rensavik.networkmanager.common.placeholders.NMPlayerPlaceholders
import nl.rensavik.networkmanager.common.placeholders.NMServerPlaceholders
import nl.rensavik.networkmanager.velocity.NMVelocityPlugin

class NMVelocityPlaceholders(private val networkManager: NMVelocityPlugin) : PlaceholderHook() {
    override val identifier: String = ""
    private val serverPlaceholders = NMServerPlaceholders(networkManager)
    private val playerPlaceholders = NMPlayerPlaceholders(networkManager)
    private val permissionPlaceholders = NMPermissionPlaceholders(networkManager)

    override fun globalPlaceholders(): TagResolver {
        val resolver = TagResolver.resolver(
            serverPlaceholders.globalPlaceholders(),
            permissionPlaceholders.globalPlaceholders()
        )
        return resolver
    }

    override fun playerPlaceholders(player: Player): TagResolver {
        val resolver = TagResolver.resolver(
            playerPlaceholders.playerPlaceholders(player),
            permissionPlaceholders.playerPlaceholders(player)
        )
        return resolver
    }

    /**
     * A null return means that no handler recognised the parameters.
     */
    override fun onPlaceholderRequest(player: Player?, parameters: String): String? {
        var parameters = parameters
        val cachedValues = networkManager.cacheManager.cachedValues
        val serverPlaceholdersResult = serverPlaceholders.onPlaceholderRequest(player, parameters)
        if (serverPlaceholdersResult != null) {
            return serverPlaceholdersResult
        }

        if (parameters == "maxplayers") {
            // With the MAXPLAYERS module on, the configured amount is returned as cached.
            // Otherwise the proxy configuration's showMaxPlayers value is returned.
            return if (cachedValues.getBoolean(Module.MAXPLAYERS)) cachedValues.getString(Setting.MAXPLAYERS_AMOUNT) else networkManager.bootstrap.proxy.configuration.showMaxPlayers.toString()
        }

        if (parameters.startsWith("randomplayer@")) {
            parameters = parameters.replaceFirst("randomplayer@", "")
            // A non-numeric suffix throws NumberFormatException. With an amount of 0 or less,
            // 1..amount is empty and the result is "".
            val amount = parameters.toInt()
            val sb = StringBuilder()
            val players = networkManager.bootstrap.proxy.allPlayers
            // Returning early here also keeps random() from throwing on an empty collection.
            if (players.isEmpty()) return ""
            for (i in 1..amount) {
                // Picks are made with replacement, so duplicates can occur. For example, amount 3
                // with players a and b may give "a\nb\na", using each player's username.
                sb.append(players.random().username)
                if (i != amount) sb.append("\n")
            }
            return sb.toString()
        }

        if (parameters.startsWith("players@")) {
            parameters = parameters.replaceFirst("players@", "")
            // A name is looked up first as a registered server. If none matches, it is looked up
            // as a cached server group. For example, "players@lobby" gives the server's connected
            // count if "lobby" is a server, or else the group's playerCount.
            val server = networkManager.bootstrap.proxy.getServer(parameters)
            if (server.isPresent) {
                return server.get().playersConnected.size.toString()
            } else {
                val cachedServers = networkManager.cacheManager.cachedServers
                val serverGroup = cachedServers.getServerGroup(parameters) ?: return "Invalid server or group name."
                return serverGroup.playerCount.toString()
            }
        }

        val playerPlaceholdersResult = playerPlaceholders.onPlaceholderRequest(player, parameters)
        if (playerPlaceholdersResult != null) {
            return playerPlaceholdersResult
        }

        if (parameters == "serverplayers") {
            // Without a player there is no current server, so the literal string "null" is
            // returned rather than a null result.
            val server = networkManager.bootstrap.proxy.getServer(player?.server ?: return "null")
            if (server.isPresent) {
                val playersConnected = server.get().playersConnected
                if (playersConnected != null) {
                    return playersConnected.size.toString()
                }
            }
            return "null"
        }

        val permissionPlaceholdersResult = permissionPlaceholders.onPlaceholderRequest(player, parameters)
        if (permissionPlaceholdersResult != null) {
            return permissionPlaceholdersResult
        }
        return null
    }
}
