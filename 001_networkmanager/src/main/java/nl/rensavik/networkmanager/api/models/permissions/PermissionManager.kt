package nl.rensavik.networkmanager.api.models.permissions

import java.util.UUID
import java.util.concurrent.CompletableFuture

/**
 * NetworkManager's own permission system.
 */
interface PermissionManager {
    /**
     * Loaded groups by id.
     */
    val groups: Map<Int, Group>

    fun getGroup(name: String): Group?

    fun getPermissionPlayer(name: String): PermissionPlayer?

    fun getPermissionPlayer(uuid: UUID): PermissionPlayer?

    /**
     * Completes with null when the permission is not set for the player.
     */
    fun playerHasPermission(uuid: UUID, permission: String, world: String, server: String): CompletableFuture<Boolean?>

    fun reloadGroups()

    fun reloadPlayers()

    fun reloadPlayer(uuid: UUID)
}
