/*
 * Builds the proxy's punishment commands (bans, mutes, kicks, warnings, notes, reports, their
 * timed, IP and global forms, and the matching un-commands) as Command.Builder objects from the
 * cloud command manager, rather than as registered commands. Most handlers hand the parsed context
 * to executeContextPunishment, which reads target, duration, silent flag, reason and server
 * through the shared CloudKey fields, fills a builder from cachedPunishments and calls punish().
 * Kick, warn, note, gkick and report repeat that flow inline with their own end values.
 * Un-commands look up the target's active ban or mute and pass it to executeUnPunishment. The
 * server parser is picked from the SERVERMANAGER flag when a builder is made, and
 * getServerNameFromCommandContext checks the same flag when it runs, so the two readings must
 * agree.
 */
package nl.rensavik.networkmanager.common_proxy.commands

import java.util.Locale
import java.util.concurrent.TimeUnit

import nl.rensavik.networkmanager.api.models.player.Player
import nl.rensavik.networkmanager.api.models.punishments.Punishment
import nl.rensavik.networkmanager.api.models.sender.Sender
import nl.rensavik.networkmanager.api.models.servers.Server
import nl.rensavik.networkmanager.api.models.servers.ServerGroup
import nl.rensavik.networkmanager.api.utils.Cooldown
import nl.rensavik.networkmanager.api.utils.PermissionPluginUtils
import nl.rensavik.networkmanager.api.utils.TimeUtils
import nl.rensavik.networkmanager.api.utils.adventure.parse
import nl.rensavik.networkmanager.api.utils.adventure.toLegacy
import nl.rensavik.networkmanager.api.values.Message
import nl.rensavik.networkmanager.api.values.Module
import nl.rensavik.networkmanager.api.values.Setting
import nl.rensavik.networkmanager.common.commands.cloud.parsers.NMPlayerParser.Companion.nmPlayerParser
import nl.rensavik.networkmanager.common.commands.cloud.parsers.NMServerGroupParser.Companion.nmServerGroupParser
import nl.rensavik.networkmanager.common.commands.cloud.parsers.NMServerParser.Companion.nmServerParser
import nl.rensavik.networkmanager.common.utils.Methods
import nl.rensavik.networkmanager.common_proxy.commands.parser.ServerNameParser.Companion.serverNameParser
import nl.rensavik.networkmanager.common_proxy.plugin.NetworkManagerPluginProxyBase
import nl.rensavik.networkmanager.lib.cloud.Command
import nl.rensavik.networkmanager.lib.cloud.component.CommandComponent
import nl.rensavik.networkmanager.lib.cloud.context.CommandContext
import nl.rensavik.networkmanager.lib.cloud.key.CloudKey
import nl.rensavik.networkmanager.lib.cloud.parser.ArgumentParser
import nl.rensavik.networkmanager.lib.cloud.parser.standard.StringParser
import nl.rensavik.networkmanager.lib.cloud.suggestion.SuggestionProvider
import nl.rensavik.networkmanager.lib.cloud.type.Either
import kotlin.jvm.optionals.getOrNull

/**
 * Holds no per-command state beyond the keys and component templates below. Every builder method
 * reads them, so the same key names must match the names used in .required(...) and .optional(...)
 * for context.get and context.optional to find the parsed values.
 */
class CloudPunishmentCommand(private val networkManager: NetworkManagerPluginProxyBase) {

    /**
     * Read with context.get in every handler, which is safe only because each builder marks this
     * argument required.
     */
    private val targetKey = CloudKey.of("target", Player::class.java)
    /**
     * Present in the context only for the timed commands, which is how executeContextPunishment
     * tells timed from untimed types via context.contains.
     */
    private val durationKey = CloudKey.of("duration", String::class.java)
    /**
     * Parsed as a single word, so the first word after the server (or target) always lands here.
     * Handlers then decide whether it is the silent flag or the start of the reason.
     */
    private val silentKey = CloudKey.of("-s", String::class.java)
    private val reasonKey = CloudKey.of("reason", String::class.java)
    /**
     * Class literals cannot carry type arguments, so the raw Either key is cast to the generic
     * form that context.get needs. The name "server" must match the name passed to
     * .required("server", serverArgument).
     */
    private val serverKey = CloudKey.of("server", Either::class.java) as CloudKey<Either<Server, ServerGroup>>
    /**
     * Shares the name "server" with serverKey; which of the two holds a value depends on which
     * parser serverArgument returned when the command was built.
     */
    private val serverStringKey = CloudKey.of("server", String::class.java)

    /**
     * Component templates are built once and reused by every builder that adds them, so changing
     * one changes the argument on all those commands.
     */
    private val requiredDurationArgument = CommandComponent.builder(durationKey, StringParser.stringParser<Sender>()).required().build()
    /**
     * The suggestion only offers "-s" while typing; any word is still accepted, since the parser
     * is a plain string parser.
     */
    private val optionalSilentArgument =
        CommandComponent.builder(silentKey, StringParser.stringParser<Sender>()).suggestionProvider(SuggestionProvider.suggestingStrings("-s")).optional().build()
    /**
     * Greedy, so it consumes the rest of the input and must be the last argument of every command
     * it is added to.
     */
    private val optionalReasonArgument = CommandComponent.builder(reasonKey, StringParser.greedyStringParser<Sender>()).optional().build()

