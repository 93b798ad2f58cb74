/*
 * Registers a proxy command tree for inspecting and editing the servers and server groups held in
 * the cached-servers module, plus two paginated list commands and a debug toggle. registerCommands
 * first adds the "server" and "group" subtrees through the two private helpers, then adds
 * "servers", "groups" and "debug" under the same root name and aliases. Almost every handler reads
 * parsed arguments from the command context, calls one *Base mutator on cachedServers and sends
 * the returned response text to the sender. The cachedServers field and the serverArgument
 * component are shared by the server and group handlers. Some handlers first check player counts
 * or group membership and stop with a message instead of calling the mutator.
 */
package nl.rensavik.networkmanager.common_proxy.commands

import java.text.SimpleDateFormat

import net.kyori.adventure.text.Component
import net.kyori.adventure.text.format.NamedTextColor.RED
import net.kyori.adventure.text.format.NamedTextColor.YELLOW

import nl.rensavik.networkmanager.api.models.sender.Sender
import nl.rensavik.networkmanager.api.models.servers.Server
import nl.rensavik.networkmanager.api.models.servers.balancer.BalanceMethodType
import nl.rensavik.networkmanager.api.utils.TimeUtils
import nl.rensavik.networkmanager.api.utils.adventure.buildComponent
import nl.rensavik.networkmanager.api.utils.adventure.parse
import nl.rensavik.networkmanager.api.values.Message
import nl.rensavik.networkmanager.common.commands.cloud.parsers.NMServerGroupParser
import nl.rensavik.networkmanager.common.commands.cloud.parsers.NMServerParser
import nl.rensavik.networkmanager.common.modules.NMCachedServersBase
import nl.rensavik.networkmanager.common.utils.AdventurePagination
import nl.rensavik.networkmanager.common_proxy.plugin.NetworkManagerPluginProxyBase
import nl.rensavik.networkmanager.lib.cloud.CommandManager
import nl.rensavik.networkmanager.lib.cloud.component.CommandComponent
import nl.rensavik.networkmanager.lib.cloud.component.DefaultValue
import nl.rensavik.networkmanager.lib.cloud.component.TypedCommandComponent
import nl.rensavik.networkmanager.lib.cloud.parser.flag.CommandFlag
import nl.rensavik.networkmanager.lib.cloud.parser.standard.BooleanParser
import nl.rensavik.networkmanager.lib.cloud.parser.standard.IntegerParser
import nl.rensavik.networkmanager.lib.cloud.parser.standard.StringParser
import nl.rensavik.networkmanager.lib.cloud.suggestion.BlockingSuggestionProvider
import nl.rensavik.networkmanager.lib.cloud.suggestion.Suggestion

/**
 * Handlers are only registered by registerCommands; building an instance registers nothing.
 */
class CloudServerManagerCommand(private val networkManager: NetworkManagerPluginProxyBase) {
    /**
     * The cast runs once at construction and throws ClassCastException if the cache manager holds
     * a different cached-servers implementation. Every handler except debug goes through this
     * reference.
     */
    val cachedServers = this.networkManager.cacheManager.cachedServers as NMCachedServersBase
    /**
     * Built once and reused by both the server and the group subcommands under the name "server".
     * The addserver and removeserver handlers read it back by that literal name, so renaming it
     * here would break those lookups.
     */
    private val serverArgument = NMServerParser.nmServerComponent<Sender>().name("server").build()

