/*
 * Moderates chat. It keeps per-server chat locks, relays admin and staff chat, thins out flooded
 * characters, blocks advertisements, rate-limits and compares repeated messages, handles caps and
 * applies swear filters. Every check reads its on/off switch and settings from the plugin's cached
 * values on each call, so setting changes apply without rebuilding the manager. Two pieces of
 * state are shared across calls: the set of locked server names, and a per-player history of
 * recent stripped messages that only checkSpam reads and trims. Each check returns its verdict to
 * the caller, and when it blocks it also messages the player and sometimes notifies staff.
 */
package nl.rensavik.networkmanager.common.manager.chat

import java.text.Normalizer
import java.util.Locale
import java.util.UUID
import kotlin.math.min
import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.cache.modules.CachedValues
import nl.rensavik.networkmanager.api.manager.chat.ChatManager
import nl.rensavik.networkmanager.api.manager.chat.FilterResult
import nl.rensavik.networkmanager.api.models.player.Player
import nl.rensavik.networkmanager.api.utils.Cooldown
import nl.rensavik.networkmanager.api.utils.TextUtils
import nl.rensavik.networkmanager.api.utils.TimeUtils
import nl.rensavik.networkmanager.api.utils.adventure.extractUrls
import nl.rensavik.networkmanager.api.utils.adventure.parse
import nl.rensavik.networkmanager.api.utils.adventure.parsePossibleLegacy
import nl.rensavik.networkmanager.api.utils.adventure.toComponent
import nl.rensavik.networkmanager.api.values.Message
import nl.rensavik.networkmanager.api.values.Module
import nl.rensavik.networkmanager.api.values.Setting
import nl.rensavik.networkmanager.common.messaging.MessagingServiceManager
import nl.rensavik.networkmanager.common.messaging.data.PlayerMessageData
import nl.rensavik.networkmanager.common.messaging.handlers.AdminChatMessageHandler
import nl.rensavik.networkmanager.common.messaging.handlers.StaffChatMessageHandler

class NMChatManager(private val networkManager: NetworkManagerPlugin) : ChatManager {
    /**
     * Matches four groups of one to three digits joined by dots, the words dot or (dot), dashes,
     * semicolons, colons, commas, or runs of symbols and digits ending in whitespace, so
     * spelled-out or spaced addresses also count.
     */
    private val ipRegex = "\\b\\d{1,3}(\\.|dot|\\(dot\\)|-|;|:|,|(\\W|\\d|_)*\\s)+\\d{1,3}(\\.|dot|\\(dot\\)|-|;|:|,|(\\W|\\d|_)*\\s)+\\d{1,3}(\\.|dot|\\(dot\\)|-|;|:|,|(\\W|\\d|_)*\\s)+\\d{1,3}\\b".toRegex()
    /**
     * Matches a host-like run, a separator, and then one ending from a fixed list; the letters of
     * each ending may be split by spaces.
     */
    private val webRegex =
        "[a-zA-Z\\d\\-.]+\\s?(\\.|dot|\\(dot\\)|-|;|:|,)\\s?(c(| +)o(| +)m|n(| +)l|d(| +)e|f(| +)r|u(| +)s|o(| +)r(| +)g|n(| +)e(| +)t|c(| +)z|c(| +)o|u(| +)k|s(| +)k|b(| +)i(| +)z|m(| +)o(| +)b(| +)i|x(| +)x(| +)x|e(| +)u|m(| +)e|i(| +)o|g(| +)g|t(| +)v)\\b".toRegex()
    private val antiSpamFloodRegex = "(.)(?=([a-z)]\\1{3}))".toRegex()
    /**
     * Used with matches(), so a filter's server must be exactly "*", "all" or "global", in any
     * case, to count as global.
     */
    private val globalAllRegex = "\\*|all|global".toRegex(RegexOption.IGNORE_CASE)

    /**
     * Keyed by player UUID. checkSpam trims each list, but no code here ever removes a player's
     * key.
     */
    private val messages = mutableMapOf<UUID, MutableList<String>>()
    /**
     * Holds the names of servers whose chat is locked. It is a plain mutable set with no
     * synchronization.
     */
    private val chatLocks = mutableSetOf<String>()

    val cachedValues: CachedValues
        get() = networkManager.cacheManager.cachedValues

    /**
     * The set holds only non-null names, so a null server always reads as unlocked.
     */
    override fun isChatLocked(server: String?) = chatLocks.contains(server)

    /**
     * Returns false when the server was already locked, following Set.add.
     */
    override fun lockChat(server: String): Boolean {
        return chatLocks.add(server)
    }

