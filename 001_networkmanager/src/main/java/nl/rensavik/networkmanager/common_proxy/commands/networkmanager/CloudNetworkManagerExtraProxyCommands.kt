/*
 * Adds extra subcommands under a caller-chosen root command: "filter import" loads filter words
 * from a URL, and "web account" and "web group" subcommands manage web accounts and groups.
 * registerCommand derives the branch prefixes from one root builder and hands each prefix to a
 * build method, which appends its own literal, arguments, permission and handler before the result
 * is registered. Each handler reads its arguments from the command context, calls the filter or
 * accounts DAO reached through the plugin's storage, and reports the outcome to the sender as
 * tagged rich text. Both account creation and password reset pass the password through hashBcrypt,
 * so storage receives a bcrypt hash rather than the plain password.
 */
package nl.rensavik.networkmanager.common_proxy.commands.networkmanager

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.MalformedURLException
import java.net.URL

import net.kyori.adventure.text.Component
import net.kyori.adventure.text.JoinConfiguration

import nl.rensavik.networkmanager.api.models.accounts.Account
import nl.rensavik.networkmanager.api.models.sender.Sender
import nl.rensavik.networkmanager.api.utils.adventure.parse
import nl.rensavik.networkmanager.common.models.console.NMConsoleSender
import nl.rensavik.networkmanager.common.modules.NMCachedFilter
import nl.rensavik.networkmanager.common_proxy.plugin.NetworkManagerPluginProxyBase
import nl.rensavik.networkmanager.lib.cloud.Command
import nl.rensavik.networkmanager.lib.cloud.CommandManager
import nl.rensavik.networkmanager.lib.cloud.parser.standard.StringParser.quotedStringParser
import nl.rensavik.networkmanager.lib.cloud.parser.standard.StringParser.stringParser
import kotlin.text.Charsets
import nl.rensavik.networkmanager.shaded.bcrypt.BCrypt

/**
 * Keeps the plugin reference so handlers can reach storage DAOs and the cache manager when they
 * run, not when they are registered.
 */
class CloudNetworkManagerExtraProxyCommands(private val plugin: NetworkManagerPluginProxyBase) {
    /**
     * The name and aliases become the root literal, so a call with "nm" produces commands such as
     * "nm filter import <url>" and "nm web account list".
     */
    fun registerCommand(commandManager: CommandManager<Sender>, name: String, vararg aliases: String) {
        val commandBuilder: Command.Builder<Sender> = commandManager.commandBuilder(name, *aliases)

        val filterBuilder: Command.Builder<Sender> = commandBuilder.literal("filter")
        // senderType narrows the web branch to NMConsoleSender, so only senders of that type can
        // run these subcommands. Their handlers then receive an NMConsoleSender from
        // context.sender().
        val webBuilder: Command.Builder<NMConsoleSender> = commandBuilder.literal("web").senderType(NMConsoleSender::class.java)
        val webAccountBuilder: Command.Builder<NMConsoleSender> = webBuilder.literal("account").senderType(NMConsoleSender::class.java)
        val webGroupBuilder: Command.Builder<NMConsoleSender> = webBuilder.literal("group").senderType(NMConsoleSender::class.java)

        // The same prefix builder feeds several build methods, and each appends its own literal.
        // The two "list" literals do not clash because one hangs under "account" and the other
        // under "group".
        commandManager.command(buildFilterImportCommand(filterBuilder))
        commandManager.command(buildAccountListCommand(webAccountBuilder))
        commandManager.command(buildAccountCheckCommand(webAccountBuilder))
        commandManager.command(buildAccountCreateCommand(webAccountBuilder))
        commandManager.command(buildAccountSetGroupCommand(webAccountBuilder))
        commandManager.command(buildAccountResetCommand(webAccountBuilder))
        commandManager.command(buildAccountDeleteCommand(webAccountBuilder))
        commandManager.command(buildWebGroupListCommand(webGroupBuilder))
    }

    private fun buildFilterImportCommand(commandBuilder: Command.Builder<Sender>): Command.Builder<Sender> {
        return commandBuilder
            .literal("import")
            .required("url", stringParser())
            .permission("networkmanager.filter.import")
            .handler { context ->
                val sender: Sender = context.sender()
                // stringParser reads a single token, so the URL has to be written without spaces.
                val rawUrl = context.get<String>("url")
                try {
                    // Only inserts the DAO reports as successful are counted. For example, a file
                    // of 10 lines with 3 rejected inserts reports 7 imported words.
                    var imported = 0
                    // A malformed URL throws here, before any connection is made, and the message
                    // ends up in one of the catch blocks below.
                    val url = URL(rawUrl)
                    // Every line of the remote file is stored as a filter word
                    url.openStream().use { `is` ->
                        BufferedReader(InputStreamReader(`is`, Charsets.UTF_8), DEFAULT_BUFFER_SIZE).use { reader ->
                            reader.lineSequence().forEach { line: String ->
                                val success: Boolean = plugin.storage.dao.filterDao.insertFilter(
                                    line,
                                    line,
                                    null,
                                    null
                                )
                                // Each line is passed unchanged as both of the first two insert
                                // arguments, including blank lines and surrounding whitespace.
                                if (success) imported++
                            }
                        }
                    }
                    (plugin.cacheManager.cachedFilter as NMCachedFilter).reload()
                    sender.sendRichMessage("<gold>Imported <red>$imported <gold>words to the filter.")
                } catch (ex: IOException) {
                    // The exception's own message is sent as plain text, not parsed as rich text.
                    sender.sendMessage(ex.localizedMessage)
                } catch (ex: MalformedURLException) {
                    sender.sendMessage(ex.localizedMessage)
                }
            }
    }

