/*
 * Expands %identifier_params% and {identifier_params} tokens through hooks held by the network
 * manager's placeholder manager, then optionally through PlaceholderAPI. registerNetworkManager
 * must run before the other methods, since they read the lateinit field. Each token is split at
 * its first underscore. The hook under the empty key is offered the whole token first, and the
 * hook under the lowercased prefix gets the remainder only if that returned null. Every
 * substituted value has § turned into &.
 */
package nl.rensavik.networkmanager.api.utils

import java.util.regex.Matcher
import java.util.regex.Pattern

import me.clip.placeholderapi.PlaceholderAPI
import me.clip.placeholderapi.PlaceholderAPIPlugin

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver

import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.models.player.Player

import org.bukkit.Bukkit

object Placeholders {
    /**
     * Set only by registerNetworkManager; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var networkManager: NetworkManagerPlugin
    /**
     * Group 1 is the non-empty text between two percent signs, e.g. "server_online" in
     * "%server_online%".
     */
    private val PLACEHOLDER_PATTERN = Pattern.compile("%([^%]+)%")
    private val BRACKET_PLACEHOLDER_PATTERN = Pattern.compile("[{]([^{}]+)[}]")

    @JvmStatic
    fun setPlaceholders(player: Player, text: List<String>): List<String> = text.map { setPlaceholders(player, it) }

    @JvmStatic
    @JvmOverloads
    fun setPlaceholders(player: Player?, text: String?, usePAPI: Boolean = true): String {
        var newText = requireNotNull(text)
        // The matcher scans this original string, so later reassignments of newText do not change
        // which tokens are found.
        val m = PLACEHOLDER_PATTERN.matcher(newText)
        val placeholderHooks = networkManager.placeholderManager.placeholders
        // With no hooks the text is returned untouched, so the PlaceholderAPI pass below is
        // skipped as well.
        if (placeholderHooks.isEmpty()) return newText
        while (m.find()) {
            val format = m.group(1)
            val index = format.indexOf("_")
            // Requires an underscore after at least one character: "%server_online%" gives
            // identifier "server" and params "online", while "%online%" or "%_x%" fall through to
            // the empty-key hook below.
            if (index > 0 && index < format.length) {
                val identifier = format.substring(0, index).lowercase()
                val params = format.substring(index + 1)
                var matched = false
                // A hook registered under an empty identifier receives the whole placeholder first
                placeholderHooks[""]?.onPlaceholderRequest(player, format)?.let {
                    // Replaces every occurrence of the exact token; quoteReplacement keeps $ and
                    // backslashes in the value literal.
                    newText = newText.replace(Pattern.quote(m.group()).toRegex(), Matcher.quoteReplacement(it).replace('§', '&'))
                    matched = true
                }
                if (!matched) {
                    placeholderHooks[identifier]?.onPlaceholderRequest(player, params)?.let {
                        newText = newText.replace(Pattern.quote(m.group()).toRegex(), Matcher.quoteReplacement(it).replace('§', '&'))
                    }
                }
                // Skips the fallback so the empty-key hook is not asked twice for the same token.
                continue
            }
            placeholderHooks[""]?.onPlaceholderRequest(player, format)?.let {
                newText = newText.replace(Pattern.quote(m.group()).toRegex(), Matcher.quoteReplacement(it).replace('§', '&'))
            }
        }
        if (usePAPI) newText = setPlaceholderAPIPlaceholders(player, newText)
        return newText
    }

    /**
     * Same resolution as setPlaceholders but for brace-delimited tokens, and the optional
     * PlaceholderAPI step uses its bracket expansion instead of the local-expansion pass.
     */
    fun setBracketPlaceholders(player: Player?, text: String?, usePAPI: Boolean = true): String {
        var newText = requireNotNull(text)
        val m = BRACKET_PLACEHOLDER_PATTERN.matcher(newText)
        val placeholderHooks = networkManager.placeholderManager.placeholders
        if (placeholderHooks.isEmpty()) return newText
        while (m.find()) {
            val format = m.group(1)
            val index = format.indexOf("_")
            if (index > 0 && index < format.length) {
                val identifier = format.substring(0, index).lowercase()
                val params = format.substring(index + 1)
                var matched = false
                placeholderHooks[""]?.onPlaceholderRequest(player, format)?.let {
                    newText = newText.replace(Pattern.quote(m.group()).toRegex(), Matcher.quoteReplacement(it).replace('§', '&'))
                    matched = true
                }
                if (!matched) {
                    placeholderHooks[identifier]?.onPlaceholderRequest(player, params)?.let {
                        newText = newText.replace(Pattern.quote(m.group()).toRegex(), Matcher.quoteReplacement(it).replace('§', '&'))
                    }
                }
                continue
            }
            placeholderHooks[""]?.onPlaceholderRequest(player, format)?.let {
                newText = newText.replace(Pattern.quote(m.group()).toRegex(), Matcher.quoteReplacement(it).replace('§', '&'))
            }
        }
        if (usePAPI && isPlaceholderAPI()) {
            // A null player yields a null offline player, which is passed on as is.
            val offlinePlayer = player?.uuid?.let { Bukkit.getOfflinePlayer(it) }
            newText = PlaceholderAPI.setBracketPlaceholders(offlinePlayer, newText)
        }
        return newText
    }

    /**
     * Resolves remaining %...% tokens by calling matching PlaceholderAPI expansions directly;
     * there is no empty-key fallback, so tokens without an underscore stay untouched.
     */
    private fun setPlaceholderAPIPlaceholders(player: Player?, text: String?): String {
        var returnText = requireNotNull(text)
        if (!isPlaceholderAPI()) return returnText
        val placeholderAPIExpansions = PlaceholderAPIPlugin.getInstance().localExpansionManager.expansions
        if (placeholderAPIExpansions.isEmpty()) return returnText
        val offlinePlayer = player?.uuid?.let { Bukkit.getOfflinePlayer(it) }
        val m = PLACEHOLDER_PATTERN.matcher(returnText)
        // Keyed by each expansion's identifier as registered; with duplicate identifiers the last
        // one wins.
        val hooks = placeholderAPIExpansions.associateBy { it.identifier }
        while (m.find()) {
            val format = m.group(1)
            val index = format.indexOf("_")
            if (index > 0 && index < format.length) {
                val identifier = format.substring(0, index).lowercase()
                val params = format.substring(index + 1)
                // A null result leaves the token in place.
                hooks[identifier]?.onRequest(offlinePlayer, params)?.let {
                    returnText = returnText.replace(Pattern.quote(m.group()).toRegex(), Matcher.quoteReplacement(it).replace('§', '&'))
                }
            }
        }
        return returnText
    }

    fun globalPlaceholders(): TagResolver {
        return networkManager.placeholderManager.globalPlaceholders()
    }

    fun playerPlaceholders(player: Player): TagResolver {
        return networkManager.placeholderManager.playerPlaceholders(player)
    }

    fun playerGlobalPlaceholders(player: Player): TagResolver {
        return networkManager.placeholderManager.playerGlobalPlaceholders(player)
    }

    private fun isPlaceholderAPI(): Boolean {
        // True only when the PlaceholderAPI class can be loaded and the platform is Bukkit or
        // Paper.
        return try {
            Class.forName("me.clip.placeholderapi.PlaceholderAPI")
            networkManager.platformType.isBukkitBased
        } catch (ex: ClassNotFoundException) {
            false
        }
    }

    fun registerNetworkManager(networkManagerPlugin: NetworkManagerPlugin) {
        networkManager = networkManagerPlugin
    }
}
