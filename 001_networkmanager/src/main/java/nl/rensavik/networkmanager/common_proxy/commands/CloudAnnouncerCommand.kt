/*
 * Builds proxy commands that send chat, action-bar and title announcements to the whole network,
 * to the sender's own server, or to a named server or server group. Each builder method returns a
 * command whose handler checks a scope permission, builds an Announcement from the shared
 * announcements cache, and passes it to sendAnnouncement, either directly or through the
 * per-server helpers. sendAnnouncement decides whether the configured prefix is prepended. It then
 * either publishes the announcement over the messaging service when RedisBungee is in use, or
 * posts a cancellable AnnounceEvent and delivers it locally. Finally it reports back to the
 * sender.
 */
package nl.rensavik.networkmanager.common_proxy.commands

import nl.rensavik.networkmanager.api.event.events.AnnounceEvent
import nl.rensavik.networkmanager.api.models.announcements.Announcement
import nl.rensavik.networkmanager.api.models.player.Player
import nl.rensavik.networkmanager.api.models.sender.Sender
import nl.rensavik.networkmanager.api.utils.adventure.parse
import nl.rensavik.networkmanager.api.values.Message
import nl.rensavik.networkmanager.api.values.Module
import nl.rensavik.networkmanager.common.messaging.data.AnnouncementActionData
import nl.rensavik.networkmanager.common.messaging.handlers.AnnounceCommandHandler
import nl.rensavik.networkmanager.common_proxy.plugin.NetworkManagerPluginProxyBase
import nl.rensavik.networkmanager.lib.cloud.component.CommandComponent
import nl.rensavik.networkmanager.lib.cloud.component.TypedCommandComponent
import nl.rensavik.networkmanager.lib.cloud.key.CloudKey
import nl.rensavik.networkmanager.lib.cloud.parser.flag.CommandFlag
import nl.rensavik.networkmanager.lib.cloud.parser.standard.StringParser.greedyStringParser
import nl.rensavik.networkmanager.lib.cloud.parser.standard.StringParser.stringParser
import nl.rensavik.networkmanager.lib.cloud.suggestion.BlockingSuggestionProvider

@Suppress("MemberVisibilityCanBePrivate")
class CloudAnnouncerCommand(private val networkManager: NetworkManagerPluginProxyBase) {
    /**
     * Greedy-parsed message text. Because it takes the rest of the input, it is the last component
     * of every command that uses it.
     */
    private val messageKey = CloudKey.of("message", String::class.java)
    /**
     * A single-word target that may be a server name or, when the server manager module is on, a
     * server group name. Tab completion comes from serverSuggestions, which is recomputed on each
     * request.
     */
    private val serverArgument: TypedCommandComponent<Sender, String> = CommandComponent.builder<Sender, String>("server", stringParser())
        .suggestionProvider(BlockingSuggestionProvider.Strings { _, _ -> serverSuggestions() })
        .build()

    /**
     * A getter, not a stored field, so every use reads the current cachedAnnouncements from the
     * cache manager.
     */
    private val cachedAnnouncements get() = networkManager.cacheManager.cachedAnnouncements

    /**
     * Returns the configured builder for "<name> chat global <message> [--prefix]"; nothing here
     * registers it. The builder permission covers the chat type, and the global scope is checked
     * inside the handler, so the sender needs both. This is the only command with a prefix flag.
     */
    fun announceChatGlobalCommand(name: String, vararg aliases: String) =
        networkManager.cloudCommandManager.commandManager.commandBuilder(name, *aliases)
            .permission("networkmanager.command.announce.chat")
            .literal("chat", "c")
            .literal("global", "g")
            .required(messageKey, greedyStringParser())
            .flag(
                CommandFlag.builder<Sender>("prefix")
                    .withAliases("p")
                    .withDescription { "Apply announcement prefix to message" }
                    .build()
            )
            .handler { context ->
                val sender = context.sender()
                // Without the prefix flag, a leading "!" is added so sendAnnouncement skips the prefix.
                val message = context[messageKey].let { if (context.flags().isPresent("prefix") || it.startsWith("!")) it else "!$it" }

                if (sender.hasPermission("networkmanager.command.announce.global")) {
                    // The single "global" server entry marks a network-wide announcement, and
                    // sendAnnouncement uses it to choose which confirmation to send.
                    val announcement = cachedAnnouncements.createAnnouncementsBuilder()
                        .type(Announcement.Type.CHATALLSERVERS)
                        .message(message)
                        .servers(listOf("global"))
                        .build()
                    sendAnnouncement(sender, announcement)
                } else {
                    Message.NO_PERMISSION.send(sender)
                }
            }

