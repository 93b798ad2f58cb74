/*
 * Exposes this plugin's data to MiniPlaceholders by building and registering an expansion named
 * "networkmanager" on the Velocity proxy. Global placeholders read server-wide caches or look up
 * permission groups by name, while audience placeholders resolve the audience's UUID to a cached
 * player or a permission player first. A missing player, group, optional value or unrecognised
 * argument yields TagsUtils.NULL_TAG rather than an error. Date output goes through
 * lookupDateTimeFormat and countdown, which take a SimpleDateFormat pattern from an explicit
 * argument or else from a language message. A failure while building or registering is logged, and
 * loading carries on to the placeholder manager and super.load.
 */
package nl.rensavik.networkmanager.velocity.hooks

import com.velocitypowered.api.proxy.Player

import io.github.miniplaceholders.api.Expansion
import io.github.miniplaceholders.api.utils.TagsUtils

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.TimeUnit
import java.util.logging.Level

import net.kyori.adventure.audience.Audience
import net.kyori.adventure.identity.Identity
import net.kyori.adventure.text.minimessage.tag.Tag

import nl.rensavik.networkmanager.api.exceptions.LanguageMessageNotFoundException
import nl.rensavik.networkmanager.api.hooks.PluginHookModule
import nl.rensavik.networkmanager.api.models.languages.Language
import nl.rensavik.networkmanager.api.models.permissions.PermissionPlayer
import nl.rensavik.networkmanager.api.models.punishments.Punishment
import nl.rensavik.networkmanager.api.utils.TimeUtils
import nl.rensavik.networkmanager.api.utils.adventure.parse
import nl.rensavik.networkmanager.api.utils.adventure.parsePossibleLegacy
import nl.rensavik.networkmanager.api.utils.adventure.toComponent
import nl.rensavik.networkmanager.api.values.Message
import nl.rensavik.networkmanager.api.values.Module
import nl.rensavik.networkmanager.api.values.Setting
import nl.rensavik.networkmanager.common.models.permissions.PermissionManagerBase
import nl.rensavik.networkmanager.velocity.NMVelocityPlugin
import nl.rensavik.networkmanager.velocity.placeholders.MiniPlaceholdersNMPlaceholders

import kotlin.jvm.optionals.getOrNull

/**
 * Hook module bound to the MiniPlaceholders plugin by the name passed to PluginHookModule, which
 * is also used for the version lookup and the log line in load.
 */
class MiniPlaceholdersHook(private val networkManager: NMVelocityPlugin) : PluginHookModule(networkManager, "MiniPlaceholders") {

    /**
     * Assigned only when the builder succeeds in load; if load returns early or the build throws,
     * it stays uninitialised, and reading it throws UninitializedPropertyAccessException.
     */
    private lateinit var expansion: Expansion

    /**
     * Looks the plugin up under the lowercased hook name and unwraps two Optionals; the result is
     * an empty string when the plugin is not installed or declares no version.
     */
    override fun getVersion(): String {
        return networkManager.bootstrap.proxy.pluginManager.getPlugin(name.lowercase())
            .getOrNull()
            ?.description
            ?.version
            ?.getOrNull() ?: ""
    }