    override fun unlockChat(server: String): Boolean {
        return chatLocks.remove(server)
    }

    /**
     * Returns the backing set itself, so callers see later lock and unlock calls.
     */
    override fun lockedChats(): Set<String> {
        return chatLocks
    }

    /**
     * With RedisBungee the message goes through the admin chat handler along with the permissions
     * its receivers need. Otherwise it is formatted in the sender's language and sent to staff on
     * all servers.
     */
    override fun sendAdminChatMessage(sender: Player, message: String) {
        val basePermission = "networkmanager.command.adminchat"
        val adminPermission = "networkmanager.admin"

        // Only senders with the colorcodes permission get legacy colour codes parsed and URLs
        // extracted; everyone else's text becomes a plain component.
        val messageComponent = if (sender.hasPermission("$basePermission.colorcodes")) message.parsePossibleLegacy().extractUrls() else message.toComponent()
        if (networkManager.isRedisBungee) {
            val handler = MessagingServiceManager.getInstance().getHandler(AdminChatMessageHandler::class)
            val data = PlayerMessageData(sender.uuid, messageComponent)
            data.permissions.addAll(listOf(basePermission, adminPermission))
            handler.send(data)
        } else {
            val alert = networkManager.getMessage(sender.language, Message.ADMINCHAT_MESSAGE).parse(sender, mapOf("message" to messageComponent))
            networkManager.universalUtils.sendComponentMessageToStaff(alert, "all", basePermission, adminPermission)
        }
    }

    /**
     * Works like the admin chat method, but uses the staffchat permission, handler and message.
     */
    override fun sendStaffChatMessage(sender: Player, message: String) {
        val basePermission = "networkmanager.command.staffchat"
        val adminPermission = "networkmanager.admin"

        val messageComponent = if (sender.hasPermission("$basePermission.colorcodes")) message.parsePossibleLegacy().extractUrls() else message.toComponent()
        if (networkManager.isRedisBungee) {
            val handler = MessagingServiceManager.getInstance().getHandler(StaffChatMessageHandler::class)
            val data = PlayerMessageData(sender.uuid, messageComponent)
            data.permissions.addAll(listOf(basePermission, adminPermission))
            handler.send(data)
        } else {
            val alert = networkManager.getMessage(sender.language, Message.STAFFCHAT_MESSAGE).parse(sender, mapOf("message" to messageComponent))
            networkManager.universalUtils.sendComponentMessageToStaff(alert, "all", basePermission, adminPermission)
        }
    }

    /**
     * Strips every character that antiSpamFloodRegex matches, but only when the anti-spam module
     * is on and the player lacks the bypass permission.
     */
    override fun applyAntiFlood(player: Player, message: String): String {
        return if (cachedValues.getBoolean(Module.ANTISPAM) && !player.hasPermission("networkmanager.antiflood.bypass")) {
            message.replace(antiSpamFloodRegex, "")
        } else {
            message
        }
    }

    /**
     * Returns true when the message must be blocked. Words are checked one at a time, split on
     * single spaces, and the first match warns the player, notifies staff and stops the scan.
     */
    override fun checkAdvertisement(player: Player, message: String): Boolean {
        if (cachedValues.getBoolean(Module.ANTIAD)) {
            if (player.hasPermission("networkmanager.antiad.bypass")) {
                return false
            }

            val strippedMessage = TextUtils.stripColorCodeAndHex(message)
            // The whitelist is split only on ", ". For example, "example.com, play.net" gives two
            // entries, while "a,b" stays one entry.
            val whitelist = cachedValues.getString(Setting.ANTIAD_WHITELIST).split(", ").filter { it.isNotEmpty() }
            for (word in strippedMessage.split(" ")) {
                // The lowercased word is compared with the entries exactly as they are stored.
                if (whitelist.contains(word.lowercase(Locale.getDefault()))) {
                    continue
                }
                // A case-insensitive substring check, so "shop.example.com" is skipped when
                // "example.com" is whitelisted.
                if (whitelist.stream().anyMatch { string: String -> word.contains(string, true) }) {
                    continue
                }
                if (word.contains(ipRegex) || word.contains(webRegex)) {
                    player.sendMessage(Message.ANTIAD_WARNING, mapOf("playername" to player.name, "displayname" to player.displayName))

                    val server = player.server ?: ""
                    val replacements = mapOf(
                        "playername" to player.name,
                        "displayname" to player.displayName,
                        "message" to strippedMessage,
                        "word" to word,
                        "server" to player.serverDisplay,
                        "servername" to server
                    )
                    // Staff need either the general antiad notify permission or the one suffixed
                    // with the player's current server.
                    networkManager.universalUtils.sendTranslatableMessageToStaff(Message.ANTIAD_NOTIFY, arrayOf("networkmanager.notify.antiad", "networkmanager.notify.antiad." + player.server), replacements)
                    return true
                }
            }
        }
        return false
    }

