/*
 * Registers a chat lock command that toggles the lock on one named server or on the whole network,
 * plus a "list" subcommand that shows locked chats in pages. When the proxy runs with RedisBungee,
 * the toggle is not applied here. A ChatLockActionData holding the inverted lock state is sent
 * through ChatLockMessageHandler instead. Otherwise the handler reads the current state from
 * chatManager, alerts the affected players and the sender, and only then flips the lock. Both
 * commands start from the same root builder.
 */
package nl.rensavik.networkmanager.common_proxy.commands

import net.kyori.adventure.text.Component
import net.kyori.adventure.text.Component.text
import net.kyori.adventure.text.format.NamedTextColor

import nl.rensavik.networkmanager.api.models.player.Player
import nl.rensavik.networkmanager.api.models.sender.Sender
import nl.rensavik.networkmanager.api.utils.adventure.parse
import nl.rensavik.networkmanager.api.values.Message
import nl.rensavik.networkmanager.api.values.Module
import nl.rensavik.networkmanager.common.messaging.data.ChatLockActionData
import nl.rensavik.networkmanager.common.utils.AdventurePagination
import nl.rensavik.networkmanager.common_proxy.commands.parser.ServerNameParser
import nl.rensavik.networkmanager.common_proxy.messaging.ChatLockMessageHandler
import nl.rensavik.networkmanager.common_proxy.plugin.NetworkManagerPluginProxyBase
import nl.rensavik.networkmanager.lib.cloud.CommandManager
import nl.rensavik.networkmanager.lib.cloud.key.CloudKey
import nl.rensavik.networkmanager.lib.cloud.parser.standard.IntegerParser

class CloudChatLockCommand(private val networkManager: NetworkManagerPluginProxyBase) {
    /**
     * Uses the boxed java.lang.Integer class rather than primitive int, so the key's type matches
     * the boxed value the integer parser stores.
     */
    private val pageKey = CloudKey.of("page", Int::class.javaObjectType)
    private val serverNameKey = CloudKey.of("server", String::class.java)

