/*
 * Resolves a player's UltraPermissions user and reads permissions, prefix, suffix and group name
 * from it. Group values come from the first group in the user's list whose server is unset or
 * matches the player's current server. getPrefix and getSuffix use the user's own value first and
 * fall back to that group. Subclasses supply the API instance that every lookup goes through.
 */
package nl.rensavik.networkmanager.common.hooks

import java.util.UUID

import me.TechsCode.UltraPermissions.UltraPermissionsAPI
import me.TechsCode.UltraPermissions.storage.objects.Permission
import me.TechsCode.UltraPermissions.storage.objects.User

import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.hooks.PluginHookModule
import nl.rensavik.networkmanager.api.hooks.UltraPermissionsHook
import nl.rensavik.networkmanager.api.models.player.Player
import kotlin.jvm.optionals.getOrNull

abstract class NMUltraPermissionsHookBase(protected val plugin: NetworkManagerPlugin) :
    PluginHookModule(plugin, "UltraPermissions"), UltraPermissionsHook {

    abstract var ultraPermissions: UltraPermissionsAPI

    /**
     * Returns null when UltraPermissions has no user for the uuid, because the empty Optional
     * becomes null.
     */
    private fun getUser(uuid: UUID): User? = ultraPermissions.users.uuid(uuid).getOrNull()

    override fun getUser(player: Player): User? = getUser(player.uuid)

    /**
     * Unknown users yield an empty list rather than null.
     */
    override fun getPlayerPermissions(player: Player): List<Permission> = getUser(player)?.permissions ?: emptyList()

    override fun getBestGroupPrefix(uuid: UUID): String? {
        // Returns null when the plugin does not know the player, even if UltraPermissions has a
        // user, since the server match needs the player's current server.
        val player = plugin.getPlayer(uuid) ?: return null

        val nmPlayer = player
        // Group references that do not resolve are dropped and list order decides. For example,
        // with groups [A on "lobby", B with no server] and the player on "survival", B is chosen.
        return getUser(uuid)?.groups
            ?.mapNotNull { it.get().getOrNull() }
            ?.firstOrNull { group ->
                // Groups without a server apply everywhere
                val server = group.server.getOrNull()
                server == null || server == nmPlayer.server
            }
            ?.prefix?.getOrNull()
    }

    override fun getBestGroupSuffix(uuid: UUID): String? {
        val player = plugin.getPlayer(uuid) ?: return null

        val nmPlayer = player
        return getUser(uuid)?.groups
            ?.mapNotNull { it.get().getOrNull() }
            ?.firstOrNull { group ->
                val server = group.server.getOrNull()
                server == null || server == nmPlayer.server
            }
            ?.suffix?.getOrNull()
    }

    /**
     * Uses the same selection as the prefix and suffix lookups, but returns the group name.
     */
    override fun getBestGroupName(uuid: UUID): String? {
        val player = plugin.getPlayer(uuid) ?: return null

        val nmPlayer = player
        return getUser(uuid)?.groups
            ?.mapNotNull { it.get().getOrNull() }
            ?.firstOrNull { group ->
                val server = group.server.getOrNull()
                server == null || server == nmPlayer.server
            }?.name
    }

    override fun getPrefix(uuid: UUID): String? {
        // A prefix set on the user wins over any group prefix.
        getUser(uuid)?.prefix?.getOrNull()?.let { prefix -> return prefix }
        return getBestGroupPrefix(uuid)
    }

    override fun getSuffix(uuid: UUID): String? {
        getUser(uuid)?.suffix?.getOrNull()?.let { suffix -> return suffix }
        return getBestGroupSuffix(uuid)
    }

}
