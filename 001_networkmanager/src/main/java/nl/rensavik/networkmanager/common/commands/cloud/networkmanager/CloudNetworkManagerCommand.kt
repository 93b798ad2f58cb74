/*
 * Builds the plugin's main admin command tree and gives each subcommand its handler.
 * registerCommands derives three base builders: the root name with its aliases, and the "test" and
 * "extensions" literal branches under it. It hands each base to a private build method, which adds
 * literals, arguments, a permission node and a handler, and then registers the result. Handlers
 * read their arguments back from the context under the same keys used in required(...), and reach
 * shared state only through the plugin: caches, storage, messaging, extension manager and
 * scheduler. Every handler runs on the dispatching thread except the module reload, which moves
 * its work onto the scheduler.
 */
package nl.rensavik.networkmanager.common.commands.cloud.networkmanager

import java.sql.SQLException
import java.util.Locale
import nl.rensavik.networkmanager.api.exceptions.LanguageNotFoundException
import nl.rensavik.networkmanager.api.extensions.NMExtension
import nl.rensavik.networkmanager.api.models.languages.Language
import nl.rensavik.networkmanager.api.models.player.Player
import nl.rensavik.networkmanager.api.models.sender.Sender
import nl.rensavik.networkmanager.api.utils.Placeholders
import nl.rensavik.networkmanager.api.utils.adventure.parse
import nl.rensavik.networkmanager.common.commands.cloud.parsers.NMExtensionParser
import nl.rensavik.networkmanager.common.commands.cloud.parsers.NMLanguageParser
import nl.rensavik.networkmanager.common.commands.cloud.parsers.OnlineNMPlayerParser
import nl.rensavik.networkmanager.common.messaging.data.TestData
import nl.rensavik.networkmanager.common.messaging.handlers.TestMessageHandler
import nl.rensavik.networkmanager.common.plugin.NetworkManagerPluginBase
import nl.rensavik.networkmanager.lib.cloud.Command
import nl.rensavik.networkmanager.lib.cloud.CommandManager
import nl.rensavik.networkmanager.lib.cloud.parser.standard.StringParser

/**
 * Keeps no state beyond the plugin reference, and every handler reads plugin values when it runs.
 * A config or cache reload is therefore seen by later invocations without registering the commands
 * again.
 */
class CloudNetworkManagerCommand(private val plugin: NetworkManagerPluginBase) {

    /**
     * The name becomes the root literal and each alias an alternative spelling of it. Every build
     * method below returns a builder that commandManager.command registers immediately, so a
     * subcommand exists only if it is listed here.
     */
    fun registerCommands(commandManager: CommandManager<Sender>, name: String, vararg aliases: String) {
        val builder = commandManager.commandBuilder(name, *aliases)

        // Both branches extend the same root builder. A Cloud builder returns a new instance from
        // literal(...), so the root passed to the first group keeps no "test" or "extensions"
        // prefix.
        val testBuilder = builder.literal("test")
        val extensionsBuilder = builder.literal("extensions")

        // This group hangs directly off the root, for example "<name> about" or "<name> reload
        // config".
        commandManager.command(buildAboutCommand(builder))
        commandManager.command(buildReloadCommand(builder))
        commandManager.command(buildReloadConfigCommand(builder))
        commandManager.command(buildReloadModuleCommand(builder))
        commandManager.command(buildSendMessageCommand(builder))
        commandManager.command(buildSendMessageBroadcastCommand(builder))

        // Each of these is reached through the "test" literal, for example "<name> test database".
        commandManager.command(buildTestDatabaseCommand(testBuilder))
        commandManager.command(buildTestMessagingCommand(testBuilder))
        commandManager.command(buildTestNotificationCommand(testBuilder))
        commandManager.command(buildTestFilterCommand(testBuilder))
        commandManager.command(buildTestCommandBlockerCommand(testBuilder))
        commandManager.command(buildTestMiniMessageCommand(testBuilder))
        commandManager.command(buildTestMiniMessageMeCommand(testBuilder))
        commandManager.command(buildTestMiniMessageNullCommand(testBuilder))
        commandManager.command(buildTestPlaceholderCommand(testBuilder))
        commandManager.command(buildTestPlaceholderMeCommand(testBuilder))
        commandManager.command(buildTestPlaceholderNullCommand(testBuilder))
        commandManager.command(buildTestLanguageCommand(testBuilder))
        commandManager.command(buildTestValueCommand(testBuilder))

        // Each of these is reached through the "extensions" literal, for example "<name>
        // extensions list".
        commandManager.command(buildExtensionsListCommand(extensionsBuilder))
        commandManager.command(buildExtensionsLoadCommand(extensionsBuilder))
        commandManager.command(buildExtensionsReloadCommand(extensionsBuilder))
        commandManager.command(buildExtensionsReloadConfigCommand(extensionsBuilder))
        commandManager.command(buildExtensionsUnloadCommand(extensionsBuilder))
    }

