package nl.rensavik.networkmanager.api.placeholders

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver
import nl.rensavik.networkmanager.api.models.player.Player

/**
 * Supplies placeholders under one identifier: "%identifier_parameters%" text placeholders through
 * onPlaceholderRequest, and MiniMessage tags through the resolvers. Each part defaults to
 * providing nothing.
 */
abstract class PlaceholderHook {
    abstract val identifier: String

    /**
     * Null when the parameters are not a placeholder of this hook.
     */
    open fun onPlaceholderRequest(player: Player?, parameters: String): String? = null

    open fun globalPlaceholders(): TagResolver = TagResolver.empty()

    open fun playerPlaceholders(player: Player): TagResolver = TagResolver.empty()
}
