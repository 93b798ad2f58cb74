/*
 * Resolves server-wide placeholders in two forms: MiniMessage tags built by globalPlaceholders,
 * and plain string identifiers answered by onPlaceholderRequest as legacy text or null. Both read
 * counts and messages from the caches on networkManager.cacheManager at the moment a placeholder
 * is resolved. Tags have no player, so date, time, message and countdown tags use the default
 * language. Identifiers use the requesting player's language when one is given. Countdowns parse a
 * target date and format the time left via TimeUtils.
 */
package nl.rensavik.networkmanager.common.placeholders

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.TimeUnit

import net.kyori.adventure.text.minimessage.MiniMessage
import net.kyori.adventure.text.minimessage.tag.Tag
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver

import nl.rensavik.networkmanager.api.exceptions.LanguageMessageNotFoundException
import nl.rensavik.networkmanager.api.models.player.Player
import nl.rensavik.networkmanager.api.models.punishments.Punishment
import nl.rensavik.networkmanager.api.utils.Placeholders
import nl.rensavik.networkmanager.api.utils.TimeUtils
import nl.rensavik.networkmanager.api.utils.adventure.parse
import nl.rensavik.networkmanager.api.utils.adventure.toComponent
import nl.rensavik.networkmanager.api.utils.adventure.toLegacy
import nl.rensavik.networkmanager.api.values.Message
import nl.rensavik.networkmanager.common.plugin.NetworkManagerPluginBase