    /**
     * Prints version, buyer, platform, database, extension and hook details, one rich-text line
     * each, to whoever ran the command.
     */
    private fun buildAboutCommand(commandBuilder: Command.Builder<Sender>): Command.Builder<Sender> =
        commandBuilder.literal("about")
            .permission("networkmanager.about")
            .handler { context ->
                val sender = context.sender()

                val polyMart = "%%__POLYMART__%%"
                val userId = "%%__USER__%%"
                val uniqueDownloadID = "%%__NONCE__%%"
                // The buyer link is chosen by comparing the first token with "1"; in both branches
                // the user token is appended to the link.
                val copy = if (polyMart == "1") "https://polymart.org/user/$userId" else "https://www.SpigotMC.org/members/$userId"

                // These are read once per invocation, so the lines below describe the state at the
                // moment the command ran.
                val extensions = plugin.extensionManager.extensions
                val pluginHookModules = plugin.pluginHookManager.pluginHookModules
                val serverMode = plugin.serverMode

                sender.sendRichMessage("<red>Developers <dark_gray>» <gray>ExampleDev")
                sender.sendRichMessage("<red>Version <dark_gray>» <gray>v<gold>${plugin.version}")
                sender.sendRichMessage("<red>Buyer of this plugin <dark_gray>» <gray><click:open_url:'$copy'>${copy}</click>")
                sender.sendRichMessage("<red>UniqueDownloadId <dark_gray>» <gray>${uniqueDownloadID}")
                sender.sendRichMessage("<red>Server Mode <dark_gray>» <gray>${serverMode}")
                sender.sendRichMessage("<red>Wiki <dark_gray>» <gray><click:open_url:'https://wiki.example/'>https://wiki.example/</click>")
                sender.sendRichMessage("<red>Support <dark_gray>» <gray><click:open_url:'https://chat.example/invite/example'>https://chat.example/invite/example</click>")
                sender.sendRichMessage("<red>Platform <dark_gray>» <gray>${plugin.bootstrap.platformName} ${plugin.bootstrap.platformVersion}")
                // Only a player sender has a protocol version, so a console sender gets no client
                // version line.
                if (sender is nl.rensavik.networkmanager.api.models.player.Player) {
                    sender.sendRichMessage("<red>Client Version <dark_gray>» <gray>${sender.protocolVersion.versionName}")
                }
                sender.sendRichMessage("<red>Database <dark_gray>» <gray>${plugin.storage.getDatabaseProductName()} ${plugin.storage.getDatabaseProductVersion()}")
                // The header says "None" only when the map is empty; disabled extensions still
                // count as entries, and the loop below skips them.
                sender.sendRichMessage("<red>Extensions: ${if (extensions.isEmpty()) "None" else ""}")
                extensions.values.filter { it.isEnabled }.forEach { extension ->
                    sender.sendRichMessage(" <gray>${extension.info.name} - ${extension.info.version}")
                }
                // Unlike the extensions header, this one says "None" whenever no hook is enabled,
                // which matches the filter in the loop below.
                sender.sendRichMessage("<red>Hooks: ${if (pluginHookModules.none { it.isEnabled }) "None" else ""}")
                pluginHookModules.filter { it.isEnabled }.forEach { hook ->
                    sender.sendRichMessage(" <gray>${hook.name} - ${hook.getVersion()}")
                }
            }