    /**
     * Tries a single server first and falls back to a server group, producing an Either whose
     * primary side is a Server and fallback side a ServerGroup.
     */
    private val requiredServerArgument = ArgumentParser.firstOf(nmServerParser<Sender>(), nmServerGroupParser<Sender>())
    /**
     * Used when the server manager module is off; the context then holds a plain String under
     * "server".
     */
    private val requiredServerStringArgument = serverNameParser<Sender>()

    /**
     * Captured once at construction, so the cache manager must already exist when this class is
     * created.
     */
    private val cachedValues = networkManager.cacheManager.cachedValues
    private val cachedPunishments = networkManager.cacheManager.cachedPunishments

    /**
     * Re-read on every access, so it reflects the module setting at the moment serverArgument or
     * getServerNameFromCommandContext is evaluated.
     */
    private val serverManagerEnabled: Boolean
        get() = cachedValues.getBoolean(Module.SERVERMANAGER)

    /**
     * Resolves the success message for a punishment type from a key built from the enum name. The
     * command handlers call it before punish(), so a missing key throws and nothing is applied.
     */
    @Throws(IllegalArgumentException::class)
    private fun getSuccessMessage(punishmentType: Punishment.Type): Message {
        // For example, Punishment.Type.TEMPBAN gives the key "lang_tempban_success".
        val key = "lang_${punishmentType.name.lowercase()}_success"
        return Message.getMessageByKey(key) ?: throw IllegalArgumentException("Could not find $key message")
    }

    /**
     * Evaluated when a builder method runs, not per invocation, so the parser baked into a command
     * follows the module flag at build time.
     */
    private val serverArgument
        get() = if (serverManagerEnabled) requiredServerArgument else requiredServerStringArgument

    /**
     * Re-read on each access; the handlers that use this property see the setting as of the
     * command run, unlike the local copies taken in getKickCommand, getNoteCommand and
     * getGKickCommand.
     */
    private val reasonRequired: Boolean
        get() = cachedValues.getBoolean(Setting.PUNISHMENTS_REQUIRE_REASON)

    /**
     * Usage order is target, server, optional silent word, optional reason; all handling is
     * delegated to executeContextPunishment with the BAN type.
     */
    fun getBanCommand(
        name: String,
        vararg aliases: String
    ): Command.Builder<Sender> = networkManager.cloudCommandManager.commandManager.commandBuilder(name, *aliases)
        .permission("networkmanager.command.ban")
        .required(targetKey, nmPlayerParser())
        .required("server", serverArgument)
        .argument(optionalSilentArgument)
        .argument(optionalReasonArgument)
        .handler { context ->
            executeContextPunishment(context, Punishment.Type.BAN)
        }

    fun getMuteCommand(
        name: String,
        vararg aliases: String
    ): Command.Builder<Sender> = networkManager.cloudCommandManager.commandManager.commandBuilder(name, *aliases)
        .permission("networkmanager.command.mute")
        .required(targetKey, nmPlayerParser())
        .required("server", serverArgument)
        .argument(optionalSilentArgument)
        .argument(optionalReasonArgument)
        .handler { context ->
            executeContextPunishment(context, Punishment.Type.MUTE)
        }

    /**
     * Kick is handled inline rather than through executeContextPunishment, so it sets end to 0 and
     * always sets the server, and it has no duration argument.
     */
    fun getKickCommand(
        name: String,
        vararg aliases: String
    ): Command.Builder<Sender> {
        // This local shadows the reasonRequired property and is read once when the builder is
        // created, so the handler uses that value for every run of the built command.
        val reasonRequired = networkManager.cacheManager.cachedValues.getBoolean(Setting.PUNISHMENTS_REQUIRE_REASON)
        val cachedPunishments = networkManager.cacheManager.cachedPunishments
        return networkManager.cloudCommandManager.commandManager.commandBuilder(name, *aliases)
            .permission("networkmanager.command.kick")
            .required(targetKey, nmPlayerParser())
            .required("server", serverArgument)
            .argument(optionalSilentArgument)
            .argument(optionalReasonArgument)
            .handler { context ->
                val sender = context.sender()
                val target = context.get(targetKey)
                val optionalSilent = context.optional(silentKey)
                val optionalReason = context.optional(reasonKey)
                // Resolved before the exemption check, so the server argument is read even when
                // the target turns out to be exempt.
                val serverName = getServerNameFromCommandContext(context)

                // An exempt target gets the cannot-punish message with its name and display name
                // as placeholders, and no punishment is built.
                if (Punishment.Type.KICK.isExemptedFrom(target)) {
                    Message.PUNISHMENT_CANT_PUNISH.send(sender, mapOf("playername" to target.name, "displayname" to target.displayName))
                    return@handler
                }

                // Compared ignoring case, so "-S" also marks the kick silent. With input "griefing
                // spawn", the silent slot holds "griefing", the reason slot holds "spawn", and the
                // reason becomes "griefing spawn".
                val silent = "-s".equals(optionalSilent.getOrNull(), true)
                var reason = optionalReason.orElse("")
                // a word other than "-s" in the silent slot is the start of the reason
                if (!silent) optionalSilent.ifPresent { reason = "$it $reason" }
                // With only one extra word, e.g. "spam", the reason becomes "spam " with a
                // trailing space and is therefore never empty here. This branch is reached only
                // when both slots are absent.
                if (reason.isEmpty()) {
                    if (reasonRequired) {
                        sender.sendMessage(parse("<red>You must provide a reason for this punishment!"))
                        return@handler
                    } else {
                        // The no-reason placeholder is rendered in the sender's language and
                        // flattened to legacy text, since the builder stores the reason as a
                        // String.
                        reason = networkManager.getMessageComponent(sender, Message.PUNISHMENT_NO_REASON).toLegacy()
                    }
                }

                // Records the sender as punisher and the target's IP, with the time and end taken
                // from the clock at build.
                val punishment = cachedPunishments.createPunishmentBuilder()
                    .type(Punishment.Type.KICK)
                    .uuid(target.uuid)
                    .username(target.name)
                    .punisher(sender.uuid)
                    .punisherName(sender.name)
                    .time(System.currentTimeMillis())
                    .end(0L)
                    .ip(target.ip)
                    .server(serverName).reason(reason)
                    .silent(silent)
                    .build()

                // Message and placeholders are taken before punish(), so a missing message key
                // aborts before the punishment is applied and the placeholders reflect the built
                // punishment.
                val message = getSuccessMessage(punishment.type)
                val placeholders = Methods.getPunishmentPlaceholdersMapped(punishment, sender.language)
                punishment.punish()

                sender.sendMessage(message, placeholders)
            }
    }

