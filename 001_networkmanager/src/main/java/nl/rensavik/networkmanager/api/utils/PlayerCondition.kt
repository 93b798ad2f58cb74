package nl.rensavik.networkmanager.api.utils

import nl.rensavik.networkmanager.api.models.player.Player

/**
 * A condition a player must meet, e.g. to receive an announcement.
 */
abstract class PlayerCondition {
    abstract val condition: String

    abstract fun checkCondition(player: Player): Boolean
}
