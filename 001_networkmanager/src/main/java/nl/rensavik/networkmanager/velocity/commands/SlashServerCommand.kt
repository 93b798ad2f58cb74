/*
 * Sends a player to the backend server whose name equals this command's name. It looks that server
 * up on the proxy and builds placeholders from the cached display name. It stops early if the
 * player is already there, otherwise asks the proxy to connect and relays any failure reason.
 */
package nl.rensavik.networkmanager.velocity.commands

import nl.rensavik.networkmanager.api.models.sender.Sender
import nl.rensavik.networkmanager.api.utils.adventure.toComponent
import nl.rensavik.networkmanager.api.utils.commands.NMVelocityCommand
import nl.rensavik.networkmanager.api.values.Message
import kotlin.jvm.optionals.getOrNull
import nl.rensavik.networkmanager.velocity.NMVelocityPlugin
import nl.rensavik.networkmanager.velocity.models.player.NMPlayer

class SlashServerCommand(override val networkManager: NMVelocityPlugin, name: String, aliases: List<String> = ArrayList()) : NMVelocityCommand(networkManager, name, listOf("networkmanager.slashserver.${name}", "networkmanager.admin"), aliases) {

    init {
        // onExecute casts the sender to NMPlayer without a check and relies on this flag.
        this.playerOnly = true
    }

    override fun onExecute(sender: Sender, args: Array<String>) {
        val player = sender as NMPlayer

        val server = networkManager.bootstrap.proxy.getServer(commandName).getOrNull()
        if (server == null) {
            player.sendMessage(Message.SERVER_INVALID, mapOf("server" to commandName, "servername" to commandName))
            return
        }

        val serverName = server.serverInfo.name
        val cachedServers = networkManager.cacheManager.cachedServers
        // If the cache has no entry for this server, the raw server name becomes the display
        // component, so the placeholders always get a value.
        val serverDisplayName = cachedServers.getServer(serverName)?.displayName() ?: serverName.toComponent()
        val serverPlaceholders = mapOf("server" to serverDisplayName, "servername" to serverName, "server_display_name" to serverDisplayName)

        if (player.server == serverName) {
            player.sendMessage(Message.SERVER_ALREADY_CONNECTED, serverPlaceholders)
            return
        }

        player.sendMessage(Message.SERVER_CONNECTING, serverPlaceholders)
        // A null source player skips the connection silently. The result arrives asynchronously,
        // and the player is messaged only when the attempt fails and carries a reason.
        player.getSourcePlayer()?.createConnectionRequest(server)?.connect()?.thenAccept {
            if (!it.isSuccessful) {
                it.reasonComponent.ifPresent { reason -> player.sendMessage(reason) }
            }
        }
    }
}