    /**
     * Full reload: re-reads the config settings and then forces the cache manager to reload,
     * before confirming to the sender.
     */
    private fun buildReloadCommand(commandBuilder: Command.Builder<Sender>): Command.Builder<Sender> =
        commandBuilder.literal("reload")
            .permission("networkmanager.reload")
            .handler { context ->
                val sender = context.sender()

                plugin.configSettings.reload()
                plugin.cacheManager.forceReload()
                sender.sendRichMessage("<red>| <gray>Reloaded NetworkManager")
            }

    /**
     * Reloads only the config settings and leaves the cache untouched. The literal "config" is
     * registered beside the module argument of the next command, and Cloud prefers a literal
     * match, so "reload config" lands here.
     */
    private fun buildReloadConfigCommand(commandBuilder: Command.Builder<Sender>): Command.Builder<Sender> =
        commandBuilder.literal("reload").literal("config")
            .permission("networkmanager.reload")
            .handler { context ->
                val sender = context.sender()

                plugin.configSettings.reload()
                sender.sendRichMessage("<red>| <gray>Successfully reloaded the <red>config<gray>!")
            }

    /**
     * Reloads one cache module chosen by name. The module is looked up on the dispatching thread,
     * while reloading it and replying both happen in an async scheduler task.
     */
    private fun buildReloadModuleCommand(commandBuilder: Command.Builder<Sender>): Command.Builder<Sender> =
        commandBuilder.literal("reload")
            .required("module", StringParser.stringParser())
            .permission("networkmanager.reload")
            .handler { context ->
                val sender = context.sender()
                val argument = context.get<String>("module")

                // A null result is not handled until the async task, which is where the "Unknown
                // module" reply is sent from.
                val module = plugin.cacheManager.getModule(argument)
                plugin.scheduler.runAsync {
                    try {
                        if (module == null) {
                            sender.sendRichMessage("<red>| <gray>Unknown module <red>$argument<gray>!")
                        } else {
                            module.reload()
                            sender.sendRichMessage("<red>| <gray>Successfully reloaded the <red>$argument <gray>module!")
                        }
                    } catch (ex: SQLException) {
                        sender.sendRichMessage("<red>| <gray>Failed to reload the <red>$argument <gray>module!")
                        ex.printStackTrace()
                    }
                }

            }

    /**
     * Sends the greedy remainder of the input as rich text to one online player and confirms to
     * the sender in plain text.
     */
    private fun buildSendMessageCommand(commandBuilder: Command.Builder<Sender>): Command.Builder<Sender> =
        commandBuilder.literal("sendmessage")
            .required("target", OnlineNMPlayerParser.onlineNMPlayerParser())
            .required("message", StringParser.greedyStringParser())
            .permission("networkmanager.sendmessage")
            .handler { context ->
                val sender = context.sender()
                val target = context.get<Player>("target")
                val message = context.get<String>("message")

                // The target sees the text parsed as rich text, while the sender's confirmation
                // goes through plain sendMessage.
                target.sendRichMessage(message)
                sender.sendMessage("Successfully sent message to ${target.name}")
            }

    /**
     * Same arguments as sendmessage, plus a "--broadcast" literal between target and message. The
     * message then goes to every cached player on the target's server instead of only to the
     * target.
     */
    private fun buildSendMessageBroadcastCommand(commandBuilder: Command.Builder<Sender>): Command.Builder<Sender> =
        commandBuilder.literal("sendmessage")
            .required("target", OnlineNMPlayerParser.onlineNMPlayerParser())
            .literal("--broadcast")
            .required("message", StringParser.greedyStringParser())
            .permission("networkmanager.sendmessage")
            .handler { context ->
                val sender = context.sender()
                val target = context.get<Player>("target")
                val message = context.get<String>("message")

                val cachedPlayers = plugin.cacheManager.cachedPlayers
                // A target with no server makes the handler throw here, so nobody receives the
                // message and no confirmation is sent.
                val server = target.server ?: throw IllegalArgumentException("Required value was null.")
                // The target is among the players on its own server, so it also gets the message.
                cachedPlayers.getPlayersByServer(server).forEach {
                    it.sendRichMessage(message)
                }
                sender.sendMessage("Successfully sent message to server of ${target.name}")
            }

