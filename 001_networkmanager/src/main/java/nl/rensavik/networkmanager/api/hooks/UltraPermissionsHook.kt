package nl.rensavik.networkmanager.api.hooks

import java.util.UUID
import me.TechsCode.UltraPermissions.storage.objects.Permission
import me.TechsCode.UltraPermissions.storage.objects.User
import nl.rensavik.networkmanager.api.models.player.Player

/**
 * Lookups return null when UltraPermissions does not know the user, group, prefix or suffix.
 */
interface UltraPermissionsHook {
    val isEnabled: Boolean
    fun getUser(player: Player): User?
    fun getPlayerPermissions(player: Player): List<Permission>
    /**
     * The user's own prefix, or else the best group's prefix.
     */
    fun getPrefix(uuid: UUID): String?
    fun getSuffix(uuid: UUID): String?
    /**
     * "Best" is the first of the user's groups that applies on the player's current server.
     */
    fun getBestGroupPrefix(uuid: UUID): String?
    fun getBestGroupSuffix(uuid: UUID): String?
    fun getBestGroupName(uuid: UUID): String?
}
