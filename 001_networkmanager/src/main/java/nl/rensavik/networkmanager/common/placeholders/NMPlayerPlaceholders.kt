/*
 * Turns a player's stored data into placeholder text for two consumers. playerPlaceholders builds
 * a MiniMessage TagResolver whose named tags insert components. onPlaceholderRequest answers
 * plain-string lookups by key and converts components to legacy text. Both paths read the same
 * player fields and share the two private date helpers, which fetch a per-language pattern from
 * the plugin's messages and format an epoch-millisecond value with it. The plugin instance given
 * to the constructor is the only state kept; every call works on the Player it receives and caches
 * nothing.
 */
package nl.rensavik.networkmanager.common.placeholders

import java.text.SimpleDateFormat
import java.util.Date

import net.kyori.adventure.text.Component
import net.kyori.adventure.text.minimessage.Context
import net.kyori.adventure.text.minimessage.tag.Tag
import net.kyori.adventure.text.minimessage.tag.resolver.ArgumentQueue
import net.kyori.adventure.text.minimessage.tag.resolver.Formatter
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver

import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.models.languages.Language
import nl.rensavik.networkmanager.api.models.player.Player
import nl.rensavik.networkmanager.api.utils.TimeUtils
import nl.rensavik.networkmanager.api.utils.adventure.toComponent
import nl.rensavik.networkmanager.api.utils.adventure.parsePossibleLegacy
import nl.rensavik.networkmanager.api.utils.adventure.toLegacy
import nl.rensavik.networkmanager.api.values.Message
import nl.rensavik.networkmanager.common.plugin.NetworkManagerPluginBase
import nl.rensavik.networkmanager.common.utils.Methods

/**
 * Holds the plugin so placeholders can look up per-language messages (online/offline labels, date
 * patterns, translated messages) and the list of players on a server.
 */