class NMServerPlaceholders(private val networkManager: NetworkManagerPluginBase) {
    fun globalPlaceholders(): TagResolver {
        // Only the cache holders are captured here; every lambda reads sizes and counts when its
        // tag is resolved, so the values reflect the cache at parse time, not when this resolver
        // was built.
        val cachedPunishments = networkManager.cacheManager.cachedPunishments
        val cachedPlayers = networkManager.cacheManager.cachedPlayers
        val cachedTickets = networkManager.cacheManager.cachedTickets

        return TagResolver.resolver(
            TagResolver.resolver("plugin_version") { _, _ -> Tag.selfClosingInserting(networkManager.version.toComponent()) },
            TagResolver.resolver("server_name") { _, _ -> Tag.selfClosingInserting(networkManager.serverName.toComponent()) },
            TagResolver.resolver("online_players") { _, _ -> Tag.selfClosingInserting(networkManager.onlinePlayersCount.toComponent()) },
            TagResolver.resolver("unique_player_joins") { _, _ -> Tag.selfClosingInserting(cachedPlayers.getUniquePlayerJoins().toComponent()) },
            TagResolver.resolver("max_players") { _, _ -> PlaceholderUtils.maxPlayers(networkManager) },
            TagResolver.resolver("total_punishments") { _, _ -> Tag.selfClosingInserting(cachedPunishments.punishments.size.toComponent()) },
            TagResolver.resolver("total_reports") { _, _ -> Tag.selfClosingInserting(cachedPunishments.getPunishment(Punishment.Type.REPORT).size.toComponent()) },
            TagResolver.resolver("total_tickets") { _, _ -> Tag.selfClosingInserting(cachedTickets.tickets.size.toComponent()) },
            TagResolver.resolver("closed_tickets") { _, _ -> Tag.selfClosingInserting(cachedTickets.tickets.values.count { !it.active }.toComponent()) },
            TagResolver.resolver("open_tickets") { _, _ -> Tag.selfClosingInserting(cachedTickets.tickets.values.count { it.active }.toComponent()) },
            TagResolver.resolver("date") { _, _ ->
                val language = networkManager.cacheManager.cachedLanguages.defaultLanguage
                // No viewer is known to a global tag, so the default language supplies the date
                // format.
                PlaceholderUtils.date(networkManager, language)
            },
            TagResolver.resolver("time") { _, _ ->
                val language = networkManager.cacheManager.cachedLanguages.defaultLanguage
                PlaceholderUtils.time(networkManager, language)
            },
            TagResolver.resolver("other_player") { queue, context ->
                val player = queue.popOr("player argument required!").value()
                val text = queue.popOr("text argument required!").value()
                // A third argument is rejected rather than ignored.
                if (queue.hasNext()) {
                    throw context.newException("Exactly two arguments are required!")
                }
                // The argument may be a UUID or a player name
                val nmPlayer = try {
                    // A string that is not a UUID makes fromString throw, which sends the lookup
                    // to the name-based cache search below.
                    val uuid = UUID.fromString(player)
                    // If no player is loaded under the parsed UUID, the same string is passed to
                    // getPlayerUUID and the cache is tried again with its result.
                    cachedPlayers.getIfLoaded(uuid) ?: networkManager.getPlayerUUID(player)?.let { cachedPlayers.getIfLoaded(it) }
                } catch (_: IllegalArgumentException) {
                    cachedPlayers.getIfLoaded(player)
                }
                // An unknown or unloaded player still renders the text, but only with the global
                // placeholders.
                val parsedPlaceholders = nmPlayer?.let { Placeholders.playerGlobalPlaceholders(it) } ?: Placeholders.globalPlaceholders()
                Tag.inserting(MiniMessage.miniMessage().deserialize(text, parsedPlaceholders))
            },
            TagResolver.resolver("message") { queue, context ->
                val messageKey = queue.popOr("message key argument required!").value()
                if (queue.hasNext()) {
                    throw context.newException("Exactly one argument is required!")
                }
                val cachedLanguages = networkManager.cacheManager.cachedLanguages
                val language = cachedLanguages.defaultLanguage
                PlaceholderUtils.message(networkManager, language, messageKey)
            },
            TagResolver.resolver("countdown") { queue, _ ->
                val time = queue.popOr("time argument required!").value()
                val language = networkManager.cacheManager.cachedLanguages.defaultLanguage
                // The format argument is optional; popOr is only reached after hasNext, so its
                // error text is never raised here.
                val rawFormat = if (queue.hasNext()) queue.popOr("format argument required!").value() else null
                PlaceholderUtils.countdown(networkManager, language, time, rawFormat)
            },
            TagResolver.resolver("random_players") { argumentQueue, _ ->
                val amountStr = argumentQueue.popOr("amount argument is required!").value()
                try {
                    // A non-numeric amount is reported as text through the catch below. A zero or
                    // negative amount leaves the loop unrun and produces an empty result.
                    var amount = amountStr.toInt()
                    // The online players are copied to a list so that random() can pick from them.
                    val players = networkManager.onlinePlayers.values.toList()
                    // The amount is capped at the number online. For example, a request for 5 with
                    // 3 online returns all 3, in random order, since the set keeps insertion
                    // order.
                    if (amount > players.size) amount = players.size

                    val playerNames = buildSet {
                        while (this.size < amount) {
                            add(players.random())
                        }
                    }

                    // The joined entries are pre-processed as MiniMessage, so each becomes its own
                    // line.
                    Tag.preProcessParsed(playerNames.joinToString("\n"))
                } catch (_: NumberFormatException) {
                    Tag.preProcessParsed("amount must be a number!")
                }
            },
            TagResolver.resolver("players_on_server") { argumentQueue, _ ->
                val serverName = argumentQueue.popOr("server name argument is required!").value()
                // An exact server name takes precedence. Only when no server matches is the
                // argument treated as a server group, and its group player count is used.
                val playerCount = if (networkManager.doesServerExist(serverName)) {
                    networkManager.getPlayersOnServer(serverName).size
                } else {
                    val serverGroup = networkManager.cacheManager.cachedServers.getServerGroup(serverName)
                    serverGroup?.playerCount ?: return@resolver Tag.preProcessParsed("server or server group not found!")
                }

                return@resolver Tag.preProcessParsed(playerCount.toString())
            },
        )
    }