    /**
     * Restricted to Player senders because the target is the sender's current server.
     * sender.server!! throws if that player has no server.
     */
    fun announceChatLocalCommand(name: String, vararg aliases: String) =
        networkManager.cloudCommandManager.commandManager.commandBuilder(name, *aliases)
            .senderType(Player::class.java)
            .permission("networkmanager.command.announce.chat")
            .literal("chat", "c")
            .literal("local", "l")
            .required(messageKey, greedyStringParser())
            .handler { context ->
                val sender = context.sender()
                // No "!" is inserted here, so the announce prefix is applied unless the player
                // typed a leading "!" themselves.
                val message = context[messageKey]

                if (sender.hasPermission("networkmanager.command.announce.local")) {
                    val announcement = cachedAnnouncements.createAnnouncementsBuilder()
                        .type(Announcement.Type.CHATSERVERSONLY)
                        .message(message)
                        .servers(listOf(sender.server!!))
                        .build()
                    sendAnnouncement(sender, announcement)
                } else {
                    Message.NO_PERMISSION.send(sender)
                }
            }

    /**
     * Resolves the target as a server group or a single server, depending on whether the server
     * manager module is enabled.
     */
    fun announceChatServerCommand(name: String, vararg aliases: String) =
        networkManager.cloudCommandManager.commandManager.commandBuilder(name, *aliases)
            .permission("networkmanager.command.announce.chat")
            .literal("chat", "c")
            .argument(serverArgument)
            .required(messageKey, greedyStringParser())
            .handler { context ->
                val sender = context.sender()
                val server = context[serverArgument]
                val message = context[messageKey]

                val cachedValues = networkManager.cacheManager.cachedValues
                // With the server manager module on, the argument is first tried as a group name
                // in the cached groups.
                if (cachedValues.getBoolean(Module.SERVERMANAGER)) {
                    val cachedServers = networkManager.cacheManager.cachedServers
                    val serverGroup = cachedServers.serverGroups[server]
                    if (serverGroup != null) {
                        // For example, a group whose ids point to server A (online and registered)
                        // and server B (offline) announces only on A. Each resolved server gets
                        // its own announcement and its own confirmation. Ids are converted with
                        // toInt; a null id throws, and an id with no cached server is skipped.
                        for (serverId in serverGroup.serverIds) {
                            val nmServer = cachedServers.getServer(serverId!!.toInt()) ?: continue
                            if (nmServer.online && nmServer.registered) {
                                announceServerChat(sender, nmServer.serverName, message)
                            }
                        }
                    } else {
                        // Not a group name, so it is sent as a server name without checking that
                        // such a server exists.
                        announceServerChat(sender, server, message)
                    }
                } else {
                    // Without the module, the name must be a known server. Both message
                    // placeholders receive the same name.
                    if (networkManager.doesServerExist(server)) {
                        announceServerChat(sender, server, message)
                    } else {
                        // The sender gets this error and no announcement is built.
                        sender.sendMessage(Message.SERVER_INVALID, mapOf("server" to server, "servername" to server))
                    }
                }
            }

    /**
     * Same flow as the global chat command but with no prefix flag, so the prefix is added unless
     * the message starts with "!".
     */
    fun announceActionbarGlobalCommand(name: String, vararg aliases: String) =
        networkManager.cloudCommandManager.commandManager.commandBuilder(name, *aliases)
            .permission("networkmanager.command.announce.actionbar")
            .literal("actionbar", "ab", "a")
            .literal("global", "g")
            .required(messageKey, greedyStringParser())
            .handler { context ->
                val sender = context.sender()
                val message = context[messageKey]

                // The action-bar permission is on the builder; the global scope is checked here as
                // a second, separate permission.
                if (sender.hasPermission("networkmanager.command.announce.global")) {
                    val announcement = cachedAnnouncements.createAnnouncementsBuilder()
                        .type(Announcement.Type.ACTIONBARALLSERVERS)
                        .message(message)
                        .servers(listOf("global"))
                        .build()
                    sendAnnouncement(sender, announcement)
                } else {
                    Message.NO_PERMISSION.send(sender)
                }
            }

    /**
     * Targets the player's current server, like the local chat command, with the action-bar
     * announcement type.
     */
    fun announceActionbarLocalCommand(name: String, vararg aliases: String) =
        networkManager.cloudCommandManager.commandManager.commandBuilder(name, *aliases)
            .senderType(Player::class.java)
            .permission("networkmanager.command.announce.actionbar")
            .literal("actionbar", "ab", "a")
            .literal("local", "l")
            .required(messageKey, greedyStringParser())
            .handler { context ->
                val sender = context.sender()
                val message = context[messageKey]

                if (sender.hasPermission("networkmanager.command.announce.local")) {
                    val announcement = cachedAnnouncements.createAnnouncementsBuilder()
                        .type(Announcement.Type.ACTIONBARSERVERSONLY)
                        .message(message)
                        .servers(listOf(sender.server!!))
                        .build()
                    sendAnnouncement(sender, announcement)
                } else {
                    Message.NO_PERMISSION.send(sender)
                }
            }