    /**
     * Usage order is target, duration, server, silent word, reason; the duration comes before the
     * server here.
     */
    fun getTempBanCommand(
        name: String,
        vararg aliases: String
    ): Command.Builder<Sender> = networkManager.cloudCommandManager.commandManager.commandBuilder(name, *aliases)
        .permission("networkmanager.command.tempban")
        .required(targetKey, nmPlayerParser())
        .argument(requiredDurationArgument)
        .required("server", serverArgument)
        .argument(optionalSilentArgument)
        .argument(optionalReasonArgument)
        .handler { context ->
            executeContextPunishment(context, Punishment.Type.TEMPBAN)
        }

    fun getTempMuteCommand(
        name: String,
        vararg aliases: String
    ): Command.Builder<Sender> = networkManager.cloudCommandManager.commandManager.commandBuilder(name, *aliases)
        .permission("networkmanager.command.tempmute")
        .required(targetKey, nmPlayerParser())
        .argument(requiredDurationArgument)
        .required("server", serverArgument)
        .argument(optionalSilentArgument)
        .argument(optionalReasonArgument)
        .handler { context ->
            executeContextPunishment(context, Punishment.Type.TEMPMUTE)
        }

    fun getIPMuteCommand(
        name: String,
        vararg aliases: String
    ): Command.Builder<Sender> = networkManager.cloudCommandManager.commandManager.commandBuilder(name, *aliases)
        .permission("networkmanager.command.ipmute")
        .required(targetKey, nmPlayerParser())
        .required("server", serverArgument)
        .argument(optionalSilentArgument)
        .argument(optionalReasonArgument)
        .handler { context ->
            executeContextPunishment(context, Punishment.Type.IPMUTE)
        }

    fun getIPBanCommand(
        name: String,
        vararg aliases: String
    ): Command.Builder<Sender> = networkManager.cloudCommandManager.commandManager.commandBuilder(name, *aliases)
        .permission("networkmanager.command.ipban")
        .required(targetKey, nmPlayerParser())
        .required("server", serverArgument)
        .argument(optionalSilentArgument)
        .argument(optionalReasonArgument)
        .handler { context ->
            executeContextPunishment(context, Punishment.Type.IPBAN)
        }

    /**
     * Unlike tempban and tempmute, the server comes before the duration here, so usage reads
     * target, server, duration, silent word, reason.
     */
    fun getTempIPMuteCommand(
        name: String,
        vararg aliases: String
    ): Command.Builder<Sender> = networkManager.cloudCommandManager.commandManager.commandBuilder(name, *aliases)
        .permission("networkmanager.command.tempipmute")
        .required(targetKey, nmPlayerParser())
        .required("server", serverArgument)
        .argument(requiredDurationArgument)
        .argument(optionalSilentArgument)
        .argument(optionalReasonArgument)
        .handler { context ->
            executeContextPunishment(context, Punishment.Type.TEMPIPMUTE)
        }

    fun getTempIPBanCommand(
        name: String,
        vararg aliases: String
    ): Command.Builder<Sender> = networkManager.cloudCommandManager.commandManager.commandBuilder(name, *aliases)
        .permission("networkmanager.command.tempipban")
        .required(targetKey, nmPlayerParser())
        .required("server", serverArgument)
        .argument(requiredDurationArgument)
        .argument(optionalSilentArgument)
        .argument(optionalReasonArgument)
        .handler { context ->
            executeContextPunishment(context, Punishment.Type.TEMPIPBAN)
        }

