package nl.rensavik.networkmanager.api.models.filter

import java.util.regex.Pattern

/**
 * A swear filter entry. A null replacement blocks the message unless a default replacement is
 * set; server limits the entry to one server, null or blank for every server.
 */
data class Filter(
    val id: Int,
    val name: String,
    val word: String,
    val replacement: String?,
    val server: String?,
    val enabled: Boolean
) {
    /**
     * Matches the word on its own, in any letter case, together with the whitespace in front of
     * it, so callers trim the match.
     */
    val swearPattern: Pattern = Pattern.compile(
        "(?:^|\\s)" + Pattern.quote(word) + "(?=\$|\\s|\\p{Punct})",
        Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE
    )
}