    /**
     * Same group-or-server routing as the chat server command, delivering through
     * announceServerActionBar.
     */
    fun announceActionbarServerCommand(name: String, vararg aliases: String) =
        networkManager.cloudCommandManager.commandManager.commandBuilder(name, *aliases)
            .permission("networkmanager.command.announce.actionbar")
            .literal("actionbar", "ab", "a")
            .argument(serverArgument)
            .required(messageKey, greedyStringParser())
            .handler { context ->
                val sender = context.sender()
                val server = context[serverArgument]
                val message = context[messageKey]

                val cachedValues = networkManager.cacheManager.cachedValues
                if (cachedValues.getBoolean(Module.SERVERMANAGER)) {
                    val cachedServers = networkManager.cacheManager.cachedServers
                    val serverGroup = cachedServers.serverGroups[server]
                    if (serverGroup != null) {
                        for (serverId in serverGroup.serverIds) {
                            // Offline or unregistered group members are skipped, and a missing
                            // cached server is ignored with continue.
                            val nmServer = cachedServers.getServer(serverId!!.toInt()) ?: continue
                            if (nmServer.online && nmServer.registered) {
                                announceServerActionBar(sender, nmServer.serverName, message)
                            }
                        }
                    } else {
                        announceServerActionBar(sender, server, message)
                    }
                } else {
                    if (networkManager.doesServerExist(server)) {
                        announceServerActionBar(sender, server, message)
                    } else {
                        sender.sendMessage(Message.SERVER_INVALID, mapOf("server" to server, "servername" to server))
                    }
                }
            }

    /**
     * Titles never receive the prefix in sendAnnouncement, so no prefix flag is offered; a leading
     * "!" is still stripped.
     */
    fun announceTitleGlobalCommand(name: String, vararg aliases: String) =
        networkManager.cloudCommandManager.commandManager.commandBuilder(name, *aliases)
            .permission("networkmanager.command.announce.title")
            .literal("title", "t")
            .literal("global", "g")
            .required(messageKey, greedyStringParser())
            .handler { context ->
                val sender = context.sender()
                val message = context[messageKey]

                if (sender.hasPermission("networkmanager.command.announce.global")) {
                    val announcement = cachedAnnouncements.createAnnouncementsBuilder()
                        .type(Announcement.Type.TITLEALLSERVERS)
                        .message(message)
                        .servers(listOf("global"))
                        .build()
                    sendAnnouncement(sender, announcement)
                } else {
                    Message.NO_PERMISSION.send(sender)
                }
            }

    /**
     * Targets the player's current server with the title announcement type; sender.server!! throws
     * if the player has none.
     */
    fun announceTitleLocalCommand(name: String, vararg aliases: String) =
        networkManager.cloudCommandManager.commandManager.commandBuilder(name, *aliases)
            .senderType(Player::class.java)
            .permission("networkmanager.command.announce.title")
            .literal("title", "t")
            .literal("local", "l")
            .required(messageKey, greedyStringParser())
            .handler { context ->
                val sender = context.sender()
                val message = context[messageKey]

                if (sender.hasPermission("networkmanager.command.announce.local")) {
                    val announcement = cachedAnnouncements.createAnnouncementsBuilder()
                        .type(Announcement.Type.TITLESERVERSONLY)
                        .message(message)
                        .servers(listOf(sender.server!!))
                        .build()
                    sendAnnouncement(sender, announcement)
                } else {
                    Message.NO_PERMISSION.send(sender)
                }
            }

    /**
     * Same group-or-server routing as the chat server command, delivering through
     * announceServerTitle.
     */
    fun announceTitleServerCommand(name: String, vararg aliases: String) =
        networkManager.cloudCommandManager.commandManager.commandBuilder(name, *aliases)
            .permission("networkmanager.command.announce.title")
            .literal("title", "t")
            .argument(serverArgument)
            .required(messageKey, greedyStringParser())
            .handler { context ->
                val sender = context.sender()
                val server = context[serverArgument]
                val message = context[messageKey]

                val cachedValues = networkManager.cacheManager.cachedValues
                if (cachedValues.getBoolean(Module.SERVERMANAGER)) {
                    val cachedServers = networkManager.cacheManager.cachedServers
                    val serverGroup = cachedServers.serverGroups[server]
                    if (serverGroup != null) {
                        for (serverId in serverGroup.serverIds) {
                            val nmServer = cachedServers.getServer(serverId!!.toInt()) ?: continue
                            if (nmServer.online && nmServer.registered) {
                                announceServerTitle(sender, nmServer.serverName, message)
                            }
                        }
                    } else {
                        announceServerTitle(sender, server, message)
                    }
                } else {
                    if (networkManager.doesServerExist(server)) {
                        announceServerTitle(sender, server, message)
                    } else {
                        sender.sendMessage(Message.SERVER_INVALID, mapOf("server" to server, "servername" to server))
                    }
                }
            }

