/*
 * Registers a clear-chat command that empties chat on one named server or, with no server given,
 * across the whole network. When RedisBungee is active the request goes out through the clear-chat
 * messaging handler. Otherwise the proxy posts a ClearChatEvent and pushes blank lines and a
 * notice to each cached player itself. The sender gets a success message in both modes.
 */
package nl.rensavik.networkmanager.common_proxy.commands

import nl.rensavik.networkmanager.api.event.events.ClearChatEvent
import nl.rensavik.networkmanager.api.models.sender.Sender
import nl.rensavik.networkmanager.api.utils.adventure.parse
import nl.rensavik.networkmanager.api.values.Message
import nl.rensavik.networkmanager.api.values.Module
import nl.rensavik.networkmanager.common.messaging.data.ClearChatActionData
import nl.rensavik.networkmanager.common.messaging.handlers.ClearChatMessageHandler
import nl.rensavik.networkmanager.common_proxy.commands.parser.ServerNameParser
import nl.rensavik.networkmanager.common_proxy.plugin.NetworkManagerPluginProxyBase
import nl.rensavik.networkmanager.lib.cloud.CommandManager

class CloudClearChatCommand(private val networkManager: NetworkManagerPluginProxyBase) {

    fun registerCommands(commandManager: CommandManager<Sender>, name: String, vararg aliases: String) {
        // The player cache is looked up once, when the command is registered, and every later run
        // of the handler reuses that reference.
        val cachedPlayers = networkManager.cacheManager.cachedPlayers
        commandManager.command(commandManager.commandBuilder(name, *aliases)
            .permission("networkmanager.command.clearchat")
            .optional("server", ServerNameParser.serverNameParser())
            .handler { context ->
                val sender: Sender = context.sender()
                // An absent server argument selects the network-wide branch. A given name must
                // pass doesServerExist, so an unknown name ends with SERVER_INVALID before
                // anything is cleared.
                val serverNameOptional = context.optional<String>("server")
                if (serverNameOptional.isPresent) {
                    val serverName = serverNameOptional.get()
                    if (!networkManager.doesServerExist(serverName)) {
                        sender.sendMessage(Message.SERVER_INVALID, mapOf("servername" to serverName))
                        return@handler
                    }

                    // The display name is only looked up when the SERVERMANAGER module is on. It
                    // falls back to the raw name when the server isn't cached or has no display
                    // name, so "lobby" with no entry shows as "lobby".
                    val serverDisplayName = if (networkManager.cacheManager.cachedValues.getBoolean(Module.SERVERMANAGER)) {
                        networkManager.cacheManager.cachedServers.getServer(serverName)?.displayName ?: serverName
                    } else {
                        serverName
                    }

                    // Only "servername" stays a plain string; the other two keys carry the parsed
                    // display name.
                    val replacements = mapOf(
                        "server" to serverDisplayName.parse(),
                        "servername" to serverName,
                        "server_display_name" to serverDisplayName.parse()
                    )

                    // With RedisBungee the proxy only sends the sender's name and target server
                    // through the handler. The event and blank lines are produced locally only in
                    // the else branch.
                    if (networkManager.isRedisBungee) {
                        val data = ClearChatActionData(sender.name, serverName)
                        val handler = networkManager.messagingServiceManager.getHandler(ClearChatMessageHandler::class)
                        handler.send(data)
                    } else {
                        networkManager.eventBus.post(ClearChatEvent(sender, serverName))

                        // The first component of each entry from getPlayersOnServer is taken as
                        // the UUID. Players not currently loaded in the cache are skipped.
                        for ((playerUUID) in networkManager.getPlayersOnServer(serverName)) {
                            val player = cachedPlayers.getIfLoaded(playerUUID) ?: continue

                            if (!player.hasPermission("networkmanager.clearchat.bypass")) {
                                // The range 0..99 is inclusive, so 100 blank lines are sent.
                                // Players with the bypass permission skip them but still receive
                                // the notice below.
                                for (i in 0..99) {
                                    player.sendMessage("&r")
                                }
                            }

                            player.sendMessage(networkManager.getMessageComponent(sender, player.language, Message.CLEARCHAT_SERVER, replacements))
                        }
                    }

                    // This is sent after either branch, so with RedisBungee it confirms only that
                    // the request was handed to the messaging handler.
                    Message.CLEARCHAT_SERVER_SUCCESS.send(sender, replacements)
                } else {
                    if (networkManager.isRedisBungee) {
                        // The literal "global" takes the place of a server name to mark a
                        // network-wide clear.
                        val data = ClearChatActionData(sender.name, "global")
                        val handler = networkManager.messagingServiceManager.getHandler(ClearChatMessageHandler::class)
                        handler.send(data)
                    } else {
                        networkManager.eventBus.post(ClearChatEvent(sender, "global"))

                        for (playerUUID in networkManager.onlinePlayers.keys) {
                            val player = cachedPlayers.getIfLoaded(playerUUID) ?: continue

                            if (!player.hasPermission("networkmanager.clearchat.bypass")) {
                                for (i in 0..99) {
                                    player.sendMessage("&r")
                                }
                            }

                            player.sendMessage(networkManager.getMessageComponent(sender, player.language, Message.CLEARCHAT_GLOBAL))
                        }
                    }

                    Message.CLEARCHAT_GLOBAL_SUCCESS.send(sender)
                }
            }
        )
    }
}
