package nl.rensavik.networkmanager.api.models.permissions

/**
 * A permission group. Groups on the same ladder are ordered by rank. Prefixes and suffixes are
 * kept per server name, "" or "all" standing for every server.
 */
interface Group {
    val id: Int
    val name: String
    val ladder: String
    val rank: Int
    val permissions: List<Permission>
    val prefixes: Map<String, String>
    val suffixes: Map<String, String>

    /**
     * The prefix for this server, or null when the group has none there.
     */
    fun getPrefix(server: String): String?

    fun getSuffix(server: String): String?
}
