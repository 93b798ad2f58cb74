/*
 * Registers a player-only command that sends the player to the lobby server named in the cached
 * config. A server group with that name takes priority when the SERVERMANAGER module is on.
 * Otherwise the name must be an existing server. The player is then told they are already there,
 * connected with a connecting message, or told the server is invalid.
 */
package nl.rensavik.networkmanager.common_proxy.commands

import nl.rensavik.networkmanager.api.models.player.Player
import nl.rensavik.networkmanager.api.models.sender.Sender
import nl.rensavik.networkmanager.api.utils.adventure.toComponent
import nl.rensavik.networkmanager.api.values.Command
import nl.rensavik.networkmanager.api.values.Message
import nl.rensavik.networkmanager.api.values.Module
import nl.rensavik.networkmanager.common_proxy.plugin.NetworkManagerPluginProxyBase
import nl.rensavik.networkmanager.lib.cloud.CommandManager

class CloudDefaultServerCommand(private val networkManager: NetworkManagerPluginProxyBase) {

    fun registerCommands(commandManager: CommandManager<Sender>, name: String, vararg aliases: String) {
        val cachedServers = networkManager.cacheManager.cachedServers
        val cachedValues = networkManager.cacheManager.cachedValues
        commandManager.command(commandManager.commandBuilder(name, *aliases)
            .senderType(Player::class.java)
            .handler { context ->
                val player: Player = context.sender()

                // The same config value is used first as a server-group key and then as a server
                // name.
                val server = cachedValues.getString(Command.LOBBYSERVER_SERVER)
                if (cachedValues.getBoolean(Module.SERVERMANAGER)) {
                    if (cachedServers.serverGroups.containsKey(server)) {
                        // The non-null assertion relies on the containsKey check just above.
                        val serverGroup = cachedServers.serverGroups[server]!!
                        player.connect(serverGroup)
                        return@handler
                    }
                }

                if (networkManager.doesServerExist(server)) {
                    val server1 = cachedServers.getServer(server)
                    // This uses the cached server's display name, or the raw name turned into a
                    // component when the server isn't cached.
                    val serverDisplayName = server1?.displayName() ?: server.toComponent()
                    val serverPlaceholders = mapOf(
                        "server" to serverDisplayName,
                        "servername" to server,
                        "server_display_name" to serverDisplayName
                    )
                    // A player already on the target server gets a message and is not reconnected.
                    if (player.server == server) {
                        player.sendMessage(Message.SERVER_ALREADY_CONNECTED, serverPlaceholders)
                        return@handler
                    }

                    player.sendMessage(Message.SERVER_CONNECTING, serverPlaceholders)
                    player.connectToServer(server) { s: Boolean, e: Throwable? -> }
                    return@handler
                }

                // This is reached when no enabled group matched and the name isn't a known server.
                player.sendMessage(Message.SERVER_INVALID,
                    mapOf("server" to server,
                        "servername" to server))
            })
    }
}
