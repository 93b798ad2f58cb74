/*
 * Registers a lockdown command on the proxy with two forms that share one map of locked servers.
 * The first form takes a server name and a reason. It either locks that server and disconnects its
 * players who lack the bypass and admin permissions, or it lifts the lock when the server is
 * already locked and the reason is "end". The "list" form pages through the locked servers. Each
 * row has a clickable unlock that runs "/lockdown <server> end", feeding back into the first form.
 */
package nl.rensavik.networkmanager.common_proxy.commands

import net.kyori.adventure.text.Component
import net.kyori.adventure.text.TextComponent
import net.kyori.adventure.text.format.NamedTextColor.RED
import net.kyori.adventure.text.format.NamedTextColor.YELLOW
import nl.rensavik.networkmanager.api.models.player.Player
import nl.rensavik.networkmanager.api.models.sender.Sender
import nl.rensavik.networkmanager.api.utils.adventure.parse
import nl.rensavik.networkmanager.api.values.Message
import nl.rensavik.networkmanager.common.utils.AdventurePagination
import nl.rensavik.networkmanager.common_proxy.commands.parser.ServerNameParser
import nl.rensavik.networkmanager.common_proxy.plugin.NetworkManagerPluginProxyBase
import nl.rensavik.networkmanager.lib.cloud.CommandManager
import nl.rensavik.networkmanager.lib.cloud.component.DefaultValue
import nl.rensavik.networkmanager.lib.cloud.context.CommandContext
import nl.rensavik.networkmanager.lib.cloud.parser.standard.IntegerParser
import nl.rensavik.networkmanager.lib.cloud.parser.standard.StringParser

class CloudLockdownCommand(private val networkManager: NetworkManagerPluginProxyBase) {
    fun registerCommands(commandManager: CommandManager<Sender>, name: String, vararg aliases: String) {
        // Both handlers read and write the lockdown map on this one cachedAdditions object, so
        // locks set by the first form appear in the list.
        val cachedAdditions = networkManager.cacheManager.cachedAdditions
        val basePermission = "networkmanager.command.lockdown"
        // Both command chains below start from this builder, so each form inherits the name,
        // aliases and base permission; the list form adds its own ".list" permission.
        val builder = commandManager.commandBuilder(name, *aliases)
            .permission(basePermission)
        // Lockdown add/remove subCommand
        commandManager.command(
            builder
                .required("server", ServerNameParser.serverNameParser())
                .required("reason", StringParser.greedyStringParser())
                .handler { commandContext: CommandContext<Sender> ->
                    val sender = commandContext.sender()
                    val server = commandContext.get<String>("server")
                    val reason = commandContext.get<String>("reason")
                    // Unlocking needs both conditions: the server must already be locked and the
                    // reason must be "end", compared without regard to case, so "END" also
                    // unlocks.
                    if (cachedAdditions.lockdown.containsKey(server) && reason.equals("end", ignoreCase = true)) {
                        cachedAdditions.lockdown.remove(server)
                        Message.LOCKDOWN_REMOVED.send(sender, mapOf("servername" to server))
                        return@handler
                    }
                    // A second lock on an already locked server is refused, so a stored reason is
                    // never overwritten here.
                    if (cachedAdditions.lockdown.containsKey(server)) {
                        Message.LOCKDOWN_ALREADY_LOCKED.send(sender, mapOf("servername" to server))
                        return@handler
                    }
                    // The lock is recorded before the kick loop runs, and the success message is
                    // sent after it.
                    cachedAdditions.lockdown[server] = reason
                    // A player is kicked only if their server name matches exactly and they hold
                    // neither bypass nor admin permission. Each kick message is built per player,
                    // with the server name and reason filled in.
                    networkManager.cacheManager.cachedPlayers.players.values.filter { p: Player ->
                        p.server == server && !p.anyPermission("networkmanager.lockdown.bypass", "networkmanager.admin")
                    }
                        .forEach { player -> player.disconnect(networkManager.getMessageComponent(player, Message.LOCKDOWN_KICK, mapOf("servername" to server, "reason" to reason))) }
                    Message.LOCKDOWN_SUCCESS.send(sender, mapOf("servername" to server))
                }
        )
        // Lockdown list subCommand
        commandManager.command(
            builder
                .permission("$basePermission.list")
                .literal("list")
                .optional("page", IntegerParser.integerParser(1), DefaultValue.constant(1))
                .handler { commandContext: CommandContext<Sender> ->
                    val sender = commandContext.sender()
                    // The page defaults to 1, and the integer parser's minimum of 1 keeps zero and
                    // negative pages out.
                    val page = commandContext.get<Int>("page")
                    val rows: MutableList<Component> = ArrayList()
                    // Rows follow the iteration order of the lockdown map.
                    for ((serverName, reason) in cachedAdditions.lockdown) {
                        // The server name is placed directly into the markup, while the reason
                        // below goes in through the "<reason>" placeholder map.
                        val unlock = "<hover:show_text:'<gold>Click to unlock <yellow>$serverName'><click:run_command:'/lockdown $serverName end'><dark_red>[Unlock]</click></hover>"
                        val row = "<yellow>$serverName <gray>- <red><reason> $unlock".parse(mapOf("reason" to reason))
                        rows.add(row)
                    }
                    // The pagination gets a title, a row renderer, and a function that builds the
                    // "/<name> list <page>" command for page navigation.
                    val pagination = AdventurePagination(
                        networkManager,
                        sender,
                        emptyMessage = "<gray>There are no servers in lockdown!"
                    ).paginationBuilder.build(
                        Component.text("Listing locked down servers", RED),
                        { line: Component?, index: Int ->
                            val component: TextComponent =
                                Component.text("${index + 1}. ")
                                    .color(YELLOW)
                            // The index is zero-based, so the first row is shown as "1. ". A null
                            // line replaces the yellow prefix text with a red "ERR?".
                            listOf<Component>(
                                if (line == null) {
                                    component
                                        .content("ERR?")
                                        .color(RED)
                                } else {
                                    component.append(line)
                                }
                            )
                        }
                    ) { newPage ->
                        "/$name list $newPage"
                    }
                    // Components for the requested page are sent one by one, in the order render
                    // returns them.
                    val components = pagination.render(rows, page)
                    for (component in components) {
                        sender.sendMessage(component)
                    }
                }
        )
    }
}