    /**
     * Suggests every known server name, plus group names when the server manager module is on.
     * Copying into a new ArrayList keeps the added group names out of allServerNames. A group that
     * shares a name with a server appears twice.
     */
    private fun serverSuggestions(): List<String> {
        val cachedValues = networkManager.cacheManager.cachedValues
        val result = ArrayList(networkManager.allServerNames)
        if (cachedValues.getBoolean(Module.SERVERMANAGER)) {
            val cachedServers = networkManager.cacheManager.cachedServers
            result.addAll(cachedServers.serverGroups.keys)
        }
        return result
    }

    /**
     * Builds a one-server announcement by name. The server commands call it once per resolved
     * server; the three helpers differ only in announcement type.
     */
    private fun announceServerChat(sender: Sender, serverName: String, message: String) {
        val announcement = cachedAnnouncements.createAnnouncementsBuilder()
            .type(Announcement.Type.CHATSERVERSONLY)
            .servers(listOf(serverName))
            .message(message)
            .build()
        sendAnnouncement(sender, announcement)
    }

    private fun announceServerActionBar(sender: Sender, serverName: String, message: String) {
        val announcement = cachedAnnouncements.createAnnouncementsBuilder()
            .type(Announcement.Type.ACTIONBARSERVERSONLY)
            .servers(listOf(serverName))
            .message(message)
            .build()
        sendAnnouncement(sender, announcement)
    }

    private fun announceServerTitle(sender: Sender, serverName: String, message: String) {
        val announcement = cachedAnnouncements.createAnnouncementsBuilder()
            .type(Announcement.Type.TITLESERVERSONLY)
            .servers(listOf(serverName))
            .message(message)
            .build()
        sendAnnouncement(sender, announcement)
    }

    /**
     * Prefix handling comes first, then delivery, then feedback to the sender. The prefix text is
     * resolved through getMessage for this sender.
     */
    private fun sendAnnouncement(sender: Sender, announcement: Announcement) {
        val prefix = networkManager.getMessage(sender, Message.ANNOUNCE_PREFIX)
        val message = announcement.message
        // A leading "!" skips the prefix; titles never get one
        val prefixed = message.startsWith("!") || announcement.type.name.contains("title", true)
        // For example, "hello" on a chat type becomes "<prefix> hello", "!hello" becomes "hello",
        // and a title "!hello" also becomes "hello". When prefixed is true, the prefix is not
        // added.
        val finalMsg = if (!prefixed) "$prefix $message" else message.removePrefix("!")
        // Copies the announcement with only the message replaced, so type and servers stay as
        // built.
        val finalAnnouncement = announcement.toBuilder().message(finalMsg).build()

        // With RedisBungee, the final announcement and the sender's UUID go to the messaging
        // handler, and no AnnounceEvent is posted here.
        if (networkManager.isRedisBungee) {
            val handler = networkManager.messagingServiceManager.getHandler(AnnounceCommandHandler::class)
            val data = AnnouncementActionData(sender.uuid, finalAnnouncement)
            handler.send(data)
        } else {
            // The event carries the type, servers and message from before prefix handling. A
            // listener that cancels it stops delivery and also suppresses the confirmation below,
            // because the method returns early.
            val announceEvent = AnnounceEvent(sender, announcement.type, announcement.servers, announcement.message)
            networkManager.eventBus.post(announceEvent)
            if (announceEvent.isCancelled) return
            cachedAnnouncements.announcementsManager.sendAnnouncement(finalAnnouncement)
        }
        // Targeted announcements confirm using the first server's name. For a group, each
        // per-server call sends its own confirmation.
        if (!announcement.servers.contains("global")) {
            sender.sendMessage(
                Message.ANNOUNCE_ANNOUNCED_SERVER,
                mapOf("server" to announcement.servers.firstOrNull().toString(), "message" to parse(finalMsg))
            )
        } else {
            // For global announcements, only non-player senders get the parsed final text echoed;
            // a player sender receives no confirmation here.
            if (sender !is Player) {
                sender.sendMessage(parse(finalMsg))
            }
        }
    }
}