    fun registerCommands(commandManager: CommandManager<Sender>, name: String, vararg aliases: String) {
        val chatManager = networkManager.chatManager
        val cachedPlayers = networkManager.cacheManager.cachedPlayers

        val basePermission = "networkmanager.command.chatlock"
        val builder = commandManager.commandBuilder(name, *aliases).permission(basePermission)
        commandManager.command(builder
            .optional(serverNameKey, ServerNameParser.serverNameParser())
            .handler { ctx ->
                val sender = ctx.sender()
                // With no server argument the handler falls through to the network-wide branch
                // below.
                val serverNameOptional = ctx.optional(serverNameKey)
                val serverId = networkManager.bootstrap.serverId
                if (serverNameOptional.isPresent) {
                    // Server chatlock
                    val serverName = serverNameOptional.get()
                    // Unknown server names stop here with SERVER_INVALID, before any lock state is
                    // read or any message is sent.
                    if (!networkManager.doesServerExist(serverName)) {
                        sender.sendMessage(Message.SERVER_INVALID, mapOf(Pair("servername", serverName)))
                        return@handler
                    }
                    // The requested state is the inverse of the local lock state, so the receiving
                    // side gets an explicit lock or unlock rather than a bare toggle. serverId!!
                    // throws if the bootstrap has no server id.
                    if (networkManager.isRedisBungee) {
                        // Send messaging event
                        val server = ChatLockActionData(sender.uuid, serverName, !chatManager.isChatLocked(serverName), serverId!!)
                        networkManager.messagingServiceManager.getHandler(ChatLockMessageHandler::class).send(server)
                    } else {
                        // When the server manager module is enabled, the cached display name is
                        // used. It falls back to the raw name if that server is not cached.
                        val serverDisplayName = if (networkManager.cacheManager.cachedValues.getBoolean(Module.SERVERMANAGER)) {
                            networkManager.cacheManager.cachedServers.getServer(serverName)?.displayName ?: serverName
                        } else serverName

                        val replacements = mapOf(
                            Pair("playername", sender.name),
                            Pair("displayname", if (sender is Player) sender.displayName else sender.name),
                            Pair("server", serverDisplayName.parse()),
                            Pair("servername", serverName),
                            Pair("server_display_name", serverDisplayName.parse())
                        )

                        // Only players whose cache entry is already loaded get the alert. Players
                        // on the server without a loaded entry are dropped by mapNotNull.
                        val players = networkManager.getPlayersOnServer(serverName).keys.mapNotNull { cachedPlayers.getIfLoaded(it) }

                        // The state is read before it is changed, so the messages describe the new
                        // state. A locked chat sends the UNLOCKED alerts and then calls
                        // unlockChat.
                        if (chatManager.isChatLocked(serverName)) {
                            players.forEach { player ->
                                Message.CHATLOCK_UNLOCKED_ALERT.send(player, replacements)
                            }
                            Message.CHATLOCK_UNLOCKED_SERVER.send(sender, replacements)
                            chatManager.unlockChat(serverName)
                        } else {
                            players.forEach { player ->
                                Message.CHATLOCK_LOCKED_ALERT.send(player, replacements)
                            }
                            Message.CHATLOCK_LOCKED_SERVER.send(sender, replacements)
                            chatManager.lockChat(serverName)
                        }
                    }
                } else {
                    if (networkManager.isRedisBungee) {
                        // Send messaging event
                        val server = ChatLockActionData(sender.uuid, "all", !chatManager.isChatLocked(), serverId!!)
                        networkManager.messagingServiceManager.getHandler(ChatLockMessageHandler::class).send(server)
                    } else {
                        val replacements = mapOf(
                            Pair("playername", sender.name),
                            Pair("displayname", if (sender is Player) sender.displayName else sender.name)
                        )

                        // Network-wide alerts go to every cached player. The sender's confirmation
                        // is sent without replacements.
                        if (chatManager.isChatLocked()) {
                            Message.CHATLOCK_UNLOCKED_ALERT.send(networkManager.cacheManager.cachedPlayers.players.values, replacements)
                            Message.CHATLOCK_UNLOCKED.send(sender)
                            chatManager.unlockChat()
                        } else {
                            Message.CHATLOCK_LOCKED_ALERT.send(networkManager.cacheManager.cachedPlayers.players.values, replacements)
                            Message.CHATLOCK_LOCKED.send(sender)
                            chatManager.lockChat()
                        }
                    }
                }
            }
        )

        commandManager.command(builder
            .literal("list")
            .permission("$basePermission.list")
            .optional(pageKey, IntegerParser.integerParser(1))
            .handler { ctx ->
                val sender = ctx.sender()
                // The page defaults to 1 when it is omitted. The parser was built with a minimum
                // of 1, so lower numbers are rejected before this point.
                val page = ctx.optional(pageKey).orElse(1)
                val pagination = AdventurePagination(
                    networkManager,
                    sender,
                    emptyMessage = "<gray>There are no locked chats!"
                )
                    .paginationBuilder
                    .build(
                        text("Listing Locked chats", NamedTextColor.RED),
                        { value: Component?, index: Int ->
                            listOf(value?.let {
                                // Entries are numbered from 1, so index 0 shows as "1. ". A null
                                // entry is replaced by a red "ERR?" text with no number.
                                text("${index + 1}. ", NamedTextColor.YELLOW).append(
                                    value
                                )
                            }
                                ?: text("${index + 1}. ", NamedTextColor.YELLOW).content("ERR?")
                                    .color(NamedTextColor.RED))
                        },
                        { otherPage -> "/chatlock list $otherPage" }
                    )

                // Each locked chat name becomes a "- name" line, with a yellow dash and a gold
                // name.
                val lines = chatManager.lockedChats().map { "<yellow>- <gold>$it".parse() }

                // render picks out the lines for the requested page and adds the header and
                // navigation. The navigation links to other pages with "/chatlock list <page>".
                val rendered = pagination.render(lines, page)
                for (line in rendered) {
                    sender.sendMessage(line)
                }
            })
    }
}