    /**
     * Warn has no server argument and is handled inline so it can set its own expiry from the
     * warning-expiry setting.
     */
    fun getWarnCommand(
        name: String,
        vararg aliases: String
    ): Command.Builder<Sender> = networkManager.cloudCommandManager.commandManager.commandBuilder(name, *aliases)
        .permission("networkmanager.command.warn")
        .required(targetKey, nmPlayerParser())
        .argument(optionalSilentArgument)
        .argument(optionalReasonArgument)
        .handler { context ->
            val sender = context.sender()
            val target = context.get(targetKey)
            val optionalSilent = context.optional(silentKey)
            val optionalReason = context.optional(reasonKey)
            // The exemption check runs before any reason handling, so an exempt target never sees
            // the reason-required error.
            if (Punishment.Type.WARN.isExemptedFrom(target)) {
                Message.PUNISHMENT_CANT_PUNISH.send(sender, mapOf("playername" to target.name, "displayname" to target.displayName))
                return@handler
            }
            val silent = "-s".equals(optionalSilent.getOrNull(), true)
            var reason = optionalReason.orElse("")
            // a word other than "-s" in the silent slot is the start of the reason
            if (!silent) optionalSilent.ifPresent { reason = "$it $reason" }
            if (reason.isEmpty()) {
                // Uses the property, so the reason requirement is read on every run of warn.
                if (reasonRequired) {
                    sender.sendMessage(parse("<red>You must provide a reason for this punishment!"))
                    return@handler
                } else {
                    reason = networkManager.getMessageComponent(sender, Message.PUNISHMENT_NO_REASON).toLegacy()
                }
            }

            // The configured expiry is parsed on each warn. An unparsable value logs a warning and
            // falls back to 7 days, which is 604,800,000 ms.
            val expires = try {
                TimeUtils.toMilliSec(cachedValues.getString(Setting.PUNISHMENTS_WARNING_EXPIRE_AFTER))
            } catch (ex: IllegalArgumentException) {
                networkManager.logger.warning("punishments_warning_expire_after has an invalid value. Using default 7d value.")
                TimeUnit.DAYS.toMillis(7L)
            }

            // The end is the expiry added to a second clock read, so it can differ from the time
            // field by a few milliseconds.
            val punishment = cachedPunishments.createPunishmentBuilder()
                .type(Punishment.Type.WARN)
                .uuid(target.uuid)
                .username(target.name)
                .punisher(sender.uuid)
                .punisherName(sender.name)
                .time(System.currentTimeMillis())
                .end(expires + System.currentTimeMillis())
                .ip(target.ip)
                .reason(reason)
                .silent(silent)
                .build()

            val message = getSuccessMessage(punishment.type)
            val placeholders = Methods.getPunishmentPlaceholdersMapped(punishment, sender.language)
            punishment.punish()

            sender.sendMessage(message, placeholders)
        }

    /**
     * The builder is typed to Player and restricted with senderType, so console senders are
     * rejected by the command manager before the handler runs.
     */
    fun getReportCommand(
        name: String,
        vararg aliases: String
    ): Command.Builder<Player> {
        // These locals shadow the class fields of the same names and refer to the same cache
        // manager.
        val cachedValues = networkManager.cacheManager.cachedValues
        val cachedPunishments = networkManager.cacheManager.cachedPunishments
        return networkManager.cloudCommandManager.commandManager.commandBuilder(name, *aliases)
            .permission("networkmanager.command.report")
            .senderType(Player::class.java)
            .required(targetKey, nmPlayerParser())
            .optional("reason", StringParser.greedyStringParser())
            .handler { context ->
                val sender = context.sender()
                val target = context.get(targetKey)
                val optionalReason = context.optional(reasonKey)
                if (Punishment.Type.REPORT.isExemptedFrom(target)) {
                    Message.PUNISHMENT_CANT_PUNISH.send(sender, mapOf("playername" to target.name, "displayname" to target.displayName))
                    return@handler
                }
                // Self-reports are detected by name, ignoring case, rather than by UUID.
                if (sender.name.equals(target.name, true)) {
                    Message.REPORT_YOURSELF.send(sender)
                    return@handler
                }

                // Reports always require a reason, regardless of the PUNISHMENTS_REQUIRE_REASON
                // setting.
                if (!optionalReason.isPresent) {
                    sender.sendMessage(parse("<red>You must provide a reason for this punishment!"))
                    return@handler
                }

                // The key comes from the command name, so every alias built with this builder
                // shares one cooldown per sender.
                val cooldownKey = name.lowercase()
                // While in cooldown the remaining time is formatted for the sender and the report
                // is refused without restarting the cooldown.
                if (Cooldown.isInCooldown(sender.uuid, cooldownKey)) {
                    val cooldown = TimeUtils.getTimeString(sender, Cooldown.getTimeLeft(sender.uuid, cooldownKey))
                    sender.sendMessage(Message.REPORT_COOLDOWN, mapOf("cooldown" to cooldown))
                    return@handler
                }
                // The cooldown starts before the report is built and sent, so a report that later
                // fails still counts toward the cooldown.
                Cooldown(sender.uuid, cooldownKey, cachedValues.getInteger(Setting.REPORTS_COOLDOWN)).start()
                // A report stores the reporter's IP and current server, not the target's, and is
                // never silent.
                val punishment = cachedPunishments.createPunishmentBuilder()
                    .type(Punishment.Type.REPORT)
                    .uuid(target.uuid)
                    .username(target.name)
                    .punisher(sender.uuid)
                    .punisherName(sender.name).time(System.currentTimeMillis())
                    .end(0L).ip(sender.ip)
                    .server(sender.server).reason(optionalReason.get()).silent(false)
                    .build()

                // Same ordering as the other handlers: the success message is resolved before
                // punish(), so a missing message stops the report from being applied.
                val message = getSuccessMessage(punishment.type)
                val placeholders = Methods.getPunishmentPlaceholdersMapped(punishment, sender.language)
                punishment.punish()

                sender.sendMessage(message, placeholders)
            }
    }