    /**
     * Returns true when the message must be blocked. A positive chat cooldown is checked first,
     * and the similarity check runs only in the branch where no new cooldown is started.
     */
    override fun checkSpam(player: Player, message: String): Boolean {
        if (cachedValues.getBoolean(Module.ANTISPAM)) {
            if (player.anyPermission("networkmanager.antispam.bypass", "networkmanager.admin")) {
                return false
            }

            val strippedMessage = TextUtils.stripColorCodeAndHex(message)
            // Entries are split on commas or spaces with optional surrounding whitespace, and each
            // entry is used as a case-insensitive regex searched inside the stripped message.
            val isCooldownWhitelisted = cachedValues.getString(Setting.ANTISPAM_COOLDOWN_WHITELIST).split("\\s?[, ]\\s?".toRegex()).filter { it.isNotEmpty() }.stream().anyMatch { str -> str.toRegex(RegexOption.IGNORE_CASE).containsMatchIn(strippedMessage) }
            // While the cooldown runs, a non-whitelisted message is blocked and the player is told
            // the remaining time.
            if (Cooldown.isInCooldown(player.uuid, "ChatCooldown") && !isCooldownWhitelisted) {
                val cooldownTime = TimeUtils.getTimeString(player, Cooldown.getTimeLeft(player.uuid, "ChatCooldown"))
                Message.ANTISPAM_COOLDOWN.send(player, mapOf("cooldown" to cooldownTime))
                return true
            } else {
                // A positive cooldown starts a fresh timer and lets this message through. A
                // cooldown of zero or less, or a whitelisted message, falls through to the
                // similarity check.
                val cooldown = cachedValues.getInteger(Setting.ANTISPAM_COOLDOWN)
                if (cooldown > 0 && !isCooldownWhitelisted) {
                    Cooldown(player.uuid, "ChatCooldown", cachedValues.getInteger(Setting.ANTISPAM_COOLDOWN)).start()
                } else {
                    if (cachedValues.getString(Setting.ANTISPAM_SIMILARITY_WHITELIST).split("\\s?[, ]\\s?".toRegex()).filter { it.isNotEmpty() }.stream().anyMatch { str -> str.toRegex(RegexOption.IGNORE_CASE).containsMatchIn(strippedMessage) }) {
                        return false
                    }
                    // The setting is a percentage, so 80 becomes 0.8.
                    val sensitivity = cachedValues.getDouble(Setting.ANTISPAM_SIMILARITY_SENSITIVITY) / 100
                    val cleanupAmount = cachedValues.getInteger(Setting.ANTISPAM_SIMILARITY_MESSAGE_COUNT)
                    // The new message is appended before comparing, so the newest comparison is
                    // the message against itself, which scores 1.0.
                    val lMessages = messages.getOrPut(player.uuid) { mutableListOf() }
                    lMessages.add(strippedMessage)
                    var similarMessages = 0
                    // The check runs only once the history holds at least cleanupAmount entries,
                    // and it compares the last cleanupAmount entries. With a count of 3 and
                    // history [a, b, c], it compares c, b and a against c.
                    if (lMessages.size > (cleanupAmount - 1)) {
                        for (i in 0 until cleanupAmount) {
                            val lMessage = lMessages[lMessages.size - 1 - i]
                            val similarity = getLevenshteinDistancePercent(lMessage, strippedMessage)
                            if (similarity >= sensitivity) {
                                similarMessages++
                            }
                        }
                    }

                    // Drop the oldest messages once the history grows too large
                    if (lMessages.size > (cleanupAmount * 2)) {
                        // Removes cleanupAmount entries from the front and keeps the newest. With
                        // a count of 3, the seventh message trims the list to four.
                        for (i in 0 until cleanupAmount) {
                            lMessages.removeAt(0)
                        }
                    }

                    // Blocks only when every compared entry, the current one included, reached the
                    // sensitivity.
                    if (similarMessages >= cleanupAmount) {
                        Message.ANTISPAM_WARNING.send(player)
                        return true
                    }
                }
            }
        }
        return false
    }