    override fun load() {
        // A disabled hook registers nothing and skips the log line and super.load as well.
        if (!isEnabled) return

        // The caches are captured once, but each lambda reads them when the placeholder is
        // resolved, so the output reflects the current cache contents rather than those at load
        // time.
        val cachedLanguages = networkManager.cacheManager.cachedLanguages
        val cachedPlayers = networkManager.cacheManager.cachedPlayers
        val cachedPunishments = networkManager.cacheManager.cachedPunishments
        val cachedTickets = networkManager.cacheManager.cachedTickets
        val cachedValues = networkManager.cacheManager.cachedValues
        // The cast sits outside the try block, so a ClassCastException here leaves load without
        // the warning log, and the rest of load does not run.
        val permissionManager = networkManager.permissionManager as PermissionManagerBase

        try {
            // filter(Player::class.java) limits the audience placeholders below to audiences that
            // are Velocity players, which the cast in current_server_players relies on.
            val builder = Expansion.builder("networkmanager")
                .filter(Player::class.java)
                .globalPlaceholder("plugin_version") { _, _ -> Tag.selfClosingInserting(networkManager.version.toComponent()) }
                .globalPlaceholder("server_name") { _, _ -> Tag.selfClosingInserting(networkManager.serverName.toComponent()) }
                .globalPlaceholder("unique_joins") { _, _ -> Tag.selfClosingInserting(cachedPlayers.getUniquePlayerJoins().toComponent()) }
                .globalPlaceholder("total_punishments") { _, _ -> Tag.selfClosingInserting(cachedPunishments.punishments.size.toComponent()) }
                .globalPlaceholder("total_reports") { _, _ -> Tag.selfClosingInserting(cachedPunishments.getPunishment(Punishment.Type.REPORT).size.toComponent()) }
                .globalPlaceholder("total_tickets") { _, _ -> Tag.selfClosingInserting(cachedTickets.tickets.size.toComponent()) }
                .globalPlaceholder("closed_tickets") { _, _ -> Tag.selfClosingInserting(cachedTickets.tickets.values.count { !it.active }.toComponent()) }
                .globalPlaceholder("open_tickets") { _, _ -> Tag.selfClosingInserting(cachedTickets.tickets.values.count { it.active }.toComponent()) }
                .globalPlaceholder("max_players") { _, _ ->
                    val maxPlayers = if (cachedValues.getBoolean(Module.MAXPLAYERS)) {
                        // When the MAXPLAYERS module is on, the configured amount is shown as
                        // stored; otherwise the proxy's own configured showMaxPlayers value is
                        // used.
                        cachedValues.getString(Setting.MAXPLAYERS_AMOUNT)
                    } else {
                        networkManager.bootstrap.proxy.configuration.showMaxPlayers.toString()
                    }
                    return@globalPlaceholder Tag.selfClosingInserting(maxPlayers.toComponent())
                }
                .globalPlaceholder("countdown") { args, _ ->
                    val time = args.popOr { "time argument is required!" }.value()
                    // There is no audience here, so the default language supplies both the date
                    // pattern and the wording of the remaining time.
                    val language = networkManager.cacheManager.cachedLanguages.defaultLanguage
                    val format = args.peek()?.value()
                    return@globalPlaceholder countdown(language, time, format)
                }
                .filter(Player::class.java)
                .audiencePlaceholder("current_server_players") { audience, _, _ ->
                    val proxiedPlayer = audience as Player
                    // The count covers only players on the backend server this player is connected
                    // to; a player not yet on any backend yields NULL_TAG.
                    val players = proxiedPlayer.currentServer.getOrNull()?.server?.playersConnected?.size ?: return@audiencePlaceholder TagsUtils.NULL_TAG
                    return@audiencePlaceholder Tag.selfClosingInserting(players.toComponent())
                }
                .audiencePlaceholder("player_display_name") { audience, _, _ ->
                    val player = audience.player() ?: return@audiencePlaceholder TagsUtils.NULL_TAG
                    // player() only returns players already loaded in the cache, so an online
                    // player who is not cached resolves to NULL_TAG in every player_* placeholder.
                    return@audiencePlaceholder Tag.selfClosingInserting(player.displayName)
                }
                .audiencePlaceholder("player_nickname") { audience, _, _ ->
                    val player = audience.player() ?: return@audiencePlaceholder TagsUtils.NULL_TAG
                    // A player without a nickname yields NULL_TAG rather than an empty insertion.
                    val nickNameComponent = player.nickNameComponent ?: return@audiencePlaceholder TagsUtils.NULL_TAG
                    return@audiencePlaceholder Tag.selfClosingInserting(nickNameComponent)
                }
                .audiencePlaceholder("player_server") { audience, _, _ ->
                    val player = audience.player() ?: return@audiencePlaceholder TagsUtils.NULL_TAG
                    return@audiencePlaceholder Tag.selfClosingInserting(player.serverDisplay)
                }
                .audiencePlaceholder("player_version") { audience, _, _ ->
                    val player = audience.player() ?: return@audiencePlaceholder TagsUtils.NULL_TAG
                    return@audiencePlaceholder Tag.selfClosingInserting(player.protocolVersion.versionName.toComponent())
                }
                .audiencePlaceholder("player_country") { audience, _, _ ->
                    val player = audience.player() ?: return@audiencePlaceholder TagsUtils.NULL_TAG
                    return@audiencePlaceholder Tag.selfClosingInserting(player.country.toComponent())
                }
                .audiencePlaceholder("player_ip") { audience, _, _ ->
                    val player = audience.player() ?: return@audiencePlaceholder TagsUtils.NULL_TAG
                    return@audiencePlaceholder Tag.selfClosingInserting(player.ip.toComponent())
                }
                .audiencePlaceholder("player_playtime") { audience, _, _ ->
                    val player = audience.player() ?: return@audiencePlaceholder TagsUtils.NULL_TAG
                    // livePlaytime is in milliseconds and getTimeString receives whole seconds,
                    // for example 90500 ms becomes 90 s, with the remainder dropped.
                    return@audiencePlaceholder Tag.selfClosingInserting(TimeUtils.getTimeString(player, player.livePlaytime / 1000).toComponent())
                }
                .audiencePlaceholder("player_language") { audience, _, _ ->
                    val player = audience.player() ?: return@audiencePlaceholder TagsUtils.NULL_TAG
                    return@audiencePlaceholder Tag.selfClosingInserting(player.language.name.toComponent())
                }
                .audiencePlaceholder("player_tag") { audience, _, _ ->
                    val player = audience.player() ?: return@audiencePlaceholder TagsUtils.NULL_TAG
                    // When the player has no tag, null is passed on, and parsePossibleLegacy
                    // decides what gets inserted.
                    return@audiencePlaceholder Tag.selfClosingInserting(player.tag?.tag.parsePossibleLegacy())
                }
                .audiencePlaceholder("player_online") { audience, _, _ ->
                    val player = audience.player() ?: return@audiencePlaceholder TagsUtils.NULL_TAG
                    // The online or offline text comes from the message table in the player's
                    // language, not from a fixed string.
                    return@audiencePlaceholder Tag.selfClosingInserting(networkManager.getMessageComponent(player, if (player.isOnline) Message.ONLINE else Message.OFFLINE))
                }
                .audiencePlaceholder("player_first_login") { audience, args, _ ->
                    val player = audience.player() ?: return@audiencePlaceholder TagsUtils.NULL_TAG
                    // An optional first argument overrides the date pattern; an invalid pattern
                    // makes lookupDateTimeFormat return null, which becomes NULL_TAG.
                    val format = args.peek()?.value()
                    val firstLogin = player.language.lookupDateTimeFormat(player.firstlogin, format) ?: return@audiencePlaceholder TagsUtils.NULL_TAG
                    return@audiencePlaceholder Tag.selfClosingInserting(firstLogin.toComponent())
                }
                .audiencePlaceholder("player_last_login") { audience, args, _ ->
                    val player = audience.player() ?: return@audiencePlaceholder TagsUtils.NULL_TAG
                    val format = args.peek()?.value()
                    val lastLogin = player.language.lookupDateTimeFormat(player.lastlogin, format) ?: return@audiencePlaceholder TagsUtils.NULL_TAG
                    return@audiencePlaceholder Tag.selfClosingInserting(lastLogin.toComponent())
                }
                .audiencePlaceholder("player_last_logout") { audience, args, _ ->
                    val player = audience.player() ?: return@audiencePlaceholder TagsUtils.NULL_TAG
                    val format = args.peek()?.value()
                    val lastLogout = player.language.lookupDateTimeFormat(player.lastlogout, format) ?: return@audiencePlaceholder TagsUtils.NULL_TAG
                    return@audiencePlaceholder Tag.selfClosingInserting(lastLogout.toComponent())
                }
                .audiencePlaceholder("player_toggle") { audience, args, _ ->
                    val player = audience.player() ?: return@audiencePlaceholder TagsUtils.NULL_TAG
                    // Only the five keys below are recognised and are matched case-sensitively;
                    // any other key yields NULL_TAG, and a recognised one inserts the boolean as
                    // text.
                    val setting = args.popOr { "Please provide a setting" }.value()
                    val playerSettings = player.playerSettings
                    val settingValue = when (setting) {
                        "socialspy" -> playerSettings.isSocialSpy
                        "msg" -> playerSettings.isMsg
                        "adminchat" -> playerSettings.isAdminChat
                        "commandspy" -> playerSettings.isCommandSpy
                        "staffchat" -> playerSettings.isStaffChat
                        else -> return@audiencePlaceholder TagsUtils.NULL_TAG
                    }
                    return@audiencePlaceholder Tag.selfClosingInserting(settingValue.toComponent())
                }
                .audiencePlaceholder("message") { audience, args, _ ->
                    val player = audience.player() ?: return@audiencePlaceholder TagsUtils.NULL_TAG
                    // The key is looked up in the player's language; when it is missing, the raw
                    // key itself is inserted, so a typo shows up as the key text instead of
                    // failing.
                    val messageKey = args.popOr { "you need to introduce a message key" }.value()
                    val message = try {
                        cachedLanguages.getMessage(player.language, messageKey).parse()
                    } catch (ex: LanguageMessageNotFoundException) {
                        messageKey.toComponent()
                    }
                    return@audiencePlaceholder Tag.selfClosingInserting(message)
                }
                .audiencePlaceholder("countdown") { audience, args, _ ->
                    val player = audience.player() ?: return@audiencePlaceholder TagsUtils.NULL_TAG
                    val time = args.popOr { "time argument is required!" }.value()
                    val format = args.peek()?.value()
                    return@audiencePlaceholder countdown(player.language, time, format)
                }
                .audiencePlaceholder("player_ownprefix") { audience, _, _ ->
                    val player = audience.permissionPlayer() ?: return@audiencePlaceholder TagsUtils.NULL_TAG
                    return@audiencePlaceholder Tag.selfClosingInserting(player.ownPrefix.parsePossibleLegacy())
                }
                .audiencePlaceholder("player_ownsuffix") { audience, _, _ ->
                    val player = audience.permissionPlayer() ?: return@audiencePlaceholder TagsUtils.NULL_TAG
                    return@audiencePlaceholder Tag.selfClosingInserting(player.ownSuffix.parsePossibleLegacy())
                }
                .audiencePlaceholder("player_prefix") { audience, args, _ ->
                    val player = audience.permissionPlayer() ?: return@audiencePlaceholder TagsUtils.NULL_TAG
                    // With an argument, the prefix for that ladder is used; without one, the
                    // player's overall prefix is used.
                    if (args.hasNext()) {
                        val ladder = args.pop().value()
                        return@audiencePlaceholder Tag.selfClosingInserting(player.getPrefix(ladder).parsePossibleLegacy())
                    }
                    return@audiencePlaceholder Tag.selfClosingInserting(player.prefix.parsePossibleLegacy())
                }
                .audiencePlaceholder("player_suffix") { audience, args, _ ->
                    val player = audience.permissionPlayer() ?: return@audiencePlaceholder TagsUtils.NULL_TAG
                    // Same rule as player_prefix: an argument selects the suffix for that ladder,
                    // otherwise the overall suffix is used.
                    if (args.hasNext()) {
                        val ladder = args.pop().value()
                        return@audiencePlaceholder Tag.selfClosingInserting(player.getSuffix(ladder).parsePossibleLegacy())
                    }
                    return@audiencePlaceholder Tag.selfClosingInserting(player.suffix.parsePossibleLegacy())
                }
                .audiencePlaceholder("player_primary_group") { audience, _, _ ->
                    val player = audience.permissionPlayer() ?: return@audiencePlaceholder TagsUtils.NULL_TAG
                    // A player with no primary group yields NULL_TAG.
                    val primaryGroup = player.primaryGroup ?: return@audiencePlaceholder TagsUtils.NULL_TAG
                    return@audiencePlaceholder Tag.selfClosingInserting(primaryGroup.name.toComponent())
                }
                .audiencePlaceholder("player_highest_group_rank") { audience, _, _ ->
                    val player = audience.player() ?: return@audiencePlaceholder TagsUtils.NULL_TAG
                    // Both lookups must succeed, since the groups are filtered by the server taken
                    // from the cached player.
                    val permissionPlayer = audience.permissionPlayer() ?: return@audiencePlaceholder TagsUtils.NULL_TAG
                    // Takes the largest rank among the player's groups for that server, for
                    // example ranks 10 and 50 give 50; a null or empty group list gives 0.
                    val highestRank = permissionPlayer.getGroups(player.server)?.maxOfOrNull { it.rank } ?: 0
                    return@audiencePlaceholder Tag.selfClosingInserting(highestRank.toComponent())
                }
                .globalPlaceholder("group_id") { args, _ ->
                    val groupName = args.popOr { "you need to introduce a group" }.value()
                    // Groups are looked up by name through the permission manager; an unknown name
                    // yields NULL_TAG.
                    val group = permissionManager.getGroup(groupName) ?: return@globalPlaceholder TagsUtils.NULL_TAG
                    return@globalPlaceholder Tag.selfClosingInserting(group.id.toComponent())
                }
                .globalPlaceholder("group_ladder") { args, _ ->
                    val groupName = args.popOr { "you need to introduce a group" }.value()
                    val group = permissionManager.getGroup(groupName) ?: return@globalPlaceholder TagsUtils.NULL_TAG
                    return@globalPlaceholder Tag.selfClosingInserting(group.ladder.toComponent())
                }
                .globalPlaceholder("group_rank") { args, _ ->
                    val groupName = args.popOr { "you need to introduce a group" }.value()
                    val group = permissionManager.getGroup(groupName) ?: return@globalPlaceholder TagsUtils.NULL_TAG
                    return@globalPlaceholder Tag.selfClosingInserting(group.rank.toComponent())
                }
                .globalPlaceholder("group_prefix") { args, _ ->
                    val groupName = args.popOr { "you need to introduce a group" }.value()
                    val group = permissionManager.getGroup(groupName) ?: return@globalPlaceholder TagsUtils.NULL_TAG
                    // The optional second argument picks a server-specific prefix; without it the
                    // lookup uses the server key "all".
                    val server = if (args.hasNext()) args.pop().value() else "all"
                    return@globalPlaceholder Tag.selfClosingInserting(group.getPrefix(server).parsePossibleLegacy())
                }
                .globalPlaceholder("group_suffix") { args, _ ->
                    val groupName = args.popOr { "you need to introduce a group" }.value()
                    val group = permissionManager.getGroup(groupName) ?: return@globalPlaceholder TagsUtils.NULL_TAG
                    // Same defaulting as group_prefix: the second argument selects the server, and
                    // "all" is used otherwise.
                    val server = if (args.hasNext()) args.pop().value() else "all"
                    return@globalPlaceholder Tag.selfClosingInserting(group.getSuffix(server).parsePossibleLegacy())
                }
                .globalPlaceholder("group_next_group") { args, _ ->
                    val groupName = args.popOr { "you need to introduce a group" }.value()
                    val group = permissionManager.getGroup(groupName) ?: return@globalPlaceholder TagsUtils.NULL_TAG
                    // The group above this one comes from the permission manager; the top group
                    // has none and yields NULL_TAG.
                    val higherGroup = permissionManager.getHigherGroup(group) ?: return@globalPlaceholder TagsUtils.NULL_TAG
                    return@globalPlaceholder Tag.selfClosingInserting(higherGroup.name.toComponent())
                }
                .globalPlaceholder("group_previous_group") { args, _ ->
                    val groupName = args.popOr { "you need to introduce a group" }.value()
                    val group = permissionManager.getGroup(groupName) ?: return@globalPlaceholder TagsUtils.NULL_TAG
                    // Mirrors group_next_group for the group below; the lowest group yields
                    // NULL_TAG.
                    val lowerGroup = permissionManager.getLowerGroup(group) ?: return@globalPlaceholder TagsUtils.NULL_TAG
                    return@globalPlaceholder Tag.selfClosingInserting(lowerGroup.name.toComponent())
                }

            expansion = builder.build()
            // Registration happens only after a successful build, so a failure in either step
            // leaves MiniPlaceholders without this expansion.
            expansion.register()
        } catch (ex: Exception) {
            // Exceptions are logged with their stack trace instead of being rethrown, so the
            // plugin keeps starting without these placeholders.
            networkManager.logger.log(Level.WARNING, "Something went wrong trying to register miniplaceholders expansion.", ex)
        }

        // Runs whether or not the expansion was registered, because the try block above does not
        // return on failure.
        networkManager.placeholderManager.registerPlaceholder(MiniPlaceholdersNMPlaceholders())
        networkManager.logger.info("Successfully loaded $name hook!")
        // The base class load is called last, after every registration attempt.
        super.load()
    }