    /**
     * Notes have no server or duration argument and are built inline with end 0.
     */
    fun getNoteCommand(
        name: String,
        vararg aliases: String
    ): Command.Builder<Sender> {
        // Read once at build time, like in getKickCommand, so the built command keeps that value.
        val reasonRequired = networkManager.cacheManager.cachedValues.getBoolean(Setting.PUNISHMENTS_REQUIRE_REASON)
        val cachedPunishments = networkManager.cacheManager.cachedPunishments
        return networkManager.cloudCommandManager.commandManager.commandBuilder(name, *aliases)
            .permission("networkmanager.command.note")
            .required(targetKey, nmPlayerParser())
            .argument(optionalSilentArgument)
            .argument(optionalReasonArgument)
            .handler { context ->
                val sender = context.sender()
                val target = context.get(targetKey)
                val optionalSilent = context.optional(silentKey)
                val optionalReason = context.optional(reasonKey)
                if (Punishment.Type.NOTE.isExemptedFrom(target)) {
                    Message.PUNISHMENT_CANT_PUNISH.send(sender, mapOf("playername" to target.name, "displayname" to target.displayName))
                    return@handler
                }
                val silent = "-s".equals(optionalSilent.getOrNull(), true)
                var reason = optionalReason.orElse("")
                // a word other than "-s" in the silent slot is the start of the reason
                if (!silent) optionalSilent.ifPresent { reason = "$it $reason" }
                if (reason.isEmpty()) {
                    if (reasonRequired) {
                        sender.sendMessage(parse("<red>You must provide a reason for this punishment!"))
                        return@handler
                    } else {
                        reason = networkManager.getMessageComponent(sender, Message.PUNISHMENT_NO_REASON).toLegacy()
                    }
                }

                // The builder is kept in a local so the reason and silent flag, which depend on
                // the checks below, can be added before build().
                val punishmentBuilder = cachedPunishments.createPunishmentBuilder()
                    .type(Punishment.Type.NOTE)
                    .uuid(target.uuid)
                    .username(target.name)
                    .punisher(sender.uuid)
                    .punisherName(sender.name)
                    .time(System.currentTimeMillis())
                    .end(0L)
                    .ip(target.ip)
                val punishment = punishmentBuilder.reason(reason).silent(silent).build()

                val message = getSuccessMessage(punishment.type)
                val placeholders = Methods.getPunishmentPlaceholdersMapped(punishment, sender.language)
                punishment.punish()

                sender.sendMessage(message, placeholders)
            }
    }

    /**
     * Global ban: no server or duration argument, so executeContextPunishment builds it with end
     * -1 and no server.
     */
    fun getGBanCommand(
        name: String,
        vararg aliases: String
    ): Command.Builder<Sender> = networkManager.cloudCommandManager.commandManager.commandBuilder(name, *aliases)
        .permission("networkmanager.command.gban")
        .required(targetKey, nmPlayerParser())
        .argument(optionalSilentArgument)
        .argument(optionalReasonArgument)
        .handler { context ->
            executeContextPunishment(context, Punishment.Type.GBAN)
        }

    fun getGMuteCommand(
        name: String,
        vararg aliases: String
    ): Command.Builder<Sender> = networkManager.cloudCommandManager.commandManager.commandBuilder(name, *aliases)
        .permission("networkmanager.command.gmute")
        .required(targetKey, nmPlayerParser())
        .argument(optionalSilentArgument)
        .argument(optionalReasonArgument)
        .handler { context ->
            executeContextPunishment(context, Punishment.Type.GMUTE)
        }

