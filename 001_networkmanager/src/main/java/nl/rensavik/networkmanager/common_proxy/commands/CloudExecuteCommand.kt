/*
 * Builds, but does not register, a command that runs a console command on a backend server, on all
 * servers, or on proxies. Known server names and "all" go through the messaging service's
 * ExecuteCommandHandler. "allproxies" and RedisBungee proxy ids go through the RedisBungee API.
 * Anything else gets a not-found message.
 */
package nl.rensavik.networkmanager.common_proxy.commands

import nl.rensavik.networkmanager.api.models.sender.Sender
import nl.rensavik.networkmanager.common.messaging.data.ExecuteCommandData
import nl.rensavik.networkmanager.common.messaging.handlers.ExecuteCommandHandler
import nl.rensavik.networkmanager.common_proxy.plugin.NetworkManagerPluginProxyBase
import nl.rensavik.networkmanager.lib.cloud.Command
import nl.rensavik.networkmanager.lib.cloud.parser.standard.StringParser.greedyStringParser
import nl.rensavik.networkmanager.lib.cloud.parser.standard.StringParser.stringParser

class CloudExecuteCommand(private val networkManager: NetworkManagerPluginProxyBase) {

    /**
     * The returned builder still has to be registered by the caller.
     */
    fun getCommand(name: String, vararg aliases: String): Command.Builder<Sender> {
        val executeCommand = networkManager.cloudCommandManager.commandManager.commandBuilder(name, *aliases)
            .permission("networkmanager.command.execute")
            .required("server", stringParser())
            .required("command", greedyStringParser())
            .handler { context ->
                val sender: Sender = context.sender()
                val server: String = context.get("server")
                // The greedy parser takes the rest of the input, so "lobby say hi" gives server
                // "lobby" and command "say hi".
                val command: String = context.get("command")

                // Server names are checked first, so a real server named "allproxies" would take
                // this branch. Matching "all" ignores case, so "ALL" also works.
                if (networkManager.doesServerExist(server) || server.equals("all", true)) {
                    // The success message is only sent when a messaging service exists.
                    if (networkManager.messagingServiceManager.hasService()) {
                        val handler: ExecuteCommandHandler = networkManager.messagingServiceManager.getHandler(ExecuteCommandHandler::class)
                        handler.send(ExecuteCommandData(command, server))
                        sender.sendRichMessage("<gray>Successfully executed the command: <yellow>$command <gray>on <yellow>$server!")
                    }
                } else if (server.equals("allproxies", true)) {
                    if (networkManager.isRedisBungee) {
                        networkManager.redisBungeeAPI.sendProxyCommand(command)
                    } else {
                        sender.sendRichMessage("<red>Could not send command to all proxies because RedisBungee was not enabled!")
                    }
                } else {
                    // A name that isn't a server is then tried as a RedisBungee proxy id.
                    if (networkManager.isRedisBungee) {
                        if (networkManager.redisBungeeAPI.allProxies.contains(server)) {
                            networkManager.redisBungeeAPI.sendProxyCommand(server, command)
                        } else {
                            sender.sendRichMessage("<gray>Could not find a server or proxy with the name <red>$server<gray>!")
                        }
                    } else {
                        sender.sendRichMessage("<gray>Could not find a server or proxy with the name <red>$server<gray>!")
                    }
                }
            }
        return executeCommand
    }
}
