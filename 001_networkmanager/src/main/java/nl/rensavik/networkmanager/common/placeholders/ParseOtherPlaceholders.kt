/*
 * Resolves a placeholder on behalf of a player other than the one asking. The parameters name a
 * target player and a placeholder, and the target is looked up among loaded cached players. The
 * result is that placeholder's value for the target, or null when any step fails.
 */
package nl.rensavik.networkmanager.common.placeholders

import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.models.player.Player
import nl.rensavik.networkmanager.api.placeholders.PlaceholderHook
import nl.rensavik.networkmanager.api.utils.Placeholders

class ParseOtherPlaceholders(private val networkManager: NetworkManagerPlugin) : PlaceholderHook() {
    override val identifier: String get() {
        return "parseother"
    }

    override fun onPlaceholderRequest(player: Player?, parameters: String): String? {
        if (player == null) {
            return null
        }
        // First part names the target player, second part the placeholder to resolve for them
        val strings = parameters.split("(?<!\\\\)\\}_".toRegex(), limit = 2).toTypedArray()
        // Example: {player_name}_{level} splits into {player_name and {level}, and the braces are
        // trimmed below; an escaped \}_ inside the name becomes }_ again.
        if (strings.size < 2 || strings[0].isEmpty() || strings[1].length < 2) {
            return null
        }
        strings[0] = strings[0].substring(1)
        strings[0] = strings[0].replace("\\\\}_".toRegex(), "}_")
        strings[1] = strings[1].substring(1, strings[1].length - 1)
        // The name is first resolved as a placeholder for the requester; if a % remains, the raw
        // text is looked up as a literal name.
        var userInput = Placeholders.setPlaceholders(player, "%" + strings[0] + "%")
        val targetPlayer: Player? =
            if (userInput.contains("%")) networkManager.cacheManager.cachedPlayers.getIfLoaded(
                strings[0]
            ) else networkManager.cacheManager.cachedPlayers.getIfLoaded(
                userInput
            )
        if (targetPlayer == null) {
            return null
        }
        userInput = Placeholders.setPlaceholders(targetPlayer, "%" + strings[1] + "%")
        // An unresolved result falls back to the raw text, whose inner placeholders are then set
        // for the target.
        if (userInput.startsWith("%") && userInput.endsWith("%")) {
            userInput = strings[1]
        }
        return Placeholders.setPlaceholders(targetPlayer, userInput)
    }
}
