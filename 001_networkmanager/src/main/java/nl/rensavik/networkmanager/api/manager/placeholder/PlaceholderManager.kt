package nl.rensavik.networkmanager.api.manager.placeholder

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver
import nl.rensavik.networkmanager.api.models.player.Player
import nl.rensavik.networkmanager.api.placeholders.PlaceholderHook

interface PlaceholderManager {
    /**
     * Registered hooks keyed by their lower-case identifier.
     */
    val placeholders: MutableMap<String, PlaceholderHook>

    /**
     * False when a hook with the same identifier is already registered.
     */
    fun registerPlaceholder(placeholderHook: PlaceholderHook): Boolean
    fun unregisterPlaceholder(identifier: String)
    fun isRegistered(identifier: String): Boolean
    fun setPlaceholders(player: Player?, s: String): String
    fun globalPlaceholders(): TagResolver
    fun playerPlaceholders(player: Player): TagResolver
    fun playerGlobalPlaceholders(player: Player): TagResolver
}