    /**
     * Reports whether storage.ping() returned true; failure details are left to the console.
     */
    private fun buildTestDatabaseCommand(commandBuilder: Command.Builder<Sender>): Command.Builder<Sender> =
        commandBuilder.literal("database")
            .permission("networkmanager.test.database")
            .handler { context ->
                val sender = context.sender()
                val success = plugin.storage.ping()
                if (success) {
                    sender.sendRichMessage("<dark_red>» <green>Your database connection is fine.")
                } else {
                    sender.sendRichMessage("<dark_red>» <red>Could not open a connection to your database. Check the console for any exceptions.")
                }
            }

    /**
     * Sends one TestData message through the registered messaging service, if there is one.
     */
    private fun buildTestMessagingCommand(commandBuilder: Command.Builder<Sender>): Command.Builder<Sender> =
        commandBuilder.literal("messaging")
            .permission("networkmanager.test.messaging")
            .handler { context ->
                val sender = context.sender()
                // The service and its handler are read only after hasService() is true, so without
                // a service the sender gets the error line instead.
                if (plugin.messagingServiceManager.hasService()) {
                    val serviceName = plugin.messagingServiceManager.service::class.simpleName
                    val handler = plugin.messagingServiceManager.getHandler(TestMessageHandler::class)
                    // The payload carries this server's name and the sender's name.
                    handler.send(TestData(plugin.serverName, sender.name))
                    sender.sendRichMessage("<gold>Sent test message using $serviceName.")
                } else {
                    sender.sendRichMessage("<dark_red>» <red>There is no Messaging Service registered.")
                }
            }

    /**
     * Prints setup hints, then queues a test notification in the notification cache.
     */
    private fun buildTestNotificationCommand(commandBuilder: Command.Builder<Sender>): Command.Builder<Sender> =
        commandBuilder.literal("notification")
            .permission("networkmanager.test.notification")
            .handler { context ->
                val sender = context.sender()
                sender.sendRichMessage("<red>Make sure you have opened a browser which supports notifications")
                sender.sendRichMessage("<red>and that you are logged in to the networkmanager web interface")
                sender.sendRichMessage("<red>with notifications allowed!")
                val cachedNotifications = plugin.cacheManager.cachedNotifications
                // The notification text includes the sender's name.
                cachedNotifications.addNotification("This is a test notification sent by ${sender.name}!")
                sender.sendRichMessage("<green>Notification has been sent. You should receive it soon!")
            }

    /**
     * Runs the greedy message against the cached chat filters and reports the first word found, or
     * that nothing matched.
     */
    private fun buildTestFilterCommand(commandBuilder: Command.Builder<Sender>): Command.Builder<Sender> =
        commandBuilder.literal("filter")
            .required("message", StringParser.greedyStringParser())
            .permission("networkmanager.test.filter")
            .handler { context ->
                val sender = context.sender()
                val message = context.get<String>("message")
                val cachedFilter = plugin.cacheManager.cachedFilter
                // Filters are checked in the cache's iteration order, and the first enabled filter
                // whose pattern finds a match decides the reply.
                cachedFilter.filters.forEach { filter ->
                    if (!filter.enabled) return@forEach
                    // Filters with an empty word are skipped without using their pattern.
                    if (filter.word.isEmpty().not()) {
                        val matcher = filter.swearPattern.matcher(message)
                        // The loop never runs a second time: the first find() sends a reply and
                        // return@handler leaves the whole handler, so the "no filter word" line
                        // below is skipped. For example, a match of " bad " is reported as "bad"
                        // after trim().
                        while (matcher.find()) {
                            val word = matcher.group().trim()
                            sender.sendRichMessage("<gold>The filter word <yellow>$word <gold>has been found in your message: <yellow>$message")
                            return@handler
                        }
                    }
                }
                // Reached only when no enabled filter with a word found anything in the message.
                sender.sendRichMessage("<gold>No filter word has been detected in your message: <yellow>$message")
            }

