/*
 * Registers the proxy's commands with the command manager inherited from
 * AbstractNMCloudCommandManager. For each feature it reads the plugin's cached configuration
 * values to decide whether to register it and under which names. loadCommands takes the cached
 * values holder once, registers a few commands unconditionally, then works through a fixed
 * sequence of feature checks. Names are either hard-coded, a single configured string, or a
 * comma-and-space separated configured list whose first entry becomes the primary name and the
 * rest aliases. A command is added either by passing a built command to commandManager.command or
 * by letting a command object register itself through registerCommands.
 */
package nl.rensavik.networkmanager.common_proxy.managers

import nl.rensavik.networkmanager.api.values.Command
import nl.rensavik.networkmanager.api.values.Module
import nl.rensavik.networkmanager.common.commands.cloud.CloudMsgToggleCommand
import nl.rensavik.networkmanager.common.commands.cloud.networkmanager.CloudNetworkManagerCommand
import nl.rensavik.networkmanager.common.manager.AbstractNMCloudCommandManager
import nl.rensavik.networkmanager.common_proxy.commands.CloudAdminChatCommand
import nl.rensavik.networkmanager.common_proxy.commands.CloudAnnouncementsManagerCommand
import nl.rensavik.networkmanager.common_proxy.commands.CloudAnnouncerCommand
import nl.rensavik.networkmanager.common_proxy.commands.CloudBanListCommand
import nl.rensavik.networkmanager.common_proxy.commands.CloudChatLockCommand
import nl.rensavik.networkmanager.common_proxy.commands.CloudChatLogCommand
import nl.rensavik.networkmanager.common_proxy.commands.CloudClearChatCommand
import nl.rensavik.networkmanager.common_proxy.commands.CloudCommandSpyCommand
import nl.rensavik.networkmanager.common_proxy.commands.CloudDefaultServerCommand
import nl.rensavik.networkmanager.common_proxy.commands.CloudExecuteCommand
import nl.rensavik.networkmanager.common_proxy.commands.CloudFindCommand
import nl.rensavik.networkmanager.common_proxy.commands.CloudGListCommand
import nl.rensavik.networkmanager.common_proxy.commands.CloudGSendCommand
import nl.rensavik.networkmanager.common_proxy.commands.CloudGTPSCommand
import nl.rensavik.networkmanager.common_proxy.commands.CloudHelpOPCommand
import nl.rensavik.networkmanager.common_proxy.commands.CloudHistoryCommand
import nl.rensavik.networkmanager.common_proxy.commands.CloudIgnoreCommand
import nl.rensavik.networkmanager.common_proxy.commands.CloudLanguageCommand
import nl.rensavik.networkmanager.common_proxy.commands.CloudLockdownCommand
import nl.rensavik.networkmanager.common_proxy.commands.CloudLookupCommand
import nl.rensavik.networkmanager.common_proxy.commands.CloudMaintenanceCommand
import nl.rensavik.networkmanager.common_proxy.commands.CloudMsgCommand
import nl.rensavik.networkmanager.common_proxy.commands.CloudNicknameCommand
import nl.rensavik.networkmanager.common_proxy.commands.CloudNotifyCommand
import nl.rensavik.networkmanager.common_proxy.commands.CloudPartyChatCommand
import nl.rensavik.networkmanager.common_proxy.commands.CloudPartyCommands
import nl.rensavik.networkmanager.common_proxy.commands.CloudPingCommand
import nl.rensavik.networkmanager.common_proxy.commands.CloudPlaytimeCommand
import nl.rensavik.networkmanager.common_proxy.commands.CloudPunishCommand
import nl.rensavik.networkmanager.common_proxy.commands.CloudPunishmentCommand
import nl.rensavik.networkmanager.common_proxy.commands.CloudRealnameCommand
import nl.rensavik.networkmanager.common_proxy.commands.CloudReplyCommand
import nl.rensavik.networkmanager.common_proxy.commands.CloudReportsCommand
import nl.rensavik.networkmanager.common_proxy.commands.CloudSeenCommand
import nl.rensavik.networkmanager.common_proxy.commands.CloudServerManagerCommand
import nl.rensavik.networkmanager.common_proxy.commands.CloudSocialSpyCommand
import nl.rensavik.networkmanager.common_proxy.commands.CloudStaffChatCommand
import nl.rensavik.networkmanager.common_proxy.commands.CloudTicketCommand
import nl.rensavik.networkmanager.common_proxy.commands.CloudWarningsCommand
import nl.rensavik.networkmanager.common_proxy.commands.CloudWhereAmiCommand
import nl.rensavik.networkmanager.common_proxy.commands.networkmanager.CloudNetworkManagerExtraProxyCommands
import nl.rensavik.networkmanager.common_proxy.plugin.NetworkManagerPluginProxyBase

