package nl.rensavik.networkmanager.common.models.permissions

import nl.rensavik.networkmanager.api.models.permissions.Group
import nl.rensavik.networkmanager.api.models.permissions.Permission

/**
 * A permission group. Prefixes and suffixes are keyed by server name, "" standing for every
 * server. [parents] are the groups it inherits from directly; the permission manager fills them
 * in once all groups are loaded.
 */
class NMGroup(
    override val id: Int,
    override val name: String,
    override val ladder: String,
    override val rank: Int,
    override val permissions: List<Permission>,
    override val prefixes: Map<String, String>,
    override val suffixes: Map<String, String>,
    val parentIds: List<Int>
) : Group {
    val parents: MutableList<NMGroup> = ArrayList()

    /**
     * "all" and "" both ask for the prefix set for every server. A server without its own prefix
     * gets that one.
     */
    override fun getPrefix(server: String): String? = valueFor(prefixes, server)

    override fun getSuffix(server: String): String? = valueFor(suffixes, server)

    private fun valueFor(values: Map<String, String>, server: String): String? {
        if (server.isNotEmpty() && !server.equals("all", true)) {
            values.entries.firstOrNull { it.key.equals(server, true) }?.let { return it.value }
        }
        return values[""]
    }

    /**
     * Every group this one inherits from, directly or through its parents, nearest first. Each
     * group appears once, and a loop in the inheritance does not recurse forever.
     */
    fun getAllParents(): List<NMGroup> {
        val result = LinkedHashSet<NMGroup>()
        var current: List<NMGroup> = parents
        while (current.isNotEmpty()) {
            val next = ArrayList<NMGroup>()
            for (parent in current) {
                if (parent !== this && result.add(parent)) next.addAll(parent.parents)
            }
            current = next
        }
        return result.toList()
    }

    override fun toString(): String = "NMGroup(id=$id, name='$name', ladder='$ladder', rank=$rank, parents=$parentIds)"
}