    /**
     * Checks whether a command line would be caught by the command blocker for a given server
     * name. The word "any" stands for entries that have no server set.
     */
    private fun buildTestCommandBlockerCommand(commandBuilder: Command.Builder<Sender>): Command.Builder<Sender> =
        commandBuilder.literal("commandblocker")
            .required("server", StringParser.stringParser())
            .required("command", StringParser.greedyStringParser())
            .permission("networkmanager.test.commandblocker")
            .handler { context ->
                val sender = context.sender()
                var serverInput = context.get<String>("server")
                val commandInput = context.get<String>("command")

                // With "any", serverInput becomes empty, so only blocked commands with a null or
                // blank server are compared below.
                if (serverInput.equals("any", ignoreCase = true)) serverInput = ""

                val commandBlocker = plugin.cacheManager.cachedCommandBlocker
                // An empty blocker gets its own reply, and the "not detected" line is only sent
                // from the else branch.
                if (commandBlocker.blockedCommands.isEmpty()) {
                    sender.sendRichMessage("<red>There is nothing in the commandBlocker.")
                } else {
                    // The label lets return@blockedCommands skip one entry while return@handler
                    // ends the whole command.
                    commandBlocker.blockedCommands.values.forEach blockedCommands@ { blockedCommand ->
                        val command = blockedCommand.command
                        val server = blockedCommand.server
                        val commandPattern = blockedCommand.commandPattern


                        // Entries with a blank command or no compiled pattern are never tested.
                        if (command.isNotEmpty() && !command.isBlank() && commandPattern != null) {
                            val isOnline = !server.isNullOrEmpty() && !server.isBlank()
                            // An entry bound to a server is skipped unless its server equals
                            // serverInput exactly, and the comparison is case-sensitive. An entry
                            // on "lobby" is skipped for input "Lobby" and also for "any".
                            if (isOnline && (server.isEmpty() || server != serverInput)) return@blockedCommands

                            val matcher = commandPattern.matcher(commandInput)
                            // lookingAt() anchors the match at the start of the input but not at
                            // its end, so a pattern matching "ban" also catches "ban player 1d".
                            if (matcher.lookingAt()) {
                                sender.sendRichMessage("<gold>The command input <yellow>`$commandInput` <gold>has been found in a blocked command: <yellow>$command")
                                return@handler
                            }
                        }
                    }

                    // Sent only after every entry has been checked without a match.
                    sender.sendRichMessage("<gold>No commandblocker command has been detected in your command: <yellow>$commandInput")
                }
            }

    /**
     * Parses the message as rich text using the chosen online player as context and shows the
     * result to the sender, not to the target.
     */
    private fun buildTestMiniMessageCommand(commandBuilder: Command.Builder<Sender>): Command.Builder<Sender> =
        commandBuilder.literal("minimessage")
            .required("target", OnlineNMPlayerParser.onlineNMPlayerParser())
            .required("message", StringParser.greedyStringParser())
            .permission("networkmanager.test.minimessage")
            .handler { context ->
                val sender = context.sender()
                val target = context.get<Player>("target")
                val message = context.get<String>("message")

                sender.sendMessage(message.parse(target))
            }

    /**
     * senderType restricts this command to player senders, which changes the builder type to
     * Player. The sender is therefore its own parse context.
     */
    private fun buildTestMiniMessageMeCommand(commandBuilder: Command.Builder<Sender>): Command.Builder<Player> =
        commandBuilder.senderType(Player::class.java).literal("minimessage")
            .literal("me")
            .required("message", StringParser.greedyStringParser())
            .permission("networkmanager.test.minimessage")
            .handler { context ->
                val sender = context.sender()
                val message = context.get<String>("message")

                sender.sendMessage(message.parse(sender))
            }

    /**
     * The "--null" literal selects parsing with a null player context, which lets output without a
     * player be compared with the player-based variants.
     */
    private fun buildTestMiniMessageNullCommand(commandBuilder: Command.Builder<Sender>): Command.Builder<Sender> =
        commandBuilder.literal("minimessage")
            .literal("--null")
            .required("message", StringParser.greedyStringParser())
            .permission("networkmanager.test.minimessage")
            .handler { context ->
                val sender = context.sender()
                val message = context.get<String>("message")

                sender.sendMessage(message.parse(null))
            }

