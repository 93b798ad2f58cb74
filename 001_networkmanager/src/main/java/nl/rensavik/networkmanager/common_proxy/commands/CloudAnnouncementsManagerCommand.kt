/*
 * Registers an announcements-manager command tree on a cloud CommandManager, with list, add,
 * remove, send, start, stop and export subcommands under one base permission. Each subcommand
 * starts from the same base builder and adds its own permission, literal and arguments. Each
 * handler reads its parsed arguments from the context and works on the shared
 * NMCachedAnnouncements taken from the plugin's cache manager. Listing, exporting and ID
 * suggestions read that cache's announcements collection, while add, remove, send, start and stop
 * go through the cache's base methods or its announcementsManager.
 */
package nl.rensavik.networkmanager.common_proxy.commands

import java.io.File
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.format.NamedTextColor
import nl.rensavik.networkmanager.api.models.announcements.Announcement
import nl.rensavik.networkmanager.api.models.sender.Sender
import nl.rensavik.networkmanager.api.utils.JSONFileUtil
import nl.rensavik.networkmanager.api.utils.adventure.parse
import nl.rensavik.networkmanager.common.utils.AdventurePagination
import nl.rensavik.networkmanager.common_proxy.commands.parser.ServerNameParser
import nl.rensavik.networkmanager.common_proxy.modules.NMCachedAnnouncements
import nl.rensavik.networkmanager.common_proxy.plugin.NetworkManagerPluginProxyBase
import nl.rensavik.networkmanager.lib.cloud.CommandManager
import nl.rensavik.networkmanager.lib.cloud.component.DefaultValue
import nl.rensavik.networkmanager.lib.cloud.parser.standard.IntegerParser
import nl.rensavik.networkmanager.lib.cloud.parser.standard.StringParser
import nl.rensavik.networkmanager.lib.cloud.suggestion.BlockingSuggestionProvider

class CloudAnnouncementsManagerCommand(private val networkManagerPlugin: NetworkManagerPluginProxyBase) {
    /**
     * The cast runs when the object is built and throws ClassCastException there if the cache
     * manager holds another implementation, so every handler can assume the NM-specific API.
     */
    private val cachedAnnouncements: NMCachedAnnouncements = networkManagerPlugin.cacheManager.cachedAnnouncements as NMCachedAnnouncements