    private fun isCaps(player: Player, message: String): Boolean {
        if (cachedValues.getBoolean(Module.ANTICAPS)) {
            if (player.hasPermission("networkmanager.anticaps.bypass")) {
                return false
            }

            val strippedMessage = TextUtils.stripColorCodeAndHex(message)
            // Messages shorter than three characters after stripping never count as caps.
            if (strippedMessage.length < 3) {
                return false
            }

            // The whitelist has the same format as the anti-spam whitelists: each entry is a
            // case-insensitive regex.
            if (cachedValues.getString(Setting.ANTICAPS_WHITELIST).split("\\s?[, ]\\s?".toRegex()).filter { it.isNotEmpty() }.stream().anyMatch { str -> str.toRegex(RegexOption.IGNORE_CASE).containsMatchIn(strippedMessage) }) {
                return false
            }

            // The percentage is measured against the full length, spaces and punctuation included,
            // and the threshold is capped at 100. For example, "HELLO world" gives 5 of 11, about
            // 45.5.
            return getUppercasePercentage(strippedMessage) > cachedValues.getInteger(Setting.ANTICAPS_PERCENT).coerceAtMost(100)
        }
        return false
    }

    /**
     * Not caps gives an unblocked result with no replacement. Caps with the lowercase option gives
     * a replacement, so "HELLO THERE" becomes "Hello there"; without that option the message is
     * blocked.
     */
    override fun filterCaps(player: Player, message: String): FilterResult {
        val caps = isCaps(player, message)
        if (!caps) {
            return FilterResult(false)
        }

        if (cachedValues.getBoolean(Setting.ANTICAPS_SEND_WARNING)) {
            Message.ANTICAPS_WARN.send(player)
        }

        if (cachedValues.getBoolean(Setting.ANTICAPS_LOWERCASE_CAPS)) {
            return FilterResult(false, message.lowercase().replaceFirstChar { it.uppercase() })
        }

        return FilterResult(true)
    }

    override fun filterSwearWords(player: Player, message: String): FilterResult {
        val result = FilterResult(false)
        val cachedFilter = networkManager.cacheManager.cachedFilter
        val isFilterEnabled = cachedValues.getBoolean(Module.FILTER)
        if (isFilterEnabled && cachedFilter.filters.isNotEmpty()) {
            if (player.anyPermission("networkmanager.filter.bypass", "networkmanager.admin")) {
                return result
            }

            // An empty default, or "disabled" in any case, means filters that lack their own
            // replacement block the message instead.
            var defaultReplacement: String? = cachedValues.getString(Setting.FILTER_DEFAULT_REPLACEMENT)
            if (defaultReplacement.isNullOrEmpty() || defaultReplacement.equals("disabled", true)) {
                defaultReplacement = null
            }

            var modifiedMessage = message
            var sendOutWarning = false
            val wordsFound = mutableListOf<String>()
            // Filters run in order over the message as it stands after earlier filters, so later
            // patterns see earlier replacements.
            for (filter in cachedFilter.filters) {
                if (filter.enabled) {
                    val filterServer = filter.server
                    // A blank server means the filter applies everywhere. Otherwise it applies
                    // only when global or when it names the player's current server.
                    if (!filterServer.isNullOrBlank()) {
                        if (!filterServer.matches(globalAllRegex) && player.server != filterServer) {
                            continue
                        }
                    }

                    // find() takes only the first match for each filter.
                    val matcher = filter.swearPattern.matcher(modifiedMessage)
                    val matchFound = matcher.find()
                    if (matchFound) {
                        // Case 1 > word filter found, but no replacement & cachedValues.defaultReplacement is not null and is not disabled
                        // Case 2 > word filter found, but no replacement & cachedValues.defaultReplacement is null
                        // Case 3 > word found with replacement in config

                        // Case 1
                        // filter.replacement = null, cachedValues.defaultReplacement = * -> filter.replacement = *

                        val replacement = filter.replacement ?: defaultReplacement
                        val wordFound = matcher.group().trim()
                        wordsFound += wordFound
                        // True also when the filter has no replacement and there is no default,
                        // since both are then null.
                        val isDefaultReplacement = replacement == defaultReplacement
                        if (replacement != null) {
                            // String.replace swaps every literal, case-sensitive occurrence of the
                            // matched text, not just the first one.
                            modifiedMessage = modifiedMessage.replace(wordFound, replacement)
                            result.replacement = modifiedMessage
                        } else {
                            // Once blocked, the result stays blocked, but later filters still run
                            // and can set a replacement.
                            result.blocked = true
                        }

                        // A warning is due whenever the message is blocked, whenever the default
                        // replacement was used, or when replacing while the warn-if-replace
                        // setting is on.
                        if (cachedValues.getBoolean(Setting.ANTISWEAR_WARN_IF_REPLACE) && !result.blocked || (!result.blocked && isDefaultReplacement) || result.blocked) {
                            sendOutWarning = true
                        }
                    }
                }
            }

            if (sendOutWarning) {
                // The single "word" placeholder gets the first word found; "words" lists them all,
                // joined.
                player.sendMessage(Message.FILTER_RESPONSE, mapOf("word" to wordsFound[0], "words" to wordsFound.joinToString()))
                networkManager.universalUtils.sendTranslatableMessageToStaff(
                    Message.FILTER_NOTIFY,
                    arrayOf("networkmanager.antiswear.notify"),
                    mapOf(
                        "playername" to player.name,
                        "displayname" to player.displayName,
                        "message" to message,
                        "word" to wordsFound[0],
                        "words" to wordsFound.joinToString(),
                        "server" to player.serverDisplay,
                        "servername" to (player.server ?: "")
                    )
                )
            }

            return result
        }
        return result
    }