    /**
     * Fills placeholders in the message for the chosen target and shows the result only to the
     * sender.
     */
    private fun buildTestPlaceholderCommand(commandBuilder: Command.Builder<Sender>): Command.Builder<Sender> =
        commandBuilder.literal("placeholder")
            .required("target", OnlineNMPlayerParser.onlineNMPlayerParser())
            .required("message", StringParser.greedyStringParser())
            .permission("networkmanager.test.placeholder")
            .handler { context ->
                val sender = context.sender()
                val target = context.get<Player>("target")
                val message = context.get<String>("message")

                sender.sendMessage(Placeholders.setPlaceholders(target, message))
            }

    /**
     * Player-only like the minimessage "me" variant, so the sender is the placeholder subject.
     */
    private fun buildTestPlaceholderMeCommand(commandBuilder: Command.Builder<Sender>): Command.Builder<Player> =
        commandBuilder.senderType(Player::class.java).literal("placeholder")
            .literal("me")
            .required("message", StringParser.greedyStringParser())
            .permission("networkmanager.test.placeholder")
            .handler { context ->
                val sender = context.sender()
                val message = context.get<String>("message")

                sender.sendMessage(Placeholders.setPlaceholders(sender, message))
            }

    /**
     * Passes null as the placeholder subject, for comparing output without any player.
     */
    private fun buildTestPlaceholderNullCommand(commandBuilder: Command.Builder<Sender>): Command.Builder<Sender> =
        commandBuilder.literal("placeholder")
            .literal("--null")
            .required("message", StringParser.greedyStringParser())
            .permission("networkmanager.test.placeholder")
            .handler { context ->
                val sender = context.sender()
                val message = context.get<String>("message")

                sender.sendMessage(Placeholders.setPlaceholders(null, message))
            }

    /**
     * Looks up a message key in the chosen language and shows the parsed text.
     */
    private fun buildTestLanguageCommand(commandBuilder: Command.Builder<Sender>): Command.Builder<Sender> =
        commandBuilder.literal("language")
            .required("language", NMLanguageParser.nmLanguageParser())
            .required("message", StringParser.stringParser())
            .permission("networkmanager.test.language")
            .handler { context ->
                val sender = context.sender()
                val language = context.get<Language>("language")!!
                // stringParser reads a single token, so the key cannot contain spaces.
                val message = context.get<String>("message")

                try {
                    sender.sendMessage(plugin.getMessage(language, message).parse())
                } catch (ex: LanguageNotFoundException) {
                    // A LanguageNotFoundException is turned into a reply carrying its message
                    // instead of escaping the handler.
                    sender.sendMessage(ex.message)
                }
            }

    /**
     * Prints one cached value by key, or an error line if the key is absent.
     */
    private fun buildTestValueCommand(commandBuilder: Command.Builder<Sender>): Command.Builder<Sender> =
        commandBuilder.literal("value")
            .required("key", StringParser.stringParser())
            .permission("networkmanager.test.value")
            .handler { context ->
                val sender = context.sender()
                val key = context.get<String>("key")

                val cachedValues = plugin.cacheManager.cachedValues
                // Presence is checked on the map first, so an unknown key gets the error line
                // rather than whatever getString returns for it.
                if (cachedValues.values.containsKey(key)) {
                    sender.sendMessage("$key: ${cachedValues.getString(key)}")
                } else {
                    sender.sendRichMessage("<red>Invalid value. Value $key not found!")
                }
            }

    /**
     * Lists every loaded extension, coloured by state, with the total count.
     */
    private fun buildExtensionsListCommand(commandBuilder: Command.Builder<Sender>): Command.Builder<Sender> =
        commandBuilder.literal("list")
            .permission("networkmanager.extensions.list")
            .handler { context ->
                val sender = context.sender()
                // Enabled names are green and disabled ones red, joined by a yellow comma. For
                // example, an enabled A and a disabled B give "<green>A<yellow>, <red>B"; an empty
                // map gives "None".
                val extensions = plugin.extensionManager.extensions.values.joinToString("<yellow>, ") { extension ->
                    "${if (extension.isEnabled) "<green>" else "<red>"}${extension.info.name}"
                }.ifEmpty { "None" }
                // The count is the map size, so disabled extensions are included.
                sender.sendRichMessage("<gold>Extensions (<yellow>${plugin.extensionManager.extensions.size}<gold>) <yellow>» <gold>${extensions}")
            }