class NMPlayerPlaceholders(private val networkManager: NetworkManagerPluginBase) {
    /**
     * Combines all player tags into one resolver. Most tags read the player inside their lambda,
     * so the value is taken when the tag is resolved, not when this resolver is built.
     * player_is_vanished and player_server_count are the exceptions: their values are evaluated as
     * arguments here and stay fixed for the life of the returned resolver. player_nickname and
     * player_server_name hand back null instead of a tag when the nickname or server is null.
     */
    fun playerPlaceholders(player: Player) = TagResolver.resolver(
        // %player_uuid%
        TagResolver.resolver("player_uuid") { queue: ArgumentQueue?, ctx: Context? ->
            return@resolver Tag.selfClosingInserting(toComponent(player.uuid.toString()))
        },
        // %player_name%
        TagResolver.resolver("player_name") { queue: ArgumentQueue?, ctx: Context? ->
            return@resolver Tag.selfClosingInserting(player.name())
        },
        // %player_display_name%
        TagResolver.resolver("player_display_name") { queue: ArgumentQueue?, ctx: Context? ->
            return@resolver Tag.selfClosingInserting(player.displayName)
        },
        // %player_username%
        TagResolver.resolver("player_username") { queue: ArgumentQueue?, ctx: Context? ->
            return@resolver Tag.selfClosingInserting(parsePossibleLegacy(player.userName))
        },
        // %player_nickname%
        TagResolver.resolver("player_nickname") { queue: ArgumentQueue?, ctx: Context? ->
            return@resolver player.nickNameComponent?.let { Tag.selfClosingInserting(it) }
        },
        // %player_server%
        TagResolver.resolver("player_server") { queue: ArgumentQueue?, ctx: Context? ->
            return@resolver Tag.selfClosingInserting(player.serverDisplay)
        },
        // %player_server_name%
        TagResolver.resolver("player_server_name") { queue: ArgumentQueue?, ctx: Context? ->
            return@resolver player.server?.let { Tag.selfClosingInserting(toComponent(it)) }
        },
        // %player_version%
        TagResolver.resolver("player_version") { queue: ArgumentQueue?, ctx: Context? ->
            return@resolver Tag.selfClosingInserting(toComponent(player.protocolVersion.versionName))
        },
        // %player_ip%
        TagResolver.resolver("player_ip") { queue: ArgumentQueue?, ctx: Context? ->
            return@resolver Tag.selfClosingInserting(toComponent(player.ip))
        },
        // %player_country%
        TagResolver.resolver("player_country") { queue: ArgumentQueue?, ctx: Context? ->
            return@resolver Tag.selfClosingInserting(toComponent(player.country))
        },
        // %player_language%
        TagResolver.resolver("player_language") { queue: ArgumentQueue?, ctx: Context? ->
            return@resolver Tag.selfClosingInserting(toComponent(player.language.name))
        },
        // %player_tag%
        TagResolver.resolver("player_tag") { queue: ArgumentQueue?, ctx: Context? ->
            return@resolver Tag.selfClosingInserting(parsePossibleLegacy(player.tag?.tag))
        },
        // %player_online%
        TagResolver.resolver("player_online") { queue: ArgumentQueue?, ctx: Context? ->
            return@resolver Tag.selfClosingInserting(this.networkManager.getMessageComponent(player, if (player.isOnline) Message.ONLINE else Message.OFFLINE))
        },
        // %player_ping%
        TagResolver.resolver("player_ping") { queue: ArgumentQueue?, ctx: Context? ->
            return@resolver Tag.selfClosingInserting(toComponent(player.ping))
        },
        // %player_playtime%
        TagResolver.resolver("player_playtime") { queue: ArgumentQueue?, ctx: Context? ->
            return@resolver Tag.selfClosingInserting(toComponent(TimeUtils.getTimeString(player, player.livePlaytime / 1000)))
        },
        // %player_playtime_hours%
        TagResolver.resolver("player_playtime_hours") { queue: ArgumentQueue?, ctx: Context? ->
            return@resolver Tag.selfClosingInserting(toComponent(Methods.parseOnlineTimeHours(player.livePlaytime)))
        },
        // %player_playtime_minutes%
        TagResolver.resolver("player_playtime_minutes") { queue: ArgumentQueue?, ctx: Context? ->
            return@resolver Tag.selfClosingInserting(toComponent(Methods.parseOnlineTimeMinutes(player.livePlaytime)))
        },
        // %player_playtime_seconds%
        TagResolver.resolver("player_playtime_seconds") { queue: ArgumentQueue?, ctx: Context? ->
            return@resolver Tag.selfClosingInserting(toComponent(Methods.parseOnlineTimeSeconds(player.livePlaytime)))
        },
        // %player_last_seen%
        TagResolver.resolver("player_last_seen") { queue: ArgumentQueue?, ctx: Context? ->
            return@resolver Tag.selfClosingInserting(
                toComponent(
                    TimeUtils.formatDateDiff(
                        player.language,
                        player.lastlogout
                    )
                )
            )
        },
        // %player_first_login%
        TagResolver.resolver("player_first_login") { queue: ArgumentQueue?, ctx: Context? ->
            return@resolver Tag.selfClosingInserting(toComponent(lookupDateTimeFormat(player.language, player.firstlogin)))
        },
        // %player_first_login_date%
        TagResolver.resolver("player_first_login_date") { queue: ArgumentQueue?, ctx: Context? ->
            return@resolver Tag.selfClosingInserting(toComponent(formatToDate(player.language, player.firstlogin)))
        },
        // %player_last_login%
        TagResolver.resolver("player_last_login") { queue: ArgumentQueue?, ctx: Context? ->
            return@resolver Tag.selfClosingInserting(toComponent(lookupDateTimeFormat(player.language, player.lastlogin)))
        },
        // %player_last_login_date%
        TagResolver.resolver("player_last_login_date") { queue: ArgumentQueue?, ctx: Context? ->
            return@resolver Tag.selfClosingInserting(toComponent(formatToDate(player.language, player.lastlogin)))
        },
        // %player_last_logout%
        TagResolver.resolver("player_last_logout") { queue: ArgumentQueue?, ctx: Context? ->
            return@resolver Tag.selfClosingInserting(toComponent(lookupDateTimeFormat(player.language, player.lastlogout)))
        },
        // %player_last_logout_date%
        TagResolver.resolver("player_last_logout_date") { queue: ArgumentQueue?, ctx: Context? ->
            return@resolver Tag.selfClosingInserting(toComponent(formatToDate(player.language, player.lastlogout)))
        },
        // %player_is_vanished%
        Formatter.booleanChoice("player_is_vanished", player.vanished),
        // %player_setting_SETTING%
        TagResolver.resolver("player_setting") { argumentQueue: ArgumentQueue, ctx: Context ->
            val setting = argumentQueue.popOr("player setting tag requires an argument").value()
            // Settings are read only after the argument was popped, so a tag with no argument
            // fails on popOr with the given message before the player is touched.
            val playerSettings = player.playerSettings
            // Maps the first argument to one boolean setting, so <player_setting:msg> inserts the
            // value of isMsg. Any name not listed, including a misspelling, inserts the literal
            // text "null" rather than failing.
            return@resolver Tag.selfClosingInserting(
                when (setting) {
                    "socialspy" -> toComponent(playerSettings.isSocialSpy)
                    "hide_from_playtime_top" -> toComponent(playerSettings.hideFromPlaytimeTop)
                    "msg" -> toComponent(playerSettings.isMsg)
                    "adminchat" -> toComponent(playerSettings.isAdminChat)
                    "commandspy" -> toComponent(playerSettings.isCommandSpy)
                    "staffchat" -> toComponent(playerSettings.isStaffChat)
                    else -> Component.text("null")
                }
            )
        },
        // %message_TRANSLATABLE_MESSAGE%
        TagResolver.resolver("message") { queue: ArgumentQueue, ctx: Context ->
            val messageKey = queue.popOr("message key argument required!").value()
            // Rejects a second argument, so <message:key:extra> raises a parse error from the
            // context instead of ignoring the extra part.
            if (queue.hasNext()) {
                throw ctx.newException("Exactly one argument is required!")
            }
            // PlaceholderUtils builds the tag from the key in the player's language; this lambda
            // only checks the argument count.
            PlaceholderUtils.message(networkManager, player.language, messageKey)
        },
        // %countdown_TIME%
        // %countdown_TIME_FORMAT%
        TagResolver.resolver("countdown") { queue: ArgumentQueue, ctx: Context ->
            val time = queue.popOr("time argument required!").value()
            // The format is optional: <countdown:TIME> passes null, while <countdown:TIME:FORMAT>
            // passes the second value. hasNext was already checked, so popOr here never reaches
            // its error message. Any further arguments are left unread.
            val rawFormat: String? = if (queue.hasNext()) queue.popOr("format argument required!").value() else null
            // Time and format are passed on as raw strings; parsing them, together with the
            // player's language, is left to PlaceholderUtils.countdown.
            PlaceholderUtils.countdown(networkManager as NetworkManagerPlugin, player.language, time, rawFormat)
        },
        // %date%
        TagResolver.resolver("date") { _, _ ->
            PlaceholderUtils.date(networkManager, player.language)
        },
        // %time%
        TagResolver.resolver("time") { _, _ ->
            PlaceholderUtils.time(networkManager, player.language)
        },
        // %player_server_count%
        Formatter.number("player_server_count", networkManager.getPlayersOnServer(player.server ?: "").size)
    )