    /**
     * A character counts when it is a letter equal to its uppercase form, and the count is divided
     * by the whole length. isCaps keeps empty strings from reaching here.
     */
    private fun getUppercasePercentage(message: String): Double {
        var upperCase = 0.0
        val toCharArray = message.toCharArray()
        for (c in toCharArray) {
            if (Character.isAlphabetic(c.code) && c == Character.toUpperCase(c)) {
                upperCase++
            }
        }
        return upperCase / message.length * 100.0
    }


    /**
     * Similarity is (longer length minus distance) divided by the longer length. For "hello" and
     * "hallo" the distance is 1, giving 4/5 = 0.8, while identical text gives 1.0. The lengths
     * come from the unnormalized inputs.
     */
    private fun getLevenshteinDistancePercent(first: String, second: String): Double {
        val lhs = stripAccents(first.lowercase(Locale.getDefault()))
        val rhs = stripAccents(second.lowercase(Locale.getDefault()))

        val distance = levenshtein(lhs, rhs)
        val longerMessage = if (second.length < first.length) first else second
        return (longerMessage.length - distance).toDouble() / longerMessage.length
    }

    /**
     * NFKD splits accented letters into a base letter plus combining marks. Keeping only code
     * points up to 127 turns "é" into "e" and drops other non-ASCII characters entirely.
     */
    private fun stripAccents(string: String): String {
        val length = string.length
        val builder = StringBuilder(length)
        val s = Normalizer.normalize(string, Normalizer.Form.NFKD)
        for (c in s.toCharArray()) {
            if (c.code <= 127) {
                builder.append(c)
            }
        }
        return builder.toString()
    }

    /**
     * Lowercases every word longer than one character and capitalizes the first. Single-character
     * words stay as they are, and a space follows each word, the last one included.
     */
    private fun fixCaps(message: String): String {
        val builder = StringBuilder()
        val words = message.split(" ")
        for (i in words.indices) {
            val word = words[i]
            if (word.length > 1) {
                if (i == 0) {
                    builder.append(word.lowercase().replaceFirstChar { it.uppercase() })
                } else {
                    builder.append(word.lowercase())
                }
            } else {
                builder.append(word)
            }

            if (i < words.size) {
                builder.append(" ")
            }
        }
        return builder.toString()
    }

    /**
     * Edit distance computed with two rows. cost holds the previous row indexed by position in
     * lhs; "kitten" and "sitting" give 3.
     */
    private fun levenshtein(lhs: CharSequence, rhs: CharSequence): Int {
        if (lhs == rhs) return 0
        if (lhs.isEmpty()) return rhs.length
        if (rhs.isEmpty()) return lhs.length

        val lhsLength = lhs.length + 1
        val rhsLength = rhs.length + 1

        // Row zero: turning a prefix of lhs of length j into an empty string costs j deletions.
        var cost = Array(lhsLength) { it }
        var newCost = Array(lhsLength) { 0 }

        for (i in 1 until rhsLength) {
            // Column zero: reaching the first i characters of rhs from an empty prefix costs i
            // insertions.
            newCost[0] = i

            for (j in 1 until lhsLength) {
                val match = if (lhs[j - 1] == rhs[i - 1]) 0 else 1

                val costReplace = cost[j - 1] + match
                val costInsert = cost[j] + 1
                val costDelete = newCost[j - 1] + 1

                newCost[j] = min(min(costInsert, costDelete), costReplace)
            }

            // The rows are swapped instead of reallocated, so after the last pass cost holds the
            // final row and its last cell is the distance.
            val swap = cost
            @Suppress("AssignedValueIsNeverRead")
            cost = newCost
            newCost = swap
        }

        return cost[lhsLength - 1]
    }
}
