package nl.rensavik.networkmanager.common.models.permissions

import java.util.Date
import net.kyori.adventure.util.TriState
import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.models.permissions.Permission

/**
 * Answers permission checks from a list of nodes. [realPermissions] holds the nodes that count
 * (by default every node that has not expired); a leading "-" negates a node and "*" at the end
 * of a node covers everything below it, e.g. "essentials.*" grants "essentials.fly".
 */
open class PermissionContainer(permissions: List<Permission>) {
    open var permissions: List<Permission> = permissions

    private var lowerCasePermissions: List<String> = emptyList()

    var realPermissions: List<String> = permissions.filterNot { it.expirationDate?.before(Date()) ?: false }.map { it.permissionString }
        set(value) {
            field = value
            lowerCasePermissions = value.map { it.lowercase() }
        }

    init {
        lowerCasePermissions = realPermissions.map { it.lowercase() }
    }

    /**
     * The exact node decides first, then the wildcards from the most specific ("a.b.*") to "*".
     * At each level the first matching entry in [realPermissions] wins, so entries listed earlier
     * (the player's own before those of groups) take precedence. Case is ignored.
     */
    fun hasPermissionTriState(permission: String): TriState {
        val node = permission.lowercase()
        val entries = lowerCasePermissions
        for (candidate in candidates(node)) {
            for (entry in entries) {
                if (entry == candidate) return TriState.TRUE
                if (entry == "-$candidate") return TriState.FALSE
            }
        }
        return TriState.NOT_SET
    }

    companion object {
        private fun candidates(node: String): List<String> {
            val parts = node.split(".")
            val result = ArrayList<String>(parts.size + 1)
            result.add(node)
            for (i in parts.size - 1 downTo 1) {
                result.add(parts.subList(0, i).joinToString(".") + ".*")
            }
            result.add("*")
            return result
        }

        /**
         * Whether the node counts on this server and world: it has not expired, its world is
         * empty or the given one, and its server is empty, the given server or a server group
         * that holds it. Names are compared ignoring case.
         */
        @JvmStatic
        fun permissionApplies(plugin: NetworkManagerPlugin, permission: Permission, server: String, world: String): Boolean {
            if (permission.expirationDate?.before(Date()) == true) return false
            if (permission.world.isNotEmpty() && !permission.world.equals(world, true)) return false
            return serverMatches(plugin, permission.server, server)
        }

        /**
         * An empty entry matches every server; otherwise the server itself or a server group that
         * contains it.
         */
        @JvmStatic
        fun serverMatches(plugin: NetworkManagerPlugin, entry: String, server: String?): Boolean {
            if (entry.isEmpty()) return true
            if (server.isNullOrEmpty()) return false
            if (entry.equals(server, true)) return true
            val cachedServers = plugin.cacheManager.cachedServers
            val serverGroup = cachedServers.getServerGroup(entry) ?: return false
            val cachedServer = cachedServers.getServer(server) ?: return false
            return serverGroup.serverIds.contains(cachedServer.id)
        }
    }
}