    fun registerCommands(commandManager: CommandManager<Sender>, name: String, vararg aliases: String) {
        val basePermission = "networkmanager.command.announcementsmanager"
        // Cloud builders return a new instance from every chained call, so reusing builder for
        // each subcommand starts each one from just the name, aliases and base permission.
        val builder = commandManager.commandBuilder(name, *aliases)
            .permission(basePermission)

        // Required ID used by remove and send; its tab completion lists the IDs cached at the
        // moment of the request.
        val idArgument = IntegerParser.integerComponent<Sender>()
            .name("id")
            .suggestionProvider(BlockingSuggestionProvider.Strings { _, _ -> announcementIdsSuggestions() })
            .build()

        // Same "id" name and suggestions but optional, so export can tell "one announcement" from
        // "all announcements" by whether a value was given.
        val optionalIdArgument = IntegerParser.integerComponent<Sender>()
            .name("id")
            .optional()
            .suggestionProvider(BlockingSuggestionProvider.Strings { _, _ -> announcementIdsSuggestions() })
            .build()

        val typeArgument = StringParser.stringComponent<Sender>()
            .name("type")
            .build()

        val serverArgument = ServerNameParser.serverNameComponent<Sender>()
            .name("server")
            .build()

        // Greedy mode takes the rest of the input, spaces included, so the message has to stay the
        // last argument of add.
        val messageArgument = StringParser.stringComponent<Sender>(StringParser.StringMode.GREEDY)
            .name("message")
            .build()

        // The page parser has a minimum of 1 and defaults to 1, so "list" alone shows the first
        // page and zero or negative pages are rejected by parsing.
        commandManager.command(builder
            .permission("$basePermission.list")
            .literal("list")
            .optional("page", IntegerParser.integerParser(1), DefaultValue.constant(1))
            .handler { context ->
                val sender = context.sender()
                val page = context.get<Int>("page")

                val rows = mutableListOf<Component>()
                // One MiniMessage row per cached announcement, in the collection's iteration
                // order; the booleans become coloured True/False tags before parsing.
                cachedAnnouncements.announcements.forEach { announcement ->
                    val active = if (announcement.active) "<green>True" else "<red>False"
                    val permission = if (announcement.permission) "<green>True" else "<red>False"
                    rows.add(parse("<dark_gray>» <gray>ID: <red>${announcement.id} <gray>Type: <red>${announcement.type} <gray>Servers: <red>${announcement.servers.joinToString()} <gray>UsePermission: $permission <gray>Active: $active"))
                }

                val pagination = AdventurePagination(networkManagerPlugin, sender)

                // The row formatter numbers entries from index + 1, so index 0 shows as "1. "; a
                // null row is replaced by a red "ERR?" text. The third lambda builds the
                // page-switch command with the fixed "/announcementsmanager" label, whatever name
                // was registered.
                val render = pagination.paginationBuilder
                    .build<Component>(Component.text("Announcements", NamedTextColor.WHITE), { line, index -> listOf(if (line == null) Component.text("${index + 1}. ").color(NamedTextColor.GREEN).content("ERR?").color(NamedTextColor.RED) else Component.text("${index + 1}. ").color(NamedTextColor.GREEN).append(line)) }, { otherPage -> "/announcementsmanager list $otherPage" })
                    .render(rows, page)

                // render returns the header, rows and navigation as separate components, each sent
                // as its own message.
                render.forEach { sender.sendMessage(it) }

            }
        )

        commandManager.command(
            builder
                .permission("$basePermission.add")
                .literal("add")
                .argument(typeArgument)
                .argument(serverArgument)
                .argument(messageArgument)
                .handler { context ->
                    val sender = context.sender()
                    val type = context.get(typeArgument)
                    val server = context.get(serverArgument)
                    val message = context.get(messageArgument)

                    try {
                        val finalServer: String
                        // The type is upper-cased before valueOf, so any casing of a constant name
                        // matches; a name with no constant throws IllegalArgumentException.
                        val serverAnnouncementType = Announcement.Type.valueOf(type.uppercase())
                        // Only server-bound announcement types keep the given server
                        finalServer = if (serverAnnouncementType.name.contains("server", true)) {
                            server
                        } else {
                            ""
                        }

                        // The enum's id is passed, not its name, together with the message and the
                        // possibly emptied server; the returned object's response text goes back
                        // to the sender unchanged.
                        val response = cachedAnnouncements.addAnnouncementBase(serverAnnouncementType.id, message, finalServer)
                        sender.sendMessage(response.response)
                    } catch (ex: IllegalArgumentException) {
                        sender.sendMessage("Invalid announcement type.")
                    }
                }
        )

        commandManager.command(
            builder
                .permission("$basePermission.remove")
                .literal("remove")
                .argument(idArgument)
                .handler { context ->
                    val sender = context.sender()
                    val id = context.get(idArgument)
                    // Unknown IDs are handled by removeAnnouncementBase; its response message is
                    // relayed as is.
                    val response = cachedAnnouncements.removeAnnouncementBase(id)
                    sender.sendMessage(response.response)
                }
        )

        commandManager.command(
            builder
                .permission("$basePermission.send")
                .literal("send")
                .argument(idArgument)
                .handler { context ->
                    val sender = context.sender()
                    val id = context.get(idArgument)
                    // Looks the ID up in the cache first, so a missing ID gets a message and never
                    // reaches sendAnnouncement.
                    val announcement = cachedAnnouncements.getAnnouncement(id)
                    if (announcement == null) {
                        sender.sendRichMessage("<gray>There is no announcement with the ID: <red>$id<gray>.")
                        return@handler
                    }
                    cachedAnnouncements.announcementsManager.sendAnnouncement(announcement)
                    sender.sendRichMessage("<gray>Successfully sent announcement <red>$id<gray>.")
                }
        )

        commandManager.command(
            builder
                .permission("$basePermission.start")
                .literal("start")
                .handler { context ->
                    val sender = context.sender()
                    // Start goes through restartAnnouncements, so running it while announcements
                    // are active goes through the same restart call.
                    cachedAnnouncements.announcementsManager.restartAnnouncements()
                    sender.sendRichMessage("<green>Announcements have started!")
                }
        )

        commandManager.command(
            builder
                .permission("$basePermission.stop")
                .literal("stop")
                .handler { context ->
                    val sender = context.sender()
                    cachedAnnouncements.announcementsManager.stopAnnouncements()
                    sender.sendRichMessage("<green>Announcements have stopped!")
                }
        )

        commandManager.command(
            builder
                .permission("$basePermission.export")
                .literal("export")
                .argument(optionalIdArgument)
                .handler { context ->
                    val sender = context.sender()
                    val optionalId = context.optional(optionalIdArgument)

                    // Exports go to an "exports" folder inside the plugin data folder; mkdir
                    // creates only that last folder, not missing parents.
                    val exportsDirectory = File(networkManagerPlugin.dataFolder.absolutePath + File.separator + "exports")
                    if (!exportsDirectory.exists()) {
                        exportsDirectory.mkdir()
                    }

                    // With an ID, a single announcement goes to announcement-<id>.json; without
                    // one, the whole cached collection goes to announcements.json.
                    if (optionalId.isPresent) {
                        val id = optionalId.get()
                        val announcement = cachedAnnouncements.getAnnouncement(id)
                        if (announcement == null) {
                            sender.sendRichMessage("<gray>There is no announcement with the ID: <red>${id}<gray>.")
                            return@handler
                        }

                        val fileName = "announcement-$id.json"
                        // A JSONFileUtil is opened on the target path for each export, and the
                        // value is stored under the "announcement" key through its set operator.
                        val announcementJsonFile = object : JSONFileUtil(exportsDirectory.absolutePath + File.separator + fileName) {}
                        announcementJsonFile["announcement"] = announcement
                        sender.sendRichMessage("<green>Successfully exported announcement <gold>${announcement.id} <green>to <gold>$fileName")
                    } else {
                        val fileName = "announcements.json"
                        val announcementsJsonFile = object : JSONFileUtil(exportsDirectory.absolutePath + File.separator + fileName) {}
                        // The whole cached collection is stored under the plural "announcements"
                        // key, so a single export and a full export use different keys as well as
                        // different files.
                        announcementsJsonFile["announcements"] = cachedAnnouncements.announcements
                        sender.sendRichMessage("<green>Successfully exported announcements to <gold>$fileName")
                    }

                }
        )
    }

    /**
     * Turns each cached ID into a string for both ID arguments, for example IDs 1 and 4 become "1"
     * and "4"; it is rebuilt on every suggestion request, so it follows adds and removes.
     */
    private fun announcementIdsSuggestions(): List<String> {
        return cachedAnnouncements.announcements.map { it.id.toString() }.toList()
    }
}