    /**
     * Resolves a placeholder key to a plain string for the given player, or null when the player
     * is missing or the key is unknown. Component values (server display, display name, online
     * status) are flattened with toLegacy, so the caller gets legacy-formatted text.
     */
    fun onPlaceholderRequest(player: Player?, parameters: String): String? {
        // With no player there is nothing to resolve, so every key yields null.
        if (player == null) return null
        // Exact keys are checked first, and each matching branch returns directly; only unmatched
        // keys go on to the prefix check below. "status" and "online" produce the same
        // online/offline message. "nickname" and "tag" return an empty string instead of null when
        // unset, so a known key with no value still resolves.
        when (parameters) {
            "namecolor" -> return player.nameColor
            "playtime" -> return TimeUtils.getTimeString(player, player.livePlaytime / 1000)
            "playtime_h" -> return Methods.parseOnlineTimeHours(player.livePlaytime).toString()
            "playtime_m" -> return Methods.parseOnlineTimeMinutes(player.livePlaytime).toString()
            "playtime_s" -> return Methods.parseOnlineTimeSeconds(player.livePlaytime).toString()
            "player_last_seen" -> return TimeUtils.formatDateDiff(player.language, player.lastlogout)
            "language" -> return player.language.name
            "firstlogin" -> return lookupDateTimeFormat(player.language, player.firstlogin)
            "lastlogin" -> return lookupDateTimeFormat(player.language, player.lastlogin)
            "lastlogout" -> return lookupDateTimeFormat(player.language, player.lastlogout)
            "firstlogin_date" -> return formatToDate(player.language, player.firstlogin)
            "lastlogin_date" -> return formatToDate(player.language, player.lastlogin)
            "lastlogout_date" -> return formatToDate(player.language, player.lastlogout)
            "uuid" -> return player.uuid.toString()
            "ip" -> return player.ip
            "country" -> return Methods.countryCodeToCountry(player.country)
            "ping" -> return player.ping.toString()
            "version" -> return player.protocolVersion.versionName
            "server" -> return toLegacy(player.serverDisplay)
            "playername" -> return player.name
            "username" -> return player.userName
            "nickname" -> return player.nickName ?: ""
            "displayname" -> return toLegacy(player.displayName)
            "tag" -> return player.tag?.tag ?: ""
            "status" -> return toLegacy(
                this.networkManager.getMessageComponent(
                    player,
                    if (player.isOnline) Message.ONLINE else Message.OFFLINE
                )
            )
            "online" -> return toLegacy(
                this.networkManager.getMessageComponent(
                    player,
                    if (player.isOnline) Message.ONLINE else Message.OFFLINE
                )
            )
        }


        // Handles keys of the form player_toggle_SETTING, which expose boolean player settings as
        // text.
        if (parameters.startsWith("player_toggle_")) {
            val playerSettings = player.playerSettings
            // 14 is the length of "player_toggle_", so player_toggle_socialspy yields "socialspy"
            // and the result is "true" or "false". Only these five settings are listed here. Any
            // other suffix, such as hide_from_playtime_top, falls through to the final null.
            when (parameters.substring(14)) {
                "socialspy" -> return playerSettings.isSocialSpy.toString()
                "msg" -> return playerSettings.isMsg.toString()
                "adminchat" -> return playerSettings.isAdminChat.toString()
                "commandspy" -> return playerSettings.isCommandSpy.toString()
                "staffchat" -> return playerSettings.isStaffChat.toString()
            }
        }
        // Reached for any key that matches neither the exact list nor a listed toggle suffix.
        return null
    }

