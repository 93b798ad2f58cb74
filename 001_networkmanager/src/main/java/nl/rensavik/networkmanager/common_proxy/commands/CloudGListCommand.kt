/*
 * Registers a permission-guarded command that prints one line for each server name the plugin
 * knows, then a total player count. For each server it uses the cached server entry's display name
 * and status if one exists, and plain text otherwise. It also adds a click action that runs
 * /server, the player count for that server, and the joined player names. The online and offline
 * status messages are resolved once per command run, before the loop, and shared by every server
 * line.
 */
package nl.rensavik.networkmanager.common_proxy.commands

import net.kyori.adventure.text.Component
import net.kyori.adventure.text.JoinConfiguration
import net.kyori.adventure.text.event.ClickEvent
import net.kyori.adventure.text.event.HoverEvent
import net.kyori.adventure.text.format.NamedTextColor
import nl.rensavik.networkmanager.api.models.player.Player
import nl.rensavik.networkmanager.api.models.sender.Sender
import nl.rensavik.networkmanager.api.utils.adventure.parse
import nl.rensavik.networkmanager.api.values.Message
import nl.rensavik.networkmanager.common_proxy.plugin.NetworkManagerPluginProxyBase
import nl.rensavik.networkmanager.lib.cloud.CommandManager

class CloudGListCommand(private val networkManager: NetworkManagerPluginProxyBase) {

    fun registerCommands(commandManager: CommandManager<Sender>, name: String, vararg aliases: String) {
        commandManager.command(
            commandManager.commandBuilder(name, *aliases)
                .permission("networkmanager.command.glist")
                .handler { context ->
                    val sender = context.sender()
                    val cachedServers = networkManager.cacheManager.cachedServers
                    val onlinePlayers = networkManager.onlinePlayersCount
                    val servers = networkManager.allServerNames
                    // Resolved for the sender before the loop, so every server line reuses the
                    // same two status texts.
                    val onlineMessage = networkManager.getMessage(sender, Message.ONLINE)
                    val offlineMessage = networkManager.getMessage(sender, Message.OFFLINE)
                    servers.forEach { server ->
                        val players = networkManager.cacheManager.cachedPlayers.getPlayersByServer(server)

                        var component: Component = Component.text(server)
                        val nmServer = cachedServers.getServer(server)
                        if (nmServer != null) {
                            component = nmServer.displayName()
                        }
                        // colorIfAbsent keeps any colour already in the cached display name, so
                        // only plain names fall back to gold.
                        component = component.colorIfAbsent(NamedTextColor.GOLD).clickEvent(ClickEvent.runCommand("/server $server"))
                        // The hover is added only for servers found in the cache. Inside the let,
                        // `server` is the cached server object, not the name string used for the
                        // click command.
                        nmServer?.let { server -> component = component.hoverEvent(HoverEvent.showText("<gray>Status <dark_gray>\u00bb ${if (server.online) onlineMessage else offlineMessage}".parse())) }
                        component = component.append(Component.text(" (${players.size})", NamedTextColor.RED)).append(Component.text(": ", NamedTextColor.GOLD)).append(listComponent(players))

                        sender.sendMessage(component)
                    }
                    // The total comes from onlinePlayersCount rather than from adding up the
                    // per-server list sizes.
                    sender.sendRichMessage("<gold>Total players online: <red>$onlinePlayers")
                }
        )
    }

    /**
     * Builds the player list with no extra separators, because each entry carries its own ", ".
     * For A, B, C the result is "A, B, C". An empty collection gives an empty component.
     */
    private fun listComponent(players: Collection<Player>): Component {
        return Component.join(JoinConfiguration.noSeparators(), players.map {
            var toAdd = "<yellow><displayname>"
            // Every entry gets a gray comma except the one equal to the collection's last element.
            if (it != players.lastOrNull()) {
                toAdd += "<gray>, "
            }
            // The display name is supplied through the placeholder map given to parse, not by
            // splicing it into the markup string.
            return@map toAdd.parse(mapOf("displayname" to it.displayName))
        }.toList())
    }
}