    /**
     * Finds a jar in the extensions folder by file name and loads and enables it.
     */
    private fun buildExtensionsLoadCommand(commandBuilder: Command.Builder<Sender>): Command.Builder<Sender> =
        commandBuilder.literal("load")
            .required("extension", StringParser.stringParser())
            .permission("networkmanager.extensions.load")
            .handler { context ->
                val sender = context.sender()
                val extensionName = context.get<String>("extension")

                // The ".jar" suffix and the name are both compared case-insensitively, so
                // "Foo.JAR" matches the argument "foo". If listFiles returns null, for example
                // because the folder is not a directory, the safe call gives null and the "not
                // found" reply is sent.
                val jar = plugin.extensionManager.folder.listFiles { _, name ->
                    name.lowercase(Locale.getDefault()).endsWith(".jar")
                }?.find { it.nameWithoutExtension.equals(extensionName, ignoreCase = true) }
                if (jar == null) {
                    sender.sendRichMessage("<red>Could not find the <yellow>$extensionName <red>extension in the extensions folder!")
                    return@handler
                }

                // The success message is sent after loadAndEnable returns, and if that call
                // throws, the sender gets no reply.
                plugin.extensionManager.loadAndEnable(jar)
                sender.sendRichMessage("<green>Loaded the <yellow>$extensionName <green>extension!")
            }

    /**
     * Reloads an extension resolved by the extension parser, with one message before and one
     * after.
     */
    private fun buildExtensionsReloadCommand(commandBuilder: Command.Builder<Sender>): Command.Builder<Sender> =
        commandBuilder.literal("reload")
            .required("extension", NMExtensionParser.nmExtensionParser())
            .permission("networkmanager.extensions.reload")
            .handler { context ->
                val sender = context.sender()
                val extension = context.get<NMExtension>("extension")

                // The name is read before reloading, so both messages use the same name even if
                // the reload changes the extension's info.
                val name = extension!!.info.name
                sender.sendRichMessage("<gray>Reloading the <red>$name<gray>...")
                extension.reload()
                sender.sendRichMessage("<gray>Extension <red>$name <gray>successfully reloaded!")
            }

    /**
     * "reloadconfig" and "reloadconf" are two spellings of one literal. Only the extension's
     * configs are reloaded, not the extension itself.
     */
    private fun buildExtensionsReloadConfigCommand(commandBuilder: Command.Builder<Sender>): Command.Builder<Sender> =
        commandBuilder.literal("reloadconfig", "reloadconf")
            .required("extension", NMExtensionParser.nmExtensionParser())
            .permission("networkmanager.extensions.reloadconfig")
            .handler { context ->
                val sender = context.sender()
                val extension = context.get<NMExtension>("extension")

                val name = extension!!.info.name
                sender.sendRichMessage("<gray>Reloading the config(s) <red>$name<gray>...")
                extension.reloadConfigs()
                sender.sendRichMessage("<gray>Extension config(s) of <red>$name <gray>have successfully been reloaded!")
            }

    /**
     * Disables the extension and then drops it from the manager's map, after which it no longer
     * appears in list or about.
     */
    private fun buildExtensionsUnloadCommand(commandBuilder: Command.Builder<Sender>): Command.Builder<Sender> =
        commandBuilder.literal("unload")
            .required("extension", NMExtensionParser.nmExtensionParser())
            .permission("networkmanager.extensions.unload")
            .handler { context ->
                val sender = context.sender()
                val extension = context.get<NMExtension>("extension")

                // The name is captured first because it is the key passed to remove below.
                val name = extension!!.info.name
                plugin.extensionManager.disable(extension)
                plugin.extensionManager.extensions.remove(name)
                sender.sendRichMessage("<green>Unloaded $name extension.")
            }
}