    private fun buildAccountListCommand(commandBuilder: Command.Builder<NMConsoleSender>): Command.Builder<NMConsoleSender> {
        return commandBuilder
            .literal("list")
            .permission("networkmanager.command.web.account.list")
            .handler { context ->
                val sender = context.sender()
                // Every stored account is fetched and each is turned into one formatted line
                // showing username and group.
                val result: List<Account> = plugin.storage.dao.accountsDao.accounts
                val accounts = result.map {
                    parse(
                        "<dark_red>>\u00bb <gray>Username: <red>" + it.username + "<gray>, Group: <red>" + it.usergroup
                    )
                }
                // The count is the size of the fetched list. With no accounts the header says 0,
                // and the joined component sent next is empty.
                sender.sendRichMessage("<dark_red>\u00bb <gray>Listing <red>" + accounts.size + "<gray> accounts!")
                // Joining with newlines sends all accounts as one message instead of one message
                // per account.
                val component = Component.join(JoinConfiguration.newlines(), accounts)
                sender.sendMessage(component)
            }
    }

    private fun buildAccountCheckCommand(commandBuilder: Command.Builder<NMConsoleSender>): Command.Builder<NMConsoleSender> {
        return commandBuilder
            .literal("check")
            .required("username", stringParser())
            .permission("networkmanager.command.web.account.check")
            .handler { context ->
                val sender = context.sender()
                val username = context.get<String>("username")

                // Only reports whether the account exists and changes nothing.
                if (hasAccount(username)) {
                    sender.sendRichMessage("<dark_red>\u00bb <gray>The account <red>$username <gray>exists!")
                } else {
                    sender.sendRichMessage("<dark_red>\u00bb <gray>The account <red>$username <gray>does not exist!")
                }
            }
    }

    private fun buildAccountCreateCommand(commandBuilder: Command.Builder<NMConsoleSender>): Command.Builder<NMConsoleSender> {
        return commandBuilder
            .literal("create")
            .required("username", stringParser())
            .required("password", quotedStringParser())
            .required("group", stringParser())
            .permission("networkmanager.command.web.account.create")
            .handler { context ->
                val sender = context.sender()
                val username = context.get<String>("username")
                // quotedStringParser lets a password containing spaces be given in quotes. The
                // reset command uses stringParser instead, so a reset password must be a single
                // token.
                val password = context.get<String>("password")
                val group = context.get<String>("group")

                // Checks run in this order: an existing username stops everything, an existing
                // group goes straight to account creation, and a missing group is created first.
                // For example, "create bob "a b" staff" with no staff group sends the
                // group-created message and then the account result.
                if (hasAccount(username)) {
                    sender.sendRichMessage("<dark_red>\u00bb <gray>The account <red>$username <gray>already exists!")
                } else if (groupExists(group)) {
                    if (createAccount(username, password, group)) {
                        sender.sendRichMessage("<dark_red>\u00bb <gray>Successfully created account!")
                    } else {
                        sender.sendRichMessage("<dark_red>\u00bb <gray>Failed to create account!")
                    }
                } else {
                    val success: Boolean = createGroup(group)
                    if (success) {
                        sender.sendRichMessage("<dark_red>\u00bb <gray>Successfully created non existing group for account!")
                        if (createAccount(username, password, group)) {
                            sender.sendRichMessage("<dark_red>\u00bb <gray>Successfully created account!")
                        } else {
                            sender.sendRichMessage("<dark_red>\u00bb <gray>Failed to create account!")
                        }
                    } else {
                        // If the group cannot be created, no account creation is attempted.
                        sender.sendRichMessage("<dark_red>\u00bb <gray>Failed to create non existing group for account!")
                    }
                }
            }
    }