    /**
     * Reads the audience's UUID identity, which is empty for audiences without one, and returns
     * the player only if the cache already holds it.
     */
    private fun Audience.player(): nl.rensavik.networkmanager.api.models.player.Player? = get(Identity.UUID).getOrNull()?.let { networkManager.cacheManager.cachedPlayers.getIfLoaded(it) }

    /**
     * Same UUID resolution as player(), but the permission manager supplies the permission view of
     * the player.
     */
    private fun Audience.permissionPlayer(): PermissionPlayer? = get(Identity.UUID).getOrNull()?.let { networkManager.permissionManager.getPermissionPlayer(it) }

    /**
     * Formats an epoch-millisecond timestamp with the given pattern, or with the language's
     * LOOKUP_DATETIME_FORMAT message when none is given; an invalid pattern makes the
     * SimpleDateFormat constructor throw IllegalArgumentException, which becomes null.
     */
    private fun Language.lookupDateTimeFormat(millis: Long, format: String? = null): String? {
        val simpleDateFormat = try {
            SimpleDateFormat(format ?: networkManager.getMessage(this, Message.LOOKUP_DATETIME_FORMAT))
        } catch (ex: IllegalArgumentException) {
            return null
        }
        return simpleDateFormat.format(Date(millis))
    }

    /**
     * Parses time with the given pattern, or the language's DATE_FORMAT message, and inserts the
     * remaining time in that language's wording; an invalid pattern or an unparsable time both
     * yield NULL_TAG.
     */
    private fun countdown(language: Language, time: String, format: String? = null): Tag {
        val sdf = try {
            SimpleDateFormat(format ?: networkManager.getMessage(language, Message.DATE_FORMAT))
        } catch (ex: IllegalArgumentException) {
            return TagsUtils.NULL_TAG
        }
        val then = try {
            // SimpleDateFormat parses in the JVM's default time zone, so the same text can mean a
            // different instant on proxies in other zones.
            sdf.parse(time)
        } catch (ex: ParseException) {
            return TagsUtils.NULL_TAG
        }
        val now = Date()
        // A positive difference means the target is still in the future, for example a target two
        // hours ahead gives about 7,200,000 ms.
        val timeBetween = then.time - now.time
        // A target that is now or already past shows "0"; otherwise the milliseconds are cut to
        // whole seconds, so 1,999 ms becomes 1 second before getTimeString formats it.
        val seconds = if (timeBetween <= 0) "0" else TimeUtils.getTimeString(language, TimeUnit.MILLISECONDS.toSeconds(timeBetween))
        return Tag.selfClosingInserting(seconds.toComponent())
    }
}