/**
 * Holds the plugin so each command object built in loadCommands can be given it; the constructor
 * does nothing more. Being abstract, it can only be instantiated through a subclass.
 */
abstract class AbstractProxyCloudCommandManager(
    val plugin: NetworkManagerPluginProxyBase
) : AbstractNMCloudCommandManager() {

    /**
     * Every registration happens inside this single call, so calling it twice would register each
     * enabled command twice. The enable flags and configured names are evaluated only while it
     * runs.
     */
    override fun loadCommands() {
        // Local reference to the cached configuration holder; every getBoolean and getString below
        // goes through it.
        val cachedValues = plugin.cacheManager.cachedValues
        // Registered with no configuration check, so execute exists whatever the settings are; it
        // is a single built command added straight to commandManager.
        commandManager.command(CloudExecuteCommand(plugin).getCommand("execute"))
        // This call and the next both attach to the same root names networkmanager and nm, the
        // common command first and then the proxy-only extras.
        CloudNetworkManagerCommand(plugin).registerCommands(commandManager, "networkmanager", "nm")
        CloudNetworkManagerExtraProxyCommands(plugin).registerCommand(commandManager, "networkmanager", "nm")
        // Created before any check because it is shared: the punishments block and the reports
        // block both take builders from this one instance, so it must exist even when only one of
        // those modules is on.
        val cloudPunishmentCommand = CloudPunishmentCommand(plugin)
        // Notify is registered unconditionally under fixed names and takes no plugin in its
        // constructor.
        val cloudNotifyCommand = CloudNotifyCommand()
        cloudNotifyCommand.registerCommands(commandManager, "notify", "notifications")
        // No names are passed here, so GTPS registers under whatever names its own class supplies.
        if (cachedValues.getBoolean(Command.GTPS_ENABLED)) {
            CloudGTPSCommand(plugin).registerCommands(commandManager)
        }
        if (cachedValues.getBoolean(Module.PARTY)) {
            // The configured value lists the command name first, followed by its aliases
            val aliases = listOf(*cachedValues.getString(Command.PARTY).split(", ".toRegex()).toTypedArray()).toMutableList()
            // Example: a value of "party, p, parties" splits into [party, p, parties]; "party"
            // becomes the primary name and the list is left holding [p, parties].
            val primaryAlias = aliases.first()
            // remove drops the first element equal to the primary name, which is index 0; if the
            // same name appears again later in the list, that later copy stays as an alias.
            aliases.remove(primaryAlias)
            // One instance supplies all twelve party builders below, and each is given the same
            // primary name and aliases.
            val cloudPartyCommands = CloudPartyCommands(plugin)
            // toTypedArray with the spread operator passes the remaining aliases as varargs; when
            // the configured value holds one name, this is an empty array.
            commandManager.command(cloudPartyCommands.getPartyCommand(primaryAlias, *aliases.toTypedArray<String>()))
            commandManager.command(cloudPartyCommands.getChatCommand(primaryAlias, *aliases.toTypedArray<String>()))
            commandManager.command(cloudPartyCommands.getInviteCommand(primaryAlias, *aliases.toTypedArray<String>()))
            commandManager.command(cloudPartyCommands.getJoinCommand(primaryAlias, *aliases.toTypedArray<String>()))
            commandManager.command(cloudPartyCommands.getJumpCommand(primaryAlias, *aliases.toTypedArray<String>()))
            commandManager.command(cloudPartyCommands.getKickCommand(primaryAlias, *aliases.toTypedArray<String>()))
            commandManager.command(cloudPartyCommands.getLeaveCommand(primaryAlias, *aliases.toTypedArray<String>()))
            commandManager.command(cloudPartyCommands.getLeaderWarpCommand(primaryAlias, *aliases.toTypedArray<String>()))
            commandManager.command(cloudPartyCommands.getSetOwnerCommand(primaryAlias, *aliases.toTypedArray<String>()))
            commandManager.command(cloudPartyCommands.getSetPublicCommand(primaryAlias, *aliases.toTypedArray<String>()))
            commandManager.command(cloudPartyCommands.getStatusCommand(primaryAlias, *aliases.toTypedArray<String>()))
            commandManager.command(cloudPartyCommands.getListCommand(primaryAlias, *aliases.toTypedArray<String>()))
            // Party chat shares the module flag but uses the fixed names partychat and pc, not the
            // configured party list.
            CloudPartyChatCommand(plugin).registerCommands(commandManager, "partychat", "pc")
        }
        // Each punishment command below takes its configured value as one whole name, with no
        // splitting into aliases, unlike the list-style settings elsewhere in this method.
        if (cachedValues.getBoolean(Module.PUNISHMENTS)) {
            // Twenty-four builders follow, from ban through gunmute, and all of them are added
            // only when the punishments module flag is on.
            commandManager.command(cloudPunishmentCommand.getBanCommand(cachedValues.getString(Command.BAN)))
            commandManager.command(cloudPunishmentCommand.getGBanCommand(cachedValues.getString(Command.GBAN)))
            commandManager.command(cloudPunishmentCommand.getTempBanCommand(cachedValues.getString(Command.TEMPBAN)))
            commandManager.command(cloudPunishmentCommand.getGTempBanCommand(cachedValues.getString(Command.GTEMPBAN)))
            commandManager.command(cloudPunishmentCommand.getIPBanCommand(cachedValues.getString(Command.IPBAN)))
            commandManager.command(cloudPunishmentCommand.getGIPBanCommand(cachedValues.getString(Command.GIPBAN)))
            commandManager.command(cloudPunishmentCommand.getTempIPBanCommand(cachedValues.getString(Command.TEMPIPBAN)))
            commandManager.command(cloudPunishmentCommand.getGTempIPBanCommand(cachedValues.getString(Command.GTEMPIPBAN)))
            commandManager.command(cloudPunishmentCommand.getMuteCommand(cachedValues.getString(Command.MUTE)))
            commandManager.command(cloudPunishmentCommand.getGMuteCommand(cachedValues.getString(Command.GMUTE)))
            commandManager.command(cloudPunishmentCommand.getTempMuteCommand(cachedValues.getString(Command.TEMPMUTE)))
            commandManager.command(cloudPunishmentCommand.getGTempMuteCommand(cachedValues.getString(Command.GTEMPMUTE)))
            commandManager.command(cloudPunishmentCommand.getIPMuteCommand(cachedValues.getString(Command.IPMUTE)))
            commandManager.command(cloudPunishmentCommand.getGIPMuteCommand(cachedValues.getString(Command.GIPMUTE)))
            commandManager.command(cloudPunishmentCommand.getTempIPMuteCommand(cachedValues.getString(Command.TEMPIPMUTE)))
            commandManager.command(cloudPunishmentCommand.getGTempIPMuteCommand(cachedValues.getString(Command.GTEMPIPMUTE)))
            commandManager.command(cloudPunishmentCommand.getKickCommand(cachedValues.getString(Command.KICK)))
            commandManager.command(cloudPunishmentCommand.getGKickCommand(cachedValues.getString(Command.GKICK)))
            commandManager.command(cloudPunishmentCommand.getWarnCommand(cachedValues.getString(Command.WARN)))
            commandManager.command(cloudPunishmentCommand.getNoteCommand(cachedValues.getString(Command.NOTE)))
            commandManager.command(cloudPunishmentCommand.getUnbanCommand(cachedValues.getString(Command.UNBAN)))
            commandManager.command(cloudPunishmentCommand.getUnmuteCommand(cachedValues.getString(Command.UNMUTE)))
            commandManager.command(cloudPunishmentCommand.getGUnbanCommand(cachedValues.getString(Command.GUNBAN)))
            commandManager.command(cloudPunishmentCommand.getGUnmuteCommand(cachedValues.getString(Command.GUNMUTE)))
        }
        // Report comes from the shared punishment instance created above, but it is switched by
        // the reports module flag rather than the punishments one.
        if (cachedValues.getBoolean(Module.REPORTS)) {
            commandManager.command(cloudPunishmentCommand.getReportCommand(cachedValues.getString(Command.REPORT)))
        }
        // From here most features follow one shape: an enable flag, a configured comma-and-space
        // list, then the first entry as primary name with the rest passed as varargs to the
        // command's own registerCommands.
        if (cachedValues.getBoolean(Command.ADMINCHAT_ENABLED)) {
            val aliases = listOf(*cachedValues.getString(Command.ADMINCHAT).split(", ".toRegex()).toTypedArray()).toMutableList()
            val primaryAlias = aliases.first()
            aliases.remove(primaryAlias)
            CloudAdminChatCommand(plugin).registerCommands(commandManager, primaryAlias, *aliases.toTypedArray<String>())
        }
        // Nine announce builders share the configured names, covering chat, actionbar and title,
        // each in a global, local and server form.
        if (cachedValues.getBoolean(Command.ANNOUNCEMENT_ENABLED)) {
            val aliases = listOf(*cachedValues.getString(Command.ANNOUNCEMENT).split(", ".toRegex()).toTypedArray()).toMutableList()
            val primaryAlias = aliases.first()
            aliases.remove(primaryAlias)
            val cloudAnnouncerCommand = CloudAnnouncerCommand(plugin)
            commandManager.command(cloudAnnouncerCommand.announceChatGlobalCommand(primaryAlias, *aliases.toTypedArray<String>()))
            commandManager.command(cloudAnnouncerCommand.announceChatLocalCommand(primaryAlias, *aliases.toTypedArray<String>()))
            commandManager.command(cloudAnnouncerCommand.announceChatServerCommand(primaryAlias, *aliases.toTypedArray<String>()))
            commandManager.command(cloudAnnouncerCommand.announceActionbarGlobalCommand(primaryAlias, *aliases.toTypedArray<String>()))
            commandManager.command(cloudAnnouncerCommand.announceActionbarLocalCommand(primaryAlias, *aliases.toTypedArray<String>()))
            commandManager.command(cloudAnnouncerCommand.announceActionbarServerCommand(primaryAlias, *aliases.toTypedArray<String>()))
            commandManager.command(cloudAnnouncerCommand.announceTitleGlobalCommand(primaryAlias, *aliases.toTypedArray<String>()))
            commandManager.command(cloudAnnouncerCommand.announceTitleLocalCommand(primaryAlias, *aliases.toTypedArray<String>()))
            commandManager.command(cloudAnnouncerCommand.announceTitleServerCommand(primaryAlias, *aliases.toTypedArray<String>()))
            // The announcements manager depends on the same flag but always uses the fixed names
            // announcementsmanager and am.
            CloudAnnouncementsManagerCommand(plugin).registerCommands(commandManager, "announcementsmanager", "am")
        }
        if (cachedValues.getBoolean(Command.STAFFCHAT_ENABLED)) {
            val aliases = listOf(*cachedValues.getString(Command.STAFFCHAT).split(", ".toRegex()).toTypedArray()).toMutableList()
            val primaryAlias = aliases.first()
            aliases.remove(primaryAlias)
            CloudStaffChatCommand(plugin).registerCommands(commandManager, primaryAlias, *aliases.toTypedArray<String>())
        }
        // A second check of the punishments flag: banlist and history use fixed names and are
        // registered after the chat commands above.
        if (cachedValues.getBoolean(Module.PUNISHMENTS)) {
            CloudBanListCommand(plugin).registerCommands(commandManager, "banlist")
            CloudHistoryCommand(plugin).registerCommands(commandManager, "history")
        }
        if (cachedValues.getBoolean(Command.CHATLOCK_ENABLED)) {
            val aliases = listOf(*cachedValues.getString(Command.CHATLOCK).split(", ".toRegex()).toTypedArray()).toMutableList()
            val primaryAlias = aliases.first()
            aliases.remove(primaryAlias)
            CloudChatLockCommand(plugin).registerCommands(commandManager, primaryAlias, *aliases.toTypedArray<String>())
        }
        if (cachedValues.getBoolean(Command.CHATLOG_ENABLED)) {
            val aliases = listOf(*cachedValues.getString(Command.CHATLOG).split(", ".toRegex()).toTypedArray()).toMutableList()
            val primaryAlias = aliases.first()
            aliases.remove(primaryAlias)
            CloudChatLogCommand(plugin).registerCommands(commandManager, primaryAlias, *aliases.toTypedArray<String>())
        }
        if (cachedValues.getBoolean(Command.CLEARCHAT_ENABLED)) {
            val aliases = listOf(*cachedValues.getString(Command.CLEARCHAT).split(", ".toRegex()).toTypedArray()).toMutableList()
            val primaryAlias = aliases.first()
            aliases.remove(primaryAlias)
            CloudClearChatCommand(plugin).registerCommands(commandManager, primaryAlias, *aliases.toTypedArray<String>())
        }
        if (cachedValues.getBoolean(Command.COMMANDSPY_ENABLED)) {
            val aliases = listOf(*cachedValues.getString(Command.COMMANDSPY).split(", ".toRegex()).toTypedArray()).toMutableList()
            val primaryAlias = aliases.first()
            aliases.remove(primaryAlias)
            CloudCommandSpyCommand(plugin).registerCommands(commandManager, primaryAlias, *aliases.toTypedArray<String>())
        }
        if (cachedValues.getBoolean(Command.FIND_ENABLED)) {
            val aliases = listOf(*cachedValues.getString(Command.FIND).split(", ".toRegex()).toTypedArray()).toMutableList()
            val primaryAlias = aliases.first()
            aliases.remove(primaryAlias)
            CloudFindCommand().registerCommands(commandManager, primaryAlias, *aliases.toTypedArray<String>())
        }
        if (cachedValues.getBoolean(Command.GLIST_ENABLED)) {
            val aliases = listOf(*cachedValues.getString(Command.GLIST).split(", ".toRegex()).toTypedArray()).toMutableList()
            val primaryAlias = aliases.first()
            aliases.remove(primaryAlias)
            CloudGListCommand(plugin).registerCommands(commandManager, primaryAlias, *aliases.toTypedArray<String>())
        }
        // Help-op is gated by a module flag rather than a command enable flag, though its names
        // still come from the configured list.
        if (cachedValues.getBoolean(Module.HELPOP)) {
            val aliases = listOf(*cachedValues.getString(Command.HELPOP).split(", ".toRegex()).toTypedArray()).toMutableList()
            val primaryAlias = aliases.first()
            aliases.remove(primaryAlias)
            CloudHelpOPCommand(plugin).registerCommands(commandManager, primaryAlias, *aliases.toTypedArray<String>())
        }
        if (cachedValues.getBoolean(Command.IGNORE_ENABLED)) {
            val aliases = listOf(*cachedValues.getString(Command.IGNORE).split(", ".toRegex()).toTypedArray()).toMutableList()
            val primaryAlias = aliases.first()
            aliases.remove(primaryAlias)
            CloudIgnoreCommand(plugin).registerCommands(commandManager, primaryAlias, *aliases.toTypedArray<String>())
        }
        if (cachedValues.getBoolean(Command.LANGUAGE_ENABLED)) {
            val aliases = listOf(*cachedValues.getString(Command.LANGUAGE).split(", ".toRegex()).toTypedArray()).toMutableList()
            val primaryAlias = aliases.first()
            aliases.remove(primaryAlias)
            CloudLanguageCommand(plugin).registerCommands(commandManager, primaryAlias, *aliases.toTypedArray<String>())
        }
        // Lockdown reads no configured names and always registers as lockdown.
        if (cachedValues.getBoolean(Command.LOCKDOWN_ENABLED)) {
            CloudLockdownCommand(plugin).registerCommands(commandManager, "lockdown")
        }
        if (cachedValues.getBoolean(Command.LOBBYSERVER_ENABLED)) {
            val aliases = listOf(*cachedValues.getString(Command.LOBBYSERVER).split(", ".toRegex()).toTypedArray()).toMutableList()
            val primaryAlias = aliases.first()
            aliases.remove(primaryAlias)
            CloudDefaultServerCommand(plugin).registerCommands(commandManager, primaryAlias, *aliases.toTypedArray<String>())
        }
        // Unlike its neighbours, lookup is built by getCommand and handed to
        // commandManager.command instead of registering itself.
        if (cachedValues.getBoolean(Command.LOOKUP_ENABLED)) {
            val aliases = listOf(*cachedValues.getString(Command.LOOKUP).split(", ".toRegex()).toTypedArray()).toMutableList()
            val primaryAlias = aliases.first()
            aliases.remove(primaryAlias)
            commandManager.command(CloudLookupCommand(plugin).getCommand(primaryAlias, *aliases.toTypedArray<String>()))
        }
        if (cachedValues.getBoolean(Command.MAINTENANCE_ENABLED)) {
            val aliases = listOf(*cachedValues.getString(Command.MAINTENANCE).split(", ".toRegex()).toTypedArray()).toMutableList()
            val primaryAlias = aliases.first()
            aliases.remove(primaryAlias)
            CloudMaintenanceCommand(plugin).registerCommands(commandManager, primaryAlias, *aliases.toTypedArray<String>())
        }
        if (cachedValues.getBoolean(Command.MSG_ENABLED)) {
            // Unlike the other list-style settings, msg is split only when its value contains a
            // comma; a value without one is passed as the sole name with no aliases. Splitting
            // such a value would give a one-element list and the same result.
            if (cachedValues.getString(Command.MSG).contains(",")) {
                val aliases = listOf(*cachedValues.getString(Command.MSG).split(", ".toRegex()).toTypedArray()).toMutableList()
                val primaryAlias = aliases.first()
                aliases.remove(primaryAlias)
                CloudMsgCommand(plugin).registerCommands(commandManager, primaryAlias, *aliases.toTypedArray<String>())
            } else {
                CloudMsgCommand(plugin).registerCommands(commandManager, cachedValues.getString(Command.MSG))
            }
            // Reply has no enable flag of its own and is registered only when messaging is on. It
            // applies the same comma check to its own configured names.
            if (cachedValues.getString(Command.REPLY).contains(",")) {
                val aliases = listOf(*cachedValues.getString(Command.REPLY).split(", ".toRegex()).toTypedArray()).toMutableList()
                val primaryAlias = aliases.first()
                aliases.remove(primaryAlias)
                CloudReplyCommand(plugin).registerCommands(commandManager, primaryAlias, *aliases.toTypedArray<String>())
            } else {
                CloudReplyCommand(plugin).registerCommands(commandManager, cachedValues.getString(Command.REPLY))
            }
            // msgtoggle is registered whenever messaging is on, under a fixed name, and its class
            // comes from the common package rather than the proxy one.
            CloudMsgToggleCommand(plugin).registerCommands(commandManager, "msgtoggle")
        }
        if (cachedValues.getBoolean(Command.NICKNAME_ENABLED)) {
            val aliases = listOf(*cachedValues.getString(Command.NICKNAME).split(", ".toRegex()).toTypedArray()).toMutableList()
            val primaryAlias = aliases.first()
            aliases.remove(primaryAlias)
            CloudNicknameCommand(plugin).registerCommands(commandManager, primaryAlias, *aliases.toTypedArray<String>())
            // Realname, with the alias whois, depends on the nickname flag and uses fixed names.
            CloudRealnameCommand().registerCommands(commandManager, "realname", "whois")
        }
        if (cachedValues.getBoolean(Command.PING_ENABLED)) {
            val aliases = listOf(*cachedValues.getString(Command.PING).split(", ".toRegex()).toTypedArray()).toMutableList()
            val primaryAlias = aliases.first()
            aliases.remove(primaryAlias)
            CloudPingCommand(plugin).registerCommands(commandManager, primaryAlias, *aliases.toTypedArray<String>())
        }
        if (cachedValues.getBoolean(Command.PLAYTIME_ENABLED)) {
            val aliases = listOf(*cachedValues.getString(Command.PLAYTIME).split(", ".toRegex()).toTypedArray()).toMutableList()
            val primaryAlias = aliases.first()
            aliases.remove(primaryAlias)
            CloudPlaytimeCommand(plugin).registerCommands(commandManager, primaryAlias, *aliases.toTypedArray<String>())
        }
        // punish depends on the pre-punishments module flag, which is checked independently of the
        // punishments flag above.
        if (cachedValues.getBoolean(Module.PRE_PUNISHMENTS)) {
            CloudPunishCommand(plugin).registerCommands(commandManager, "punish")
        }
        // Second reports check; this command supplies its own names, since none are passed.
        if (cachedValues.getBoolean(Module.REPORTS)) {
            CloudReportsCommand(plugin).registerCommands(commandManager)
        }
        if (cachedValues.getBoolean(Command.SEEN_ENABLED)) {
            val aliases = listOf(*cachedValues.getString(Command.SEEN).split(", ".toRegex()).toTypedArray()).toMutableList()
            val primaryAlias = aliases.first()
            aliases.remove(primaryAlias)
            CloudSeenCommand().registerCommands(commandManager, primaryAlias, *aliases.toTypedArray<String>())
        }
        // Both gsend, under a fixed name, and the server manager, under configured names, depend
        // on this module flag; the sm-prefixed locals are scoped to this block like the others.
        if (cachedValues.getBoolean(Module.SERVERMANAGER)) {
            CloudGSendCommand().registerCommands(commandManager, "gsend")
            val smAliases = listOf(*cachedValues.getString(Command.SERVERMANAGER).split(", ".toRegex()).toTypedArray()).toMutableList()
            val smPrimaryAlias = smAliases.first()
            smAliases.remove(smPrimaryAlias)
            CloudServerManagerCommand(plugin).registerCommands(commandManager, smPrimaryAlias, *smAliases.toTypedArray<String>())
        }
        if (cachedValues.getBoolean(Command.SOCIALSPY_ENABLED)) {
            val aliases = listOf(*cachedValues.getString(Command.SOCIALSPY).split(", ".toRegex()).toTypedArray()).toMutableList()
            val primaryAlias = aliases.first()
            aliases.remove(primaryAlias)
            CloudSocialSpyCommand(plugin).registerCommands(commandManager, primaryAlias, *aliases.toTypedArray<String>())
        }
        // The ticket command always uses the fixed names ticket and tickets.
        if (cachedValues.getBoolean(Module.TICKETS)) {
            CloudTicketCommand(plugin).registerCommands(commandManager, "ticket", "tickets")
        }
        // Third punishments check: warnings takes its names from a configured list, yet it is
        // switched by the module flag rather than a warnings enable flag.
        if (cachedValues.getBoolean(Module.PUNISHMENTS)) {
            val aliases = listOf(*cachedValues.getString(Command.WARNINGS).split(", ".toRegex()).toTypedArray()).toMutableList()
            val primaryAlias = aliases.first()
            aliases.remove(primaryAlias)
            CloudWarningsCommand(plugin).registerCommands(commandManager, primaryAlias, *aliases.toTypedArray<String>())
        }
        // Last feature check: where-am-i takes no plugin in its constructor and follows the
        // list-style naming.
        if (cachedValues.getBoolean(Command.WHEREAMI_ENABLED)) {
            val aliases = listOf(*cachedValues.getString(Command.WHEREAMI).split(", ".toRegex()).toTypedArray()).toMutableList()
            val primaryAlias = aliases.first()
            aliases.remove(primaryAlias)
            CloudWhereAmiCommand().registerCommands(commandManager, primaryAlias, *aliases.toTypedArray<String>())
        }
    }
}