    fun registerCommands(
        commandManager: CommandManager<Sender>,
        name: String,
        vararg aliases: String
    ) {
        // Each helper starts its own builder from the same name and aliases, so the "server" and
        // "group" subtrees sit beside the list commands under one root.
        this.registerServerCommands(commandManager, name, *aliases)
        this.registerServerGroupCommands(commandManager, name, *aliases)
        val basePermission = "networkmanager.command.servermanager"
        // This one builder is the base for the three commands below. Each one calls literal and
        // permission on it again for its own subcommand and permission node.
        val builder = commandManager.commandBuilder(name, *aliases)
            .permission(basePermission)

        // Optional, with a default of 1, so a bare "servers" or "groups" shows the first page. The
        // servers and groups commands share this component.
        val pageArgument = IntegerParser.integerComponent<Sender>()
            .name("page")
            .defaultValue(DefaultValue.constant(1))
            .optional()
            .build()

        commandManager.command(
            builder.literal("servers")
                .permission("$basePermission.servers")
                .argument(pageArgument)
                .handler { context ->
                    val sender = context.sender()
                    // Without a page argument this yields the default 1 from the component.
                    val page = context.get(pageArgument)
                    // Sorting by id gives the same order on every call, so a page number points at
                    // the same rows between invocations.
                    val servers = cachedServers.servers.values.sortedBy { it.id }
                    val rows = ArrayList<Component>()
                    for (server in servers) {
                        // Every field is placed straight into a MiniMessage string and turned into
                        // a component by parse. Restricted and online become green "True" or red
                        // "False".
                        rows.add(
                            parse(
                                "<dark_gray>» <gray>ID: <red>" + server.id + " <gray>Name: <red>" + server.serverName + " <gray>DisplayName: <red>" + server.displayName
                                        + " <gray>IP: <red>" + server.ip
                                        + " <gray>Port: <red>" + server.port
                                        + " <gray>Restricted: " + (if (server.restricted) "<green>True" else "<red>False")
                                        + " <gray>Online: " + (if (server.online) "<green>True" else "<red>False")
                            )
                        )
                    }
                    // The pagination gets a title, a row renderer and a page-command function. The
                    // renderer numbers rows from one: the row at index 0 shows as "1. " in yellow
                    // followed by the row. A null row gets its text replaced by content("ERR?") in
                    // red, so the number is not shown for it. The last lambda builds "/<name>
                    // servers <p>" for page navigation.
                    val pagination = AdventurePagination(networkManager, sender).paginationBuilder.build(
                        Component.text("Listing Servers", RED),
                        { value: Component?, index: Int ->
                            listOf(
                                if (value == null) Component.text("${index + 1}. ").color(YELLOW).content("ERR?")
                                    .color(RED) else Component.text("${index + 1}. ").color(YELLOW)
                                    .append(value)
                            )
                        },
                        { p -> "/$name servers $p" }
                    )
                    // render returns the components for the requested page, and each one goes out
                    // as its own message.
                    for (component in pagination.render(rows, page)) {
                        sender.sendMessage(component)
                    }
                }
        )
        commandManager.command(
            builder.literal("groups")
                .permission("$basePermission.groups")
                .argument(pageArgument)
                .handler { context ->
                    val sender = context.sender()
                    // Same shared page component and default of 1 as the servers listing.
                    val page = context.get(pageArgument)
                    val serverGroups =
                        cachedServers.serverGroups.values.sortedBy { it.id }
                    val rows = ArrayList<Component>()
                    for (serverGroup in serverGroups) {
                        // Each member id is resolved with a linear scan over all cached servers.
                        // An id with no match is printed as the raw id. For example, ids [3, 7]
                        // where only 3 is cached as "lobby" give "<red>lobby<gray>, <red>7". The
                        // joined list feeds only the hover text.
                        val serversHoverText =
                            serverGroup.serverIds.joinToString(
                                separator = "<gray>, ",
                                transform = { serverId ->
                                    val server = cachedServers.servers.values.firstOrNull { it.id == serverId }
                                    "<red>" + (server?.serverName ?: serverId)
                                }
                            ).trim()
                        // The member names go inside a single-quoted hover:show_text tag, so only
                        // the count and "(Hover)" show inline and the names appear on hover.
                        val row = "<dark_gray>» <gray>ID: <red>" + serverGroup.id + " <gray>" + serverGroup.groupName + " <gray>Servers: " + serverGroup.serverIds.size + " <gray><hover:show_text:'" + serversHoverText + "'><i>(Hover)</i></hover>"
                        rows.add(parse(row))
                    }
                    val pagination = AdventurePagination(networkManager, sender).paginationBuilder.build(
                        Component.text("Listing Servergroups", RED),
                        { value: Component?, index: Int ->
                            listOf(
                                if (value == null) Component.text("${index + 1}. ").color(YELLOW).content("ERR?")
                                    .color(RED) else Component.text("${index + 1}. ").color(YELLOW)
                                    .append(value)
                            )
                        },
                        { p -> "/$name groups $p" }
                    )
                    // Sends each component of the requested page, the same as the servers listing.
                    for (component in pagination.render(rows, page)) {
                        sender.sendMessage(component)
                    }
                }
        )
        commandManager.command(
            builder.literal("debug")
                .permission("$basePermission.debug")
                .handler { context ->
                    val sender = context.sender()
                    // This local shadows the class field with the same cast, read again each time
                    // the command runs.
                    val cachedServers = networkManager.cacheManager.cachedServers as NMCachedServersBase
                    // Flips the module's debug flag and reports the new state. Running the command
                    // twice returns it to where it started.
                    if (cachedServers.debug) {
                        cachedServers.debug = false
                        sender.sendMessage("ServerManager Debug has been disabled!")
                    } else {
                        cachedServers.debug = true
                        sender.sendMessage("ServerManager Debug has been enabled!")
                    }
                }
        )
    }