    /**
     * Global kick mirrors getKickCommand but omits the server argument and never sets a server on
     * the punishment.
     */
    fun getGKickCommand(
        name: String,
        vararg aliases: String
    ): Command.Builder<Sender> {
        // Captured once when the builder is created, so later changes to the setting do not reach
        // this command.
        val reasonRequired = networkManager.cacheManager.cachedValues.getBoolean(Setting.PUNISHMENTS_REQUIRE_REASON)
        val cachedPunishments = networkManager.cacheManager.cachedPunishments
        return networkManager.cloudCommandManager.commandManager.commandBuilder(name, *aliases)
            .permission("networkmanager.command.gkick")
            .required(targetKey, nmPlayerParser())
            .argument(optionalSilentArgument)
            .argument(optionalReasonArgument)
            .handler { context ->
                val sender = context.sender()
                val target = context.get(targetKey)
                val optionalSilent = context.optional(silentKey)
                val optionalReason = context.optional(reasonKey)
                if (Punishment.Type.GKICK.isExemptedFrom(target)) {
                    Message.PUNISHMENT_CANT_PUNISH.send(sender, mapOf("playername" to target.name, "displayname" to target.displayName))
                    return@handler
                }
                val silent = "-s".equals(optionalSilent.getOrNull(), true)
                var reason = optionalReason.orElse("")
                // a word other than "-s" in the silent slot is the start of the reason
                if (!silent) optionalSilent.ifPresent { reason = "$it $reason" }
                if (reason.isEmpty()) {
                    if (reasonRequired) {
                        sender.sendMessage(parse("<red>You must provide a reason for this punishment!"))
                        return@handler
                    } else {
                        reason = networkManager.getMessageComponent(sender, Message.PUNISHMENT_NO_REASON).toLegacy()
                    }
                }
                val punishmentBuilder = cachedPunishments.createPunishmentBuilder()
                    .type(Punishment.Type.GKICK)
                    .uuid(target.uuid)
                    .username(target.name)
                    .punisher(sender.uuid)
                    .punisherName(sender.name)
                    .time(System.currentTimeMillis())
                    .end(0L)
                    .ip(target.ip)
                val punishment = punishmentBuilder.reason(reason).silent(silent).build()

                val message = getSuccessMessage(punishment.type)
                val placeholders = Methods.getPunishmentPlaceholdersMapped(punishment, sender.language)
                punishment.punish()

                sender.sendMessage(message, placeholders)
            }
    }

    /**
     * Usage is target, duration, silent word, reason; with no server argument
     * executeContextPunishment leaves the server unset.
     */
    fun getGTempMuteCommand(
        name: String,
        vararg aliases: String
    ): Command.Builder<Sender> = networkManager.cloudCommandManager.commandManager.commandBuilder(name, *aliases)
        .permission("networkmanager.command.gtempmute")
        .required(targetKey, nmPlayerParser())
        .argument(requiredDurationArgument)
        .argument(optionalSilentArgument)
        .argument(optionalReasonArgument)
        .handler { context ->
            executeContextPunishment(context, Punishment.Type.GTEMPMUTE)
        }

    fun getGTempBanCommand(
        name: String,
        vararg aliases: String
    ): Command.Builder<Sender> = networkManager.cloudCommandManager.commandManager.commandBuilder(name, *aliases)
        .permission("networkmanager.command.gtempban")
        .required(targetKey, nmPlayerParser())
        .argument(requiredDurationArgument)
        .argument(optionalSilentArgument)
        .argument(optionalReasonArgument)
        .handler { context ->
            executeContextPunishment(context, Punishment.Type.GTEMPBAN)
        }

    fun getGIPMuteCommand(
        name: String,
        vararg aliases: String
    ): Command.Builder<Sender> = networkManager.cloudCommandManager.commandManager.commandBuilder(name, *aliases)
        .permission("networkmanager.command.gipmute")
        .required(targetKey, nmPlayerParser())
        .argument(optionalSilentArgument)
        .argument(optionalReasonArgument)
        .handler { context ->
            executeContextPunishment(context, Punishment.Type.GIPMUTE)
        }

    fun getGIPBanCommand(
        name: String,
        vararg aliases: String
    ): Command.Builder<Sender> = networkManager.cloudCommandManager.commandManager.commandBuilder(name, *aliases)
        .permission("networkmanager.command.gipban")
        .required(targetKey, nmPlayerParser())
        .argument(optionalSilentArgument)
        .argument(optionalReasonArgument)
        .handler { context ->
            executeContextPunishment(context, Punishment.Type.GIPBAN)
        }

    fun getGTempIPMuteCommand(
        name: String,
        vararg aliases: String
    ): Command.Builder<Sender> = networkManager.cloudCommandManager.commandManager.commandBuilder(name, *aliases)
        .permission("networkmanager.command.gtempipmute")
        .required(targetKey, nmPlayerParser())
        .argument(requiredDurationArgument)
        .argument(optionalSilentArgument)
        .argument(optionalReasonArgument)
        .handler { context ->
            executeContextPunishment(context, Punishment.Type.GTEMPIPMUTE)
        }

    fun getGTempIPBanCommand(
        name: String,
        vararg aliases: String
    ): Command.Builder<Sender> = networkManager.cloudCommandManager.commandManager.commandBuilder(name, *aliases)
        .permission("networkmanager.command.gtempipban")
        .required(targetKey, nmPlayerParser())
        .argument(requiredDurationArgument)
        .argument(optionalSilentArgument)
        .argument(optionalReasonArgument)
        .handler { context ->
            executeContextPunishment(context, Punishment.Type.GTEMPIPBAN)
        }

