/*
 * Passes MiniPlaceholders' global and per-audience tag resolvers through the placeholder hook
 * under the identifier "miniplaceholders".
 */
package nl.rensavik.networkmanager.velocity.placeholders

import io.github.miniplaceholders.api.MiniPlaceholders
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver
import nl.rensavik.networkmanager.api.models.player.Player
import nl.rensavik.networkmanager.api.placeholders.PlaceholderHook
import nl.rensavik.networkmanager.velocity.models.player.NMPlayer

class MiniPlaceholdersNMPlaceholders : PlaceholderHook() {
    override val identifier: String = "miniplaceholders"
    override fun globalPlaceholders(): TagResolver {
        return MiniPlaceholders.getGlobalPlaceholders()
    }

    override fun playerPlaceholders(player: Player): TagResolver {
        // The cast throws ClassCastException for any Player that is not an NMPlayer. A missing
        // source player yields an empty resolver, so no player tags resolve.
        val sourcePlayer = (player as NMPlayer).getSourcePlayer() ?: return TagResolver.empty()
        return MiniPlaceholders.getAudiencePlaceholders(sourcePlayer)
    }
}