    private fun registerServerCommands(
        commandManager: CommandManager<Sender>,
        name: String,
        vararg aliases: String
    ) {
        // Permission prefix for every command in the "server" subtree. Each command appends its
        // own subcommand name to it.
        val basePermission = "networkmanager.command.servermanager.server"
        // The "server" literal is fixed here, so each command below becomes "<name> server
        // <subcommand> ...".
        val builder = commandManager.commandBuilder(name, *aliases)
            .permission(basePermission)
            .literal("server")

        commandManager.command(
            builder.literal("info")
                .permission("$basePermission.info")
                .argument(serverArgument)
                .handler { context ->
                    val sender = context.sender()
                    // The server component's parser supplies the resolved Server object, so the
                    // handler receives a server, not a name.
                    val server = context.get(serverArgument)
                    // An empty allowed-versions collection means no restriction and prints "All".
                    // Otherwise the entries are joined with ", ".
                    val allowedVersionsPrint: String =
                        if (server.allowedVersions.isEmpty()) "All" else server.allowedVersions.joinToString(", ")
                            .trim()
                    // A lastSeen of 0 is treated as never seen and shows the localized UNKNOWN
                    // message in red. Any other value is formatted as a date with a
                    // SimpleDateFormat built on each call from the sender's DATETIME_FORMAT
                    // message pattern.
                    val lastSeen = if (server.lastSeen == 0L) "<red>" + networkManager.getMessage(
                        sender,
                        Message.UNKNOWN
                    ) else TimeUtils.millisecondsToDate(
                        server.lastSeen,
                        SimpleDateFormat(
                            networkManager.getMessage(
                                sender, Message.DATETIME_FORMAT
                            )
                        )
                    )
                    val prefix = "<dark_gray>»<gray>"
                    // Ten parsed lines joined by newline components. There is no newline after the
                    // last line, so the whole block goes out as one message.
                    val info = buildComponent {
                        append(parse("$prefix ID: <red>${server.id}"))
                        append(Component.newline())
                        append(parse("$prefix Name: <red>${server.serverName}"))
                        append(Component.newline())
                        append(parse("$prefix DisplayName: <red>${server.displayName}"))
                        append(Component.newline())
                        append(parse("$prefix IP: <red>${server.ip}"))
                        append(Component.newline())
                        append(parse("$prefix Port: <red>${server.port}"))
                        append(Component.newline())
                        append(parse("$prefix Restricted: " + (if (server.restricted) "<green>True" else "<red>False")))
                        append(Component.newline())
                        append(parse("$prefix Online: " + (if (server.online) "<green>True" else "<red>False")))
                        append(Component.newline())
                        append(parse("$prefix Players: <red>${server.playerCount}"))
                        append(Component.newline())
                        append(parse("$prefix Allowed Versions: <red>$allowedVersionsPrint"))
                        append(Component.newline())
                        append(parse("$prefix Last Seen: <red>$lastSeen"))
                    }
                    sender.sendMessage(info)
                }
        )
        // The port parser takes a minimum of 1, so zero and negative ports are rejected during
        // parsing, before the handler runs. The optional "--reload" flag adds a reload step after
        // the add.
        commandManager.command(
            builder.literal("create")
                .permission("$basePermission.create")
                .required("name", StringParser.stringParser())
                .required("ip", StringParser.stringParser())
                .required("port", IntegerParser.integerParser(1))
                .flag(CommandFlag.builder("reload"))
                .handler { context ->
                    val sender = context.sender()
                    val serverName = context.get<String>("name")
                    val ip = context.get<String>("ip")
                    val port = context.get<Int>("port")
                    // The add goes through the cache module, and its response text is passed
                    // straight to the sender.
                    val response = cachedServers.addServerBase(serverName, ip, port)
                    sender.sendMessage(response.response)
                    // The reload runs whenever the flag is present, without looking at the add's
                    // response, and its response is sent as a second message.
                    if (context.flags().isPresent("reload")) {
                        val reloadResponse = cachedServers.reloadServerBase(serverName)
                        sender.sendMessage(reloadResponse.response)
                    }
                }
        )
        commandManager.command(
            builder.literal("remove")
                .permission("$basePermission.remove")
                .argument(serverArgument)
                .handler { context ->
                    val sender = context.sender()
                    val server = context.get(serverArgument)
                    // A server that still reports players is left alone: the handler returns
                    // before calling removeServerBase.
                    if (server.playerCount > 0) {
                        sender.sendRichMessage("<dark_red>There are players on the server you're trying to unregister!")
                        return@handler
                    }
                    // Servers are looked up by serverName for the mutator, even though the
                    // argument resolved a full Server object.
                    val response = cachedServers.removeServerBase(server.serverName)
                    sender.sendMessage(response.response)
                }
        )
        commandManager.command(
            builder.literal("setdisplayname")
                .permission("$basePermission.setdisplayname")
                .argument(serverArgument)
                .required("displayname", StringParser.stringParser())
                .handler { context ->
                    val sender = context.sender()
                    val server = context.get(serverArgument)
                    val displayName = context.get<String>("displayname")
                    // The display name comes from a single-token string parser, so it cannot
                    // contain spaces here.
                    val response = cachedServers.setServerDisplayNameBase(server.serverName, displayName)
                    sender.sendMessage(response.response)
                }
        )
        commandManager.command(
            builder.literal("setip")
                .permission("$basePermission.setip")
                .argument(serverArgument)
                .required("ip", StringParser.stringParser())
                .handler { context ->
                    val sender = context.sender()
                    val server = context.get(serverArgument)
                    val ip = context.get<String>("ip")
                    // The new IP is passed as given: this handler applies no format check beyond
                    // the string parser.
                    val response = cachedServers.setServerIpBase(server.serverName, ip)
                    sender.sendMessage(response.response)
                }
        )
        // Here permission is called before literal, while the sibling commands call literal first.
        // The port argument uses the same minimum of 1 as create.
        commandManager.command(
            builder.permission("$basePermission.setport")
                .literal("setport")
                .argument(serverArgument)
                .required("port", IntegerParser.integerParser(1))
                .handler { context ->
                    val sender = context.sender()
                    val server = context.get(serverArgument)
                    val port = context.get<Int>("port")
                    val response = cachedServers.setServerPortBase(server.serverName, port)
                    sender.sendMessage(response.response)
                }
        )
        commandManager.command(
            builder.literal("setrestricted")
                .permission("$basePermission.setrestricted")
                .argument(serverArgument)
                .required("restricted", BooleanParser.booleanParser())
                .handler { context ->
                    val sender = context.sender()
                    val server = context.get(serverArgument)
                    val restricted = context.get<Boolean>("restricted")
                    // The boolean parser turns the "restricted" token into true or false before
                    // the handler runs.
                    val response = cachedServers.setServerRestrictedBase(server.serverName, restricted)
                    sender.sendMessage(response.response)
                }
        )
        // A greedy string parser takes the rest of the input, so the MOTD can contain spaces and
        // must be the last argument.
        commandManager.command(
            builder.literal("setmotd")
                .permission("$basePermission.setmotd")
                .argument(serverArgument)
                .required("motd", StringParser.greedyStringParser())
                .handler { context ->
                    val sender = context.sender()
                    val server = context.get(serverArgument)
                    val motd = context.get<String>("motd")
                    val response = cachedServers.setServerMotdBase(server.serverName, motd)
                    sender.sendMessage(response.response)
                }
        )
        commandManager.command(
            builder.literal("unregister")
                .permission("$basePermission.unregister")
                .argument(serverArgument)
                .handler { context ->
                    val sender = context.sender()
                    val server = context.get(serverArgument)
                    // The same player-count guard as remove: unregistering is refused while the
                    // server reports players.
                    if (server.playerCount > 0) {
                        sender.sendRichMessage("<dark_red>There are players on the server you're trying to unregister!")
                        return@handler
                    }
                    // unregisterServer returns a boolean, not a response object, so the success
                    // and failure messages are built here.
                    if (cachedServers.unregisterServer(server.serverName)) {
                        sender.sendRichMessage("<gray>You've unregistered <red>" + server.serverName + ".")
                    } else {
                        sender.sendRichMessage("<gray>Failed to unregister <red>" + server.serverName + ".")
                    }
                }
        )
        commandManager.command(
            builder.literal("reload")
                .permission("$basePermission.reload")
                .argument(serverArgument)
                .handler { context ->
                    val sender = context.sender()
                    val server = context.get(serverArgument)
                    // Reloading is also refused while players are on the server, for the same
                    // reason as remove and unregister.
                    if (server.playerCount > 0) {
                        sender.sendRichMessage("<dark_red>There are players on the server you're trying to reload!")
                        return@handler
                    }
                    val response = cachedServers.reloadServerBase(server.serverName)
                    sender.sendMessage(response.response)
                }
        )
    }