    /**
     * Unmute has no silent argument; the whole tail after the server is the reason.
     */
    fun getUnmuteCommand(
        name: String,
        vararg aliases: String
    ): Command.Builder<Sender> = networkManager.cloudCommandManager.commandManager.commandBuilder(name, *aliases)
        .permission("networkmanager.command.unmute")
        .required(targetKey, nmPlayerParser())
        .required("server", serverArgument)
        .argument(optionalReasonArgument)
        .handler { context ->
            val sender = context.sender()
            val target = context.get(targetKey)
            var reason = context.optional(reasonKey).orElse("")
            // The server must be the same one the mute was recorded for, because lookup is by that
            // name.
            val serverName = getServerNameFromCommandContext(context)
            // The reason check runs before the lookup, so a missing required reason is reported
            // even when the target is not muted.
            if (reason.isEmpty()) {
                if (reasonRequired) {
                    sender.sendMessage(parse("<red>You must provide a reason for this punishment!"))
                    return@handler
                } else {
                    reason = networkManager.getMessageComponent(sender, Message.PUNISHMENT_NO_REASON).toLegacy()
                }
            }
            // Only a mute active on the named server is lifted; a global mute is handled by the
            // gunmute command instead.
            val opPunishment = target.getServerActiveMute(serverName)
            if (!opPunishment.isPresent) {
                Message.PUNISHMENT_NOT_PUNISHED.send(sender)
            } else {
                val punishment = opPunishment.get()
                executeUnPunishment(sender, punishment, reason)
            }
        }

    /**
     * Same flow as unmute, but the lookup is for a ban active on the named server.
     */
    fun getUnbanCommand(
        name: String,
        vararg aliases: String
    ): Command.Builder<Sender> = networkManager.cloudCommandManager.commandManager.commandBuilder(name, *aliases)
        .permission("networkmanager.command.unban")
        .required(targetKey, nmPlayerParser())
        .required("server", serverArgument)
        .argument(optionalReasonArgument)
        .handler { context ->
            val sender = context.sender()
            val target = context.get(targetKey)
            var reason = context.optional(reasonKey).orElse("")
            val serverName = getServerNameFromCommandContext(context)
            if (reason.isEmpty()) {
                if (reasonRequired) {
                    sender.sendMessage(parse("<red>You must provide a reason for this punishment!"))
                    return@handler
                } else {
                    reason = networkManager.getMessageComponent(sender, Message.PUNISHMENT_NO_REASON).toLegacy()
                }
            }
            val opPunishment = target.getServerActiveBan(serverName)
            if (!opPunishment.isPresent) {
                Message.PUNISHMENT_NOT_PUNISHED.send(sender)
            } else {
                val punishment = opPunishment.get()
                executeUnPunishment(sender, punishment, reason)
            }
        }

    /**
     * Global unmute has no server argument and lifts the target's global active mute.
     */
    fun getGUnmuteCommand(
        name: String,
        vararg aliases: String
    ): Command.Builder<Sender> = networkManager.cloudCommandManager.commandManager.commandBuilder(name, *aliases)
        .permission("networkmanager.command.gunmute")
        .required(targetKey, nmPlayerParser())
        .argument(optionalReasonArgument)
        .handler { context ->
            val sender = context.sender()
            val target = context.get(targetKey)
            // Empty input and no reason argument both give "", so either triggers the
            // required-reason check.
            var reason = context.optional(reasonKey).orElse("")
            if (reason.isEmpty()) {
                if (reasonRequired) {
                    sender.sendMessage(parse("<red>You must provide a reason for this punishment!"))
                    return@handler
                } else {
                    reason = networkManager.getMessageComponent(sender, Message.PUNISHMENT_NO_REASON).toLegacy()
                }
            }
            val opPunishment = target.globalActiveMute
            if (!opPunishment.isPresent) {
                Message.PUNISHMENT_NOT_PUNISHED.send(sender)
            } else {
                val punishment = opPunishment.get()
                executeUnPunishment(sender, punishment, reason)
            }
        }

    /**
     * Global unban mirrors gunmute, using the target's global active ban.
     */
    fun getGUnbanCommand(
        name: String,
        vararg aliases: String
    ): Command.Builder<Sender> = networkManager.cloudCommandManager.commandManager.commandBuilder(name, *aliases)
        .permission("networkmanager.command.gunban")
        .required(targetKey, nmPlayerParser())
        .argument(optionalReasonArgument)
        .handler { context ->
            val sender = context.sender()
            val target = context.get(targetKey)
            var reason = context.optional(reasonKey).orElse("")
            if (reason.isEmpty()) {
                if (reasonRequired) {
                    sender.sendMessage(parse("<red>You must provide a reason for this punishment!"))
                    return@handler
                } else {
                    reason = networkManager.getMessageComponent(sender, Message.PUNISHMENT_NO_REASON).toLegacy()
                }
            }
            val opPunishment = target.globalActiveBan
            if (!opPunishment.isPresent) {
                Message.PUNISHMENT_NOT_PUNISHED.send(sender)
            } else {
                val punishment = opPunishment.get()
                executeUnPunishment(sender, punishment, reason)
            }
        }

    /**
     * Shared by all four un-commands; the same unban call is used for both bans and mutes.
     */
    private fun executeUnPunishment(
        sender: Sender,
        punishment: Punishment,
        reason: String
    ) {
        // Runs before the placeholders are built, so the success message reflects the punishment
        // after it has been lifted.
        punishment.unban(sender.uuid, reason)

        // This overload takes the sender itself for placeholders, while the punish paths pass
        // sender.language.
        val success = networkManager.getMessageComponent(
            sender, Message.UNPUNISH_SUCCESS, Methods.getPunishmentPlaceholdersMapped(punishment, sender)
        )

        sender.sendMessage(success)
    }

