/*
 * Carries a sender UUID and a Component message; the mutable permissions list decides which
 * players hasPermission accepts.
 */
package nl.rensavik.networkmanager.common.messaging.data

import java.util.UUID

import net.kyori.adventure.text.Component

import nl.rensavik.networkmanager.api.models.player.Player

class PlayerMessageData(val sender: UUID, val message: Component) {
    var permissions: MutableList<String> = mutableListOf()
    private fun requiresPermission() = permissions.isNotEmpty()

    /**
     * Empty permissions accept anyone; otherwise, e.g. [a, b] is spread into anyPermission(a, b)
     * and false rejects the player.
     */
    fun hasPermission(player: Player): Boolean {
        if (requiresPermission()) {
            val ss = permissions.toTypedArray()
            if (!player.anyPermission(*ss)) return false
        }
        return true
    }

    override fun toString(): String {
        return "PlayerMessageData{$sender, $permissions, $message}"
    }
}