    private fun registerServerGroupCommands(
        commandManager: CommandManager<Sender>,
        name: String,
        vararg aliases: String
    ) {
        // Permission prefix for the "group" subtree. Each command appends its subcommand name.
        val basePermission = "networkmanager.command.servermanager.group"
        val builder = commandManager.commandBuilder(name, *aliases)
            .literal("group")
            .permission(basePermission)

        // Built on each call of this method and used only by the group commands, unlike the shared
        // server component.
        val serverGroupArgument = NMServerGroupParser.nmServerGroupComponent<Sender>().name("servergroup").build()
        // Parsed as a plain string, not as the enum, so an unknown method name reaches the
        // handler, which can answer with the list of valid choices. Suggestions list every
        // BalanceMethodType entry by name.
        val balanceMethodArgument: TypedCommandComponent<Sender, String> = CommandComponent.builder<Sender, String>()
            .name("balancemethod")
            .suggestionProvider(BlockingSuggestionProvider { _, _ ->
                EntriesMappings.entries.map { Suggestion.suggestion(it.name) }
            })
            .parser(StringParser.stringParser())
            .build()

        commandManager.command(
            builder.literal("info")
                .permission("$basePermission.info")
                .argument(serverGroupArgument)
                .handler { context ->
                    val sender = context.sender()
                    val serverGroup = context.get(serverGroupArgument)
                    // Sends the group's id, name, balance method and member count as one
                    // multi-line message. The member names themselves are only shown in the groups
                    // listing hover.
                    sender.sendMessage(buildComponent {
                        append(parse("<dark_gray>»<gray> ID: <red>${serverGroup.id}"))
                        append(Component.newline())
                        append(parse("<dark_gray>»<gray> Name: <red>${serverGroup.groupName}"))
                        append(Component.newline())
                        append(parse("<dark_gray>»<gray> Balance Method: <red>${serverGroup.balanceMethodType}"))
                        append(Component.newline())
                        append(parse("<dark_gray>»<gray> Servers: <red>${serverGroup.serverIds.size}"))
                    })
                }
        )
        commandManager.command(
            builder.literal("create")
                .permission("$basePermission.create")
                .required("name", StringParser.stringParser())
                .handler { context ->
                    val sender = context.sender()
                    // Reads the argument by name through the context's indexing operator and casts
                    // the result to String.
                    val groupName = context["name"] as String
                    val response = cachedServers.addServerGroupBase(groupName)
                    sender.sendMessage(response.response)
                }
        )
        commandManager.command(
            builder.literal("delete")
                .permission("$basePermission.delete")
                .argument(serverGroupArgument)
                .handler { context ->
                    val sender = context.sender()
                    val serverGroup = context.get(serverGroupArgument)
                    // Deletion is keyed by groupName. No member-count or player check is done
                    // before deleting.
                    val response = cachedServers.deleteServerGroupBase(serverGroup.groupName)
                    sender.sendMessage(response.response)
                }
        )
        commandManager.command(
            builder.literal("addserver")
                .permission("$basePermission.addserver")
                .argument(serverGroupArgument)
                .argument(serverArgument)
                .handler { context ->
                    val sender = context.sender()
                    val serverGroup = context.get(serverGroupArgument)
                    // The shared server component is read back by its literal name "server" with
                    // an explicit Server type.
                    val server = context.get<Server>("server")
                    // Membership is tested on the group's id list before calling the mutator, so
                    // adding a duplicate gives a local message and the cache is not called.
                    if (serverGroup.serverIds.contains(server.id)) {
                        sender.sendRichMessage("<gray>ServerId <red>" + server.id + " <gray>is already member of <red>" + serverGroup.groupName + "<gray>.")
                        return@handler
                    }
                    val response = cachedServers.addServerToGroupBase(serverGroup.groupName, server.id)
                    sender.sendMessage(response.response)
                }
        )
        commandManager.command(
            builder.literal("removeserver")
                .permission("$basePermission.removeserver")
                .argument(serverGroupArgument)
                .argument(serverArgument)
                .handler { context ->
                    val sender = context.sender()
                    val serverGroup = context.get(serverGroupArgument)
                    val server = context.get<Server>("server")
                    // The reverse check: a server that is not in the group is reported here, and
                    // removeServerFromGroupBase is never called.
                    if (!serverGroup.serverIds.contains(server.id)) {
                        sender.sendRichMessage("<gray>ServerId <red>" + server.id + " <gray>is no member of <red>" + serverGroup.groupName + "<gray>.")
                        return@handler
                    }
                    val response = cachedServers.removeServerFromGroupBase(serverGroup.groupName, server.id)
                    sender.sendMessage(response.response)
                }
        )
        commandManager.command(
            builder.literal("setbalancemethod")
                .permission("$basePermission.setbalancemethod")
                .argument(serverGroupArgument)
                .argument(balanceMethodArgument)
                .handler { context ->
                    val sender = context.sender()
                    val serverGroup = context.get(serverGroupArgument)
                    // Unknown names end up as null instead of an exception
                    val balanceMethodType =
                        runCatching { BalanceMethodType.valueOf(context.get<String>(balanceMethodArgument).uppercase()) }.getOrNull()
                    if (balanceMethodType == null) {
                        // Lists every entry using the enum's string form, separated by red commas
                        // with yellow names.
                        sender.sendRichMessage("<red>Unknown balance method! You can choose: <yellow>" + EntriesMappings.entries.joinToString("<red>, <yellow>"))
                        return@handler
                    }
                    // Identity comparison is enough for enum constants. Setting the method the
                    // group already uses stops here with a message.
                    if (serverGroup.balanceMethodType === balanceMethodType) {
                        sender.sendRichMessage("<red>ServerGroup balance method is already set to <yellow>" + balanceMethodType + "<red>!")
                        return@handler
                    }
                    val response = cachedServers.setServerGroupBalanceMethodType(serverGroup.groupName, balanceMethodType)
                    sender.sendMessage(response.response)
                }
        )
    }


    /**
     * Holds BalanceMethodType.entries so the suggestion provider and the error message both list
     * the same set of methods.
     */
    object EntriesMappings {
        internal val entries = BalanceMethodType.entries
    }
}