    /**
     * Common path for every punishment whose builder only differs by type, server and duration. It
     * relies on context.contains to decide whether a duration or server was given, so the same
     * code serves timed, untimed, server-bound and global types.
     */
    private fun executeContextPunishment(
        context: CommandContext<Sender>,
        punishmentType: Punishment.Type
    ) {
        val cachedPunishments = networkManager.cacheManager.cachedPunishments
        // Read per invocation, so the reason requirement follows the current setting.
        val reasonRequired = networkManager.cacheManager.cachedValues.getBoolean(Setting.PUNISHMENTS_REQUIRE_REASON)
        val sender = context.sender()
        val target = context.get(targetKey)
        val optionalSilent = context.optional(silentKey)
        val optionalReason = context.optional(reasonKey)

        // Exemption is checked first, so an exempt target is refused before any duration parsing
        // or reason checks.
        if (punishmentType.isExemptedFrom(target)) {
            Message.PUNISHMENT_CANT_PUNISH.send(sender, mapOf("playername" to target.name, "displayname" to target.displayName))
            return
        }

        // End starts at -1 and stays there when the command has no duration argument.
        val punishmentBuilder = cachedPunishments.createPunishmentBuilder()
            .type(punishmentType)
            .uuid(target.uuid)
            .username(target.name)
            .punisher(sender.uuid)
            .punisherName(sender.name)
            .time(System.currentTimeMillis())
            .end(-1L)
            .ip(target.ip)
        // Only timed commands declare the duration argument, so this branch runs only for them.
        if (context.contains(durationKey)) {
            val duration: String = context.get(durationKey)
            // Both an exception and a -1 result from toMilliSec lead to the same help message and
            // abort.
            val time = try {
                TimeUtils.toMilliSec(duration)
            } catch (ex: IllegalArgumentException) {
                Message.PUNISHMENT_HELP_TIME.send(sender)
                return
            }
            if (time == -1L) {
                Message.PUNISHMENT_HELP_TIME.send(sender)
                return
            }
            // Only player senders are limited; other senders skip the permission-based time limit.
            if (sender is Player) {
                // A null result means the player has no time-limit permission and any duration is
                // allowed.
                val timeLimit = PermissionPluginUtils.getLongestPunishmentTimeByPermission(sender, "networkmanager.punishments.timelimit.")
                if (timeLimit != null) {
                    // Both values are in milliseconds; the limit is divided by 1000 only for
                    // display. For example, a limit of 3,600,000 ms shows as 3600 and rejects a
                    // duration of 7,200,000 ms.
                    if (time > timeLimit) {
                        sender.sendMessage(Message.PUNISHMENT_CANT_PUNISH_LONGER_THEN, mapOf("time" to TimeUtils.getTimeString(sender, timeLimit / 1000)))
                        return
                    }
                }
            }
            // Overrides the -1 end set above with an absolute timestamp, e.g. a duration of 60,000
            // ms at clock 1,000,000 gives end 1,060,000.
            punishmentBuilder.end(time + System.currentTimeMillis())
        }

        // Input "-s cheating" sets silent and leaves the reason "cheating"; input "cheating badly"
        // is not silent and the reason becomes "cheating badly".
        val silent = "-s".equals(optionalSilent.getOrNull(), true)
        var reason = optionalReason.orElse("")
        // a word other than "-s" in the silent slot is the start of the reason
        if (!silent) optionalSilent.ifPresent { reason = "$it $reason" }
        // Runs after the duration checks, so a bad duration is reported before a missing reason.
        if (reason.isEmpty()) {
            if (reasonRequired) {
                sender.sendMessage(parse("<red>You must provide a reason for this punishment!"))
                return
            } else {
                reason = networkManager.getMessageComponent(sender, Message.PUNISHMENT_NO_REASON).toLegacy()
            }
        }
        punishmentBuilder.reason(reason).silent(silent)

        // Both server keys are named "server", so this covers either parser mode. Commands without
        // a server argument, such as the global ones, skip it and build a
        // punishment with no server set.
        if (context.contains(serverKey) || context.contains(serverStringKey)) {
            // Resolves to a server name or a group name depending on which parser produced the
            // value.
            val serverName = getServerNameFromCommandContext(context)
            punishmentBuilder.server(serverName)
        }

        // Message and placeholders come from the built punishment before punish(), so a missing
        // success message throws without applying it.
        val punishment = punishmentBuilder.build()
        val message = getSuccessMessage(punishment.type)
        val placeholders = Methods.getPunishmentPlaceholdersMapped(punishment, sender.language)
        punishment.punish()

        sender.sendMessage(message, placeholders)
    }

    /**
     * Returns the name of the server or server group chosen in the command. The flag must match
     * the one used when the command's server parser was chosen, or context.get looks up a key of
     * the wrong type.
     */
    private fun getServerNameFromCommandContext(
        context: CommandContext<Sender>
    ): String {
        return if (serverManagerEnabled) {
            val serverArgument = context.get(serverKey)
            // The primary side holds a Server and the fallback a ServerGroup; the name is taken
            // from whichever is present.
            if (serverArgument.primary().isPresent) serverArgument.primary().map { it.serverName }.getOrNull()!! else serverArgument.fallback().map { it.groupName }.getOrNull()!!
        } else {
            // With the module off the argument is already a plain name string and is returned as
            // given.
            context.get(serverStringKey)
        }
    }
}