    /**
     * Returns null when the identifier matches none of the cases. Without a player, the default
     * language is used for every language-dependent value.
     */
    fun onPlaceholderRequest(player: Player?, parameters: String): String? {
        var identifier = parameters
        val cachedLanguages = networkManager.cacheManager.cachedLanguages
        val cachedPunishments = networkManager.cacheManager.cachedPunishments
        val cachedTickets = networkManager.cacheManager.cachedTickets

        val language = player?.language ?: cachedLanguages.defaultLanguage

        when (identifier) {
            "onlineplayers" -> return networkManager.onlinePlayersCount.toString()
            "uniquejoins" -> return networkManager.cacheManager.cachedPlayers.getUniquePlayerJoins().toString()
            "servername" -> return networkManager.serverName
            "plugin_version" -> return networkManager.version
            "plugin_prefix", "pluginprefix" -> return networkManager.getMessage(language, Message.PLUGIN_PREFIX).parse().toLegacy()

            "total_punishments" -> return cachedPunishments.punishments.size.toString()
            "total_tickets" -> return cachedTickets.tickets.size.toString()
            "open_tickets" -> return cachedTickets.tickets.values.count { it.active }.toString()
            "closed_tickets" -> return cachedTickets.tickets.values.count { !it.active }.toString()
            "total_reports" -> return cachedPunishments.getPunishment(Punishment.Type.REPORT).size.toString()
            "date" -> return SimpleDateFormat(networkManager.getMessage(language, Message.DATE_FORMAT)).format(Date())
            "time" -> {
                // The time placeholder uses the datetime format, while date uses the date-only
                // format.
                val dateFormat = SimpleDateFormat(networkManager.getMessage(language, Message.DATETIME_FORMAT))
                // The formatter is pinned to the JVM default time zone.
                dateFormat.timeZone = TimeZone.getDefault()
                return dateFormat.format(Date())
            }
            "newline" -> return "\n"
        }

        if (identifier.startsWith("message_")) {
            identifier = identifier.replaceFirst("message_", "")
            // The key keeps its underscores: "message_no_permission" becomes "no_permission", then
            // "no_permission_" after the rejoin, and the substring below strips that final
            // underscore again.
            val messageKey = identifier.split("_").joinToString(separator = "_", postfix = "_").trim()
            return try {
                cachedLanguages.getMessage(language, messageKey.substring(0, messageKey.length - 1)).parse().toLegacy()
            } catch (_: LanguageMessageNotFoundException) {
                // A missing key yields the key text itself, without the "message_" prefix.
                identifier
            }
        }
        if (identifier.startsWith("countdown_")) {
            identifier = identifier.replaceFirst("countdown_", "")
            // Without a format part the language's date format is used
            if (identifier.indexOf("_") == -1) {
                val time = identifier
                val format: SimpleDateFormat

                try {
                    format = SimpleDateFormat(networkManager.getMessage(language, Message.DATE_FORMAT))
                } catch (_: IllegalArgumentException) {
                    // The language's format string could not be built into a SimpleDateFormat.
                    return "Invalid date format (lang_date_format)!"
                }

                val date: Date
                try {
                    date = format.parse(time)
                } catch (_: ParseException) {
                    // A time that does not match the format gives null, the same result as an
                    // unknown identifier.
                    return null
                }
                val current = Date()
                // The difference is in milliseconds. toSeconds truncates it, so 90500 ms becomes
                // 90 seconds.
                val diff = date.time - current.time
                // A past or current target yields a bare "0", unlike the explicit-format branch,
                // which appends the seconds unit.
                return if (diff <= 0) {
                    "0"
                } else TimeUtils.getTimeString(
                    language,
                    TimeUnit.MILLISECONDS.toSeconds(diff)
                )
            }
            // Bracket placeholders are substituted first. The result is then split at the first
            // underscore only, so the format part cannot contain an underscore but the time part
            // can.
            val sequence = Placeholders.setBracketPlaceholders(player, identifier)
            val temp = sequence.split("_", limit = 2)
            // Reached only when the substituted text has lost every underscore.
            if (temp.size < 2) {
                return "Invalid format and time!"
            }

            val time = temp[1]
            // A blank time after the underscore is treated as zero remaining seconds instead of a
            // parse failure.
            if (time.isBlank()) {
                return "0 " + networkManager.getMessage(language, Message.TIME_SECONDS)
            }

            val format: SimpleDateFormat
            try {
                // The first part is used directly as a SimpleDateFormat pattern.
                format = SimpleDateFormat(temp[0])
            } catch (_: IllegalArgumentException) {
                return "Invalid date format!"
            }

            val date: Date
            try {
                date = format.parse(time)
            } catch (ex: ParseException) {
                // Parse failures in this branch are written to the debug log before returning
                // null.
                networkManager.debug("ParseException(format=$format, time=$time)")
                return null
            }
            val current = Date()
            val diff = date.time - current.time
            if (diff <= 0) {
                return "0 " + networkManager.getMessage(language, Message.TIME_SECONDS)
            }
            // The remaining seconds are formatted in the language's time units.
            return TimeUtils.getTimeString(language, TimeUnit.MILLISECONDS.toSeconds(diff))
        }
        // Identifiers with no matching prefix or case fall through to null.
        return null
    }
}
