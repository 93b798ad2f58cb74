/*
 * Converts chat text between '&' color codes, BungeeCord ChatColor strings and Adventure
 * components, and can strip or inspect those codes. fromLegacy picks one of two '&' serializers,
 * which differ only in URL extraction, while toLegacy always uses the one without it. The regex
 * fields come in pairs: one matches '&' text and the other matches text that already uses
 * colorChar.
 */
package nl.rensavik.networkmanager.api.utils

import java.util.regex.Pattern

import net.kyori.adventure.text.Component
import net.kyori.adventure.text.serializer.bungeecord.BungeeComponentSerializer
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer
import net.md_5.bungee.api.ChatColor
import net.md_5.bungee.api.chat.BaseComponent

object TextUtils {

    /**
     * This value is read once, when the two 'Parsed' regexes are built, so changing it later
     * leaves those patterns as they were.
     */
    var colorChar = ChatColor.COLOR_CHAR
    val hexRegex = Regex("&#[0-9a-fA-F]{6}")
    /**
     * Matches translated hex colors: colorChar and 'x', followed by six pairs of colorChar and a
     * hex digit.
     */
    val hexRegexParsed = Regex("${colorChar}x(${colorChar}[A-Fa-f0-9]){6}")
    val colorRegex = Regex("(?i)&[0-9A-FK-OR]")
    val colorRegexParsed = Regex("(?i)$colorChar[0-9A-FK-OR]")

    private val legacyComponentSerializerWithUrl =
        LegacyComponentSerializer.builder().character('&').hexColors().extractUrls().build()
    private val legacyComponentSerializer = LegacyComponentSerializer.builder().character('&').hexColors().build()

    @JvmStatic
    fun fromLegacy(input: String, extractUrls: Boolean = false): Component {
        // With extractUrls set, links found in the text become clickable components.
        val serializer = if (extractUrls) legacyComponentSerializerWithUrl else legacyComponentSerializer
        return serializer.deserialize(input)
    }

    @JvmStatic
    fun toLegacy(component: Component): String {
        return legacyComponentSerializer.serialize(component)
    }

    @JvmStatic
    fun formatColorCodes(input: String): String {
        return ChatColor.translateAlternateColorCodes('&', formatHexColors(input))
    }

    @JvmStatic
    fun formatHexColors(input: String): String {
        return if (hexSupported) {
            // "&#1a2b3c" loses its first '&' and becomes ChatColor.of("#1a2b3c"). Without hex
            // support the text is returned unchanged.
            hexRegex.replace(input) { matchResult -> ChatColor.of(matchResult.value.replaceFirst("&", "")).toString() }
        } else {
            input
        }
    }

    fun toBaseComponent(component: Component): BaseComponent {
        // Only the first element of the serialized array is returned.
        return BungeeComponentSerializer.get().serialize(component)[0]
    }

    fun fromBaseComponent(baseComponent: BaseComponent): Component {
        return BungeeComponentSerializer.get().deserialize(arrayOf(baseComponent))
    }

    @JvmStatic
    fun stripColorCodeAndHex(text: String): String {
        // The hex patterns run first. The short-code pattern has no 'x', so on its own it would
        // strip the digit pairs and leave a bare colorChar plus 'x' behind.
        return text.replace(hexRegex, "").replace(hexRegexParsed, "").replace(colorRegex, "")
            .replace(colorRegexParsed, "")
    }

    fun getLastColor(s: String?): String {
        if (s.isNullOrEmpty()) return ""

        // The last '&' is used only when the text has no colorChar at all. For example, with
        // "&l&cHi", i is 2 and s[0] is '&', so the result is "&l&cHi", which includes the text
        // after the codes.
        var i = s.lastIndexOf(colorChar)

        // Use the colorChar if the colorChar is not found use the &
        if (i == -1) {
            i = s.lastIndexOf("&")
            // No colors
            if (i == -1) {
                return ""
            }
        }

        var clr = s.substring(i)

        //Check if want color code had earlier "&" or colorChar before it
        if (i - 2 >= 0) {
            if (s[i - 2] == colorChar || s[i - 2] == '&') {
                clr = s.substring(i - 2)
            }
        }

        return clr
    }

    /**
     * Strings are compared lexicographically, so "10" < "9" is true. An unknown operator gives
     * false.
     */
    fun compareValues(value1: String, operator: String, value2: String): Boolean {

        return when (operator) {
            "<" -> value1 < value2
            ">" -> value1 > value2
            "!=" -> value1 != value2
            "<=" -> value1 <= value2
            "==" -> value1 == value2
            ">=" -> value1 >= value2
            else -> false
        }
    }

    val DEFAULT_URL_PATTERN: Pattern = Pattern.compile("(?:(https?)://)?([-\\w_.]+\\.\\w{2,})(/\\S*)?")

    val URL_SCHEME_PATTERN: Pattern = Pattern.compile("^[a-z][a-z0-9+\\-.]*:")

    // Hex colors need ChatColor.of(String), which older BungeeCord versions lack
    private var hexSupported = try {
        Class.forName("net.md_5.bungee.api.ChatColor").getMethod("of", String::class.java)
        true
    } catch (ignored: Exception) {
        false
    }
}
