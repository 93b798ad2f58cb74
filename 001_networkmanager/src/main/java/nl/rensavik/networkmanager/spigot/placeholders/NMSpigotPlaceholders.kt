/*
 * Exposes the shared player placeholders as this server's placeholder hook by forwarding both
 * lookups unchanged.
 */
package nl.rensavik.networkmanager.spigot.placeholders

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver
import nl.rensavik.networkmanager.api.models.player.Player
import nl.rensavik.networkmanager.api.placeholders.PlaceholderHook
import nl.rensavik.networkmanager.common.placeholders.NMPlayerPlaceholders
import nl.rensavik.networkmanager.spigot.NetworkManager

/**
 * The player placeholders on a server.
 */
class NMSpigotPlaceholders(networkManager: NetworkManager) : PlaceholderHook() {
    override val identifier: String = ""
    /**
     * Built once at construction and shared by both methods below.
     */
    private val playerPlaceholders = NMPlayerPlaceholders(networkManager)

    override fun playerPlaceholders(player: Player): TagResolver = playerPlaceholders.playerPlaceholders(player)

    override fun onPlaceholderRequest(player: Player?, parameters: String): String? =
        playerPlaceholders.onPlaceholderRequest(player, parameters)
}