    private fun buildAccountSetGroupCommand(commandBuilder: Command.Builder<NMConsoleSender>): Command.Builder<NMConsoleSender> {
        return commandBuilder
            .literal("setgroup")
            .required("username", stringParser())
            .required("group", stringParser())
            .permission("networkmanager.command.web.account.setgroup")
            .handler { context ->
                val sender = context.sender()
                val username = context.get<String>("username")
                val group = context.get<String>("group")

                // Unlike create, setgroup never creates a missing group; both the account and the
                // group must already exist.
                if (hasAccount(username)) {
                    if (groupExists(group)) {
                        // The DAO's Boolean result decides which message is sent; a false result
                        // sends the user to the console for the cause.
                        val result = plugin.storage.dao.accountsDao.setGroup(username, group)
                        if (result) {
                            sender.sendRichMessage("<dark_red>\u00bb <gray>Successfully set account group for <red>$username <gray>to <red>" + group + "<gray>.")
                        } else {
                            sender.sendRichMessage("<dark_red>\u00bb <gray>Could not set account group for <red>$username<gray>. Check console.")
                        }
                    } else {
                        sender.sendRichMessage("<dark_red>\u00bb <gray>The group <red>" + group + " <gray>does not exist!")
                    }
                } else {
                    sender.sendRichMessage("<dark_red>\u00bb <gray>The account <red>$username <gray>does not exist!")
                }
            }
    }

    private fun buildAccountResetCommand(commandBuilder: Command.Builder<NMConsoleSender>): Command.Builder<NMConsoleSender> {
        return commandBuilder
            .literal("reset")
            .required("username", stringParser())
            .required("password", stringParser())
            .permission("networkmanager.command.web.account.reset")
            .handler { context ->
                val sender = context.sender()
                val username = context.get<String>("username")
                val password = context.get<String>("password")
                if (hasAccount(username)) {
                    // The new password is hashed before storage, and the hash has a fresh salt on
                    // every call, so the stored value changes even if the same password is reused.
                    if (resetAccountPassword(username, password)) {
                        sender.sendRichMessage("<dark_red>\u00bb <green>The password of <red>$username <green>has been reset successfully!")
                    } else {
                        sender.sendRichMessage("<dark_red>\u00bb <green>The password of <red>$username <green>has failed to reset! Check console for errors.")
                    }
                } else {
                    sender.sendRichMessage("<dark_red>\u00bb <gray>The account <red>" + username + " <gray>does not exist!")
                }
            }
    }

    private fun buildAccountDeleteCommand(commandBuilder: Command.Builder<NMConsoleSender>): Command.Builder<NMConsoleSender> {
        return commandBuilder
            .literal("delete")
            .required("username", stringParser())
            .permission("networkmanager.command.web.account.delete")
            .handler { context ->
                val sender = context.sender()
                val username = context.get<String>("username")
                // There is no prior hasAccount check here, so any false result from the DAO is
                // reported as a missing account.
                if (deleteAccount(username)) {
                    sender.sendRichMessage("<dark_red>\u00bb <gray>Successfully removed <red>$username<gray>'s account!")
                } else {
                    sender.sendRichMessage("<dark_red>\u00bb <gray>Could not remove <red>$username<gray>'s account. Account does not exist!")
                }
            }
    }

    private fun buildWebGroupListCommand(commandBuilder: Command.Builder<NMConsoleSender>): Command.Builder<NMConsoleSender> {
        return commandBuilder
            .literal("list")
            .permission("networkmanager.command.web.groups.list")
            .handler { context ->
                val sender = context.sender()
                // Group names come back as plain strings, and each is interpolated into one
                // formatted line.
                val result: List<String> = plugin.storage.dao.accountsDao.groups
                val groups = result.map { parse("<dark_red>>\u00bb <gray>Group Name: <red>$it") }
                sender.sendRichMessage("<dark_red>\u00bb <gray>Listing <red>" + groups.size + "<gray> account groups!")
                val component = Component.join(JoinConfiguration.newlines(), groups)
                sender.sendMessage(component)
            }
    }

    private fun createGroup(name: String): Boolean {
        return plugin.storage.dao.accountsDao.createGroup(name)
    }

    /**
     * The password is hashed before the DAO call, so the DAO only receives the hash string.
     */
    private fun createAccount(username: String, password: String, group: String): Boolean {
        return plugin.storage.dao.accountsDao.createAccount(username, hashBcrypt(password), group)
    }

    private fun hashBcrypt(password: String): String {
        // Cost 10 means 2^10 bcrypt key-expansion rounds. The returned string embeds the version,
        // cost and a newly generated salt, so two calls with the same password give different
        // strings.
        return BCrypt.withDefaults().hashToString(10, password.toCharArray())
    }

    private fun hasAccount(username: String): Boolean {
        return plugin.storage.dao.accountsDao.hasAccount(username)
    }

    private fun resetAccountPassword(userName: String, password: String): Boolean {
        // Like createAccount, this passes only the hash, so the DAO never sees the plain password.
        return plugin.storage.dao.accountsDao.resetAccountPassword(userName, hashBcrypt(password))
    }

    private fun deleteAccount(username: String): Boolean {
        return plugin.storage.dao.accountsDao.deleteAccount(username)
    }

    private fun groupExists(group: String): Boolean {
        return plugin.storage.dao.accountsDao.groupExists(group)
    }
}
