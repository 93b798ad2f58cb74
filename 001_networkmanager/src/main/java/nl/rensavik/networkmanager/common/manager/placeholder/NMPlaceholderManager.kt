/*
 * Keeps placeholder hooks in a map keyed by lowercased identifier and merges their MiniMessage tag
 * resolvers on request. Registration refuses an identifier that differs from an existing one only
 * by case, so each identifier maps to at most one hook. The three resolver methods walk every hook
 * in HashMap order, which is unspecified, and build a fresh resolver on each call.
 */
package nl.rensavik.networkmanager.common.manager.placeholder

import java.util.Locale

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver

import nl.rensavik.networkmanager.api.manager.placeholder.PlaceholderManager
import nl.rensavik.networkmanager.api.models.player.Player
import nl.rensavik.networkmanager.api.placeholders.PlaceholderHook
import nl.rensavik.networkmanager.api.utils.Placeholders
import nl.rensavik.networkmanager.api.utils.adventure.applyIfNotEmpty

class NMPlaceholderManager : PlaceholderManager {

    override val placeholders: MutableMap<String, PlaceholderHook> = HashMap()

    override fun registerPlaceholder(placeholderHook: PlaceholderHook): Boolean {
        // Example: with "Server" registered, registering "SERVER" returns false and the first hook
        // stays in place.
        if (isRegistered(placeholderHook.identifier)) return false
        placeholders[placeholderHook.identifier.lowercase(Locale.getDefault())] = placeholderHook
        return true
    }

    override fun unregisterPlaceholder(identifier: String) {
        placeholders.remove(identifier.lowercase(Locale.getDefault()))
    }

    override fun isRegistered(identifier: String): Boolean {
        // Scans every key with a case-insensitive compare instead of doing a map lookup, so
        // callers may pass the identifier in any case.
        return placeholders.keys.any { identifier.equals(it, ignoreCase = true) }
    }

    override fun setPlaceholders(player: Player?, s: String): String {
        return Placeholders.setPlaceholders(player, s)
    }

    override fun globalPlaceholders(): TagResolver {
        val builder = TagResolver.builder()
        for (placeholderHook in placeholders.values) {
            builder.applyIfNotEmpty(placeholderHook.globalPlaceholders())
        }
        return builder.build()
    }

    override fun playerPlaceholders(player: Player): TagResolver {
        val builder = TagResolver.builder()
        for (placeholderHook in placeholders.values) {
            builder.applyIfNotEmpty(placeholderHook.playerPlaceholders(player))
        }
        return builder.build()
    }

    override fun playerGlobalPlaceholders(player: Player): TagResolver {
        val builder = TagResolver.builder()
        for (placeholderHook in placeholders.values) {
            // For each hook, its global resolver is added before its player resolver.
            builder.applyIfNotEmpty(placeholderHook.globalPlaceholders())
            builder.applyIfNotEmpty(placeholderHook.playerPlaceholders(player))
        }
        return builder.build()
    }
}