    /**
     * @param language Language
     * @return the date formatted with the language's date format
     */
    private fun formatToDate(language: Language, millis: Long): String {
        // The pattern comes from the player's language via DATE_FORMAT, so each language can set
        // its own date layout. A new SimpleDateFormat is built on every call, so no formatter
        // instance is shared between calls. A pattern that SimpleDateFormat cannot parse makes the
        // constructor throw IllegalArgumentException.
        val date = SimpleDateFormat(networkManager.getMessage(language, Message.DATE_FORMAT))
        // millis is read as milliseconds since the epoch and shown in the JVM's default time zone.
        // A value of 0 formats as the epoch instant, with no special case for a missing date.
        return date.format(Date(millis))
    }

    /**
     * @param language Language
     * @return the date formatted with the language's lookup date-time format
     */
    private fun lookupDateTimeFormat(language: Language, millis: Long): String {
        // Same steps as formatToDate but with the LOOKUP_DATETIME_FORMAT pattern. It serves the
        // plain first_login, last_login and last_logout placeholders, while their _date variants
        // use formatToDate.
        val date = SimpleDateFormat(networkManager.getMessage(language, Message.LOOKUP_DATETIME_FORMAT))
        // Like formatToDate, the result depends on the default time zone, and a zero value prints
        // the epoch instant.
        return date.format(Date(millis))
    }
}
