/*
 * Provides extension shorthands over TextUtils, plus two plain string helpers for title-casing and
 * for length-limited truncation.
 */
@file:JvmName("TextUtilsKt")

package nl.rensavik.networkmanager.api.utils

import java.util.Locale

import net.kyori.adventure.text.Component

@Deprecated("Shouldn't be used since it is legacy and doesn't work on Velocity", ReplaceWith("toComponent()"))
fun String.formatColorCodes(): String {
    return TextUtils.formatColorCodes(this)
}

fun String.toComponent(extractUrls: Boolean = false): Component {
    return TextUtils.fromLegacy(this, extractUrls)
}

fun String.stripColors(): String {
    return TextUtils.stripColorCodeAndHex(this)
}

fun String.capitalizeWords(): String {
    // Splits on spaces and underscores, lowercases each piece and title-cases its first letter, so
    // "GAME_MODE" becomes "Game Mode".
    return split("[ _]".toRegex()).joinToString(separator = " ") { s ->
        s.lowercase(Locale.ROOT)
            .replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() }
    }
}

fun Component.toLegacy(): String {
    return TextUtils.toLegacy(this)
}

fun String.containsLegacyColorCoders(): Boolean {
    return TextUtils.colorRegex.containsMatchIn(this) || TextUtils.hexRegex.containsMatchIn(this)
}

fun String.abbreviateString(maxLength: Int, abbrevMarker: String = "..."): String {
    // An empty marker with a positive limit simply truncates. An empty string, or an empty marker
    // with a limit of zero or less, comes back unchanged.
    return if (this.isNotEmpty() && abbrevMarker.isEmpty() && maxLength > 0) {
        this.take(maxLength)
    } else if (this.isEmpty() || abbrevMarker.isEmpty()) {
        this
    } else {
        val abbrevMarkerLength = abbrevMarker.length
        val minAbbrevWidth = abbrevMarkerLength + 1
        // The limit must fit the marker plus one character, so with the default "..." it must be
        // at least 4.
        require(maxLength >= minAbbrevWidth) { "Minimum abbreviation width is $minAbbrevWidth" }
        if (this.length <= maxLength) {
            this
        } else {
            // For example, "Hello world" with a limit of 8 gives take(5) + "...", which is
            // "Hello...".
            this.take(maxLength - abbrevMarkerLength) + abbrevMarker
        }
    }
}
